/*
 * Draws a code block: the source lines are wrapped to the width and stacked 10 px apart on a
 * tinted panel, under an optional language label, with a copy glyph in the top-right corner.
 * wrapped is recomputed on every height and render call, so both agree on the line count. A click
 * on the glyph puts the unwrapped lines on the clipboard and records the time, which render uses
 * to show a check mark for a short while.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.render.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A code block — text on a tinted panel, wrapped to the available width, with
 * a copy button. Click copies the raw code to the clipboard.
 */
public class CodeBlock implements BookElement {
    private final String lang;
    private final List<String> lines;
    /**
     * Time of the last copy; it starts far back so the check mark is not shown before any copy.
     */
    private int copiedAt = -1000;

    public CodeBlock(String lang, List<String> lines) {
        // A null language becomes empty, which hides the label row.
        this.lang = lang == null ? "" : lang.trim();
        this.lines = lines;
    }

    private List<String> wrapped(PageContext ctx, int width) {
        // Leaves a 6 px margin on each side, but never less than 20 px of room.
        int max = Math.max(20, width - 12);
        ArrayList<String> out = new ArrayList<>();
        for (String raw : lines) {
            // Tabs become four spaces before measuring, so widths are taken from the expanded
            // text.
            String line = raw.replace("\t", "    ");
            if (ctx.font().m_92895_(line) <= max) {
                out.add(line);
                continue;
            }
            String rest = line;
            boolean first = true;
            while (!rest.isEmpty()) {
                // Continuation pieces get 8 px less room to fit their two-space indent.
                String part = ctx.font().m_92834_(rest, first ? max : max - 8);
                if (part.isEmpty()) {
                    // If not even one character fits, one is taken anyway so rest always shrinks
                    // and the loop ends.
                    part = rest.substring(0, 1);
                }
                out.add(first ? part : "  " + part);
                rest = rest.substring(part.length());
                first = false;
            }
        }
        return out;
    }

    private int header() {
        // 11 px with a language label row, 2 px of top margin without one.
        return lang.isEmpty() ? 2 : 11;
    }

    @Override
    public int height(PageContext ctx, int width) {
        // Three wrapped lines with a label give 30 + 11 + 10 = 51; render draws a 47 px panel,
        // leaving 4 px of gap.
        return wrapped(ctx, width).size() * 10 + header() + 10;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        List<String> wrapped = wrapped(ctx, width);
        int h = wrapped.size() * 10 + header() + 6;
        g.m_280509_(x, y, x + width, y + h, ctx.color("code_background"));
        g.m_280509_(x, y, x + 2, y + h, ctx.color("code_border"));
        if (!lang.isEmpty()) {
            g.m_280056_(ctx.font(), lang, x + 6, y + 3, ctx.color("code_label"), false);
        }
        // Copy button, top-right.
        int copyW = ctx.font().m_92895_("⧉") + 6;
        int bx = x + width - copyW - 2;
        int by = y + 2;
        boolean hover = Ui.inside(mouseX, mouseY, bx, by, copyW, 10);
        // The check mark shows for 40 time units after a copy.
        boolean copied = ctx.time() - copiedAt < 40.0F;
        g.m_280056_(ctx.font(), copied ? "✔" : "⧉", bx + 3, by + 1,
                hover || copied ? ctx.color("link_hover") : ctx.color("code_label"), false);
        if (hover) {
            ctx.hoverText(List.of(Component.m_237115_(
                    copied ? "bookwright.code.copied" : "bookwright.code.copy")));
        }
        int yy = y + header() + 3;
        for (String line : wrapped) {
            g.m_280056_(ctx.font(), line, x + 6, yy, ctx.color("code_text"), false);
            yy += 10;
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button,
                                int x, int y, int width) {
        int copyW = ctx.font().m_92895_("⧉") + 6;
        // Same rectangle as the glyph in render: copyW wide, 10 tall, 2 px from the top and right
        // edges.
        if (Ui.inside(mouseX, mouseY, x + width - copyW - 2, y + 2, copyW, 10)) {
            // Copies the raw lines joined with newlines, not the wrapped, tab-expanded text.
            Minecraft.m_91087_().f_91068_.m_90911_(String.join("\n", lines));
            copiedAt = (int) ctx.time();
            ctx.playClick();
            return true;
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        for (String l : lines) {
            out.append(l).append('\n');
        }
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        // Language and code are both escaped; the label span is written even when the language is
        // empty.
        out.html("<div class=\"code\"><div class=\"lbl\"><span>" + out.escape(lang)
                + "</span><button type=\"button\" title=\"Copy\">⧉</button></div><pre><code>"
                + out.escape(String.join("\n", lines)) + "</code></pre></div>");
    }
}
