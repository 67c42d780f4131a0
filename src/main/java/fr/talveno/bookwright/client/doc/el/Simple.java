/*
 * Groups small leaf elements: a divider line, a labelled divider, vertical space, a zero-height
 * anchor and an error box. Each reports a height for layout and has an HTML form. The anchor and
 * spacer draw nothing on screen, and only the anchor answers anchor lookups.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.util.Colors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Small flat elements: rules, separators, spacers, invisible anchors and error boxes. */
public final class Simple {

    /**
     * The private constructor means Simple only serves as a holder for the nested element types.
     */
    private Simple() {}

    /** A horizontal divider line. */
    public static final class Rule implements BookElement {
        private final int color;

        public Rule(int color) {
            this.color = color;
        }

        @Override
        public int height(PageContext ctx, int width) {
            return 11;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
            // A colour of 0 falls back to the theme's rule colour.
            int c = color != 0 ? color : ctx.color("rule");
            // The line is one pixel high, in the middle of the 11-pixel height.
            g.m_280509_(x, y + 5, x + width, y + 6, c);

            // Optional "light sweep" when the theme's glow colour is not fully transparent
            if (!ctx.reducedMotion()) {
                int glow = ctx.color("rule_glow");
                // Tests the top (alpha) byte; a fully transparent glow colour skips the sweep.
                if (glow >>> 24 != 0) {
                    // A 20-pixel highlight moves 2 pixels per time unit over width + 40 positions,
                    // starting 20 before the left edge so it enters and leaves off the line. With
                    // width 100 and time 70, pos is 140 % 140 - 20 = -20, an empty segment.
                    int pos = (int) (ctx.time() * 2f) % (width + 40) - 20;
                    // Both ends are clamped to 0..width so the highlight stays on the line.
                    g.m_280509_(x + Math.min(width, Math.max(0, pos)), y + 5, x + Math.min(width, pos + 20), y + 6, glow);
                }
            }
        }

        @Override
        public void exportHtml(HtmlOutput out) {
            out.html(color != 0
                ? "<hr class=\"rule\" style=\"border-color:" + Html.color(color) + "\">"
                : "<hr class=\"rule\">");
        }
    }

    /** A titled rule: {@code ── label ─────────}. */
    public static final class Separator implements BookElement {
        private final RichText label;

        public Separator(RichText label) {
            this.label = label;
        }

        @Override
        public int height(PageContext ctx, int width) {
            return 16;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
            // Caps the label width so at least 20 pixels of width are left for the rule and its
            // gaps beside the label.
            int tw = Math.min(width - 20, label.naturalWidth(ctx));
            int tx = x + (width - tw) / 2;
            int c = ctx.color("rule");
            // The rule segments stop 5 pixels short of the label on each side.
            g.m_280509_(x, y + 7, tx - 5, y + 8, c);
            g.m_280509_(tx + tw + 5, y + 7, x + width, y + 8, c);
            label.render(ctx, g, tx, y + 3, tw + 2, ctx.color("text_muted"), ctx.textShadow(), RichText.Align.LEFT, mouseX, mouseY);
        }

        @Override
        public void exportHtml(HtmlOutput out) {
            out.html("<div class=\"sep\">" + label.html(out) + "</div>");
        }
    }

    /** Empty vertical space. */
    public static final class Spacer implements BookElement {
        private final int size;

        public Spacer(int size) {
            // Negative sizes become 0, so such a spacer takes no room and exports nothing.
            this.size = Math.max(0, size);
        }

        @Override
        public void exportHtml(HtmlOutput out) {
            // Exported at double scale, like the progress bar height.
            if (size > 0) out.html("<div style=\"height:" + (size * 2) + "px\"></div>");
        }

        @Override
        public int height(PageContext ctx, int width) {
            return size;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {}
    }

    /** An invisible anchor that links can target. */
    public static final class Anchor implements BookElement {
        private final String id;

        public Anchor(String id) {
            this.id = id;
        }

        @Override
        public void exportHtml(HtmlOutput out) {
            out.html("<span id=\"" + out.anchorId(id) + "\"></span>");
        }

        @Override
        public int height(PageContext ctx, int width) {
            // Takes no room, so its anchor offset of 0 is simply its position in the flow.
            return 0;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {}

        @Override
        public int anchorOffset(PageContext ctx, String anchor, int width) {
            // Matching ignores case; -1 tells the caller this element does not hold the anchor.
            return id.equalsIgnoreCase(anchor) ? 0 : -1;
        }
    }

    /** A box showing an error message. */
    public static final class Error implements BookElement {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        @Override
        public void exportHtml(HtmlOutput out) {
            out.html("<div class=\"error\">" + out.escape(message) + "</div>");
        }

        @Override
        public int height(PageContext ctx, int width) {
            // Wraps the message to the width less 8 pixels, never below 20, then gives 10 pixels
            // per line plus 6: a three-line message is 36 pixels.
            return ctx.font().m_92923_(Component.m_237113_(message), Math.max(20, width - 8)).size() * 10 + 6;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
            // The box is 2 pixels shorter than the reported height, leaving a gap below it. The
            // text wraps with the same width as height(), so the line count agrees.
            int h = height(ctx, width) - 2;
            int c = ctx.color("error");
            // The fill uses the error colour passed through Colors.setAlpha with 0.15, with a
            // solid 2-pixel strip at the left edge.
            g.m_280509_(x, y, x + width, y + h, Colors.setAlpha(c, 0.15f));
            g.m_280509_(x, y, x + 2, y + h, c);
            int yy = y + 2;
            for (FormattedCharSequence line : ctx.font().m_92923_(Component.m_237113_(message), Math.max(20, width - 8))) {
                g.m_280649_(ctx.font(), line, x + 5, yy, c, false);
                yy += 10;
            }
        }
    }
}
