/*
 * Turns a line of book markup into a RichText list of runs in one left-to-right pass in run. Plain
 * characters collect in buf. Every construct that changes state or emits a non-text run calls
 * flush first, so buffered text gets the style, link, tooltip and colour key in force at that
 * point. Brace tags save the state on the frames stack before changing it, and a closing tag
 * restores it, while markdown markers only toggle style. Link labels go through a separate
 * sub-parser whose runs are appended, and link targets are reported to the ParseEnv as they are
 * met.
 */
package fr.talveno.bookwright.client.doc;

import fr.talveno.bookwright.api.client.InlineFactory;
import fr.talveno.bookwright.api.client.TagArgs;
import fr.talveno.bookwright.client.ClientState;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.Variables;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/* Inline grammar

**bold** / *italic* / __underline__ / ~~strikethrough~~ (toggles)
`code`
\n line break, \X escaped char
<br> (also <br/>, <br />)
[label](target) link
![alt](texture W x H) inline image
bare http(s):// URLs become links
Brace tags, closed with {/name} (or {/} for the innermost one):
{c:value} / {c:$key} colour (parsed value or palette key)
{font:namespace:path}
{b|bold} {i|italic} {u|underline} {s|strike} {obf|obfuscated}
{hover:text} / {tooltip:text}
{link:target}
{br}
{nbsp} / {sp} non-breaking space
{item:<spec>} inline icon plus item name (text=, link=, icon_only=)
{itemicon:<spec>} bare icon
{icon:rl:W:H} / {glyph:...} inline texture (width=, height=, tooltip=, link=)
{key:name} keybind display
{t:key|arg...} translate
{player} current player name
{var:NAME} book variable
{entry:ref:label} link to entry
extension tags, also namespaced ones like {ns:name:args}
Tags that are not recognised are not consumed. */
public final class InlineParser {

    /**
     * A name in this set makes tag() treat the whole first colon-separated part as the tag name,
     * ahead of the namespaced extension lookup; shadow is listed but tag() declines it, so its
     * text stays literal.
     */
    private static final Set<String> BUILTIN = Set.of(
            "c", "color", "font", "b", "bold", "i", "italic", "u", "underline", "s", "strike", "strikethrough",
            "obf", "obfuscated", "hover", "tooltip", "link", "br", "item", "itemicon", "icon", "key", "keybind",
            "t", "tr", "lang", "player", "var", "entry", "nbsp", "sp", "glyph", "shadow");

    private final ParseEnv env;

    /**
     * Finished runs in output order; a link-label sub-parser fills its own list, which the caller
     * then appends.
     */
    private final List<RichText.Run> out = new ArrayList<>();
    /**
     * Pending plain text, turned into a single Text run by flush using the state current at that
     * moment.
     */
    private final StringBuilder buf = new StringBuilder();
    /**
     * Saved states of open brace tags, innermost on top; unclosed frames are simply dropped when
     * parsing ends.
     */
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Together with link, tooltip and colorKey, this is the state that push saves and pop
     * restores.
     */
    private Style style;
    private String link;
    private List<Component> tooltip;
    /**
     * Palette key for the run colour. When it is null and a link is set, flush uses "link"
     * instead.
     */
    private String colorKey;

    private InlineParser(ParseEnv env, Style style, String link, String colorKey) {
        this.env = env; this.style = style; this.link = link; this.colorKey = colorKey;
    }

    /**
     * Starts from Style.f_131099_ as the base style.
     */
    public static RichText parse(String text, ParseEnv env) { return parse(text, env, Style.f_131099_); }

    /** Parse as if already inside an open {@code base} style. */
    public static RichText parse(String text, ParseEnv env, Style base) {
        // Null or empty text returns the shared RichText.EMPTY without touching env, so no links
        // or warnings are recorded.
        if (text == null || text.isEmpty()) return RichText.EMPTY;
        InlineParser p = new InlineParser(env, base, null, null);
        p.run(text);
        // Without this, text after the last special construct would stay in buf and never reach
        // out.
        p.flush();
        return new RichText(p.out);
    }

