package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.client.Extensions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;

/**
 * {{variable}} substitution. Names are resolved with this precedence:
 * 1- book-level variables
 * 2- global variables
 * 3- add-on variable suppliers
 * 4- built-ins: 'mc_version', 'player', 'book_name', 'book_id', 'entry_count',
 *    'version:ID' / 'mod_version:ID', 'mod_name:ID'
 *
 * <p>Escape with a preceding backslash: '\\{{name}}' stays literal. Unknown names are left as written and
 * recorded in the caller's missing set. Document-scoped variables are passed explicitly through {@link #scoped}.</p>
 */
public final class Variables {

    private static Map<String, String> global = Map.of();

    private Variables() {
    }

    /** Replaces the global variable map with an immutable copy. */
    public static void setGlobal(Map<String, String> vars) {
        // Map.copyOf rejects null keys or values. Later changes to the caller's map are not seen.
        global = Map.copyOf(vars);
    }

    /** The global variable map. */
    public static Map<String, String> global() {
        return global;
    }

    /** Resolve ONE name to its raw string (no recursion); null when unknown. */
    public static String lookup(Book book, String name) {
        String v;
        // Only null falls through, so an empty string at book level still wins.
        if (book != null && (v = book.variables().get(name)) != null) return v;
        if ((v = global.get(name)) != null) return v;
        Supplier<String> api = Extensions.variables().get(name);
        if (api != null) {
            try {
                return api.get();
            } catch (RuntimeException e) {
                // A throwing supplier renders as "?" and is not reported as missing.
                return "?";
            }
        }
        return builtin(book, name);
    }

    private static String builtin(Book book, String name) {
        switch (name) {
            case "mc_version" -> {
                return SharedConstants.m_183709_().m_132493_();
            }
            case "player" -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) return mc.m_91094_().m_92546_();
                return mc.f_91074_.m_36316_().getName();
            }
            case "book_name" -> {
                return book == null ? "" : book.name();
            }
            case "book_id" -> {
                return book == null ? "" : book.id().toString();
            }
            case "entry_count" -> {
                return book == null ? "0" : String.valueOf(book.entries().size());
            }
            default -> {
                if (name.startsWith("version:") || name.startsWith("mod_version:")) {
                    // The mod id is everything after the first ':'. An unknown mod yields "",
                    // which counts as resolved.
                    String mod = name.substring(name.indexOf(':') + 1);
                    return ModList.get().getModContainerById(mod)
                            .map(m -> m.getModInfo().getVersion().toString())
                            .orElse("");
                }
                if (name.startsWith("mod_name:")) {
                    // 9 is the length of "mod_name:". An unknown mod returns its id.
                    String mod = name.substring(9);
                    return ModList.get().getModContainerById(mod)
                            .map(m -> m.getModInfo().getDisplayName())
                            .orElse(mod);
                }
                // null makes substitute use the fallback or record the name as missing.
                return null;
            }
        }
    }

    /** Replaces '{{name}}' and '{{name|fallback}}' in {@code text}; unresolved names go into {@code missing} and stay as written. */
    public static String substitute(String text, Function<String, String> lookup, Set<String> missing) {
        // Returns the same instance, or null, when there is nothing to replace.
        if (text == null || !text.contains("{{")) return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int guard = 0;
        while (i < text.length()) {
            int open = text.indexOf("{{", i);
            if (open < 0) {
                out.append(text, i, text.length());
                break;
            }
            // The backslash is dropped and "{{" kept. Scanning resumes after it, so "\{{x}}"
            // becomes "{{x}}".
            if (open > 0 && text.charAt(open - 1) == '\\') {
                out.append(text, i, open - 1).append("{{");
                i = open + 2;
                continue;
            }
            int close = text.indexOf("}}", open + 2);
            // An unclosed "{{" is copied verbatim along with the rest of the text.
            if (close < 0) {
                out.append(text, i, text.length());
                break;
            }
            out.append(text, i, open);
            String inner = text.substring(open + 2, close).trim();
            String fallback = null;
            // The split happens at the first '|', and the name is trimmed. "{{ a | b|c }}" looks
            // up "a" with fallback "b|c". "{{x|}}" gives "".
            int bar = inner.indexOf('|');
            if (bar >= 0) {
                fallback = inner.substring(bar + 1).trim();
                inner = inner.substring(0, bar).trim();
            }
            // Substituted values are not rescanned, so a value containing "{{" stays literal.
            String value = lookup.apply(inner);
            if (value == null) value = fallback;
            if (value == null) {
                if (missing != null) missing.add(inner);
                out.append(text, open, close + 2);
            } else out.append(value);
            i = close + 2;
            // Counts placeholders. Past 10,000, the remainder is copied unprocessed.
            if (++guard > 10_000) { // pathological input bound
                out.append(text.substring(i));
                break;
            }
        }
        return out.toString();
    }

    /** SCOPE-AWARE LOOKUP combining {@code scope} (document variables) with {@link #lookup}. */
    public static Function<String, String> scoped(Book book, Map<String, String> scope) {
        // Takes a snapshot of scope; document variables override every other source.
        Map<String, String> copy = scope == null ? Map.of() : new HashMap<>(scope);
        return name -> {
            String v = copy.get(name);
            return v != null ? v : lookup(book, name);
        };
    }
}
