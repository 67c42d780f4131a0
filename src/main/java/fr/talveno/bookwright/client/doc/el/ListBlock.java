/*
 * Lays out list items one below another, each indented by its depth and led by a checkbox, a text
 * marker or a bullet. textX decides where an item's text starts, and itemHeight wraps the text to
 * the width that remains. render and mouseClicked walk the items in the same order with the same
 * running y, so they agree on where each item is. Checked items are drawn in the muted colour and
 * exported with a done class.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** A list whose items are indented by depth and marked with a bullet, a custom marker or a checkbox;
 *  bullets alternate between filled and hollow squares by level. */
public class ListBlock implements BookElement {
    /**
     * checked is null for an item without a checkbox, and marker is null for a bulleted item; a
     * checkbox takes precedence over a marker.
     */
    public record Item(RichText text, int depth, String marker, Boolean checked) {}

    private final List<Item> items;

    public ListBlock(List<Item> items) {
        this.items = items;
    }

    private static final int INDENT = 10;

    private int textX(PageContext ctx, Item item) {
        int base = item.depth * INDENT;
        if (item.checked != null) return base + 12;                 // room for the checkbox
        // A marker reserves its own width plus 4 pixels, at least 12; a 20-pixel marker at depth 1
        // puts the text at 10 + 24 = 34.
        if (item.marker != null) return base + Math.max(12, ctx.font().m_92895_(item.marker) + 4);
        return base + INDENT;
    }

    private int itemHeight(PageContext ctx, Item item, int width) {
        // Text is wrapped to at least 20 pixels even when deep indentation leaves less room, and
        // each item adds 2 pixels of spacing.
        return item.text.height(ctx, Math.max(20, width - textX(ctx, item))) + 2;
    }

    @Override
    public int height(PageContext ctx, int width) {
        int h = 0;
        for (Item item : items) h += itemHeight(ctx, item, width);
        // 3 pixels of padding follow the last item.
        return h + 3;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int yy = y;
        for (Item item : items) {
            int ix = x + item.depth * INDENT;
            int tx = x + textX(ctx, item);
            if (item.checked != null) {
                int c = ctx.color("bullet");
                // An 8-pixel box made of a border, a slot fill one pixel in, and a 4-pixel fill
                // when the item is checked.
                g.m_280509_(ix, yy, ix + 8, yy + 8, ctx.color("slot_border"));
                g.m_280509_(ix + 1, yy + 1, ix + 7, yy + 7, ctx.color("slot"));
                if (item.checked) g.m_280509_(ix + 2, yy + 2, ix + 6, yy + 6, c);
            } else if (item.marker != null) {
                g.m_280056_(ctx.font(), item.marker, ix, yy, ctx.color("number"), ctx.textShadow());
            } else {
                int c = ctx.color("bullet");
                // Even depths get a filled 3x3 square; odd depths draw only its four edges, giving
                // a hollow square.
                if (item.depth % 2 == 0) g.m_280509_(ix + 2, yy + 3, ix + 5, yy + 6, c);
                else {
                    g.m_280509_(ix + 2, yy + 3, ix + 5, yy + 4, c);
                    g.m_280509_(ix + 2, yy + 5, ix + 5, yy + 6, c);
                    g.m_280509_(ix + 2, yy + 3, ix + 3, yy + 6, c);
                    g.m_280509_(ix + 4, yy + 3, ix + 5, yy + 6, c);
                }
            }
            int textColor = item.checked != null && item.checked
                    ? ctx.color("text_muted") : ctx.color("text");
            // This width equals the one itemHeight measured, since tx - x is textX, so the text
            // wraps the same way here.
            item.text.render(ctx, g, tx, yy, Math.max(20, width - (tx - x)),
                    textColor, ctx.textShadow(), RichText.Align.LEFT, mouseX, mouseY);
            yy += itemHeight(ctx, item, width);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        int yy = y;
        for (Item item : items) {
            int h = itemHeight(ctx, item, width);
            // Only the item whose vertical band holds the cursor is tested; a hit on it without a
            // link ends the search with false.
            if (mouseY >= yy && mouseY < yy + h) {
                int tx = x + textX(ctx, item);
                String link = item.text.linkAt(ctx, mouseX, mouseY, tx, yy, Math.max(20, width - (tx - x)), RichText.Align.LEFT);
                if (link != null) {
                    ctx.navigate(link);
                    return true;
                }
                return false;
            }
            yy += h;
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        // Markers and checkboxes are left out of the plain text, one line per item.
        for (Item i : items) out.append(i.text.plainText()).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        StringBuilder sb = new StringBuilder("<div class=\"lst\">");
        for (Item i : items) {
            String mk;
            // Checkboxes and bullets become ballot-box and small-square characters, and each depth
            // level is indented 20 pixels in HTML.
            if (i.checked != null) mk = i.checked ? "\u2611" : "\u2610";
            else if (i.marker != null) mk = "<span class=\"num\">" + out.escape(i.marker) + "</span>";
            else mk = i.depth % 2 == 0 ? "\u25AA" : "\u25AB";
            sb.append("<div class=\"li").append(Boolean.TRUE.equals(i.checked) ? " done" : "")
                    .append("\" style=\"margin-left:").append(i.depth * 20).append("px\"><span class=\"mk\">")
                    .append(mk).append("</span><span>").append(i.text.html(out)).append("</span></div>");
        }
        out.html(sb.append("</div>").toString());
    }
}
