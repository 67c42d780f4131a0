/*
 * Turns a page's markdown-plus-tags text into a list of BookElement values for rendering. parse
 * normalises line endings and tabs and strips HTML comments. blocks() then walks the lines with a
 * shared cursor, pos, and hands each line to the first block reader whose rule matches; each
 * reader moves pos past what it consumed. Tag lines go through tagHead, blockTag, collectBody and
 * create. Tag bodies, quotes, templates and includes are parsed again through sub by a fresh
 * parser, which checks the nesting depth first. Lists that depend on book state (entries,
 * categories, progress, toc, structures) are captured in suppliers evaluated later, and problems
 * go to env as warnings plus Simple.Error elements.
 */
package fr.talveno.bookwright.client.doc;

import com.google.gson.JsonPrimitive;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.ElementFactory;
import fr.talveno.bookwright.api.client.TagArgs;
import fr.talveno.bookwright.client.ClientState;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Category;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.StructureDef;
import fr.talveno.bookwright.client.book.Template;
import fr.talveno.bookwright.client.book.TextureSpec;
import fr.talveno.bookwright.client.book.Variables;
import fr.talveno.bookwright.client.doc.el.Box;
import fr.talveno.bookwright.client.doc.el.ButtonElement;
import fr.talveno.bookwright.client.doc.el.Callout;
import fr.talveno.bookwright.client.doc.el.CodeBlock;
import fr.talveno.bookwright.client.doc.el.Columns;
import fr.talveno.bookwright.client.doc.el.Conditional;
import fr.talveno.bookwright.client.doc.el.EntityElement;
import fr.talveno.bookwright.client.doc.el.Gallery;
import fr.talveno.bookwright.client.doc.el.Group;
import fr.talveno.bookwright.client.doc.el.Heading;
import fr.talveno.bookwright.client.doc.el.ImageElement;
import fr.talveno.bookwright.client.doc.el.ItemsRow;
import fr.talveno.bookwright.client.doc.el.LinkCards;
import fr.talveno.bookwright.client.doc.el.ListBlock;
import fr.talveno.bookwright.client.doc.el.Markers;
import fr.talveno.bookwright.client.doc.el.Paragraph;
import fr.talveno.bookwright.client.doc.el.ProcessElement;
import fr.talveno.bookwright.client.doc.el.ProgressElement;
import fr.talveno.bookwright.client.doc.el.RecipeElement;
import fr.talveno.bookwright.client.doc.el.Simple;
import fr.talveno.bookwright.client.doc.el.Spotlight;
import fr.talveno.bookwright.client.doc.el.StructureElement;
import fr.talveno.bookwright.client.doc.el.Table;
import fr.talveno.bookwright.client.doc.el.Tabs;
import fr.talveno.bookwright.client.doc.el.Toc;
import fr.talveno.bookwright.client.render.ActiveTheme;
import fr.talveno.bookwright.client.util.BlockSpec;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * The shared markdown-plus-tags parser. One instance per parse; nested blocks
 * (callouts, tab bodies, boxes, templates, included entries) are parsed by
 * new parsers, usually with a child {@link ParseEnv} whose depth limits
 * recursion.
 *
 * <p>Block grammar, in order of precedence:
 * <ol>
 *   <li>fenced code (``` / ~~~);</li>
 *   <li>tag heads — {@code {name args}} alone on a line (self-closing or
 *       running to the matching {@code {/name}});</li>
 *   <li>headings (# .. ######), thematic breaks, {@code [toc]},
 *       blockquotes (with GFM callout syntax {@code > [!type] title}),
 *       lists (- * + 1. 1)) with nesting, tables (GFM pipes), standalone
 *       markdown images;</li>
 *   <li>paragraphs — everything else, with trailing-space/trailing-backslash
 *       hard breaks and softbreak = space.</li>
 * </ol>
 *
 * <p>Unknown tags and malformed blocks become error markers in the page
 * instead of broken text.
 */
public final class DocParser {

    /**
     * Groups: the run of hashes, the text, an optional {#id}; closing hashes after a space are dropped.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*(?:\\{#([A-Za-z0-9_\\-.]+)\\})?(?:\\s+#+)?\\s*$");
    /**
     * Three or more of one character (*, - or _), with optional whitespace between them, so "- -
     * -" and "***" match but a mix such as "-*-" does not.
     */
    private static final Pattern RULE = Pattern.compile("^(?:(?:\\*\\s*){3,}|(?:-\\s*){3,}|(?:_\\s*){3,})$");
    /**
     * Matched against the untrimmed line: group 1 is the indentation used for nesting, group 2 is
     * a bullet or a one-to-three digit number ending in . or ), and group 3 is the text. At least
     * one whitespace character must follow the marker, so "-foo" is not an item.
     */
    private static final Pattern LIST = Pattern.compile("^(\\s*)([-*+]|\\d{1,3}[.)])\\s+(.*)$");
    /**
     * Applied to an item's text after the list marker: "[x] done" yields group 1 "x" and text
     * "done", and a space inside the brackets means unchecked.
     */
    private static final Pattern TASK = Pattern.compile("^\\[([ xX])]\\s+(.*)$");
    /**
     * Whole-line image: alt text, a path without whitespace, and an optional WIDTHxHEIGHT. For
     * example "![Ore](mymod:ore.png 64x32)" gives path "mymod:ore.png", width 64 and height 32.
     */
    private static final Pattern IMAGE_LINE = Pattern.compile("^!\\[([^\\]]*)]\\(\\s*(\\S+?)(?:\\s+(\\d+)x(\\d+))?\\s*\\)$");
    /**
     * Matched on the first quoted line: "[!warning]- Careful" gives type "warning", fold marker
     * "-" and title "Careful".
     */
    private static final Pattern CALLOUT = Pattern.compile("^\\[!([A-Za-z_\\-]+)]([+-]?)\\s*(.*)$");
    /**
     * Each cell needs at least two dashes, with optional colons on either side for alignment and
     * optional outer pipes, so a single-dash row does not start a table.
     */
    private static final Pattern TABLE_SEP = Pattern.compile("^\\|?\\s*:?-{2,}:?\\s*(\\|\\s*:?-{2,}:?\\s*)*\\|?\\s*$");
    /**
     * The lazy quantifier removes two comments on one page separately instead of swallowing the
     * text between them, and [\s\S] lets a comment span lines.
     */
    private static final Pattern COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");

    /** Built-in tag names and their kind. */
    private static final Map<String, Integer> TAGS = new HashMap<>(); // 0 = single-line only, 1 = container, 2 = both
    static {
        // Kind 0 tags never take a body from the lines that follow, and tagHead rejects the
        // one-line {name}body{/name} form for them.
        for (String n : List.of("recipe", "recipes", "process", "structure", "multiblock", "block", "entity",
                "image", "img", "gallery", "items", "toc", "entries", "categories", "button", "progress",
                "column", "col", "tab", "elseif", "else", "include", "separator", "space", "spacer",
                "anchor", "hr", "rule")) TAGS.put(n, 0);
        // Kind 1 tags always collect lines up to their closer; if the closer is missing, the body
        // runs to the end of the page.
        for (String n : List.of("if", "tabs", "columns", "collapse", "details", "spoiler", "center", "right", "left",
                "comment", "dev", "callout")) TAGS.put(n, 1);
        // Kind 2 tags take a body only when a matching closer exists further down; otherwise the
        // head line stands alone.
        for (String n : List.of("spotlight", "box", "template")) TAGS.put(n, 2);
    }

    /**
     * Supplies the book, entry and namespace for lookups, and receives warnings, errors and links
     * found while parsing.
     */
    private final ParseEnv env;
    /**
     * Default alignment given to headings, paragraphs and images, and passed on to tag bodies
     * parsed through children().
     */
    private final RichText.Align align;
    /**
     * The -1 limit keeps trailing empty strings, so the array has one slot per line of the cleaned
     * text.
     */
    private final String[] lines;
    /**
     * Cursor into lines, shared by every block reader. Each reader must move it forward, or
     * blocks() would loop forever on the same line.
     */
    private int pos;

    private DocParser(String text, ParseEnv env, RichText.Align align) {
        this.env = env;
        this.align = align;
        this.lines = text.split("\n", -1);
    }

    /** Parses a page body; problems become in-page markers. */
    public static List<BookElement> parse(String text, ParseEnv env) {
        // Top-level pages default to left alignment.
        return parse(text, env, RichText.Align.LEFT);
    }

    public static List<BookElement> parse(String text, ParseEnv env, RichText.Align align) {
        // Null or blank input yields an empty mutable list without creating a parser.
        if (text == null || text.isBlank()) return new ArrayList<>();
        // CRLF is replaced before lone CR so a Windows line ending becomes one newline, not two.
        // Tabs become four spaces so list indentation counts consistently. Comments are stripped
        // from the whole text, including any inside code fences, and a multi-line comment
        // disappears with its lines.
        String clean = COMMENT.matcher(text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ")).replaceAll("");
        // A new parser starts at pos 0 for each call, so nested parses never disturb this parser's
        // cursor.
        return new DocParser(clean, env, align).blocks();
    }

    private List<BookElement> sub(String text, ParseEnv childEnv, RichText.Align a) {
        // The child environment's depth is compared with the limit before any parsing, so
        // self-referencing templates or includes stop here with a single error element.
        if (childEnv.depth > ParseEnv.MAX_DEPTH) {
            env.error("Nesting too deep (templates or includes are probably recursive)");
            return new ArrayList<>(List.of(new Simple.Error("Nesting too deep")));
        }
        // Child text goes through the full parse again, including comment stripping and
        // normalisation.
        return parse(text, childEnv, a);
    }

    /**
     * Uses this parser's env so inline warnings and links are reported alongside the block-level
     * ones.
     */
    private RichText inline(String text) {
        return InlineParser.parse(text, env);
    }

    /**
     * The checks run in a fixed order: fences come first so tags and markdown inside code stay
     * literal, and tag heads come before headings and lists.
     */
    private List<BookElement> blocks() {
        List<BookElement> out = new ArrayList<>();
        while (pos < lines.length) {
            String line = lines[pos];
            String t = line.trim();
            // Blank lines only separate blocks; they produce no element.
            if (t.isEmpty()) { pos++; continue; }

            // fenced code
            if (t.startsWith("```") || t.startsWith("~~~")) { out.add(fence()); continue; }

            // tag heads
            TagHead head = tagHead(t);
            // blockTag has already moved pos past the head and any body; a null element is simply
            // not added.
            if (head != null) {
                BookElement e = blockTag(head);
                if (e != null) out.add(e);
                continue;
            }
            // Matched closers are consumed by collectBody, so a closing tag that reaches this
            // point has no open tag and becomes an error marker.
            if (t.startsWith("{/")) {
                env.warn("Unexpected closing tag " + t);
                out.add(new Simple.Error("Unexpected " + t));
                pos++;
                continue;
            }

            Matcher hm = HEADING.matcher(t);
            // Headings occupy exactly one line.
            if (hm.matches()) { out.add(heading(hm)); pos++; continue; }
            if (RULE.matcher(t).matches()) { out.add(new Simple.Rule(0)); pos++; continue; }
            // Shorthand for a {toc} tag with no arguments, so the default depth applies.
            if (t.equalsIgnoreCase("[toc]")) { out.add(toc(TagArgs.parse("toc", ""))); pos++; continue; }
            // quote() consumes every consecutive line that starts with '>'.
            if (t.startsWith(">")) { out.add(quote()); continue; }
            // The raw line is matched so the indentation reaches list() for nesting.
            if (LIST.matcher(line).matches()) { out.add(list()); continue; }
            // A line starting with '|' opens a table only when the next line is a separator row;
            // otherwise it falls through and usually becomes a paragraph.
            if (t.startsWith("|") && pos + 1 < lines.length && TABLE_SEP.matcher(lines[pos + 1].trim()).matches()) {
                out.add(table()); continue;
            }
            Matcher im = IMAGE_LINE.matcher(t);
            // Only an image that fills the whole trimmed line becomes an image block; images
            // inside text stay inline.
            if (im.matches()) { out.add(markdownImage(im)); pos++; continue; }

            // paragraph() consumes at least the current line, which guarantees progress for any
            // line no other rule claimed.
            out.add(paragraph());
        }
        return out;
    }

    /** Does this line start a non-paragraph block (ends paragraph gathering)? */
    private boolean startsBlock(String line) {
        // The table test here is looser than in blocks(): any line that starts and ends with '|'
        // ends a paragraph, even without a separator row after it. Blank lines also end a
        // paragraph.
        String t = line.trim();
        if (t.isEmpty()) return true;
        return t.startsWith("```") || t.startsWith("~~~") || t.startsWith(">")
                || HEADING.matcher(t).matches() || RULE.matcher(t).matches()
                || LIST.matcher(line).matches() || tagHead(t) != null || t.startsWith("{/")
                || IMAGE_LINE.matcher(t).matches() || (t.startsWith("|") && t.endsWith("|"));
    }

    // ---- block elements --------------------------------------------------

    private BookElement fence() {
        // The opening line is trimmed, so an indented fence is recognised too.
        String open = lines[pos].trim();
        // The closer repeats the opening character the same number of times: "````java" gives
        // character '`', length 4, language "java" and closer "````".
        char fc = open.charAt(0);
        int len = 0;
        while (len < open.length() && open.charAt(len) == fc) len++;
        String lang = open.substring(len).trim();
        String closer = String.valueOf(fc).repeat(len);
        pos++;
        List<String> body = new ArrayList<>();
        // A closing line only has to start with the closer, so a longer run also closes. A fence
        // that never closes runs to the end of the page.
        while (pos < lines.length && !lines[pos].trim().startsWith(closer)) {
            body.add(lines[pos]);
            pos++;
        }
        // Skips the closing fence. If there was none, pos moves past the end, which still ends
        // blocks().
        pos++; // closing fence
        // De-indent by the minimum leading whitespace of the body.
        int indent = Integer.MAX_VALUE;
        // Blank lines are ignored when finding the common indent. For example, "    a" and "
        // b" give an indent of 4 and the lines "a" and "  b".
        for (String b : body) if (!b.isBlank()) indent = Math.min(indent, b.length() - b.stripLeading().length());
        // A body with only blank lines keeps its lines unchanged.
        if (indent == Integer.MAX_VALUE) indent = 0;
        List<String> trimmed = new ArrayList<>();
        // Lines shorter than the indent can only be blank lines, and they are stripped instead of
        // cut.
        for (String b : body) trimmed.add(b.length() >= indent ? b.substring(indent) : b.stripLeading());
        return new CodeBlock(lang, trimmed);
    }

    private BookElement heading(Matcher m) {
        // Level is the number of hashes, 1 to 6.
        int level = m.group(1).length();
        String text = m.group(2);
        String anchor = m.group(3);
        RichText rt = inline(text);
        // An explicit {#id} wins. Otherwise the slug comes from the plain text after inline
        // parsing, so markup characters do not end up in the anchor.
        if (anchor == null) anchor = Heading.slug(rt.plainText());
        return new Heading(rt, level, anchor, align);
    }

    private BookElement paragraph() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (pos < lines.length) {
            String line = lines[pos];
            // The first line is not tested, so a line that reached paragraph() is always consumed
            // even if startsBlock would match it.
            if (!first && startsBlock(line)) break;
            String t = line.trim();
            // A hard break comes from two trailing spaces on the raw line (checked before
            // trimming) or one trailing backslash. A double backslash is an escaped backslash and
            // does not break.
            boolean hard = line.endsWith("  ") || (t.endsWith("\\") && !t.endsWith("\\\\"));
            // Drops the break backslash so it is not rendered.
            if (t.endsWith("\\") && !t.endsWith("\\\\")) t = t.substring(0, t.length() - 1);
            // Soft line breaks become a single space, except after a break marker, where a space
            // would indent the next line.
            if (!first && sb.length() > 0 && !endsWithBreak(sb)) sb.append(' ');
            sb.append(t);
            // The break is written as the {br} inline tag for InlineParser to handle.
            if (hard) sb.append("{br}");
            first = false;
            pos++;
        }
        String text = sb.toString();
        while (text.endsWith("{br}")) text = text.substring(0, text.length() - 4);
        return new Paragraph(inline(text), align);
    }

    /**
     * Recognises both the {br} tag added above and a literal <br> in any letter case; the length
     * check guards the substring.
     */
    private static boolean endsWithBreak(StringBuilder sb) {
        int n = sb.length();
        return n >= 4 && sb.substring(n - 4).equals("{br}")
                || n >= 4 && sb.substring(n - 4).equalsIgnoreCase("<br>");
    }

    private BookElement quote() {
        List<String> body = new ArrayList<>();
        while (pos < lines.length) {
            String t = lines[pos].trim();
            // A line without '>' ends the quote, so unmarked continuation lines are not joined to
            // it.
            if (!t.startsWith(">")) break;
            // Removes the '>' and at most one following space: "> > x" becomes "> x", which the
            // nested parse then reads as an inner quote.
            body.add(t.substring(1).startsWith(" ") ? t.substring(1).substring(1) : t.substring(1));
            pos++;
        }
        String type = null;
        RichText title = null;
        boolean collapsible = false, open = true;
        if (!body.isEmpty()) {
            // Only the first quoted line is checked for callout syntax; without it the block is a
            // plain quote with a null type.
            Matcher m = CALLOUT.matcher(body.get(0).trim());
            if (m.matches()) {
                type = m.group(1).toLowerCase(Locale.ROOT);
                // '+' gives a collapsible callout that starts open, '-' one that starts closed,
                // and no marker one that cannot collapse and is open.
                collapsible = !m.group(2).isEmpty();
                open = !"-".equals(m.group(2));
                title = m.group(3).isBlank() ? null : inline(m.group(3));
                // Removes the header line so it is not also rendered as body text.
                body.remove(0);
            }
        }
        // The body is parsed with this same env rather than a child, and is always left-aligned
        // whatever the surrounding alignment.
        List<BookElement> children = sub(String.join("\n", body), env, RichText.Align.LEFT);
        // The lambda looks up the active theme each time it is called, not once at parse time.
        return new Callout(type, title, children, collapsible, open, t -> ActiveTheme.get().callout(t));
    }

    private BookElement list() {
        List<ListBlock.Item> items = new ArrayList<>();
        // The first item's indentation becomes depth 0, and later items are measured relative to
        // it.
        int baseIndent = -1;
        // One running number per depth for ordered items; 16 slots match the clamp to depth 15
        // below.
        int[] counters = new int[16];
        // -1 means no item has been read yet.
        int lastDepth = -1;
        while (pos < lines.length) {
            String line = lines[pos];
            if (line.isBlank()) {
                // Blank lines only continue the list when another item follows.
                int next = pos + 1;
                while (next < lines.length && lines[next].isBlank()) next++;
                // Blank lines are skipped only when the next non-blank line is an item. Otherwise
                // the list ends and pos stays on the blank line.
                if (next < lines.length && LIST.matcher(lines[next]).matches()) { pos = next; continue; }
                break;
            }
            Matcher m = LIST.matcher(line);
            if (m.matches()) {
                int indent = m.group(1).length();
                if (baseIndent < 0) baseIndent = indent;
                // Two spaces per level: with a base of 0, an indent of 4 gives depth 2. Items
                // indented less than the first one are clamped to depth 0.
                int depth = Math.max(0, Math.min(15, (indent - baseIndent) / 2));
                // Depth may rise by at most one level per item, so depth 0 followed by an item at
                // depth 3 yields depth 1.
                if (lastDepth >= 0 && depth > lastDepth + 1) depth = lastDepth + 1;
                String marker = m.group(2);
                String text = m.group(3);
                Boolean checked = null;
                Matcher tm = TASK.matcher(text);
                // Checkboxes apply only to bullet items; in "1. [x] a" the brackets stay in the
                // text.
                if (tm.matches() && (marker.equals("-") || marker.equals("*") || marker.equals("+"))) {
                    checked = !tm.group(1).equals(" ");
                    text = tm.group(2);
                }
                String label = null;
                if (Character.isDigit(marker.charAt(0))) {
                    // At the same or a shallower depth with a running count, the number
                    // increments, so "3. a" followed by "7. b" gives labels "3." and "4.". The
                    // number written in the marker is used only when a new sequence starts.
                    if (depth <= lastDepth && counters[depth] != 0) counters[depth]++;
                    else counters[depth] = (depth <= lastDepth && lastDepth >= 0)
                            ? counters[depth] + 1
                            : TagArgs.parseInt(marker.substring(0, marker.length() - 1), 1);
                    // The label keeps the marker's own delimiter, so "2)" stays "2)" and not "2.".
                    label = counters[depth] + marker.substring(marker.length() - 1);
                } else counters[depth] = 0;
                // Counters deeper than this item are cleared, so a nested ordered list restarts
                // its numbering after the list returns to its parent level.
                for (int d = depth + 1; d < counters.length; d++) counters[d] = 0;
                lastDepth = depth;
                items.add(new ListBlock.Item(inline(text), depth, label, checked));
                pos++;
                continue;
            }
            // Continuation line: indented or lazy.
            if (!items.isEmpty() && (line.startsWith("  ") || !startsBlock(line))) {
                ListBlock.Item last = items.remove(items.size() - 1);
                // If the previous item's text is empty, the continuation becomes its text instead
                // of being appended after a space.
                String merged = last.text().plainText().isEmpty() ? line.trim() : null;
                items.add(new ListBlock.Item(merged != null ? inline(merged) : concat(last.text(), line.trim()),
                        last.depth(), last.marker(), last.checked()));
                pos++;
                continue;
            }
            // Any other line ends the list, and pos stays on it for blocks().
            break;
        }
        return new ListBlock(items);
    }

    private RichText concat(RichText first, String more) {
        List<RichText.Run> runs = new ArrayList<>(first.runs());
        // A single space run is inserted between the existing runs and the newly parsed ones, so
        // the earlier text is not parsed a second time.
        runs.add(new RichText.Text(" ", Style.f_131099_, null, null, null, null));
        runs.addAll(inline(more).runs());
        return new RichText(runs);
    }

    private BookElement table() {
        List<List<RichText>> rows = new ArrayList<>();
        List<String> header = cells(lines[pos]);
        List<String> sep = cells(lines[pos + 1]);
        List<RichText.Align> aligns = new ArrayList<>();
        for (String s : sep) {
            String c = s.trim();
            // ":--" aligns left, "--:" right and ":-:" center; a cell without colons aligns left.
            boolean l = c.startsWith(":"), r = c.endsWith(":");
            aligns.add(l && r ? RichText.Align.CENTER : r ? RichText.Align.RIGHT : RichText.Align.LEFT);
        }
        List<RichText> head = new ArrayList<>();
        // Header cells are parsed with their own base style, while body cells use inline() with
        // the default style.
        for (String h : header) head.add(InlineParser.parse(h.trim(), env,
                Style.f_131099_.m_131136_(true)));
        rows.add(head);
        // Skips the header row and the separator row.
        pos += 2;
        // Rows continue while the trimmed line starts with '|'. Rows may have different cell
        // counts from the header, since nothing here pads or trims them.
        while (pos < lines.length && lines[pos].trim().startsWith("|")) {
            List<RichText> row = new ArrayList<>();
            for (String c : cells(lines[pos])) row.add(inline(c.trim()));
            rows.add(row);
            pos++;
        }
        // There is one alignment per separator cell.
        return new Table(rows, aligns, true);
    }

    /**
     * Splits a row on pipes that are not escaped, not inside a code span and not inside braces.
     */
    private static List<String> cells(String line) {
        String t = line.trim();
        if (t.startsWith("|")) t = t.substring(1);
        // A trailing "\|" is an escaped pipe, so it is kept as cell content.
        if (t.endsWith("|") && !t.endsWith("\\|")) t = t.substring(0, t.length() - 1);
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean code = false;
        int braces = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // "\|" becomes a literal pipe in the cell and never splits it.
            if (c == '\\' && i + 1 < t.length() && t.charAt(i + 1) == '|') { cur.append('|'); i++; continue; }
            // Backticks toggle code mode and braces count nesting, so "| `a|b` | c |" splits into
            // the cells "`a|b`" and " c ".
            if (c == '`') code = !code;
            else if (c == '{') braces++;
            else if (c == '}') braces = Math.max(0, braces - 1);
            if (c == '|' && !code && braces == 0) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        // The last cell is always added, so a row with no pipes gives one cell.
        out.add(cur.toString());
        return out;
    }

    private BookElement markdownImage(Matcher m) {
        // If the path cannot be parsed the result is null, which becomes a warning and an error
        // element.
        ResourceLocation rl = ResourceLocation.m_135820_(m.group(2));
        if (rl == null) {
            env.warn("Invalid image path " + m.group(2));
            return new Simple.Error("Invalid image path " + m.group(2));
        }
        // A missing size gives 0 for both width and height.
        int w = m.group(3) == null ? 0 : TagArgs.parseInt(m.group(3), 0);
        int h = m.group(4) == null ? 0 : TagArgs.parseInt(m.group(4), 0);
        RichText caption = m.group(1).isBlank() ? null : inline(m.group(1));
        // A left default becomes centred for images, while an inherited centre or right alignment
        // is kept.
        return new ImageElement(rl, w, h, 1f, caption, align == RichText.Align.LEFT ? RichText.Align.CENTER : align,
                1, 1, null, false, null);
    }

    // ---- tag blocks ------------------------------------------------------

    private record TagHead(String name, String args, boolean selfClosed, String inlineBody) {}

    /**
     * Recognises a line that starts with a tag head {@code {name args}}. For
     * container tags the head may be followed on the same line by an inline
     * body closed with {@code {/name}}.
     */
    private TagHead tagHead(String t) {
        // Closing tags and lines starting with "{{" are never tag heads.
        if (!t.startsWith("{") || t.startsWith("{/") || t.startsWith("{{")) return null;
        // Index of the brace that closes the opening one; a negative value means it is unbalanced
        // and the line is not a tag.
        int end = InlineParser.matchBrace(t, 0);
        if (end < 0) return null;
        String inside = t.substring(1, end).trim();
        // A name that is neither a registered extension tag nor a built-in one means the line is
        // not a tag head and is parsed as ordinary text.
        String name = tagName(inside);
        if (name == null) return null;
        String args = inside.length() > name.length() ? inside.substring(name.length()).trim() : "";
        // An optional colon may separate name and arguments: "{image: a.png}" gives args "a.png".
        if (args.startsWith(":")) args = args.substring(1).trim();
        // A trailing slash marks a self-closing head, as in "{box title=x /}", so no body is
        // collected.
        boolean selfClosed = args.endsWith("/");
        if (selfClosed) args = args.substring(0, args.length() - 1).trim();
        String rest = t.substring(end + 1).trim();
        if (!rest.isEmpty()) {
            // Inline container: {name args}body{/name}
            String closer = "{/" + name + "}";
            // Text after the head must end with the tag's closer, and the tag must accept a body.
            // Otherwise the whole line is treated as text.
            if (!rest.endsWith(closer) || tagKind(name) == 0) return null; // not a tag line
            // "{center}Hi{/center}" gives an inline body of "Hi".
            return new TagHead(name, args, false, rest.substring(0, rest.length() - closer.length()));
        }
        return new TagHead(name, args, selfClosed, null);
    }

    /** Resolves the tag name of a tag head, preferring the longest extension tag. */
    private static String tagName(String inside) {
        // Lowercasing makes tag names case-insensitive.
        String lower = inside.toLowerCase(Locale.ROOT);
        String best = null;
        for (String key : Extensions.blockTags().keySet()) {
            // When several registered names match, the longest wins: with keys "card" and "card
            // grid", the head "card grid x" resolves to "card grid".
            if (matchesName(lower, key) && (best == null || key.length() > best.length())) best = key;
        }
        if (best != null) return best;
        int i = 0;
        while (i < lower.length() && (Character.isLetterOrDigit(lower.charAt(i)) || lower.charAt(i) == '_')) i++;
        String name = lower.substring(0, i);
        // The boundary check rejects heads such as "{image-x}", where a character other than ':',
        // space or '/' follows the name.
        return TAGS.containsKey(name) && matchesName(lower, name) ? name : null;
    }

    private static boolean matchesName(String inside, String name) {
        if (!inside.startsWith(name)) return false;
        if (inside.length() == name.length()) return true;
        char c = inside.charAt(name.length());
        // After the name there must be the end of the text or one of ':', space or '/'.
        return c == ':' || c == ' ' || c == '/';
    }

    private static int tagKind(String name) {
        Integer v = TAGS.get(name);
        // The built-in kind wins; a name not in TAGS is a container only if an extension says so,
        // and kind 0 otherwise.
        if (v != null) return v;
        return Extensions.isContainer(name) ? 1 : 0;
    }

    /** Collects the body of a container tag, honouring nesting of the same tag. */
    private String collectBody(String name, boolean required) {
        // Counts open blocks of the same tag, starting with the head already read, so nested
        // blocks of the same tag are skipped over.
        int depth = 1;
        // Scanning uses a local index, and pos moves only when a closer is found or a required
        // body runs to the end.
        int i = pos + 1;
        boolean fenced = false;
        List<String> body = new ArrayList<>();
        String closer = "{/" + name + "}";
        while (i < lines.length) {
            String t = lines[i].trim();
            // Closers and openers inside code fences are ignored; the fence lines themselves still
            // go into the body.
            if (t.startsWith("```") || t.startsWith("~~~")) fenced = !fenced;
            if (!fenced) {
                String lower = t.toLowerCase(Locale.ROOT);
                // The closer must stand alone on its line, and is compared in any letter case.
                if (lower.equals(closer)) {
                    // On the matching closer, pos moves past it and the closer line is left out of
                    // the body.
                    if (--depth == 0) { pos = i + 1; return String.join("\n", body); }
                } else if (lower.startsWith("{" + name)) {
                    TagHead h = tagHead(t);
                    // Only the block form of the same tag counts as nesting; an inline
                    // "{box}x{/box}" or a self-closing head inside leaves the count unchanged.
                    if (h != null && h.name.equals(name) && h.inlineBody == null && !h.selfClosed) depth++;
                }
            }
            body.add(lines[i]);
            i++;
        }
        if (required) {
            // A required body without a closer warns and takes the rest of the page.
            env.warn("Missing " + closer + " (the block runs to the end of the page)");
            pos = lines.length;
            return String.join("\n", body);
        }
        // For optional bodies, null tells blockTag that there is no closer, and pos is left
        // unchanged.
        return null;
    }

    private BookElement blockTag(TagHead head) {
        String name = head.name;
        int kind = tagKind(name);
        String body = null;
        if (head.inlineBody != null) {
            // An inline body occupies only the head line.
            body = head.inlineBody;
            pos++;
        } else if (kind == 1 && !head.selfClosed) {
            body = collectBody(name, true);
        } else if (kind == 2 && !head.selfClosed) {
            // Block form: collect until {/name}; if never closed, single-line.
            body = collectBody(name, false);
            // No closer, so only the head line is consumed and the tag stands alone.
            if (body == null) pos++;
        } else {
            // Kind 0 tags and self-closing heads consume only their own line.
            pos++;
        }
        TagArgs args = TagArgs.parse(name, head.args);
        // Any exception from building the element becomes a warning and an in-page error, and
        // parsing continues.
        try {
            return create(name, args, body);
        } catch (Exception e) {
            env.warn("Bad {" + name + "} tag: " + e.getMessage());
            return new Simple.Error("{" + name + "}: " + e.getMessage());
        }
    }

    private List<BookElement> children(String body) {
        // Tag bodies are parsed through sub in a child environment, so the nesting limit applies;
        // a missing body gives an empty list.
        return body == null ? new ArrayList<>() : sub(body, env.child(null), align);
    }

    private RichText.Align alignArg(TagArgs args, RichText.Align fallback) {
        String v = args.get("align");
        if (v == null) return fallback;
        // Unrecognised values such as "middle" fall back to center rather than to the caller's
        // default.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "left", "start" -> RichText.Align.LEFT;
            case "right", "end" -> RichText.Align.RIGHT;
            default -> RichText.Align.CENTER;
        };
    }

    private static List<String> listArg(String v) {
        List<String> out = new ArrayList<>();
        if (v == null) return out;
        String s = v.trim();
        // Optional square brackets are removed, so "[a, b; c]" gives ["a", "b", "c"]; blank parts
        // are dropped and null gives an empty list.
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        for (String p : s.split("[,;]")) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    private static Boolean boolOrNull(TagArgs args, String... keys) {
        // The first key present decides; null means the tag did not set it, so the element keeps
        // its own default.
        for (String k : keys) if (args.has(k)) return args.getBool(k, true);
        return null;
    }

    private static Float floatOrNull(TagArgs args, String key) {
        // Null when the key is absent, for the same reason as boolOrNull.
        return args.has(key) ? args.getFloat(key, 0f) : null;
    }

    private BookElement create(String name, TagArgs args, String body) {
        // Extension-registered tags win over built-ins.
        ElementFactory custom = Extensions.blockTags().get(name);
        if (custom != null) {
            // The factory receives the parsed body as children; a null result becomes a
            // zero-height spacer.
            BookElement e = custom.create(args, children(body));
            return e == null ? new Simple.Spacer(0) : e;
        }
        return switch (name) {
            // A recipe type without a namespace gets "minecraft:", so type=smelting becomes
            // "minecraft:smelting".
            case "recipe", "recipes" -> new RecipeElement(args.positional(),
                    args.any("for", "output", "result") == null ? null : ItemSpec.parse(args.any("for", "output", "result")),
                    args.any("uses", "input") == null ? null : ItemSpec.parse(args.any("uses", "input")),
                    args.get("type") == null ? null : ResourceLocation.m_135820_(args.get("type").contains(":") ? args.get("type") : "minecraft:" + args.get("type")),
                    args.get("title"), args.getInt("limit", 0));

            case "process" -> {
                // The formula must yield at least two lists; with fewer, get(1) throws and
                // blockTag turns the exception into an error element.
                List<List<ItemSpec>> f = ProcessElement.parseFormula(args.get(0, ""));
                String via = args.any("via", "machine", "using");
                String label = args.any("label", "text", "energy");
                String title = args.get("title");
                yield new ProcessElement(f.get(0), f.get(1), via == null ? null : ItemSpec.parse(via),
                        label == null ? null : inline(label), title == null ? null : inline(title));
            }

            case "structure", "multiblock" -> {
                // The structure is named by the first positional argument, or by id.
                String ref = args.get(0, args.get("id", ""));
                Book book = env.book;
                String ns = env.namespace;
                // The lookup runs on each call, first in the book and then globally, so the result
                // reflects whatever is registered at that moment.
                Supplier<StructureDef> src = () -> {
                    StructureDef d = book == null ? null : book.findStructure(ref, ns);
                    if (d == null) d = BookRegistry.findGlobalStructure(ref);
                    return d;
                };
                // Height is passed only when given; null leaves the element's own default in
                // place.
                yield new StructureElement(src, ref,
                        args.has("height") ? args.getInt("height", 170) : null,
                        floatOrNull(args, "yaw"), floatOrNull(args, "pitch"), floatOrNull(args, "zoom"),
                        boolOrNull(args, "rotate", "auto_rotate"), boolOrNull(args, "materials"),
                        args.get("caption"));
            }

            case "block" -> {
                BlockSpec spec = BlockSpec.parse(args.get(0, "minecraft:stone"));
                // An invalid block spec is warned about but still rendered.
                if (spec.error() != null) env.warn(spec.error());
                StructureDef def = StructureDef.single(spec);
                // A single block is shown as a one-block structure with the materials list off.
                yield new StructureElement(() -> def, args.get(0, ""), args.getInt("height", 80),
                        floatOrNull(args, "yaw"), floatOrNull(args, "pitch"), floatOrNull(args, "zoom"),
                        boolOrNull(args, "rotate", "auto_rotate"), false, args.get("caption"));
            }

            case "entity" -> {
                ResourceLocation type = ResourceLocation.m_135820_(args.get(0, "minecraft:pig"));
                // An unparsable id yields an error element in place of the entity.
                yield type == null ? new Simple.Error("Invalid entity id " + args.get(0))
                        : new EntityElement(type, args.get("nbt"), args.getInt("height", 90),
                        args.getFloat("scale", 1f), args.getFloat("yaw", 30f),
                        args.getBool("rotate", true), args.getBool("name", false), args.get("caption"));
            }

            case "image", "img" -> image(args.get(0, args.get("src", "")), args);

            case "gallery" -> {
                List<ImageElement> images = new ArrayList<>();
                for (String p : args.positional()) {
                    // Each gallery image receives only the gallery's height argument.
                    BookElement e = image(p, TagArgs.parse("image", args.has("height") ? "height=" + args.get("height") : ""));
                    // Invalid paths yield error elements, which are left out of the gallery; the
                    // warning is still recorded.
                    if (e instanceof ImageElement ie) images.add(ie);
                }
                String caption = args.get("caption");
                yield new Gallery(images, args.getInt("interval", 100),
                        caption == null ? null : inline(caption));
            }

            case "items" -> {
                List<ItemSpec> items = new ArrayList<>();
                for (String p : args.positional()) {
                    ItemSpec s = ItemSpec.parse(p);
                    // An item with a parse error is warned about but still added to the row.
                    if (s.error() != null) env.warn(s.error());
                    items.add(s);
                }
                String caption = args.get("caption");
                yield new ItemsRow(items, args.getInt("scale", 1), alignArg(args, RichText.Align.CENTER),
                        args.getBool("slots", true), caption == null ? null : inline(caption));
            }

            case "spotlight" -> {
                String title = args.get("title");
                String subtitle = args.get("subtitle");
                yield new Spotlight(ItemSpec.parse(args.get(0, "minecraft:barrier")),
                        title == null ? null : inline(title), subtitle == null ? null : inline(subtitle),
                        children(body));
            }

            case "toc" -> toc(args);
            case "entries" -> entries(args);
            case "categories" -> categories(args);

            case "button" -> {
                String icon = args.get("icon");
                // The label comes from the first positional argument, then label=, then "Button";
                // a link is also recorded with env.
                yield new ButtonElement(inline(args.get(0, args.get("label", "Button"))),
                        linkArg(args.get("link")), icon == null ? null : IconSpec.parse(icon, null),
                        args.getInt("width", 0),
                        alignArg(args, align == RichText.Align.LEFT ? RichText.Align.CENTER : align),
                        args.get("tooltip"), args.get("if"));
            }

            case "progress" -> progress(args);

            // Column and col tags in the body become ColumnBreak markers among the children given
            // to Columns.of.
            case "columns" -> Columns.of(children(body), args.getInt("gap", 8), args.getInt("min", 80));

            case "column", "col" -> new Markers.ColumnBreak(args.getInt(0, 1));

            // selected= (or default=) is 1-based: selected=2 becomes index 1.
            case "tabs" -> Tabs.of(children(body), args.getInt("selected", args.getInt("default", 1)) - 1);

            case "tab" -> {
                String icon = args.get("icon");
                yield new Markers.TabMarker(inline(args.get(0, args.get("title", "Tab"))),
                        icon == null ? null : IconSpec.parse(icon, null), args.get("if"));
            }

            // The raw argument text is the condition; elseif and else tags inside the body become
            // markers among the children.
            case "if" -> Conditional.of(args.raw(), children(body));
            case "dev" -> Conditional.of("dev", children(body));
            case "elseif" -> new Markers.ElseMarker(args.raw());
            case "else" -> new Markers.ElseMarker(null);

            case "box" -> box(args, children(body), false);
            case "collapse", "details", "spoiler" -> box(args, children(body), true);

            case "callout" -> {
                String type = args.get(0, "note").toLowerCase(Locale.ROOT);
                String title = args.get("title");
                // Giving open= at all makes the callout collapsible, even without
                // collapsible=true.
                boolean collapsible = args.has("open") || args.getBool("collapsible", false);
                yield new Callout(type, title == null ? null : inline(title), children(body), collapsible,
                        args.getBool("open", true), t -> ActiveTheme.get().callout(t));
            }

            // Each alignment tag reparses its body with that alignment, overriding the inherited
            // one.
            case "center" -> new Group(body == null ? new ArrayList<>() : sub(body, env.child(null), RichText.Align.CENTER));
            case "right" -> new Group(body == null ? new ArrayList<>() : sub(body, env.child(null), RichText.Align.RIGHT));
            case "left" -> new Group(body == null ? new ArrayList<>() : sub(body, env.child(null), RichText.Align.LEFT));
            // The comment body is discarded and only a zero-height spacer remains.
            case "comment" -> new Simple.Spacer(0);

            // A separator without text is a plain rule; with text it becomes a labelled separator.
            case "separator" -> args.raw().isBlank() ? new Simple.Rule(0)
                    : new Simple.Separator(inline(args.raw()));
            case "space", "spacer" -> new Simple.Spacer(args.getInt(0, 8));
            case "anchor" -> new Simple.Anchor(args.get(0, ""));
            // Without color= the rule gets colour 0.
            case "hr", "rule" -> new Simple.Rule(args.has("color") ? Colors.parse(args.get("color"), 0) : 0);

            case "template" -> template(args, body);
            case "include" -> include(args);

            default -> new Simple.Error("Unknown tag {" + name + "}");
        };
    }

    private String linkArg(String link) {
        // Each link is recorded with env before it is handed to the element.
        if (link != null) env.link(link);
        return link;
    }

    private BookElement image(String path, TagArgs args) {
        ResourceLocation rl = ResourceLocation.m_135820_(path.trim());
        // Blank paths are rejected as well as unparsable ones.
        if (rl == null || path.isBlank()) {
            env.warn("Invalid image path '" + path + "'");
            return new Simple.Error("Invalid image path '" + path + "'");
        }
        String caption = args.get("caption");
        // Frame time falls back from frametime= to frame_time= to 4.
        return new ImageElement(rl, args.getInt("width", 0), args.getInt("height", 0),
                args.getFloat("scale", 1f), caption == null ? null : inline(caption),
                alignArg(args, align == RichText.Align.LEFT ? RichText.Align.CENTER : align),
                args.getInt("frames", 1), args.getInt("frametime", args.getInt("frame_time", 4)),
                linkArg(args.get("link")), args.getBool("border", false), args.get("tooltip"));
    }

    private BookElement box(TagArgs args, List<BookElement> children, boolean collapse) {
        // The title comes from title= or else the first positional argument.
        String title = args.get("title", args.get(0));
        String icon = args.get("icon");
        // TextureSpec.parse takes a JSON element, so the string argument is wrapped in a
        // primitive.
        TextureSpec tex = args.has("texture") ? TextureSpec.parse(new JsonPrimitive(args.get("texture"))) : null;
        // Collapse tags are always collapsible and start closed unless open=true is given; plain
        // boxes start open.
        return new Box(title == null ? null : inline(title),
                icon == null ? null : IconSpec.parse(icon, null),
                Colors.parse(args.get("color"), 0), Colors.parse(args.get("background"), 0),
                args.getBool("border", true), args.getInt("padding", 6),
                collapse || args.getBool("collapsible", false), args.getBool("open", !collapse),
                tex, children);
    }

    private BookElement toc(TagArgs args) {
        Entry entry = env.entry;
        Book book = env.book;
        // Evaluated later: the current entry's elements, or else the book's landing page, or null
        // when neither exists.
        Supplier<List<BookElement>> page = () -> entry != null ? entry.elements()
                : book != null ? book.landing() : null;
        return new Toc(page, args.getInt("depth", 3), args.get("title", args.get(0)));
    }

    private LinkCards.Style styleArg(TagArgs args, LinkCards.Style fallback) {
        String s = args.get("style");
        if (s == null) return fallback;
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "grid", "tiles", "icons" -> LinkCards.Style.GRID;
            case "list", "compact", "links" -> LinkCards.Style.LIST;
            default -> LinkCards.Style.CARDS;
        };
    }

    private BookElement entries(TagArgs args) {
        Book book = env.book;
        Entry self = env.entry;
        String ns = env.namespace;
        // Outside a book there are no entries to list, so the tag renders nothing.
        if (book == null) return new Simple.Spacer(0);
        List<String> refs = new ArrayList<>(args.positional());
        String category = args.any("category", "cat", "in");
        String keyword = args.any("keyword", "tag");
        int limit = args.getInt("limit", 0);
        boolean byTitle = "title".equalsIgnoreCase(args.get("sort", ""));
        // The selection is built each time the supplier is called, so read state and unread lists
        // stay current.
        Supplier<List<LinkCards.Target>> src = () -> {
            List<Entry> list = new ArrayList<>();
            // Only one source is used, in this order: the single word related, unread or all;
            // explicit references; category=; keyword=; and finally the current entry's own
            // category.
            if (refs.size() == 1 && refs.get(0).equalsIgnoreCase("related") && self != null) {
                for (String r : self.related()) {
                    Entry e = book.findEntry(r, ns);
                    if (e != null) list.add(e);
                }
            } else if (refs.size() == 1 && refs.get(0).equalsIgnoreCase("unread")) {
                for (Entry e : book.orderedEntries()) if (e.isUnread()) list.add(e);
            } else if (refs.size() == 1 && refs.get(0).equalsIgnoreCase("all")) {
                list.addAll(book.orderedEntries());
            } else if (!refs.isEmpty()) {
                for (String r : refs) {
                    Entry e = book.findEntry(r, ns);
                    if (e != null) list.add(e);
                }
            } else if (category != null) {
                Category c = book.findCategory(category, ns);
                if (c != null) { list.addAll(c.entries()); list.sort(book.entryOrder()); }
            } else if (keyword != null) {
                String k = keyword.toLowerCase(Locale.ROOT);
                for (Entry e : book.orderedEntries()) {
                    if (e.keywords().stream().anyMatch(x -> x.equalsIgnoreCase(k))) list.add(e);
                }
            } else if (self != null && self.category() != null) {
                list.addAll(self.category().entries());
                list.sort(book.entryOrder());
            }
            // The current page is removed unless entries were named explicitly, so naming it keeps
            // it in the list.
            if (self != null && refs.isEmpty()) list.remove(self);
            // A title sort replaces the book's order, without regard to letter case.
            if (byTitle) list.sort((x, y) -> x.displayTitle().compareToIgnoreCase(y.displayTitle()));
            List<LinkCards.Target> out = new ArrayList<>();
            for (Entry e : list) {
                // The limit is applied after sorting, and 0 means no limit.
                if (limit > 0 && out.size() >= limit) break;
                out.add(new LinkCards.Target(e, null));
            }
            return out;
        };
        return new LinkCards(src, styleArg(args, LinkCards.Style.CARDS), args.getInt("columns", 0),
                args.getBool("description", true));
    }

    private BookElement categories(TagArgs args) {
        Book book = env.book;
        String ns = env.namespace;
        if (book == null) return new Simple.Spacer(0);
        List<String> refs = new ArrayList<>(args.positional());
        String parent = args.get("parent");
        Supplier<List<LinkCards.Target>> src = () -> {
            List<Category> list = new ArrayList<>();
            // Explicit references come first, then the children of parent=, and otherwise the
            // book's root categories.
            if (!refs.isEmpty()) {
                for (String r : refs) {
                    Category c = book.findCategory(r, ns);
                    if (c != null) list.add(c);
                }
            } else if (parent != null) {
                Category p = book.findCategory(parent, ns);
                if (p != null) list.addAll(p.children());
            } else {
                list.addAll(book.rootCategories());
            }
            List<LinkCards.Target> out = new ArrayList<>();
            for (Category c : list) out.add(new LinkCards.Target(null, c));
            return out;
        };
        return new LinkCards(src, styleArg(args, LinkCards.Style.GRID), args.getInt("columns", 0),
                args.getBool("description", true));
    }

    private BookElement progress(TagArgs args) {
        Book book = env.book;
        String ns = env.namespace;
        String label = args.get("label");
        int color = Colors.parse(args.get("color"), 0);
        int height = args.getInt("height", 6);
        boolean percent = args.getBool("percent", true);
        Supplier<float[]> value;
        // Each branch builds a supplier returning {value, max}. Percent display defaults to off
        // for value, advancements and flags, and to on for categories and the whole book.
        if (args.has("value")) {
            String v = args.get("value");
            String max = args.get("max", "100");
            // Both numbers are resolved on every call, so variables used as values stay current.
            value = () -> new float[]{number(book, v), number(book, max)};
            percent = args.getBool("percent", false);
        } else if (args.has("advancements") || args.has("advancement")) {
            List<String> ids = listArg(args.any("advancements", "advancement"));
            value = () -> {
                int n = 0;
                for (String s : ids) {
                    ResourceLocation rl = ResourceLocation.m_135820_(s);
                    if (rl != null && ClientState.hasAdvancement(rl)) n++;
                }
                // For example, three listed advancements with two earned gives {2, 3}. Unparsable
                // ids count as not earned.
                return new float[]{n, ids.size()};
            };
            percent = args.getBool("percent", false);
        } else if (args.has("flags") || args.has("flag")) {
            List<String> ids = listArg(args.any("flags", "flag"));
            value = () -> {
                int n = 0;
                for (String s : ids) if (ClientState.hasFlag(s)) n++;
                return new float[]{n, ids.size()};
            };
            percent = args.getBool("percent", false);
        } else if (args.has("category")) {
            String ref = args.get("category");
            value = () -> {
                Category c = book == null ? null : book.findCategory(ref, ns);
                // An unknown category reports {0, 1}, so the bar reads empty instead of dividing
                // by zero.
                if (c == null) return new float[]{0, 1};
                int total = 0, read = 0;
                for (Entry e : c.allEntries()) {
                    // Unlisted entries count neither toward the total nor toward the read count.
                    if (!e.isListed()) continue;
                    total++;
                    if (e.isRead()) read++;
                }
                // A category with no listed entries gives a max of 1, not 0.
                return new float[]{read, Math.max(1, total)};
            };
        } else {
            value = () -> book == null ? new float[]{0, 1}
                    : new float[]{book.readCount(), Math.max(1, book.listedCount())};
        }
        return new ProgressElement(value, label, color, height, percent);
    }

    private static float number(Book book, String v) {
        String s = v == null ? "0" : v.trim();
        // "{var:gold}" and "$gold" both look up the variable "gold"; a null or unparsable value
        // gives 0.
        if (s.startsWith("{var:") && s.endsWith("}")) s = Variables
                .lookup(book, s.substring(5, s.length() - 1).trim());
        else if (s.startsWith("$")) s = Variables.lookup(book, s.substring(1));
        try { return Float.parseFloat(s == null ? "0" : s.trim()); } catch (NumberFormatException e) { return 0f; }
    }

    private Template findTemplate(String ref) {
        // Templates local to the book win over global ones of the same name.
        Template t = env.book == null ? null : env.book.findTemplate(ref, env.namespace);
        return t != null ? t : BookRegistry.globalTemplate(ref);
    }

    private BookElement template(TagArgs args, String body) {
        String ref = args.get(0, args.get("id", ""));
        Template t = findTemplate(ref);
        if (t == null) {
            env.warn("Unknown template '" + ref + "'");
            return new Simple.Error("Unknown template '" + ref + "'");
        }
        // Starts from the template's defaults, which later arguments override.
        Map<String, String> scope = new LinkedHashMap<>(t.defaults());
        // Positional args fill the parameters declared in the template's params default.
        List<String> params = listArg(t.defaults().get("params"));
        // Index 0 is the template's own name, so arguments start at 1. With params "[name,
        // count]", "{template card Iron 4}" sets name=Iron and count=4, plus "1"=Iron and "2"=4.
        // Extra arguments get only their number as key.
        for (int i = 1; i < args.size(); i++) {
            String key = i - 1 < params.size() ? params.get(i - 1) : String.valueOf(i);
            scope.put(key, args.get(i));
            scope.put(String.valueOf(i), args.get(i));
        }
        // Named arguments override both the defaults and the positional values.
        scope.putAll(args.named());
        // The tag's body, or an empty string, is available to the template as content.
        scope.put("content", body == null ? "" : body);
        if (env.entry != null) {
            // putIfAbsent lets a template default or argument override these entry values.
            scope.putIfAbsent("entry_id", env.entry.id.toString());
            scope.putIfAbsent("entry_title", env.entry.displayTitle());
        }
        Set<String> missing = new HashSet<>();
        // Names used by the template but missing from the scope are collected, and each is warned
        // about once.
        String text = Variables.substitute(t.body(), Variables.scoped(env.book, scope), missing);
        for (String m : missing) env.warn("Template '" + ref + "' uses unknown variable {{" + m + "}}");
        // The filled-in text is parsed as a nested document in a child env tied to the template's
        // file, inheriting the current alignment.
        return new Group(sub(text, env.child(t.file()), align));
    }

    private BookElement include(TagArgs args) {
        String target = args.get(0, "");
        String section = null;
        // "entry#section" splits into an entry reference and a heading anchor; "#section" alone
        // targets the current entry.
        int hash = target.indexOf('#');
        if (hash >= 0) {
            section = target.substring(hash + 1);
            target = target.substring(0, hash);
        }
        // An empty target means the current entry; without a book nothing can be included.
        Entry e = env.book == null ? null : target.isEmpty() ? env.entry
                : env.book.findEntry(target, env.namespace);
        if (e == null) {
            env.warn("Cannot include unknown entry '" + target + "'");
            return new Simple.Error("Cannot include '" + target + "'");
        }
        // The prepared body is used when present; otherwise the raw body is filled in with the
        // entry's own metadata.
        String src = (e.body() != null && !e.body().isEmpty())
                ? e.body() : Variables.substitute(e.rawBody(), Variables.scoped(env.book, e.meta()), null);
        // An included entry with no text renders nothing instead of an error.
        if (src == null || src.isBlank()) return new Simple.Spacer(0);
        if (section != null) {
            // heading=false keeps the section's body but drops its heading line.
            src = section(src, section, args.getBool("heading", true));
            if (src == null) {
                env.warn("Section '#" + section + "' not found in " + e.id);
                return new Simple.Error("Section '#" + section + "' not found in " + e.id);
            }
        }
        // The included text is parsed in a child env tied to the entry's file, so the nesting
        // limit stops includes that lead back to themselves.
        return new Group(sub(src, env.child(e.file), align));
    }

    /** Extracts a markdown section (heading and its body) by heading anchor. */
    private static String section(String text, String anchor, boolean keepHeading) {
        // CRLF is normalised here because the entry text has not passed through parse.
        String[] ls = text.replace("\r\n", "\n").split("\n", -1);
        int start = -1, level = 0;
        boolean fenced = false;
        List<String> out = new ArrayList<>();
        for (String l : ls) {
            String t = l.trim();
            if (t.startsWith("```") || t.startsWith("~~~")) fenced = !fenced;
            // Headings inside code fences are ignored.
            Matcher m = fenced ? null : HEADING.matcher(t);
            if (m != null && m.matches()) {
                int lv = m.group(1).length();
                // Without an explicit {#id}, the anchor is the slug of the heading text with *, _,
                // ` and ~ removed, close to the plain text that heading() slugs.
                String id = m.group(3) != null ? m.group(3) : Heading.slug(m.group(2).replaceAll("[*_`~]", ""));
                // The section ends at the next heading of the same or a higher level: one taken
                // from "## A" stops at "## B" or "# C" but keeps "### sub".
                if (start >= 0 && lv <= level) break;
                // Only the first heading with a matching anchor is used, compared in any letter
                // case.
                if (start < 0 && id.equalsIgnoreCase(anchor)) {
                    start = 1; level = lv;
                    if (keepHeading) out.add(l);
                    continue;
                }
            }
            if (start >= 0) out.add(l);
        }
        // Null signals that no heading matched, which include() reports as a missing section.
        return start < 0 ? null : String.join("\n", out);
    }
}
