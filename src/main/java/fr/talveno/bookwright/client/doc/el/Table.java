/*
 * Lays out rows of rich-text cells as a grid with one-pixel borders. widths derives the column
 * widths once for a given width and caches them. height, render and mouseClicked all use those
 * widths and the same rowHeight, so their vertical positions agree. The first row is shaded as a
 * header when header is set, and the body rows after it alternate shading. Plain-text and HTML
 * export walk the same rows.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Table with per-column alignment. Columns get their natural content width plus an
 * even share of the spare room when they all fit, and shrink proportionally otherwise.
 */
public class Table implements BookElement {

    /**
     * Padding inside each cell on every side; cell content gets the column width minus 2 * PAD.
     */
    private static final int PAD = 3;

    private final List<List<RichText>> rows;
    private final List<RichText.Align> aligns;
    private final boolean header;

    /**
     * The cache is keyed only by width; a different context or font on a later call with the same
     * width reuses the old columns.
     */
    private int cachedWidth = -1;
    private int[] cachedCols;

    public Table(List<List<RichText>> rows, List<RichText.Align> aligns, boolean header) {
        this.rows = rows;
        this.aligns = aligns;
        this.header = header;
    }

    private int columns() {
        int n = 0;
        for (var r : rows) n = Math.max(n, r.size());
        // At least 1, so an empty table still has a column and widths never divides by zero.
        return Math.max(1, n);
    }

    /**
     * In the fitting case the spare room is split evenly, with the remainder of extra / n left
     * unused. E.g. width 101 with naturals 30 and 40 leaves 30 spare, giving 45 and 55. Otherwise
     * columns shrink in proportion, down to a floor, and the last column takes up the rounding.
     */
    private int[] widths(PageContext ctx, int width) {
        if (cachedCols != null && cachedWidth == width) return cachedCols;
        int n = columns();
        int[] natural = new int[n];
        for (var r : rows) {
            for (int c = 0; c < r.size(); c++) {
                natural[c] = Math.max(natural[c], r.get(c).naturalWidth(ctx) + PAD * 2);
            }
        }
        int total = 0;
        // A column that no row fills has natural 0 but still counts as 1 here, so total is never 0
        // in the proportional division.
        for (int w : natural) total += Math.max(1, w);
        int[] out = new int[n];
        int available = width - 1; // leading border pixel
        if (total <= available) {
            int extra = available - total;
            for (int c = 0; c < n; c++) out[c] = natural[c] + extra / n;
        } else {
            // The floor is at least 24 pixels, or half an even share when that is larger.
            int min = Math.max(24, available / (n * 2));
            int used = 0;
            for (int c = 0; c < n; c++) {
                // long avoids int overflow in the product. E.g. available 100 with naturals 90 and
                // 60 (total 150) gives 60 and 40.
                out[c] = Math.max(min, (int) ((long) natural[c] * available / total));
                used += out[c];
            }
            // Trim or grow the last column towards the available width.
            out[n - 1] = Math.max(min, out[n - 1] - (used - available));
        }
        cachedWidth = width;
        cachedCols = out;
        return out;
    }

    private RichText.Align align(int c) {
        return c < aligns.size() ? aligns.get(c) : RichText.Align.LEFT;
    }

    /**
     * The tallest cell at its inner width, but at least one line, plus padding top and bottom less
     * one pixel.
     */
    private int rowHeight(PageContext ctx, List<RichText> row, int[] cols) {
        int h = ctx.lineHeight();
        for (int c = 0; c < row.size() && c < cols.length; c++) {
            h = Math.max(h, row.get(c).height(ctx, cols[c] - PAD * 2));
        }
        return h + PAD * 2 - 1;
    }

    @Override
    public int height(PageContext ctx, int width) {
        int[] cols = widths(ctx, width);
        // Starts at 1 for the top border; each row adds its bottom divider, and 5 pixels of
        // spacing follow the table.
        int h = 1;
        for (var r : rows) h += rowHeight(ctx, r, cols) + 1;
        return h + 5;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int[] cols = widths(ctx, width);
        // One pixel for the left border, plus every column, whose width includes its right
        // divider.
        int tableW = 1;
        for (int c : cols) tableW += c;
        int border = ctx.color("table_border");
        int yy = y;
        g.m_280509_(x, yy, x + tableW, yy + 1, border); // top edge
        yy++;
        for (int r = 0; r < rows.size(); r++) {
            var row = rows.get(r);
            int rh = rowHeight(ctx, row, cols);
            boolean isHeader = header && r == 0;
            if (isHeader) {
                g.m_280509_(x, yy, x + tableW, yy + rh, ctx.color("table_header"));
            } else if ((r - (header ? 1 : 0)) % 2 == 1) {
                g.m_280509_(x, yy, x + tableW, yy + rh, ctx.color("table_row_alt"));
            }
            // Left edge, then each cell's text followed by its right divider.
            int xx = x;
            g.m_280509_(xx, yy, xx + 1, yy + rh, border);
            for (int c = 0; c < cols.length; c++) {
                // Short rows leave trailing cells blank, but their dividers are still drawn.
                if (c < row.size()) {
                    row.get(c).render(ctx, g, xx + PAD + 1, yy + PAD, cols[c] - PAD * 2,
                            isHeader ? ctx.color("table_header_text") : ctx.color("text"),
                            ctx.textShadow(), align(c), mouseX, mouseY);
                }
                xx += cols[c];
                g.m_280509_(xx, yy, xx + 1, yy + rh, border);
            }
            yy += rh;
            g.m_280509_(x, yy, x + tableW, yy + 1, border); // row divider
            yy++;
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        int[] cols = widths(ctx, width);
        // Starts below the top border and steps by rh + 1, the same as render.
        int yy = y + 1;
        for (var row : rows) {
            int rh = rowHeight(ctx, row, cols);
            if (mouseY >= yy && mouseY < yy + rh) {
                int xx = x;
                // The first link found is followed. A click inside a row that hits no link returns
                // false without checking later rows.
                for (int c = 0; c < cols.length && c < row.size(); c++) {
                    String link = row.get(c).linkAt(ctx, mouseX, mouseY, xx + PAD + 1, yy + PAD, cols[c] - PAD * 2, align(c));
                    if (link != null) {
                        ctx.navigate(link);
                        return true;
                    }
                    xx += cols[c];
                }
                return false;
            }
            yy += rh + 1;
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        for (var r : rows) {
            // Cells are separated by a space and rows by a newline.
            for (var t : r) out.append(t.plainText()).append(' ');
            out.append('\n');
        }
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        var sb = new StringBuilder("<table class=\"tbl\">");
        for (int r = 0; r < rows.size(); r++) {
            boolean head = header && r == 0;
            sb.append("<tr>");
            var row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                // The header row uses th cells, with alignment written as a style attribute; short
                // rows emit only the cells they have.
                String tag = head ? "th" : "td";
                sb.append('<').append(tag)
                        .append(Html.attr("style", Html.align(align(c)))).append('>')
                        .append(row.get(c).html(out)).append("</").append(tag).append('>');
            }
            sb.append("</tr>");
        }
        out.html(sb.append("</table>").toString());
    }
}
