/*
 * Lays out pre-split lists of book elements as columns, either side by side with weighted widths
 * or stacked full-width when the page is too narrow. The static factory cuts a flat child list at
 * column-break markers into per-column lists and weights. Every height, render and input call
 * recomputes the same column boxes: each box's size comes from the layout test and the width
 * split, and each call hands the column's list to the shared stacking helpers. A click records
 * which column and which child took it, and later drag calls are sent only to that child.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Newspaper columns: the children are already split, and every column lays out
 * the same way — full-flow height, stacked once the width would make a column
 * narrower than {@code minWidth}, interactions forwarded to the column under
 * the cursor. The drag that started in a column keeps flowing into it.
 */
public class Columns implements BookElement {
    /**
     * One element list per column, in page order; the factory always builds at least one, which
     * may be empty.
     */
    private final List<List<BookElement>> columns;
    /**
     * Parallel to the column lists; when built by the factory every weight is at least 1.
     */
    private final int[] weights;
    private final int gap;
    private final int minWidth;
    /**
     * Index, within column activeCol, of the child that took the last click; both fields are -1
     * when no child holds the press, and mouseDragged does nothing then.
     */
    private int active = -1;
    private int activeCol = -1;

    public Columns(List<List<BookElement>> columns, int[] weights, int gap, int minWidth) {
        this.columns = columns;
        this.weights = weights;
        this.gap = gap;
        // Zero or negative falls back to 80.
        this.minWidth = minWidth <= 0 ? 80 : minWidth;
    }

    /** Split a flat child list at its column breaks. */
    public static Columns of(List<BookElement> children, int gap, int minWidth) {
        List<List<BookElement>> cols = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        List<BookElement> current = new ArrayList<>();
        int weight = 1;
        // Marks that a break has been seen. A break before any content starts the first column
        // without adding an empty one, while later back-to-back breaks do keep empty columns.
        boolean any = false;
        for (BookElement e : children) {
            if (e instanceof Markers.ColumnBreak b) {
                if (any || !current.isEmpty()) {
                    cols.add(current);
                    weights.add(weight);
                }
                current = new ArrayList<>();
                // A break's weight belongs to the column it opens; values below 1 are raised to 1.
                weight = Math.max(1, b.weight);
                any = true;
            } else {
                current.add(e);
            }
        }
        // The trailing content always closes the last column, so a list without breaks gives one
        // column of weight 1, and a list ending in a break gives an empty last column.
        cols.add(current);
        weights.add(weight);
        int[] w = new int[weights.size()];
        for (int i = 0; i < w.length; i++) w[i] = weights.get(i);
        return new Columns(cols, w, gap, minWidth);
    }

    private boolean stacked(int width) {
        // Uses a plain even split that ignores gap and weights: 3 columns in width 200 with
        // minWidth 80 gives 66 < 80, so they stack.
        return columns.size() <= 1 || width / columns.size() < minWidth;
    }

    private int[] widths(int width) {
        int total = 0;
        for (int w : weights) total += w;
        // Gaps come off first; the rest is shared by weight.
        int avail = width - gap * (columns.size() - 1);
        int[] out = new int[columns.size()];
        int used = 0;
        for (int i = 0; i < out.length; i++) {
            // Integer division rounds each share down, e.g. width 200, gap 10, weights {1,2}:
            // avail 190, shares 63 and 126.
            out[i] = avail * weights[i] / Math.max(1, total);
            used += out[i];
        }
        // The rounding loss goes to the last column, so the shares plus gaps fill the width
        // exactly (126 becomes 127 in the example).
        out[out.length - 1] += avail - used;
        return out;
    }

    @Override public int height(PageContext ctx, int width) {
        // Stacked columns each take the full width and their heights add; side-by-side columns are
        // as tall as the tallest.
        if (stacked(width)) {
            int h = 0;
            for (List<BookElement> c : columns) h += Flow.height(ctx, c, width);
            return h;
        }
        int[] w = widths(width);
        int h = 0;
        for (int i = 0; i < columns.size(); i++) h = Math.max(h, Flow.height(ctx, columns.get(i), w[i]));
        return h;
    }

    /** A column's index, element list, and box — calls its handler. */
    private interface ColumnVisitor<T> { T visit(int i, List<BookElement> col, int x, int y, int w); }

