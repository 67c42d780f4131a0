/*
 * Draws a framed container whose body is a flow of child elements laid out by Flow, with an
 * optional header row holding an icon, a rich-text title and, when collapsible, an arrow that
 * toggles the body. Every layout method derives the same geometry from headerHeight, inner and
 * bodyY. As a result, render, clicks, drags, scrolls, keys and anchor lookups all place the
 * children at x + padding + 1 and at the body's top edge. Apart from open, the only mutable state
 * is active, the index of the child that took the last click, which mouseDragged forwards to.
 * exportHtml mirrors the layout as a details element when collapsible and as a plain div
 * otherwise.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.TextureSpec;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A container with a colored border and frame, optional title row, optional
 * icon, and an optional collapsible expand/collapse header.
 */
public class Box implements BookElement {
    private final RichText title;
    private final IconSpec icon;
    private final int color;
    private final int background;
    private final boolean border;
    private final int padding;
    private final boolean collapsible;
    private final TextureSpec texture;
    private final List<BookElement> children;

    /**
     * Toggled by header clicks and set to true by anchorOffset; while false the body is not
     * measured, drawn or given input.
     */
    private boolean open;
    /**
     * Index of the child that accepted the last click, or -1; set by mouseClicked and read by
     * mouseDragged so a drag keeps going to the same child.
     */
    private int active = -1;

    public Box(RichText title, IconSpec icon, int color, int background, boolean border, int padding,
               boolean collapsible, boolean open, TextureSpec texture, List<BookElement> children) {
        this.title = title;
        this.icon = icon;
        this.color = color;
        this.background = background;
        this.border = border;
        // Negative padding is clamped to 0 so padding never widens the inner area beyond the
        // border.
        this.padding = Math.max(0, padding);
        this.collapsible = collapsible;
        // A box that cannot collapse is always open, otherwise its body could never be shown.
        this.open = open || !collapsible;
        this.texture = texture;
        this.children = children;
    }

    private boolean hasHeader() {
        // A collapsible box always gets a header, since the header is its toggle target.
        return (title != null && !title.isEmpty()) || icon != null || collapsible;
    }

    private int headerHeight(PageContext ctx, int width) {
        if (!hasHeader()) {
            return 0;
        }
        // The title wraps at the width less both paddings and 24 px reserved for icon and arrow; a
        // null title counts as one 8 px line. The row is at least 12 px: a 9 px title gives
        // max(12, 9 + 5) = 14.
        int h = title == null ? 8 : title.height(ctx, width - padding * 2 - 24);
        return Math.max(12, h + 5);
    }

    private int inner(int width) {
        // Subtracts both paddings plus 1 px of border on each side; width 100 with padding 4 gives
        // 90.
        return width - padding * 2 - 2;
    }

    private int bodyY(PageContext ctx, int y, int width) {
        // Top border row, header, then top padding; padding only counts when open, which is why
        // anchorOffset opens the box before calling this.
        return y + 1 + headerHeight(ctx, width) + (open ? padding : 0);
    }

    @Override
    public int height(PageContext ctx, int width) {
        // The 2 px cover the top and bottom border rows. With padding 4, a 14 px header and 30 px
        // of children: 2 + 14 + 8 + 30 = 54, returned as 59.
        int h = 2 + headerHeight(ctx, width);
        if (open) {
            h += padding * 2 + Flow.height(ctx, children, inner(width));
        } else if (!hasHeader()) {
            h += 4;
        }
        // The extra 5 px is spacing below the frame; render subtracts it again before drawing.
        return h + 5;
    }

