/*
 * Lays out a list of item specs as square cells that wrap into rows, both on the in-game page and
 * in HTML export. The methods height, render and mouseClicked each work out the same geometry from
 * the width: cells per row, each row's start from rowX, and a 2-pixel inset. A change to any
 * placement formula must be made in all three, or clicks will miss what is drawn. Each spec is
 * turned into a stack from ctx.time() at the moment of use, so the drawn or clicked stack is
 * whichever alternative is current then. An optional caption sits below the last row.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** A row (or wrapping grid) of item slots; cycles through each {@link ItemSpec}'s alternatives, shows the
 *  hovered item's tooltip and opens its entry on click. */
public class ItemsRow implements BookElement {
    private final List<ItemSpec> items;
    private final int scale;
    private final RichText.Align align;
    private final boolean slots;
    private final RichText caption;

    public ItemsRow(List<ItemSpec> items, int scale, RichText.Align align, boolean slots, RichText caption) {
        this.items = items;
        // Scale is clamped to 1..4, so 0 becomes 1 and 7 becomes 4, and a cell is at most 16*4+4 =
        // 68 pixels.
        this.scale = Math.max(1, Math.min(4, scale));
        this.align = align;
        this.slots = slots;
        this.caption = caption;
    }

    private int cell() {
        // A cell is the 16-pixel item times the scale, plus 2 pixels of margin on each side; scale
        // 2 gives 36.
        return 16 * scale + 4;
    }

    private int perRow(int width) {
        // At least one cell per row, even when the width is narrower than a cell, so rows() and
        // the index maths never divide by zero.
        return Math.max(1, width / cell());
    }

    private int rows(int width) {
        // Ceiling division: 7 items at 3 per row give (7+2)/3 = 3 rows, and an empty list gives 0
        // rows.
        return (items.size() + perRow(width) - 1) / perRow(width);
    }

    @Override
    public int height(PageContext ctx, int width) {
        // Height is the rows plus 4 pixels of padding; the caption adds its own height plus one
        // pixel, and only when it has content.
        int h = rows(width) * cell() + 4;
        if (caption != null && !caption.isEmpty()) h += caption.height(ctx, width) + 1;
        return h;
    }

    private int rowX(int x, int width, int row) {
        int per = perRow(width);
        // Only the last row can be short: with 7 items at 3 per row, row 2 holds min(3, 7-6) = 1
        // item, so it is aligned by a single cell's width.
        int count = Math.min(per, items.size() - row * per);
        int used = count * cell();
        int rx;
        switch (align) {
            case LEFT: rx = x; break;
            case RIGHT: rx = x + width - used; break;
            // CENTER and any other value centre the row; a width of 100 with two 36-pixel cells
            // uses 72, so the row starts at x + 14.
            default: rx = x + (width - used) / 2;
        }
        return rx;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int per = perRow(width);
        int size = 16 * scale;
        for (int i = 0; i < items.size(); i++) {
            int row = i / per;
            int sx = rowX(x, width, row) + (i % per) * cell() + 2;
            int sy = y + row * cell() + 2;
            ItemStack stack = items.get(i).cycle(ctx.time());
            if (slots) {
                // The border colour is filled one pixel larger on every side, then the slot colour
                // covers all of it but that one-pixel rim.
                g.m_280509_(sx - 1, sy - 1, sx + size + 1, sy + size + 1, ctx.color("slot_border"));
                g.m_280509_(sx, sy, sx + size, sy + size, ctx.color("slot"));
            }
            Ui.item(g, stack, sx, sy, scale);
            // At scale 1 the stack's decorations are drawn at normal size; at larger scales only a
            // count above 1 is drawn, right-aligned 8 pixels above the bottom of the scaled slot.
            if (scale == 1) g.m_280370_(ctx.font(), stack, sx, sy);
            else if (stack.m_41613_() > 1) {
                String n = String.valueOf(stack.m_41613_());
                g.m_280168_().m_85836_();
                // Raise z so the count text lands above the scaled icon; the pose is restored
                // right after, so later cells are unaffected.
                g.m_280168_().m_252880_(0, 0, 200);
                g.m_280056_(ctx.font(), n, sx + size - ctx.font().m_92895_(n), sy + size - 8, 0xFFFFFFFF, true);
                g.m_280168_().m_85849_();
            }
            // Empty stacks get no highlight and no tooltip.
            if (Ui.inside(mouseX, mouseY, sx, sy, size, size) && !stack.m_41619_()) {
                // Raise z so the highlight is drawn over the item icon.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 300);
                g.m_280509_(sx, sy, sx + size, sy + size, ctx.color("slot_hover"));
                g.m_280168_().m_85849_();
                ctx.hoverItem(stack);
            }
        }
        if (caption != null && !caption.isEmpty()) {
            // The caption starts 3 pixels below the last row, inside the 4 pixels of padding that
            // height counts.
            caption.render(ctx, g, x, y + rows(width) * cell() + 3, width,
                    ctx.color("text_muted"), ctx.textShadow(), align, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        int per = perRow(width);
        int size = 16 * scale;
        for (int i = 0; i < items.size(); i++) {
            int row = i / per;
            int sx = rowX(x, width, row) + (i % per) * cell() + 2;
            int sy = y + row * cell() + 2;
            if (Ui.inside(mouseX, mouseY, sx, sy, size, size)) {
                ItemStack stack = items.get(i).cycle(ctx.time());
                // The first cell under the cursor decides the click; an empty stack, or one the
                // context cannot open, consumes nothing, and the caption is then not tested.
                return !stack.m_41619_() && ctx.openItemEntry(stack);
            }
        }
        if (caption != null) {
            // The link is looked up at the same origin used to draw the caption, so the hit area
            // matches the drawn text.
            String l = caption.linkAt(ctx, mouseX, mouseY, x, y + rows(width) * cell() + 3, width, align);
            if (l != null) {
                ctx.navigate(l);
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        for (ItemSpec s : items) {
            // Only each spec's first alternative is indexed; names are separated by spaces and the
            // row ends with a newline.
            ItemStack st = s.first();
            if (!st.m_41619_()) out.append(st.m_41786_().getString()).append(' ');
        }
        out.append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        StringBuilder sb = new StringBuilder("<div class=\"items " + Html.flexAlign(align) + "\">");
        // Exported icons are twice the in-game pixel size, so scale 2 gives 64.
        int size = 16 * scale * 2;
        for (ItemSpec spec : items) {
            ItemStack stack = spec.first();
            if (stack.m_41619_()) continue;
            String icon = out.item(stack, size);
            // Each item links to an item: target built from its registry id; when the output gives
            // no href, the icon is wrapped in a span instead of an anchor.
            String href = out.href("item:" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
            String cls = slots ? "slot" : "noslot";
            sb.append(href != null
                    ? "<a class=\"" + cls + "\" href=\"" + href + "\">" + icon + "</a>"
                    : "<span class=\"" + cls + "\">" + icon + "</span>");
        }
        sb.append("</div>");
        if (caption != null && !caption.isEmpty()) {
            sb.append("<div class=\"caption\"").append(Html.attr("style", Html.align(align))).append('>')
                    .append(caption.html(out)).append("</div>");
        }
        out.html(sb.toString());
    }
}
