package fr.talveno.bookwright.client.doc;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The text model: a flat list of {@link Run}s covering styled text, inline item icons, inline
 * images, links, tooltips, dynamic components and explicit line breaks. It lays itself out,
 * renders, answers link lookups and exports to HTML. {@link #toLines()} converts a run list to
 * vanilla components split at line breaks.
 */
public final class RichText {
    /** Text alignment within the paragraph's width. */
    public enum Align { LEFT, CENTER, RIGHT }

    /**
     * A piece of content. For text runs, {@code colorKey}/{@code background} are colour keys
     * resolved by the page context, recolouring the run; a colour set in the run's {@code style}
     * still wins. {@code background} is drawn as a padded panel behind the text.
     */
    public sealed interface Run permits Text, Icon, Image, Dynamic, Break {}

    /** Styled text ({@code background} is a colour key painted behind it). */
    public record Text(String text, Style style, String link, List<Component> tooltip,
                       String colorKey, String background) implements Run {}
    /** An inline item icon; hovering shows the item, and it can carry a link. */
    public record Icon(ItemSpec item, String link) implements Run {}
    /** An inline texture of the given size. */
    public record Image(ResourceLocation texture, int width, int height, String link, List<Component> tooltip) implements Run {}
    /** A dynamic component resolved live at render/export time. */
    public record Dynamic(Supplier<Component> supplier, Style style, String link, List<Component> tooltip,
                          String colorKey, String background) implements Run {}
    /** Explicit line break inside block text — closes the current line. */
    public record Break() implements Run {}

    /** A laid-out fragment: a text object, an icon, or an image. */
    private record Piece(int x, int width, Run run, String text, Style style) {}
    private record Line(List<Piece> pieces, int width, int height) {}

    public static final RichText EMPTY = new RichText(List.of());

    private final List<Run> runs;
    private final boolean dynamic;
    private int cachedWidth = -1;
    private int cachedBucket = -1;
    private int cachedLineHeight = -1;
    private List<Line> cached;

    public RichText(List<Run> runs) {
        // The list is copied, so later changes to the caller's list do not reach this text or its
        // cached layout.
        this.runs = List.copyOf(runs);
        // Computed once. It decides whether layouts are rebuilt over time.
        this.dynamic = runs.stream().anyMatch(r -> r instanceof Dynamic);
    }

    /** A plain text run. */
    public static RichText literal(String text) {
        return new RichText(List.of(new Text(text, Style.f_131099_, null, null, null, null)));
    }

    /** Convert a component to text runs, one per styled part. */
    public static RichText of(Component component) {
        List<Run> runs = new ArrayList<>();
        component.m_7451_((style, text) -> {
            runs.add(new Text(text, style, null, null, null, null));
            return Optional.empty();
        }, Style.f_131099_);
        return new RichText(runs);
    }

    public List<Run> runs() { return runs; }

    public boolean isEmpty() {
        for (Run r : runs) {
            // Only blank text and breaks count as empty. Any icon, image or dynamic run makes the
            // text non-empty.
            if (r instanceof Text t && !t.text().isBlank()) return false;
            if (!(r instanceof Text) && !(r instanceof Break)) return false;
        }
        return true;
    }

    /** A copy with {@code link} applied to every run that has none. */
    public RichText withLink(String link) {
        List<Run> out = new ArrayList<>();
        for (Run r : runs) {
            if (r instanceof Text t) {
                // Runs with no colour key get "link", even when they already carried their own
                // link.
                out.add(new Text(t.text, t.style, t.link != null ? t.link : link, t.tooltip,
                    t.colorKey == null ? "link" : t.colorKey, t.background));
            }
            else if (r instanceof Icon i) out.add(new Icon(i.item, i.link != null ? i.link : link));
            else if (r instanceof Image im) out.add(new Image(im.texture, im.width, im.height,
                im.link != null ? im.link : link, im.tooltip));
            else if (r instanceof Dynamic d) out.add(new Dynamic(d.supplier, d.style,
                d.link != null ? d.link : link, d.tooltip,
                d.colorKey == null ? "link" : d.colorKey, d.background)); // links read as links
            else out.add(r);
        }
        return new RichText(out);
    }

    /** The resolved vanilla text (item icons appear as their names, images are left out); dynamic
     *  runs are evaluated once. */
    public Component toComponent() {
        MutableComponent root = Component.m_237119_();
        for (Run r : runs) {
            if (r instanceof Text t) root.m_7220_(Component.m_237113_(t.text).m_130948_(t.style));
            else if (r instanceof Dynamic d) root.m_7220_(d.supplier.get().m_6881_().m_130948_(d.style));
            else if (r instanceof Icon i) {
                ItemStack s = i.item.first();
                // Empty stacks add nothing.
                if (!s.m_41619_()) root.m_7220_(s.m_41786_());
            }
            else if (r instanceof Break) root.m_130946_("\n");
        }
        return root;
    }

    /** Plain text of the text runs, item icon names and line breaks. */
    public String plainText() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            if (r instanceof Text t) sb.append(t.text);
            else if (r instanceof Icon i) { ItemStack s = i.item.first();
                if (!s.m_41619_()) sb.append(s.m_41786_().getString()); }
            else if (r instanceof Break) sb.append('\n');
        }
        return sb.toString();
    }

    /** Split into lines at {@link Break}s (dynamic runs included with their current value). An
     *  empty run list yields a single empty line. */
    public List<Component> toLines() {
        List<Component> lines = new ArrayList<>();
        MutableComponent cur = Component.m_237119_();
        boolean any = false;
        for (Run r : runs) {
            if (r instanceof Break) {
                lines.add(cur);
                cur = Component.m_237119_();
                any = false;
            }
            else if (r instanceof Text t) {
                cur.m_7220_(Component.m_237113_(t.text).m_130948_(t.style));
                any = true;
            }
            else if (r instanceof Dynamic d) {
                cur.m_7220_(d.supplier.get().m_6881_().m_130948_(d.style));
                any = true;
            }
        }
        // "a" then a break yields one line, not a trailing empty one. Icons and images are left
        // out of the lines.
        if (any || lines.isEmpty()) lines.add(cur);
        return lines;
    }

    /** Word-wraps the runs to {@code width}, measuring with {@code ctx}, and caches the result.
     *  Layouts with dynamic runs are redone on a slow time bucket so live values update; static
     *  ones stay at bucket 0 and are reused until the width or line height changes. */
    private List<Line> layout(PageContext ctx, int width) {
        // Layouts with dynamic runs are rebuilt whenever time crosses a multiple of 4 (time 9.5
        // gives bucket 2, time 12 gives bucket 3). Static text always uses bucket 0, so its layout
        // depends only on width and line height.
        int bucket = dynamic ? (int) (ctx.time() / 4f) : 0;
        int lh = ctx.lineHeight();
        // The cache key is width, bucket and line height only. A different font or base style from
        // ctx reuses the old layout until one of those three changes.
        if (cached != null && cachedWidth == width && cachedBucket == bucket && cachedLineHeight == lh) return cached;
        Font font = ctx.font();
        Style base = ctx.baseStyle();

        List<Line> lines = new ArrayList<>();
        // Widths below 8 are treated as 8, so the wrapper always has room for something.
        Builder builder = new Builder(font, Math.max(8, width), lh, lines);
        for (Run run : runs) {
            if (run instanceof Break) {
                builder.newline();
            } else if (run instanceof Text t) {
                builder.text(font, run, t.text, merge(t.style, base));
            } else if (run instanceof Dynamic d) {
                Component c;
                // A failing supplier shows "?" here instead of aborting the whole layout.
                // toComponent and toLines call the supplier without this guard.
                try { c = d.supplier.get(); } catch (RuntimeException e) { c = Component.m_237113_("?"); }
                final Style ds = merge(d.style, base);
                c.m_7451_((style, text) -> {
                    builder.text(font, run, text, style.m_131146_(ds));
                    return Optional.empty();
                }, Style.f_131099_);
            } else if (run instanceof Icon) {
                // Icons take 10 pixels across and one text line down.
                builder.fixed(run, 10, lh); // inline icon
            } else if (run instanceof Image im) {
                // One extra pixel on each side separates an image from its neighbours.
                builder.fixed(run, im.width + 1, im.height + 1);
            }
        }
        builder.finish();
        cached = lines;
        cachedWidth = width;
        cachedBucket = bucket;
        cachedLineHeight = lh;
        return lines;
    }

    private static Style merge(Style style, Style base) {
        return style == null ? base : style.m_131146_(base);
    }

    /** Greedy word wrapper preserving explicit {@link Break}s; a token wider than the line is
     *  split at character boundaries. */
    private static final class Builder {
        final Font font;
        final int width;
        final int lineHeight;
        final List<Line> lines;
        List<Piece> cur = new ArrayList<>();
        int x;
        int height;

        Builder(Font font, int width, int lineHeight, List<Line> lines) {
            this.font = font;
            this.width = width;
            this.lineHeight = lineHeight;
            this.lines = lines;
            // Every line starts at the context line height, even when it only holds small text.
            this.height = lineHeight;
        }

        void newline() {
            trimTrailing();
            lines.add(new Line(cur, x, height));
            cur = new ArrayList<>();
            x = 0;
            height = lineHeight;
        }

        void finish() {
            // Gives an empty run list one empty line. A trailing break adds no extra empty line,
            // because newline already emptied cur.
            if (!cur.isEmpty() || lines.isEmpty()) {
                trimTrailing();
                lines.add(new Line(cur, x, height));
            }
        }

        private void trimTrailing() {
            if (cur.isEmpty()) return;
            Piece last = cur.get(cur.size() - 1);
            // Fixed pieces have no text and are never trimmed.
            if (last.text == null) return;
            String stripped = last.text.stripTrailing();
            if (stripped.length() == last.text.length()) return;
            int w = font.m_92852_(FormattedText.m_130762_(stripped, last.style));
            cur.set(cur.size() - 1, new Piece(last.x, Math.max(0, w), last.run, stripped, last.style));
            // Line width excludes trailing whitespace, which keeps CENTER and RIGHT alignment
            // accurate. "word " at 30 with a 4-wide space becomes 26.
            x = last.x + Math.max(0, w);
        }

        void add(Run run, String text, Style style, int w) {
            if (!cur.isEmpty()) {
                Piece last = cur.get(cur.size() - 1);
                // Consecutive text from the same run instance with an equal style joins into one
                // piece. Fixed pieces have null text and never join. The identity check keeps two
                // equal Text records as separate pieces.
                if (text != null && last.text != null && last.run == run && last.style.equals(style)) {
                    cur.set(cur.size() - 1,
                        new Piece(last.x, last.width + w, run, last.text + text, style));
                    x += w;
                    return;
                }
            }
            cur.add(new Piece(x, w, run, text, style));
            x += w;
        }

        void fixed(Run run, int w, int h) {
            // Wraps only when the line already has content. A fixed piece wider than the whole
            // line is placed at x 0 and overflows.
            if (x > 0 && x + w > width) newline();
            add(run, null, Style.f_131099_, w);
            // The line grows to the tallest fixed piece. render bottom-aligns text to that height.
            height = Math.max(height, h);
        }

        void text(Font font, Run run, String text, Style style) {
            // Tokenise on whitespace boundaries so the separators survive
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (c == '\n') {
                    newline();
                    i++;
                    continue;
                }
                int j = i;
                boolean space = Character.isWhitespace(c);
                // A token is a maximal stretch of all-whitespace or all-non-whitespace characters,
                // always stopping at '\n'.
                while (j < n && text.charAt(j) != '\n'
                    && Character.isWhitespace(text.charAt(j)) == space) j++;
                String token = text.substring(i, j);
                i = j;
                int w = font.m_92852_(FormattedText.m_130762_(token, style));
                if (space) {
                    // Whitespace at a line start is dropped, including right after a wrap or an
                    // explicit break.
                    if (x == 0) continue; // no leading space at a line start
                    // Whitespace that would overflow ends the line and is discarded instead of
                    // being carried to the next one.
                    if (x + w > width) {
                        newline();
                        continue;
                    }
                    add(run, token, style, w);
                    continue;
                }
                // A word wraps only when something is already on the line, so a word is never
                // pushed onto an empty line.
                if (x + w > width && x > 0) newline();
                if (w <= width) {
                    add(run, token, style, w);
                    continue;
                }
                // A word wider than the whole line: split at character boundaries
                String rest = token;
                while (!rest.isEmpty()) {
                    // At least one character is always placed per line, so the loop ends even when
                    // a single glyph is wider than the line. That glyph then overflows.
                    int fit = 1;
                    int fitW = font.m_92852_(FormattedText.m_130762_(rest.substring(0, 1), style));
                    while (fit < rest.length()) {
                        int nw = font.m_92852_(FormattedText.m_130762_(rest.substring(0, fit + 1), style));
                        // x is 0 here: the wrap above has already moved an overlong word to a
                        // fresh line, and each split ends with a newline.
                        if (x + nw > width) break;
                        fit++;
                        fitW = nw;
                    }
                    add(run, rest.substring(0, fit), style, fitW);
                    rest = rest.substring(fit);
                    // Only the last chunk stays open, so following tokens can continue on its
                    // line.
                    if (!rest.isEmpty()) newline();
                }
            }
        }
    }

    // ---- measuring ----

    public int height(PageContext ctx, int width) {
        int h = 0;
        for (Line l : layout(ctx, width)) h += l.height;
        return h;
    }

    /** Number of wrapped lines at {@code width}. */
    public int lineCount(PageContext ctx, int width) {
        return layout(ctx, width).size();
    }

    public int naturalWidth(PageContext ctx) {
        int w = 0;
        // 100000 stands in for an unbounded width, so only explicit breaks split lines. The result
        // is the widest of those lines.
        for (Line l : layout(ctx, 100000)) w = Math.max(w, l.width);
        return w;
    }

    // ---- interaction ----

    /** The (wrapped) piece under the point, or null. */
    private Piece pieceAt(PageContext ctx, double mx, double my, int x, int y, int width, Align align) {
        List<Line> lines = layout(ctx, width);
        int yy = y;
        for (Line line : lines) {
            // Rows are half-open, so a point on a shared edge belongs to the lower line.
            if (my >= yy && my < yy + line.height) {
                int off = offset(line, width, align);
                for (Piece p : line.pieces) {
                    if (mx >= x + off + p.x && mx < x + off + p.x + p.width) return p;
                }
                // A point in a line's row but between or past its pieces hits nothing. No other
                // line is checked.
                return null;
            }
            yy += line.height;
        }
        return null;
    }

    private static int offset(Line line, int width, Align align) {
        return switch (align) {
            // Integer division. A line wider than width, possible with oversize fixed pieces, gets
            // a negative offset.
            case CENTER -> (width - line.width) / 2;
            case RIGHT -> width - line.width;
            default -> 0;
        };
    }

    private static String linkOf(Run r) {
        if (r instanceof Text t) return t.link;
        if (r instanceof Dynamic d) return d.link;
        if (r instanceof Icon i) return i.link;
        if (r instanceof Image im) return im.link;
        return null;
    }

    /** The link under the point (an item icon without one links to its cycled stack), or null. */
    public String linkAt(PageContext ctx, double mx, double my, int x, int y, int width, Align align) {
        Piece p = pieceAt(ctx, mx, my, x, y, width, align);
        if (p == null) return null;
        String link = linkOf(p.run);
        // Item icons act like item links without needing an explicit one
        if (link == null && p.run instanceof Icon icon) {
            ItemStack s = icon.item.cycle(ctx.time());
            // The link follows the stack shown at the current time. html() always uses the first
            // stack.
            if (!s.m_41619_()) return "item:" + BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        }
        return link;
    }

    // ---- rendering ----

    /** Renders at {@code (x, y)} word-wrapped to {@code width}. */
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int color, boolean shadow,
                       Align align, int mouseX, int mouseY) {
        List<Line> lines = layout(ctx, width);
        Piece hovered = pieceAt(ctx, mouseX, mouseY, x, y, width, align);
        // Hover matches by run, so every wrapped piece of the hovered run highlights together.
        Run hoveredRun = hovered == null ? null : hovered.run;
        Font font = ctx.font();
        float time = ctx.time();
        int yy = y;
        for (Line line : lines) {
            int off = x + offset(line, width, align);
            for (Piece p : line.pieces) {
                int px = off + p.x;
                // Text sits at the bottom of a line made taller by an icon or image. With line
                // height 17 and lineHeight 9, text is drawn 8 pixels down.
                int py = yy + (line.height - ctx.lineHeight()); // bottom-aligned to the line's tallest piece
                Run r = p.run;
                boolean hover = r == hoveredRun;
                if (p.text != null) {
                    // The background chip is drawn under the glyphs
                    String colorKey = r instanceof Text t ? t.colorKey
                        : r instanceof Dynamic d ? d.colorKey : null;
                    String bg = r instanceof Text t ? t.background
                        : r instanceof Dynamic d ? d.background : null;
                    String link = linkOf(r);
                    Style style = p.style;
                    int c = color;
                    // Per-run colour from the context's palette when the style sets no colour
                    if (style.m_131135_() == null && colorKey != null) c = ctx.color(colorKey);
                    // Hovered links are underlined and take the hover colour, or a brighter
                    // version of their own style colour
                    if (link != null && hover) {
                        style = style.m_131162_(true);
                        // With no style colour, the hover colour comes from the palette. Otherwise
                        // the style's own colour is brightened.
                        if (p.style.m_131135_() == null) c = ctx.color("link_hover");
                        else style = style.m_131148_(TextColor.m_131266_(brighten(p.style.m_131135_().m_131265_())));
                    }
                    if (bg != null) {
                        // The panel extends 1 pixel past the text left, right and above, and ends
                        // 1 pixel above the text-line bottom.
                        g.m_280509_(px - 1, py - 1, px + p.width + 1, py + ctx.lineHeight() - 1, ctx.color(bg));
                    }
                    g.m_280649_(font, FormattedCharSequence.m_13714_(p.text, style), px, py, c, shadow);
                } else if (r instanceof Icon icon) {
                    ItemStack stack = icon.item.cycle(time);
                    if (!stack.m_41619_()) {
                        // Drawn at half the size of a full item
                        g.m_280168_().m_85836_();
                        // The 1-pixel shift centres the 8-pixel half-scale item inside the
                        // 10-pixel slot given in layout.
                        g.m_280168_().m_252880_(px + 1, py, 0);
                        g.m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
                        g.m_280480_(stack, 0, 0);
                        g.m_280168_().m_85849_();
                        if (hover) ctx.hoverItem(stack);
                    }
                } else if (r instanceof Image im) {
                    RenderSystem.enableBlend();
                    // Images are drawn from the top of the line, not bottom-aligned like text and
                    // icons.
                    g.m_280411_(im.texture, px, yy, im.width, im.height, 0, 0, 1, 1, 1, 1);
                    if (hover && im.tooltip != null) ctx.hoverText(im.tooltip);
                }
                // Tooltips of hovered text and dynamic runs
                if (hover) {
                    // Image tooltips are handled above. This covers text and dynamic runs.
                    List<Component> tip = r instanceof Text t ? t.tooltip
                        : r instanceof Dynamic d ? d.tooltip : null;
                    if (tip != null && !tip.isEmpty()) ctx.hoverText(tip);
                }
            }
            yy += line.height;
        }
    }

    /**
     * The runs as static HTML: styled runs carry inline style/class, links and hover text are
     * wrapped per {@link #wrap}, item icons link to their item, and images are shown at twice
     * their size.
     */
    public String html(HtmlOutput out) {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            if (r instanceof Break) {
                sb.append("<br>");
                continue;
            }
            if (r instanceof Text t) {
                sb.append(span(out, t.text, t.style, t.link, t.tooltip, t.colorKey, t.background));
                continue;
            }
            if (r instanceof Dynamic d) {
                Component c;
                try { c = d.supplier.get(); } catch (RuntimeException e) { c = Component.m_237113_("?"); }
                // Each part of the current value takes the run's style and colour key
                StringBuilder inner = new StringBuilder();
                c.m_7451_((style, text) -> {
                    // Each part keeps its own style merged over the run's style, and shares the
                    // run's colour key. The link, tooltip and background wrap the whole value
                    // once.
                    inner.append(span(out, text, style.m_131146_(d.style == null ? Style.f_131099_ : d.style),
                        null, null, d.colorKey, null));
                    return Optional.empty();
                }, Style.f_131099_);
                sb.append(wrap(out, inner.toString(), d.link, d.tooltip, d.background));
                continue;
            }
            if (r instanceof Icon i) {
                ItemStack s = i.item.first();
                // An icon with an empty first stack produces no HTML at all.
                if (s.m_41619_()) continue;
                String link = i.link != null ? i.link
                    : "item:" + BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
                sb.append(wrap(out, out.item(s, 16), link, null, null));
                continue;
            }
            if (r instanceof Image im) {
                String uri = out.texture(im.texture);
                String img = uri == null ? ""
                    : "<img class=\"inl\" src=\"" + uri + "\" width=\"" + (im.width * 2)
                    + "\" height=\"" + (im.height * 2) + "\" alt=\"\">";
                sb.append(wrap(out, img, im.link, im.tooltip, null));
            }
        }
        return sb.toString();
    }

    /** A styled run as an HTML span. */
    private static String span(HtmlOutput out, String text, Style style,
                               String link, List<Component> tooltip, String colorKey, String background) {
        StringBuilder css = new StringBuilder();
        Style s = style == null ? Style.f_131099_ : style;
        // An explicit style colour wins. The "text" key emits no colour, so the span inherits the
        // page colour.
        if (s.m_131135_() != null) css.append("color:#")
            .append(String.format("%06X", s.m_131135_().m_131265_() & 0xFFFFFF)).append(';');
        else if (colorKey != null && !colorKey.equals("text"))
            css.append("color:").append(out.color(colorKey)).append(';');
        if (s.m_131154_()) css.append("font-weight:700;");
        if (s.m_131161_()) css.append("font-style:italic;");
        // Both decorations can combine, e.g. "underline line-through".
        if (s.m_131171_() || s.m_131168_()) css.append("text-decoration:")
            .append(s.m_131171_() ? "underline " : "").append(s.m_131168_() ? "line-through" : "").append(';');
        String cls = s.m_131176_() ? "obf" : null;
        // Adds the runes class, next to obf when both apply.
        if (s.m_131192_() != null && "alt".equals(s.m_131192_().m_135815_())) cls = cls == null ? "runes" : cls + " runes";
        String body = out.escape(text);
        if (css.length() > 0 || cls != null)
            body = "<span" + (cls != null ? " class=\"" + cls + "\"" : "")
                + (css.length() > 0 ? " style=\"" + css + "\"" : "") + ">" + body + "</span>";
        return wrap(out, body, link, tooltip, background);
    }

    /** Wraps HTML in a background chip, a link and/or hover-tooltip span, or returns it bare. */
    private static String wrap(HtmlOutput out, String inner,
                               String link, List<Component> tooltip, String background) {
        // The background colour key becomes a chip behind the whole run/icon
        String html = inner;
        if (background != null)
            html = "<span class=\"chip\" style=\"background:" + out.color(background) + "\">" + html + "</span>";
        String title = null;
        if (tooltip != null && !tooltip.isEmpty()) {
            StringBuilder t = new StringBuilder();
            for (Component c : tooltip) { if (t.length() > 0) t.append('\n'); t.append(c.getString()); }
            title = t.toString();
        }
        if (link != null) {
            String href = out.href(link);
            if (href != null) { // links the output can resolve to an address
                // Matches both http and https addresses.
                boolean external = href.startsWith("http");
                return "<a href=\"" + out.escape(href) + "\""
                    + (external ? " target=\"_blank\" rel=\"noopener\"" : "")
                    + (title != null ? " title=\"" + out.escape(title) + "\"" : "") + ">" + html + "</a>";
            }
            String l = link.trim();
            // command: links become a marked span showing the command on hover;
            // copy:/clipboard: links carry the text to copy.
            if (l.startsWith("command:")) {
                // 8 is the length of "command:". "command: /help" gets the title "Runs /help".
                title = (title == null ? "" : title + "\n") + "Runs " + l.substring(8).trim();
                return "<span class=\"cmd\" title=\"" + out.escape(title) + "\">" + html + "</span>";
            }
            // Everything after the first colon is the copied text. "copy:abc" copies "abc".
            if (l.startsWith("copy:") || l.startsWith("clipboard:"))
                return "<span class=\"copy-link\" data-copy=\""
                    + out.escape(l.substring(l.indexOf(':') + 1)) + "\" title=\"Copy\">" + html + "</span>";
        }
        // Reached also for links that the output cannot resolve and that are neither command nor
        // copy links. These keep only their tooltip.
        if (title != null) // a non-clickable tooltip
            return "<span class=\"tip\" title=\"" + out.escape(title) + "\">" + html + "</span>";
        return html;
    }

    /** A brighter variant of an rgb colour, for hovered-link emphasis. */
    private static int brighten(int rgb) {
        // Each channel gains 60, capped at 255, and alpha is dropped. 0x3366CC becomes 0x6FA2FF.
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + 60);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + 60);
        int b = Math.min(255, (rgb & 0xFF) + 60);
        return (r << 16) | (g << 8) | b;
    }
}
