package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.api.client.TagArgs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The "---" header of a Markdown file: one "key: value" per line, split at the first colon, then
 * the body. Values keep their raw text; the typed readers unquote and convert them.
 */
final class FrontMatter {
    private final Map<String, String> values = new LinkedHashMap<>();
    final String body;

    private FrontMatter(String body) {
        this.body = body;
    }

    static FrontMatter parse(String text) {
        String src = text == null ? "" : text.replace("\r\n", "\n");
        if (src.startsWith("\uFEFF")) src = src.substring(1);
        String[] lines = src.split("\n", -1);
        if (lines.length == 0 || !lines[0].trim().equals("---")) return new FrontMatter(src);
        int end = -1;
        for (int i = 1; i < lines.length && end < 0; i++) {
            if (lines[i].trim().equals("---")) end = i;
        }
        // An unclosed header is no header: the whole text is the body.
        if (end < 0) return new FrontMatter(src);
        FrontMatter fm = new FrontMatter(String.join("\n", List.of(lines).subList(end + 1, lines.length)));
        for (int i = 1; i < end; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            fm.values.put(normalizeKey(lines[i].substring(0, colon)), lines[i].substring(colon + 1).trim());
        }
        return fm;
    }

    /** "See-Also " and "see_also" are the same key. */
    static String normalizeKey(String key) {
        return key.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    Map<String, String> asVariables() {
        return new LinkedHashMap<>(values);
    }

    String str(String key, String def) {
        String v = values.get(normalizeKey(key));
        return v == null ? def : unquote(v);
    }

    int integer(String key, int def) {
        String v = str(key, null);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean bool(String key, boolean def) {
        String v = str(key, null);
        if (v == null) return def;
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> def;
        };
    }

    /** "[a, "b, c"]" or "a, b": top-level comma-separated parts, unquoted; never null. */
    List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = values.get(normalizeKey(key));
        if (v == null) return out;
        if (v.startsWith("[") && v.endsWith("]")) v = v.substring(1, v.length() - 1);
        for (String part : TagArgs.split(v, ',')) {
            String p = unquote(part.trim());
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
