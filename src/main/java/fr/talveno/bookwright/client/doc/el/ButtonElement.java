/*
 * Renders a single button that navigates to its link when clicked while its condition holds.
 * buttonWidth and left compute the same rectangle for render and mouseClicked, so the drawn button
 * and the click target match. exportHtml turns the button into a link when it has one and is
 * enabled, and into an inert span otherwise.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A push button that navigates to its link when clicked, optionally with an
 * icon, a tooltip and a condition that enables it.
 */
public class ButtonElement implements BookElement {
    private final RichText label;
    private final String link;
    private final IconSpec icon;
    /**
     * Fixed button width in pixels; 0 or less means size to the label.
     */
    private final int width;
    private final RichText.Align align;
    private final String tooltip;
    private final String condition;

    public ButtonElement(RichText label, String link, IconSpec icon, int width,
                         RichText.Align align, String tooltip, String condition) {
        this.label = label;
        this.link = link;
        this.icon = icon;
        this.width = width;
        this.align = align;
        this.tooltip = tooltip;
        this.condition = condition;
    }

    private int buttonWidth(PageContext ctx, int max) {
        // Natural width is the label width plus 16 px of padding, plus 14 px when an icon is
        // shown; a positive fixed width is used instead, and either is capped at the available
        // width. A 40 px label with an icon gives 70, cut to 60 when only 60 fits.
        int natural = ctx.font().m_92852_(label.toComponent()) + 16 + (icon != null ? 14 : 0);
        return Math.min(max, width > 0 ? width : natural);
    }

    private int left(int x, int max, int w) {
        // Any alignment other than LEFT or RIGHT centers: max 100 and w 60 give x + 20.
        return switch (align) {
            case LEFT -> x;
            case RIGHT -> x + max - w;
            default -> x + (max - w) / 2;
        };
    }

    private boolean enabled(PageContext ctx) {
        // A null or blank condition means always enabled; otherwise the page context evaluates it
        // on each call, so the state can change between frames.
        return condition == null || condition.isBlank() || ctx.test(condition);
    }

    @Override
    public int height(PageContext ctx, int width) {
        // Fixed height: the 18 px button starts 1 px down, leaving 3 px below it.
        return 22;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int max, int mouseX, int mouseY) {
        int w = buttonWidth(ctx, max);
        int bx = left(x, max, w);
        boolean enabled = enabled(ctx);
        Component text = label.toComponent();
        if (icon != null) {
            // With an icon the button is drawn with an empty label so the icon and text can be
            // placed here instead.
            Ui.button(ctx, g, bx, y + 1, w, 18, Component.m_237119_(),
                    enabled, false, mouseX, mouseY);
            // Icon and label are centered together as one group inside the button.
            int tw = ctx.font().m_92852_(text) + 14;
            int tx = bx + (w - tw) / 2;
            icon.render(g, tx, y + 5, 10, ctx.time());
            // The label starts 14 px after the icon, the same 14 px counted in tw, and takes the
            // disabled color when the condition fails.
            g.m_280614_(ctx.font(), text, tx + 14, y + 6,
                    enabled ? ctx.color("button_text") : ctx.color("button_disabled"), false);
        } else {
            Ui.button(ctx, g, bx, y + 1, w, 18, text, enabled, false, mouseX, mouseY);
        }
        if (Ui.inside(mouseX, mouseY, bx, y + 1, w, 18)) {
            // An explicit tooltip wins; otherwise only http and https links show their URL,
            // tinted, as a hint.
            if (tooltip != null && !tooltip.isEmpty()) {
                ctx.hoverText(List.of(Component.m_237113_(tooltip)));
            } else if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                ctx.hoverText(List.of(Component.m_237113_(link)
                        .m_130938_(s -> s.m_178520_(0x8FA3B8))));
            }
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button,
                                int x, int y, int max) {
        int w = buttonWidth(ctx, max);
        int bx = left(x, max, w);
        // A disabled button or one without a link does not consume the click, so it falls through.
        if (link != null && enabled(ctx) && Ui.inside(mouseX, mouseY, bx, y + 1, w, 18)) {
            ctx.playClick();
            ctx.navigate(link);
            return true;
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        out.append(label.plainText()).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        boolean on = enabled(out.context());
        String inner = (icon == null ? "" : Html.icon(out, icon, 20))
                + "<span>" + label.html(out) + "</span>";
        String href = link == null ? null : out.href(link);
        String tip = tooltip != null && !tooltip.isEmpty() ? tooltip
                : link != null && link.startsWith("command:") ? "Runs " + link.substring(8).trim() : null;
        String t = tip == null ? "" : " title=\"" + out.escape(tip) + "\"";
        // Only an enabled button with a link becomes an anchor, and http links open in a new tab
        // with noopener; otherwise a span is written, with the off class when disabled.
        String btn = href != null && on
                ? "<a class=\"btn\" href=\"" + out.escape(href) + "\""
                        + (href.startsWith("http") ? " target=\"_blank\" rel=\"noopener\"" : "")
                        + t + ">" + inner + "</a>"
                : "<span class=\"btn" + (on ? "" : " off") + "\"" + t + ">" + inner + "</span>";
        out.html("<div class=\"btnrow\" style=\"" + Html.align(align) + "\">" + btn + "</div>");
    }
}
