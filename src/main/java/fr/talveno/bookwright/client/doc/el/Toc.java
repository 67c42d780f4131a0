/*
 * Builds a table of contents from the anchored headings of a page, draws it as a clickable card
 * and exports it as an HTML nav. The heading list is gathered lazily from the supplier on first
 * use and then cached, so height, render, mouseClicked and exportHtml all read the same lines.
 * Render and mouseClicked step 11 pixels per line from the same starting y, which keeps the hit
 * rows aligned with the drawn rows.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.render.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Auto table of contents gathered from the page's headings with anchors. */
public class Toc implements BookElement {

    private record Line(String text, int level, String anchor) {}

    /**
     * Read lazily, so the page list can be completed after this element is built.
     */
    private final Supplier<List<BookElement>> page;
    private final int maxLevel;
    private final String title;
    /**
     * Stays null while the supplier returns null, so gathering is retried on the next call.
     */
    private List<Line> lines;

    public Toc(Supplier<List<BookElement>> page, int maxLevel, String title) {
        this.page = page;
        // Zero or negative falls back to level 3.
        this.maxLevel = maxLevel <= 0 ? 3 : maxLevel;
        this.title = title;
    }

    private List<Line> lines() {
        if (lines == null) {
            List<BookElement> all = page.get();
            if (all == null) return List.of();
            List<Line> out = new ArrayList<>();
            collect(all, out);
            lines = out;
        }
        return lines;
    }

    private void collect(List<BookElement> list, List<Line> out) {
        for (BookElement e : list) {
            if (e instanceof Heading h) {
                // Headings without an anchor are skipped because there is nothing to link to.
                if (h.level() <= maxLevel && h.anchor() != null) {
                    out.add(new Line(h.text().plainText(), h.level(), h.anchor()));
                }
            } else if (e instanceof Group g && !(e instanceof Conditional)) {
                collect(g.children(), out);
            }
        }
    }

    private int titleHeight() {
        return title != null && !title.isEmpty() ? 12 : 0;
    }

    @Override public int height(PageContext ctx, int width) {
        List<Line> l = lines();
        // 11 pixels per line plus 10; a title and three lines give 12 + 33 + 10 = 55.
        return l.isEmpty() ? 0 : titleHeight() + l.size() * 11 + 10;
    }

    @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        List<Line> l = lines();
        if (l.isEmpty()) return;
        int h = height(ctx, width) - 4;
        g.m_280509_(x, y, x + width, y + h, ctx.color("card"));
        g.m_280509_(x, y, x + 2, y + h, ctx.accent());
        int yy = y + 4;
        if (titleHeight() > 0) {
            g.m_280056_(ctx.font(), title, x + 7, yy, ctx.color("heading3"), false);
            yy += titleHeight();
        }
        int minLevel = 6;
        // The shallowest level present gets no indent: for levels 2, 3, 3 the level-3 lines move 9
        // pixels right.
        for (Line line : l) minLevel = Math.min(minLevel, line.level);
        for (Line line : l) {
            int indent = (line.level - minLevel) * 9;
            int tx = x + 7 + indent;
            // The hover row spans the full width from yy - 1 and is 11 tall, the same rectangle
            // that mouseClicked tests.
            boolean hover = Ui.inside(mouseX, mouseY, x, yy - 1, width, 11);
            String bullet = line.level == minLevel ? "▪ " : "· ";
            String text = Ui.ellipsize(ctx.font(), bullet + line.text, width - (tx - x) - 4);
            g.m_280614_(ctx.font(), Component.m_237113_(text), tx, yy,
                    hover ? ctx.color("link_hover") : ctx.color("link"), false);
            yy += 11;
        }
    }

    @Override public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button,
                                          int x, int y, int width) {
        // Must start where render's first line starts, after the 4-pixel pad and any title.
        int yy = y + 4 + titleHeight();
        for (Line line : lines()) {
            if (Ui.inside(mouseX, mouseY, x, yy - 1, width, 11)) {
                ctx.playClick();
                ctx.navigate("#" + line.anchor);
                return true;
            }
            yy += 11;
        }
        return false;
    }

    @Override public void exportHtml(HtmlOutput out) {
        List<Line> l = lines();
        if (l.isEmpty()) return;
        int min = 6;
        for (Line line : l) min = Math.min(min, line.level);
        StringBuilder sb = new StringBuilder("<nav class=\"toc\">");
        if (title != null && !title.isEmpty()) {
            sb.append("<b>").append(out.escape(title)).append("</b>");
        }
        for (Line line : l) {
            sb.append("<a href=\"#").append(out.anchorId(line.anchor))
                    .append("\" style=\"margin-left:").append((line.level - min) * 16).append("px\">")
                    .append(line.level == min ? "▪ " : "· ")
                    .append(out.escape(line.text)).append("</a>");
        }
        out.html(sb.append("</nav>").toString());
    }
}