    /** Walk the columns with their boxes, stopping at the first non-null result. */
    private <T> T forEach(PageContext ctx, int x, int y, int width, ColumnVisitor<T> v) {
        // Must give the same boxes as height(), or clicks would miss what render drew.
        if (stacked(width)) {
            int yy = y;
            for (int i = 0; i < columns.size(); i++) {
                T r = v.visit(i, columns.get(i), x, yy, width);
                if (r != null) return r;
                // Stacked boxes step down by each column's full-width height.
                yy += Flow.height(ctx, columns.get(i), width);
            }
            return null;
        }
        int[] w = widths(width);
        int xx = x;
        for (int i = 0; i < columns.size(); i++) {
            T r = v.visit(i, columns.get(i), xx, y, w[i]);
            if (r != null) return r;
            xx += w[i] + gap;
        }
        return null;
    }

    @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        forEach(ctx, x, y, width, (i, col, cx, cy, cw) -> {
            Flow.render(ctx, g, col, cx, cy, cw, mouseX, mouseY);
            return null;
        });
    }

    @Override public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // Cleared first so a click that no child takes leaves later drags ignored.
        active = -1;
        activeCol = -1;
        Boolean r = forEach(ctx, x, y, width, (i, col, cx, cy, cw) -> {
            // A box is only as tall as its own content, so a click below a short column's end
            // misses it.
            if (mouseX < cx || mouseX >= cx + cw || mouseY < cy || mouseY >= cy + Flow.height(ctx, col, cw)) {
                return null;
            }
            int hit = Flow.click(ctx, col, mouseX, mouseY, button, cx, cy, cw);
            if (hit >= 0) {
                active = hit;
                activeCol = i;
                return true;
            }
            // False, unlike null, stops the walk: a press inside a column that no child claims
            // ends the search.
            return false;
        });
        return r != null && r;
    }

    @Override public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                          double dx, double dy, int x, int y, int width) {
        if (activeCol < 0) return false;
        // Only the clicked column is visited, and its box is rebuilt with the current width so the
        // stored child index lines up with it.
        Boolean r = forEach(ctx, x, y, width, (i, col, cx, cy, cw) -> i != activeCol
                ? null : Flow.drag(ctx, col, active, mouseX, mouseY, button, dx, dy, cx, cy, cw));
        return r != null && r;
    }

    @Override public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta, int x, int y, int width) {
        // Only the x range is checked here; Flow.scroll picks the child by y. A column that takes
        // no scroll lets the walk go on, since stacked columns share the x range.
        Boolean r = forEach(ctx, x, y, width, (i, col, cx, cy, cw) -> mouseX < cx || mouseX >= cx + cw
                || !Flow.scroll(ctx, col, mouseX, mouseY, delta, cx, cy, cw) ? null : true);
        return r != null && r;
    }

    @Override public boolean keyPressed(PageContext ctx, int key, int scan, int modifiers, double mouseX, double mouseY, int x, int y, int width) {
        // The same x-only test and walk as scrolling; Flow.key picks the child by y.
        Boolean r = forEach(ctx, x, y, width, (i, col, cx, cy, cw) -> mouseX < cx || mouseX >= cx + cw
                || !Flow.key(ctx, col, key, scan, modifiers, mouseX, mouseY, cx, cy, cw) ? null : true);
        return r != null && r;
    }

    @Override public int anchorOffset(PageContext ctx, String anchor, int width) {
        // Origin 0,0 makes the result relative to this element's top; stacked columns add the
        // heights of those before them, side-by-side ones start at 0.
        Integer r = forEach(ctx, 0, 0, width, (i, col, cx, cy, cw) -> {
            int off = Flow.anchor(ctx, col, anchor, cw);
            return off >= 0 ? cy + off : null;
        });
        return r == null ? -1 : r;
    }

    @Override public void collectText(StringBuilder out) {
        // Text of every column in order, whatever the layout.
        for (List<BookElement> c : columns) Flow.collect(c, out);
    }

    @Override public void exportHtml(HtmlOutput out) {
        out.html("<div class=\"cols\" style=\"gap:" + gap * 2 + "px\">");
        // Layout is chosen at the export width; a null array means stacked.
        int[] w = stacked(out.width()) ? null : widths(out.width());
        for (int i = 0; i < columns.size(); i++) {
            // Stacked columns each take a full line; otherwise the weight is the flex grow factor
            // and twice minWidth the basis, matching the doubled gap above.
            out.html("<div class=\"col\" style=\"flex:" + (w == null ? "1 1 100%" : weights[i] + " 1 " + minWidth * 2 + "px") + "\">");
            // Children are exported at the width their column would have on screen.
            out.elements(columns.get(i), w == null ? out.width() : w[i]);
            out.html("</div>");
        }
        out.html("</div>");
    }
}
