/*
 * Draws a tinted notice: a left bar and background in the style's color, a header with an icon or
 * glyph and a title, and a body of child elements laid out by Flow. The style comes from the
 * styles function keyed by type; with no type, the theme's quote colors are used and no header is
 * drawn. The body geometry is repeated in each method: children sit at x + pad() + 2 and y + 4 +
 * headerHeight, with the width reduced by twice the padding plus 2. Header clicks toggle open, and
 * active records the clicked child so drags reach it.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.Theme;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A tinted notice whose color, icon or glyph and default title come from the
 * callout style looked up by its type; without a type it renders as a plain
 * quote. Optionally collapsible.
 */
public class Callout implements BookElement {
    private final String type;
    private final RichText title;
    private final List<BookElement> children;
    private final boolean collapsible;
    /**
     * Maps a type to its theme style; style() calls it only when type is non-null.
     */
    private final Function<String, Theme.Callout> styles;
    private boolean open;
    /**
     * Index of the child that took the last click, or -1; forwarded to Flow.drag.
     */
    private int active = -1;

    public Callout(String type, RichText title, List<BookElement> children,
                   boolean collapsible, boolean open,
                   Function<String, Theme.Callout> styles) {
        this.type = type;
        this.title = title;
        this.children = children;
        this.collapsible = collapsible;
        // Non-collapsible callouts are always open.
        this.open = open || !collapsible;
        this.styles = styles;
    }

    private Theme.Callout style() {
        return type == null ? null : styles.apply(type);
    }

    private int pad() {
        return 6;
    }

    private int headerHeight(PageContext ctx) {
        // Typed callouts reserve a 13 px header row; untyped ones have none.
        return type == null ? 0 : 13;
    }

    @Override
    public int height(PageContext ctx, int width) {
        int inner = width - pad() * 2 - 2;
        // 6 px covers top and bottom spacing, and render subtracts the final 4 px. Typed with 20
        // px of children: 13 + 6 + 20 = 39, returned as 43 and drawn 39 tall.
        int h = headerHeight(ctx) + 6;
        if (open) {
            h += Flow.height(ctx, children, inner);
        }
        return h + 4;
    }

    private int color(PageContext ctx) {
        Theme.Callout s = style();
        return s == null ? ctx.color("quote_bar") : s.color();
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int h = height(ctx, width) - 4;
        int color = color(ctx);
        // Typed callouts use their color at 14% alpha as the background; untyped ones use the
        // theme's quote background.
        int bg = type == null ? ctx.color("quote_background") : Colors.setAlpha(color, 0.14F);
        g.m_280509_(x, y, x + width, y + h, bg);
        // A 2 px bar on the left edge in the full color.
        g.m_280509_(x, y, x + 2, y + h, color);

        int inner = width - pad() * 2 - 2;
        int cy = y + 4;
        Theme.Callout s = style();
        if (s != null) {
            int tx = x + pad() + 2;
            if (s.icon() != null) {
                s.icon().render(g, tx - 1, cy - 1, 10, ctx.time());
                // 10 px icon plus a 1 px gap; a glyph instead advances by its own width plus 4.
                tx += 11;
            } else if (s.glyph() != null && !s.glyph().isEmpty()) {
                g.m_280056_(ctx.font(), s.glyph(), tx, cy, color, false);
                tx += ctx.font().m_92895_(s.glyph()) + 4;
            }
            RichText t = title != null && !title.isEmpty() ? title
                    : RichText.literal(Component.m_237115_(s.title()).getString());
            // The wrap width shrinks by how far tx has moved past the padding, so text after an
            // icon or glyph stays within the inner width.
            t.render(ctx, g, tx, cy, inner - (tx - x - pad()), color, false,
                    RichText.Align.LEFT, mouseX, mouseY);
            if (collapsible) {
                String arrow = open ? "▾" : "▸";
                g.m_280056_(ctx.font(), arrow, x + width - 10, cy, color, false);
            }
            cy += headerHeight(ctx);
        }
        if (open) {
            // Children start 2 px right of the padding, clearing the color bar.
            Flow.render(ctx, g, children, x + pad() + 2, cy, inner, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        active = -1;
        int cy = y + 4;
        // The toggle region covers the header plus the 4 px above it; untyped callouts have no
        // header and so cannot be toggled.
        if (type != null && collapsible && Ui.inside(mouseX, mouseY, x, y, width, headerHeight(ctx) + 4)) {
            open = !open;
            ctx.playClick();
            return true;
        }
        cy += headerHeight(ctx);
        if (!open) {
            return false;
        }
        // Same origin and width as render; the returned child index is kept for drags, with a
        // negative value meaning no child took the click.
        active = Flow.click(ctx, children, mouseX, mouseY, button, x + pad() + 2, cy, width - pad() * 2 - 2);
        return active >= 0;
    }

    @Override
    public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                double dx, double dy, int x, int y, int width) {
        return open && Flow.drag(ctx, children, active, mouseX, mouseY, button, dx, dy,
                x + pad() + 2, y + 4 + headerHeight(ctx), width - pad() * 2 - 2);
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta,
                                 int x, int y, int width) {
        return open && Flow.scroll(ctx, children, mouseX, mouseY, delta,
                x + pad() + 2, y + 4 + headerHeight(ctx), width - pad() * 2 - 2);
    }

    @Override
    public int anchorOffset(PageContext ctx, String anchor, int width) {
        // A closed callout reports no anchor and stays closed.
        if (!open) {
            return -1;
        }
        int off = Flow.anchor(ctx, children, anchor, width - pad() * 2 - 2);
        // The offset is measured from the callout top: 4 px of top spacing plus the header,
        // matching where render places the children.
        return off < 0 ? -1 : (off + 4 + headerHeight(ctx));
    }

    @Override
    public void collectText(StringBuilder out) {
        if (title != null) {
            out.append(title.plainText()).append('\n');
        }
        Flow.collect(children, out);
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        Theme.Callout s = style();
        // Without a style the callout exports as a plain blockquote with no header.
        if (s == null) {
            out.html("<blockquote class=\"quote\">");
            out.elements(children, out.width() - pad() * 2 - 2);
            out.html("</blockquote>");
            return;
        }
        // Header markup is the icon image, else the escaped glyph, else nothing, followed by the
        // callout's title or the escaped translated style title.
        String head = (s.icon() != null ? Html.icon(out, s.icon(), 18)
                : (s.glyph() == null ? "" : "<span>" + out.escape(s.glyph()) + "</span>"))
                + "<span>" + (title != null && !title.isEmpty() ? title.html(out)
                : out.escape(Component.m_237115_(s.title()).getString())) + "</span>";
        String color = Html.color(s.color());
        // Collapsible callouts use details and summary so the open state carries into the page;
        // the color is passed as a CSS custom property.
        if (collapsible) {
            out.html("<details class=\"callout\" style=\"--c:" + color + "\""
                    + (open ? " open" : "") + "><summary>" + head + "</summary>");
            out.elements(children, out.width() - pad() * 2 - 2);
            out.html("</details>");
        } else {
            out.html("<div class=\"callout\" style=\"--c:" + color + "\"><div class=\"ct\">"
                    + head + "</div>");
            out.elements(children, out.width() - pad() * 2 - 2);
            out.html("</div>");
        }
    }
}