    private int accent(PageContext ctx) {
        // A color of 0 means unset and falls back to the page accent; the same zero test picks
        // theme colors for the background and border.
        return color != 0 ? color : ctx.accent();
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int h = height(ctx, width) - 5;
        if (texture != null) {
            // A texture replaces both the fill and the border.
            texture.draw(g, x, y, width, h);
        } else {
            g.m_280509_(x, y, x + width, y + h, background != 0 ? background : ctx.color("card"));
            if (border) {
                Ui.border(g, x, y, width, h, color != 0 ? color : ctx.color("card_border"));
            }
        }

        int hh = headerHeight(ctx, width);
        if (hh > 0) {
            // The hover area spans hh + 1 rows to include the top border, matching the toggle
            // region in mouseClicked.
            boolean hover = collapsible && Ui.inside(mouseX, mouseY, x, y, width, hh + 1);
            if (hover) {
                g.m_280509_(x + 1, y + 1, x + width - 1, y + hh + 1,
                        ctx.color("entry_hover_background"));
            }
            int tx = x + padding + 1;
            if (icon != null) {
                icon.render(g, tx, y + 2 + (hh - 10) / 2, 10, ctx.time());
                // 10 px icon plus a 3 px gap; mouseClicked applies the same 13 px shift when
                // looking up title links.
                tx += 13;
            }
            if (title != null) {
                // Wraps at the same width as headerHeight() and the title's link lookup.
                title.render(ctx, g, tx, y + 4, width - padding * 2 - 24,
                        accent(ctx), ctx.textShadow(), RichText.Align.LEFT, mouseX, mouseY);
            }
            if (collapsible) {
                g.m_280056_(ctx.font(), open ? "▾" : "▸", x + width - padding - 7, y + 4,
                        accent(ctx), false);
            }
            if (open) {
                // One-pixel divider under the header, drawn only when the body is visible.
                g.m_280509_(x + 1, y + hh + 1, x + width - 1, y + hh + 2,
                        color != 0 ? color : ctx.color("card_border"));
            }
        }

        if (open) {
            Flow.render(ctx, g, children, x + padding + 1, bodyY(ctx, y, width), inner(width),
                    mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // Reset first so a click that misses every child leaves no stale drag target.
        active = -1;
        int hh = headerHeight(ctx, width);
        if (collapsible && Ui.inside(mouseX, mouseY, x, y, width, hh + 1)) {
            open = !open;
            ctx.playClick();
            return true;
        }
        // Links are looked up only within the header rows, using the same origin and wrap width as
        // render so hit positions line up with the drawn text.
        if (title != null && hh > 0 && mouseY < y + hh) {
            String l = title.linkAt(ctx, mouseX, mouseY,
                    x + padding + 1 + (icon != null ? 13 : 0), y + 4,
                    width - padding * 2 - 24, RichText.Align.LEFT);
            if (l != null) {
                ctx.navigate(l);
                return true;
            }
        }
        if (!open) {
            return false;
        }
        // Flow.click returns the index of the child that handled the click, or a negative value
        // when none did.
        active = Flow.click(ctx, children, mouseX, mouseY, button,
                x + padding + 1, bodyY(ctx, y, width), inner(width));
        return active >= 0;
    }

    @Override
    public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                double dx, double dy, int x, int y, int width) {
        return open && Flow.drag(ctx, children, active, mouseX, mouseY, button, dx, dy,
                x + padding + 1, bodyY(ctx, y, width), inner(width));
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta,
                                 int x, int y, int width) {
        return open && Flow.scroll(ctx, children, mouseX, mouseY, delta,
                x + padding + 1, bodyY(ctx, y, width), inner(width));
    }

    @Override
    public boolean keyPressed(PageContext ctx, int key, int scan, int modifiers,
                              double mouseX, double mouseY, int x, int y, int width) {
        return open && Flow.key(ctx, children, key, scan, modifiers, mouseX, mouseY,
                x + padding + 1, bodyY(ctx, y, width), inner(width));
    }

    @Override
    public int anchorOffset(PageContext ctx, String anchor, int width) {
        // Anchors are searched even while closed; a hit opens the box so the target becomes
        // visible, and the offset is measured from the box top (y = 0).
        int off = Flow.anchor(ctx, children, anchor, inner(width));
        if (off < 0) {
            return -1;
        }
        open = true;
        return bodyY(ctx, 0, width) + off;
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
        // A zero color or background emits nothing; set values travel as CSS custom properties.
        StringBuilder style = new StringBuilder();
        if (color != 0) {
            style.append("--c:").append(Html.color(color)).append(';');
        }
        if (background != 0) {
            style.append("--bg:").append(Html.color(background)).append(';');
        }
        if (!border) {
            style.append("border-color:transparent;");
        }
        String head = (icon == null ? "" : Html.icon(out, icon, 18))
                + "<span>" + (title == null ? "" : title.html(out)) + "</span>";
        // Same test as hasHeader(); a collapsible box always has a summary, so only the plain
        // layout needs it.
        boolean hasHead = (title != null && !title.isEmpty()) || icon != null || collapsible;
        if (collapsible) {
            out.html("<details class=\"box\"" + Html.attr("style", style.toString())
                    + (open ? " open" : "") + "><summary>" + head + "</summary><div class=\"bb\">");
            out.elements(children, inner(out.width()));
            out.html("</div></details>");
        } else {
            out.html("<div class=\"box\"" + Html.attr("style", style.toString()) + ">"
                    + (hasHead ? "<div class=\"bh\">" + head + "</div>" : "") + "<div class=\"bb\">");
            out.elements(children, inner(out.width()));
            out.html("</div></div>");
        }
    }
}