    private void flush() {
        if (!buf.isEmpty()) {
            // With an active link and no explicit key the run gets "link". For example, a label
            // inside [x](y) is coloured as a link, but inside {c:$warn} it keeps "warn".
            out.add(new RichText.Text(buf.toString(), style, link, tooltip, link != null && colorKey == null ? "link" : colorKey, null));
            buf.setLength(0);
        }
    }

    private void run(String s) {
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            // A backslash as the last character is not an escape and is kept by the fallthrough.
            // \n emits a Break. Any other escaped character, such as *, [, { or another backslash,
            // is appended literally and skips every other check.
            if (c == '\\' && i + 1 < n) {
                char next = s.charAt(i + 1);
                if (next == 'n') { flush(); out.add(new RichText.Break()); }
                else buf.append(next);
                i += 2;
                continue;
            }
            // markdown emphasis — these take precedence over single-star italics
            if (s.startsWith("**", i)) { flush(); style = style.m_131136_(!style.m_131154_()); i += 2; continue; }
            if (s.startsWith("__", i)) { flush(); style = style.m_131162_(!style.m_131171_()); i += 2; continue; }
            if (s.startsWith("~~", i)) { flush(); style = style.m_178522_(!style.m_131168_()); i += 2; continue; }
            // Single-star rule: when the flag that {i} sets is off, a star opens only before a
            // non-space; when it is on, a star closes only after a non-space. So "a * b" keeps its
            // star as text, and "*x*" opens at 0 and closes at 2. A rejected star falls through
            // and ends up in buf. The ** check above runs first, so double stars never reach here.
            if (c == '*') {
                // opens before a non-space, closes after a non-space
                boolean prevSpace = i == 0 || Character.isWhitespace(s.charAt(i - 1));
                boolean nextSpace = i + 1 >= n || Character.isWhitespace(s.charAt(i + 1));
                if (!style.m_131161_() && !nextSpace || style.m_131161_() && !prevSpace) {
                    flush(); style = style.m_131155_(!style.m_131161_()); i++; continue;
                }
            }
            if (c == '`') {
                // With no later backtick, indexOf gives -1 and the backtick stays as text. Between
                // backticks nothing is parsed, so `**` shows two stars.
                int end = s.indexOf('`', i + 1);
                if (end > i) {
                    flush();
                    out.add(new RichText.Text(s.substring(i + 1, end), style, link, tooltip, "inline_code", "inline_code_background"));
                    i = end + 1; continue;
                }
            }
            // Reuses matchLink from the [ after the !. The alt text is not parsed for markup; it
            // only becomes a one-line tooltip when non-empty.
            if (c == '!' && i + 1 < n && s.charAt(i + 1) == '[') {
                int[] bounds = matchLink(s, i + 1);
                if (bounds != null) {
                    flush();
                    String alt = s.substring(i + 2, bounds[0]);
                    String target = s.substring(bounds[0] + 2, bounds[1]).trim();
                    int w = 9, h = 9;
                    int sp = target.indexOf(' ');
                    if (sp > 0) {
                        // The size after the first space is split on runs of x, comma or space.
                        // "tex 16x8" gives w=16, h=8, and "tex 12" gives 12 by 12. Defaults passed
                        // are 9 for width and w for height.
                        String[] dims = target.substring(sp + 1).trim().split("[x, ]+");
                        w = TagArgs.parseInt(dims[0], 9);
                        h = dims.length > 1 ? TagArgs.parseInt(dims[1], w) : w;
                        target = target.substring(0, sp);
                    }
                    // If the target gives a null ResourceLocation, no image run is added, but the
                    // whole ![..](..) is still consumed.
                    ResourceLocation rl = ResourceLocation.m_135820_(target);
                    if (rl != null) out.add(new RichText.Image(rl, w, h, link, alt.isEmpty() ? null : List.of(Component.m_237113_(alt))));
                    i = bounds[1] + 1; continue;
                }
            }
            if (c == '[') {
                int[] bounds = matchLink(s, i);
                if (bounds != null) {
                    flush();
                    String label = s.substring(i + 1, bounds[0]);
                    String target = s.substring(bounds[0] + 2, bounds[1]).trim();
                    env.link(target);
                    // The sub-parser starts with this style and colour key, but with the target as
                    // its link and its own style and frames. So toggles or {/..} closes inside the
                    // label cannot change or close anything outside it.
                    InlineParser sub = new InlineParser(env, style, target, colorKey);
                    // Tooltip is not a constructor argument, so it is copied separately to keep an
                    // enclosing hover on the label's runs.
                    sub.tooltip = tooltip;
                    sub.run(label);
                    sub.flush();
                    out.addAll(sub.out);
                    i = bounds[1] + 1; continue;
                }
            }
            if (c == '{') {
                // With no matching brace, or a body tag() declines, the { falls through to buf.
                // Scanning resumes at the next character, so the tag text shows literally while
                // markup inside it is still parsed.
                int end = matchBrace(s, i);
                if (end > i) {
                    String inner = s.substring(i + 1, end);
                    if (tag(inner)) { i = end + 1; continue; }
                }
            }
            if (c == 'h' && (s.startsWith("https://", i) || s.startsWith("http://", i)) && (i == 0 || Character.isWhitespace(s.charAt(i - 1)) || s.charAt(i - 1) == '(')) {
                int end = i;
                while (end < n && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != ')') end++;
                String url = s.substring(i, end);
                while (url.endsWith(".") || url.endsWith(",")) { url = url.substring(0, url.length() - 1); end--; }
                flush();
                out.add(new RichText.Text(url, style, url, tooltip, "link", null));
                env.link(url);
                i = end; continue;
            }
            if (c == '<' && (s.startsWith("<br>", i) || s.startsWith("<br/>", i) || s.startsWith("<br />", i))) {
                flush();
                out.add(new RichText.Break());
                // Jumps past the first > after i, which closes whichever br form matched; "<br />"
                // advances six characters.
                i = s.indexOf('>', i) + 1; continue;
            }
            buf.append(c);
            i++;
        }
    }

    /** find the {@code )} matching the {@code [} at {@code open}; returns {@code {bracketClose, parenClose}} */
    private static int[] matchLink(String s, int open) {
        // Counts bracket depth from the opening [, skipping the character after any backslash. The
        // first ] that brings depth back to zero must be followed directly by (, or the result is
        // null. The parentheses are then balanced, though without escape handling, so [a](f(x))
        // returns the outer ). For "[a](b)" with open 0 the result is {2, 5}.
        int depth = 0;
        for (int j = open; j < s.length(); j++) {
            char ch = s.charAt(j);
            if (ch == '\\') { j++; continue; }
            if (ch == '[') depth++;
            else if (ch == ']' && --depth == 0) {
                if (j + 1 < s.length() && s.charAt(j + 1) == '(') {
                    int pd = 0;
                    for (int k = j + 1; k < s.length(); k++) {
                        char pc = s.charAt(k);
                        if (pc == '(') pd++;
                        else if (pc == ')' && --pd == 0) return new int[] { j, k };
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** index of the matching closing brace, handling nesting, backslash escapes and double-quoted text; -1 if none */
    static int matchBrace(String s, int open) {
        // Quote toggling comes before the depth checks, so braces between double quotes are
        // ignored, and an escaped quote toggles nothing. For {a:"}"} the result is the index of
        // the final brace, 6.
        int depth = 0;
        boolean quoted = false;
        for (int j = open; j < s.length(); j++) {
            char ch = s.charAt(j);
            if (ch == '\\') { j++; continue; }
            if (ch == '"') quoted = !quoted;
            if (quoted) continue;
            if (ch == '{') depth++;
            else if (ch == '}' && --depth == 0) return j;
        }
        return -1;
    }

    /**
     * A snapshot of the state from just before a tag changed it. Every push call passes the
     * canonical tag name.
     */
    private record Frame(String tag, Style style, String link, List<Component> tooltip, String colorKey) {}

    private void push(String tag) { frames.push(new Frame(tag, style, link, tooltip, colorKey)); }

    // closes the named tag (or the innermost one when unnamed), discarding frames opened above it

    private void pop(String tag) {
        // A close tag with nothing open, or naming no open tag, is still consumed, but changes nothing.
        if (frames.isEmpty()) return;
        Frame f;
        if (!tag.isEmpty()) {
            String canonical = canonical(tag);
            // Checked first so that a close naming no open tag leaves the stack as it was, instead
            // of popping everything in the loop below.
            if (frames.stream().noneMatch(fr -> canonical(fr.tag).equals(canonical))) return;
            f = null;
            // Frames above the matching one are discarded, and the matching frame's state is
            // restored. So in {b}{i}x{/b} both tags end, and the style returns to the one before
            // {b}.
            while (!frames.isEmpty()) {
                Frame top = frames.pop();
                if (canonical(top.tag).equals(canonical)) { f = top; break; }
            }
            if (f == null) return;
        } else {
            // An unnamed {/} closes just the innermost frame, whatever its tag.
            f = frames.pop();
        }
        style = f.style;
        link = f.link;
        tooltip = f.tooltip;
        colorKey = f.colorKey;
    }

    /**
     * Aliases map to the names push uses, so any alias closes any other: {/strikethrough} closes
     * {s}. Names not listed here, such as font, link or extension names, pass through unchanged.
     */
    private static String canonical(String tag) {
        return switch (tag) {
            case "color" -> "c";
            case "bold" -> "b";
            case "italic" -> "i";
            case "underline" -> "u";
            case "strike", "strikethrough" -> "s";
            case "obfuscated" -> "obf";
            case "tooltip" -> "hover";
            default -> tag;
        };
    }

    /** Parse a {@code {...}} body; true if consumed. */
    private boolean tag(String inner) {
        String body = inner.trim();
        if (body.isEmpty()) return false;
        if (body.startsWith("/")) {
            // Flushing before pop keeps the buffered text in the closing tag's style. The close
            // name is lowercased, and {/} gives an empty name.
            flush();
            pop(body.substring(1).trim().toLowerCase(Locale.ROOT));
            return true;
        }

        // built-in or extension name first, then a namespaced extension tag like {ns:name:args}
        String[] parts = body.split(":", 3);
        // Lowercased for lookup, so tag names ignore case while args keep theirs.
        String first = parts[0].trim().toLowerCase(Locale.ROOT);
        String name, args;
        if (BUILTIN.contains(first) || Extensions.inlineTags().containsKey(first)) {
            name = first;
            // Args are everything after the first colon, so later colons survive: {font:ns:path}
            // gives args "ns:path".
            args = body.indexOf(':') < 0 ? "" : body.substring(body.indexOf(':') + 1).trim();
        } else if (parts.length >= 2 && Extensions.inlineTags().containsKey((first + ":" + parts[1]).trim().toLowerCase(Locale.ROOT))) {
            // Reached only when the first part alone is neither built in nor an extension.
            // {ns:name:args} looks up "ns:name" and takes the third split part as args.
            name = (first + ":" + parts[1]).trim().toLowerCase(Locale.ROOT);
            args = parts.length == 3 ? parts[2].trim() : "";
        } else {
            // A false result makes run keep the brace as literal text.
            return false;
        }

        switch (name) {
            case "c", "color" -> {
                flush(); push("c");
                String v = args.trim();
                // A $ value stores a palette key and clears the explicit colour. Otherwise
                // Colors.parse is called with default 0, and a result of 0 keeps the inherited
                // colour even though a frame was pushed. Only the low 24 bits are used.
                if (v.startsWith("$")) { colorKey = v.substring(1); style = style.m_131148_((TextColor) null); }
                else {
                    int col = Colors.parse(v, 0);
                    if (col != 0) style = style.m_131148_(TextColor.m_131266_(col & 0xFFFFFF));
                }
            }
            case "font" -> {
                flush(); push("font");
                ResourceLocation rl = ResourceLocation.m_135820_(args.trim());
                if (rl != null) style = style.m_131150_(rl);
            }
            // Brace forms set the flag to true rather than toggling it as the markdown markers do;
            // closing restores the saved style.
            case "b", "bold" -> { flush(); push("b"); style = style.m_131136_(true); }
            case "i", "italic" -> { flush(); push("i"); style = style.m_131155_(true); }
            case "u", "underline" -> { flush(); push("u"); style = style.m_131162_(true); }
            case "s", "strike", "strikethrough" -> { flush(); push("s"); style = style.m_178522_(true); }
            case "obf", "obfuscated" -> { flush(); push("obf"); style = style.m_178524_(true); }
            case "hover", "tooltip" -> {
                flush(); push("hover");
                // The tooltip text is parsed recursively with the same env, so its links are
                // recorded too. Literal \n sequences become {br} first so they split into separate
                // tooltip lines.
                tooltip = parse(args.replace("\\n", "{br}"), env).toLines();
            }
            case "link" -> {
                flush(); push("link");
                link = args.trim();
                env.link(link);
            }
            case "br" -> { flush(); out.add(new RichText.Break()); }
            // Appended without flush, so it joins the surrounding text run.
            case "nbsp", "sp" -> buf.append('\u00A0');
            case "item", "itemicon" -> {
                flush();
                TagArgs tagArgs = TagArgs.parse(name, args);
                ItemSpec spec = ItemSpec.parse(tagArgs.get(0, ""));
                if (spec.error() != null) env.warn(spec.error());
                // The icon links to link= if given, else to the enclosing link. A spec error only
                // adds a warning; the icon is still emitted.
                String itemLink = tagArgs.get("link", link);
                if (itemLink != null) env.link(itemLink);
                out.add(new RichText.Icon(spec, itemLink));
                if (name.equals("item") && !tagArgs.getBool("icon_only", false)) {
                    String label = tagArgs.get("text", tagArgs.get(1));
                    // The name is a Dynamic run computed on each evaluation. text= or the second
                    // positional argument wins; otherwise it is the stack spec.cycle picks for
                    // ClientState.ticks(), or spec.raw() when m_41619_ is true for that stack.
                    // Without an explicit link, a non-tag, non-empty spec links to "item:" plus
                    // the raw spec cut at its first *, ~ or {, so "minecraft:stone*4" gives
                    // "item:minecraft:stone".
                    out.add(new RichText.Dynamic(() -> {
                        if (label != null) return Component.m_237113_(label);
                        ItemStack stack = spec.cycle(ClientState.ticks());
                        return stack.m_41619_() ? Component.m_237113_(spec.raw()) : stack.m_41786_();
                    }, style, itemLink != null ? itemLink : (spec.isTag() || spec.isEmpty() ? null : ("item:" + spec.raw().replaceAll("[*~{].*$", "").trim())),
                    tooltip, colorKey, null));
                }
            }
            case "icon", "glyph" -> {
                flush();
                TagArgs tagArgs = TagArgs.parse(name, args);
                ResourceLocation rl = ResourceLocation.m_135820_(tagArgs.get(0, ""));
                // A texture id that yields null rejects the whole tag so it stays literal; the
                // earlier flush has only split the buffered text.
                if (rl == null) return false;
                // Width is positional argument 1, else width=, else 9. Height is argument 2, else
                // height=, else the width, so a single size gives a square.
                int w = tagArgs.getInt(1, tagArgs.getInt("width", 9));
                int h = tagArgs.getInt(2, tagArgs.getInt("height", w));
                // A tooltip= argument replaces any enclosing hover tooltip with one plain line.
                String tip = tagArgs.get("tooltip");
                out.add(new RichText.Image(rl, w, h, tagArgs.get("link", link),
                        tip == null ? tooltip : List.of(Component.m_237113_(tip))));
            }
            case "key", "keybind" -> {
                flush();
                String keyName = args.trim();
                // Computed through keyText at display time, so the current binding is shown.
                out.add(new RichText.Dynamic(() -> keyText(keyName), style, link, tooltip, "keybind", "keybind_background"));
            }
            case "t", "tr", "lang" -> {
                flush();
                List<String> pieces = TagArgs.split(args, '|');
                String key = pieces.isEmpty() ? "" : pieces.get(0).trim();
                Object[] tArgs = pieces.size() > 1 ? pieces.subList(1, pieces.size()).stream().map(String::trim).toArray() : new Object[0];
                // Resolved once at parse time and appended as plain text, unlike the Dynamic runs.
                // It uses the language active while parsing, and arguments after | are passed as
                // trimmed strings.
                buf.append(Component.m_237110_(key, tArgs).getString());
            }
            case "player" -> {
                flush();
                out.add(new RichText.Dynamic(() -> {
                    Minecraft mc = Minecraft.m_91087_();
                    // Read at display time; when mc.f_91074_ is null the name comes through
                    // m_91094_ instead.
                    return Component.m_237113_(mc.f_91074_ == null ? mc.m_91094_().m_92546_() : mc.f_91074_.m_36316_().getName());
                }, style, link, tooltip, colorKey, null));
            }
            case "var" -> {
                flush();
                String var = args.trim();
                Book book = env.book;
                out.add(new RichText.Dynamic(() -> {
                    String text = Variables.lookup(book, var);
                    // Looked up at display time against the book captured here. An unknown name
                    // renders as {NAME} in braces.
                    return Component.m_237113_(text == null ? "{" + var + "}" : text);
                }, style, link, tooltip, colorKey, null));
            }
            case "entry" -> {
                flush();
                TagArgs tagArgs = TagArgs.parse(name, args);
                String ref = tagArgs.get(0, "");
                String label = tagArgs.get(1);
                env.link(ref);
                Book book = env.book;
                String ns = env.namespace;
                // The ref is both recorded as a link and used as the run's link target, with
                // colour key "link". The text is the explicit label, else the title of the entry
                // found in the captured book and namespace, else the ref itself, including when
                // book is null.
                out.add(new RichText.Dynamic(() -> {
                    if (label != null) return Component.m_237113_(label);
                    Entry e = book == null ? null : book.findEntry(ref, ns);
                    return Component.m_237113_(e == null ? ref : e.title());
                }, style, ref, tooltip, "link", null));
            }
            case "shadow" -> { return false; }
            default -> {
                InlineFactory factory = Extensions.inlineTags().get(name);
                if (factory == null) return false;
                flush();
                TagArgs tagArgs = TagArgs.parse(name, args);
                // Args are parsed once here, while the factory is called each time the Dynamic run
                // is evaluated.
                out.add(new RichText.Dynamic(() -> factory.create(tagArgs), style, link, tooltip, colorKey, null));
            }
        }
        return true;
    }

    private static Component keyText(String name) {
        Minecraft mc = Minecraft.m_91087_();
        // A mapping matches when m_90860_ equals the name as given or with "key." prefixed, so
        // {key:foo} and {key:key.foo} find the same one. With no match, the name itself is shown.
        for (KeyMapping k : mc.f_91066_.f_92059_)
            if (k.m_90860_().equals(name) || k.m_90860_().equals("key." + name)) return k.m_90863_();
        return Component.m_237113_(name);
    }
}
