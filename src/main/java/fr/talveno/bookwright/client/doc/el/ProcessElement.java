/*
 * Draws a recipe row inside a card: input slots joined by plus signs, an arrow with an optional
 * machine icon above it, then output slots. Any output whose chance is below one gets a percentage
 * under it. parseFormula builds the input and output lists from text. rowWidth, top and height fix
 * the layout, and render recomputes the same offsets, so a spacing change in one must be matched
 * in the others. Stacks are picked per frame by cycling each spec with the page time, and hovering
 * a slot shows the item or the spec's error text.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.api.client.TagArgs;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A crafting-like formula: {@code <a> + <b> -> <c> + <d>} — with optional machine and caption. */
public class ProcessElement implements BookElement {

    private final List<ItemSpec> inputs;
    private final List<ItemSpec> outputs;
    private final ItemSpec via;
    private final RichText label;
    private final RichText title;

    public ProcessElement(List<ItemSpec> inputs, List<ItemSpec> outputs, ItemSpec via, RichText label, RichText title) {
        this.inputs = inputs;
        this.outputs = outputs;
        this.via = via;
        this.label = label;
        this.title = title;
    }

    /** Parses {@code "a + b -> c + d"} (also accepts {@code →} and {@code =>}) into two item lists. */
    public static List<List<ItemSpec>> parseFormula(String formula) {
        // Both alternative arrows are rewritten to "->" so one indexOf finds the split. Only the
        // first arrow splits, so any later arrow stays in the right-hand text.
        var f = formula.replace("→", "->").replace("=>", "->");
        int arrow = f.indexOf("->");
        // With no arrow the whole string is the input side and the output list comes back empty;
        // "a + b" gives [[a, b], []].
        var left = arrow < 0 ? f : f.substring(0, arrow);
        var right = arrow < 0 ? "" : f.substring(arrow + 2);
        List<List<ItemSpec>> out = new ArrayList<>();
        // The result always has exactly two entries: index 0 holds the inputs and index 1 the
        // outputs.
        out.add(side(left));
        out.add(side(right));
        return out;
    }

    private static List<ItemSpec> side(String s) {
        List<ItemSpec> list = new ArrayList<>();
        // Blank parts, as from "a + + b" or an empty side, are dropped after trimming, so they
        // never become empty specs.
        for (var part : TagArgs.split(s, '+')) {
            var p = part.trim();
            if (!p.isEmpty()) list.add(ItemSpec.parse(p));
        }
        return list;
    }

    /**
     * Layout pixels: SLOT is one item cell, PLUS the gap holding a "+" between cells, and ARROW
     * the span reserved for the arrow.
     */
    private static final int SLOT = 18;
    private static final int PLUS = 10;
    private static final int ARROW = 40;

    private int rowWidth() {
        // n cells need n-1 plus gaps. Two inputs and one output give 2*18 + 10 + 40 + 18 = 104
        // pixels.
        int w = inputs.size() * SLOT + Math.max(0, inputs.size() - 1) * PLUS;
        w += ARROW;
        w += outputs.size() * SLOT + Math.max(0, outputs.size() - 1) * PLUS;
        return w;
    }

    private boolean hasChance() {
        for (ItemSpec s : outputs) if (s.chance() < 1.0f) return true;
        return false;
    }

    private int top(PageContext ctx, int width) {
        // Space above the slots: the title height plus 3 when there is a title. Then 6 more pixels
        // when a machine icon sits above the arrow, or 2 without one.
        int h = title == null || title.isEmpty() ? 0 : title.height(ctx, width) + 3;
        return h + (via == null || via.isEmpty() ? 2 : 6);
    }

