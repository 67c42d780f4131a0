/*
 * Shows a bar filled from a supplier of [current, max], read again on every render and HTML
 * export, so the value stays live. Both paths derive the same clamped fraction and amount string.
 * With a label, the amount sits right-aligned on a text row above the bar. Without one, the amount
 * is drawn inside the bar when the bar is tall enough.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.render.Ui;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;

/** A progress bar bound to a live value. */
public class ProgressElement implements BookElement {

    /**
     * Each call must return at least two entries: index 0 is the current value and index 1 the
     * maximum.
     */
    private final Supplier<float[]> value; // [current, max]
    private final String label;
    private final int color;
    private final int barHeight;
    private final boolean percent;

    public ProgressElement(Supplier<float[]> value, String label, int color, int barHeight, boolean percent) {
        this.value = value;
        this.label = label;
        this.color = color;
        // Bars are at least 2 pixels tall, whatever height was asked for.
        this.barHeight = Math.max(2, barHeight);
        this.percent = percent;
    }

    @Override
    public int height(PageContext ctx, int width) {
        // Adds 11 pixels for the label row when there is one, plus a 6-pixel gap after the bar.
        return barHeight + (label == null || label.isEmpty() ? 0 : 11) + 6;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        float[] v = value.get();
        // A zero or negative maximum is treated as 1 so the division stays defined. The current
        // value alone then becomes the fraction before clamping.
        float max = v[1] <= 0 ? 1f : v[1];
        // Clamped to 0..1: 150 of 100 fills the bar fully and -5 leaves it empty.
        float fraction = Math.max(0f, Math.min(1f, v[0] / max));

        // Percent mode rounds the clamped fraction, so 1 of 3 shows "33%". Otherwise the raw pair
        // prints, such as "1 / 3".
        String amount = percent ? Math.round(fraction * 100f) + "%" : fmt(v[0]) + " / " + fmt(max);

        int yy = y;
        if (label != null && !label.isEmpty()) {
            // The label is shortened to leave the amount's width plus 8 pixels free on the right.
            g.m_280056_(ctx.font(), Ui.ellipsize(ctx.font(), label, width - ctx.font().m_92895_(amount) - 8),
                x, yy, ctx.color("text"), ctx.textShadow());
            g.m_280056_(ctx.font(), amount, x + width - ctx.font().m_92895_(amount), yy, ctx.color("text_muted"), false);
            yy += 11;
        }

        // A non-zero fixed colour always wins. Otherwise a full bar takes the theme's success
        // colour and any other bar the progress colour.
        int c = color != 0 ? color : (fraction >= 1f ? ctx.color("success") : ctx.color("progress"));
        Ui.progressBar(ctx, g, x, yy, width, barHeight, fraction, c);

        if (label == null || label.isEmpty()) {
            // No label row: draw the amount inside the bar instead
            if (barHeight >= 9) {
                // Needs a bar at least 9 pixels tall. The text is pushed down by half of the
                // height beyond 8 pixels.
                g.m_280137_(ctx.font(), amount, x + width / 2, yy + (barHeight - 8) / 2, ctx.color("progress_text"));
            }
        }
    }

    private static String fmt(float f) {
        // Whole values print without decimals, others to one decimal place with a dot.
        return f == (int) f ? String.valueOf((int) f) : String.format(Locale.ROOT, "%.1f", f);
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        float[] v = value.get();
        float max = v[1] <= 0 ? 1f : v[1];
        float fraction = Math.max(0f, Math.min(1f, v[0] / max));
        String amount = percent ? Math.round(fraction * 100f) + "%" : fmt(v[0]) + " / " + fmt(max);
        String fill = color != 0 ? Html.color(color)
            : (fraction >= 1f ? out.color("success") : out.color("progress"));
        // The bar height is exported at twice its pixel value. The width keeps one decimal: a
        // fraction of 1/3 becomes 333 tenths, giving 33.3%.
        out.html("<div class=\"progress\"><div class=\"pl\">" + "<span>" + out.escape(label == null ? "" : label) + "</span>"
            + "<span>" + amount + "</span></div>"
            + "<div class=\"bar\" style=\"--hh:" + (barHeight * 2) + "px\">"
            + "<div style=\"width:" + (Math.round(fraction * 1000f) / 10.0) + "%;--fill:" + fill + "\"></div>"
            + "</div></div>");
    }
}
