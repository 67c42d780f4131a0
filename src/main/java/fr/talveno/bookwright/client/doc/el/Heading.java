/*
 * Draws a rich-text heading at a per-level scale taken from the page context, with a rule beneath
 * levels 1 and 2, and handles link clicks and anchor lookups for it. height, render and
 * mouseClicked each work out the same styled context, scale, top padding and inner width. The text
 * therefore wraps at width / scale and fills the given width once scaled. slug turns text into an
 * anchor string, and exportHtml writes an h1–h6 element with an optional id and alignment.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/** A scaled heading with an optional anchor. */
public class Heading implements BookElement {

    private final RichText text;
    private final int level;
    private final String anchor;

    private final RichText.Align align;

    public Heading(RichText text, int level, String anchor, RichText.Align align) {
        this.text = text;
        // Clamped to 1..6 so scales, colour keys and the exported h tag stay in range; e.g. 0
        // becomes 1 and 9 becomes 6.
        this.level = Math.max(1, Math.min(6, level));
        this.anchor = anchor;
        this.align = align;
    }

    public RichText text() { return text; }

    public int level() { return level; }

    public String anchor() { return anchor; }

    private static PageContext styled(PageContext ctx) {
        // A wrapping StyledContext is only made when the heading style differs from the base
        // style.
        return ctx.headingStyle().equals(ctx.baseStyle()) ? ctx : new StyledContext(ctx, ctx.headingStyle());
    }

    private float scale(PageContext ctx) {
        return ctx.headingScale(level);
    }

    private int innerWidth(PageContext ctx, int width) {
        // Text is laid out at width / scale so that it fills width once scaled; e.g. width 200 at
        // scale 1.5 gives 133.
        return (int) (width / scale(ctx));
    }

    @Override
    public int height(PageContext outer, int width) {
        PageContext ctx = styled(outer);
        float s = scale(ctx);
        int textH = (int) Math.ceil(text.height(ctx, innerWidth(ctx, width)) * s);
        // Levels 1–2 get more padding; the bottom 7 leaves room for the rule that render draws 2
        // pixels under the text.
        int top = level <= 2 ? 4 : 2;
        int bottom = level <= 2 ? 7 : 4;
        return top + textH + bottom;
    }

    @Override
    public void render(PageContext outer, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        PageContext ctx = styled(outer);
        float s = scale(ctx);
        int top = level <= 2 ? 4 : 2;
        int iw = innerWidth(ctx, width);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y + top, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);
        // The text is drawn at 0,0 after the offset and scale, so the mouse is moved into that
        // frame: shifted by x and y + top, then divided by s.
        int mx = (int) ((mouseX - x) / s);
        int my = (int) ((mouseY - y - top) / s);
        // Levels 4–6 reuse the level-3 colour.
        String key = level <= 3 ? "heading" + level : "heading3";
        text.render(ctx, g, 0, 0, iw, ctx.color(key), ctx.headingShadow(), align, mx, my);
        g.m_280168_().m_85849_();
        if (level <= 2) {
            int textH = (int) Math.ceil(text.height(ctx, iw) * s);
            int lineY = y + top + textH + 2;
            // The rule is the scaled natural text width plus 20, capped at width, and it is placed
            // to match the alignment.
            int w = Math.min(width, (int) (text.naturalWidth(ctx) * s) + 20);
            int lx = switch (align) {
                case CENTER -> x + (width - w) / 2;
                case RIGHT -> x + width - w;
                default -> x;
            };
            g.m_280509_(lx, lineY, lx + w, lineY + 1,
                    ctx.color(level == 1 ? "heading1_line" : "heading2_line"));
        }
    }

    @Override
    public boolean mouseClicked(PageContext outer, double mouseX, double mouseY, int button, int x, int y, int width) {
        PageContext ctx = styled(outer);
        float s = scale(ctx);
        int top = level <= 2 ? 4 : 2;
        // Uses the same frame change as render, so link hit tests match where the text was drawn.
        String link = text.linkAt(ctx, (mouseX - x) / s, (mouseY - y - top) / s, 0, 0,
                innerWidth(ctx, width), align);
        if (link != null) {
            ctx.navigate(link);
            return true;
        }
        return false;
    }

    @Override
    public int anchorOffset(PageContext ctx, String target, int width) {
        // 0 means the anchor is at the top of this block and -1 means it is not here; case is
        // ignored.
        return anchor != null && anchor.equalsIgnoreCase(target) ? 0 : -1;
    }

    @Override
    public void collectText(StringBuilder out) {
        out.append(text.plainText()).append('\n');
    }

    /** The slug a heading's text yields as an automatic anchor. */
    public static String slug(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            // Letters, digits, _ and - are kept, each whitespace character becomes -, and all else
            // is dropped: "Hello, World 2" gives "hello-world-2", and two spaces give two dashes.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') sb.append(c);
            else if (Character.isWhitespace(c)) sb.append('-');
        }
        return sb.toString();
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        String id = anchor == null ? "" : " id=\"" + out.anchorId(anchor) + "\"";
        // Left alignment yields an empty style, and Html.attr then leaves the style attribute out
        // entirely.
        out.html("<h" + level + " class=\"h h" + level + "\"" + id + Html.attr("style", Html.align(align))
                + ">" + text.html(out) + "</h" + level + ">");
    }
}