    @Override
    public int height(PageContext ctx, int width) {
        // Card height is the top area, one slot row and 4 pixels, plus 9 for the chance line and
        // the label plus 2 when present. The final 6 is a gap below the card that render leaves
        // undrawn.
        int h = top(ctx, width) + SLOT + 4;
        if (hasChance()) h += 9;
        if (label != null && !label.isEmpty()) h += label.height(ctx, width) + 2;
        return h + 6;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        // Removing the trailing 6-pixel gap gives the drawn card height.
        int h = height(ctx, width) - 6;
        g.m_280509_(x, y, x + width, y + h, ctx.color("card"));
        Ui.border(g, x, y, width, h, ctx.color("card_border"));

        if (title != null && !title.isEmpty()) {
            title.render(ctx, g, x + 4, y + 3, width - 8, ctx.color("card_title"), ctx.textShadow(), RichText.Align.CENTER, mouseX, mouseY);
        }

        int rw = rowWidth();
        // The row is centred but never starts less than 2 pixels in, so a row wider than the card
        // runs past its right edge.
        int sx = x + Math.max(2, (width - rw) / 2);
        int sy = y + top(ctx, width) + 1;

        // Inputs
        for (int i = 0; i < inputs.size(); i++) {
            slot(ctx, g, inputs.get(i), sx + 1, sy, mouseX, mouseY);
            sx += SLOT;
            if (i < inputs.size() - 1) {
                g.m_280056_(ctx.font(), "+", sx + 2, sy + 5, ctx.color("text_muted"), false);
                sx += PLUS;
            }
        }

        // Arrow (with the machine floating above it)
        int ax = sx + 6;
        if (via != null && !via.isEmpty()) {
            ItemStack v = via.cycle(ctx.time());
            Ui.item(g, v, ax + 6, sy - 7, 0.75f);
            if (Ui.inside(mouseX, mouseY, ax + 6, sy - 7, 12, 12) && !v.m_41619_()) ctx.hoverItem(v);
            Ui.arrow(ctx, g, ax, sy + 4, ctx.accent());
        } else {
            // Without a machine the arrow sits 3 pixels higher than with one.
            Ui.arrow(ctx, g, ax, sy + 1, ctx.accent());
        }
        sx += ARROW;

        // Outputs
        for (int i = 0; i < outputs.size(); i++) {
            ItemSpec out = outputs.get(i);
            slot(ctx, g, out, sx + 1, sy, mouseX, mouseY);
            // The chance text is placed at sx + 9, half of SLOT across the cell, on the row that
            // height() reserves 9 pixels for.
            if (out.chance() < 1.0f) {
                g.m_280137_(ctx.font(), formatChance(out.chance()), sx + 9, sy + SLOT + 1, ctx.color("text_muted"));
            }
            sx += SLOT;
            if (i < outputs.size() - 1) {
                g.m_280056_(ctx.font(), "+", sx + 2, sy + 5, ctx.color("text_muted"), false);
                sx += PLUS;
            }
        }

        if (label != null && !label.isEmpty()) {
            // The label goes below the slots, and also below the chance line when any output has
            // one.
            int ly = sy + SLOT + 3 + (hasChance() ? 9 : 0);
            label.render(ctx, g, x + 4, ly, width - 8, ctx.color("text_muted"), false, RichText.Align.CENTER, mouseX, mouseY);
        }
    }

    private static String formatChance(float chance) {
        float pct = chance * 100f;
        // Whole percentages print with no decimals and others with one, using Locale.ROOT so the
        // separator is always a dot: 0.25 gives "25%" and 0.125 gives "12.5%".
        return (pct == (int) pct ? String.valueOf((int) pct) : String.format(Locale.ROOT, "%.1f", pct)) + "%";
    }

    private static void slot(PageContext ctx, GuiGraphics g, ItemSpec spec, int x, int y, int mx, int my) {
        ItemStack stack = spec.cycle(ctx.time());
        Ui.slot(ctx, g, stack, x, y, mx, my);
        // The error text shows only on hover over the 16-pixel slot, when the spec carries an
        // error and the cycled stack's m_41619_ check is true.
        if (stack.m_41619_() && spec.error() != null && Ui.inside(mx, my, x, y, 16, 16)) {
            ctx.hoverText(List.of(Component.m_237113_(spec.error())));
        }
    }

    @Override
    public void collectText(StringBuilder out) {
        // Only the title and label feed text collection; item names are not added.
        if (title != null) out.append(title.plainText()).append('\n');
        if (label != null) out.append(label.plainText()).append('\n');
    }
}
