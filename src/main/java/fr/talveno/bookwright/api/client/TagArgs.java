/*
 * Turns the raw text of a custom tag into positional and named values, then answers typed lookups
 * over them. parse picks the separator with topLevelIndex, cuts the body with split, and then
 * sorts each trimmed part into a named or a positional value. topLevelIndex and split scan text by
 * the same rule: a backslash shields the next character, double quotes toggle quoting, and any of
 * ([{ raises depth. The result is immutable, so getters and typed helpers only read the two
 * collections, falling back when a value is absent or fails to parse.
 */
package fr.talveno.bookwright.api.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parsed arguments of a custom tag: positional values plus named ones.
 * Parts are separated by {@code |} when one appears at top level, otherwise
 * by commas. The tag name travels along for diagnostics.
 */
public final class TagArgs {
    /**
     * A key must start with a letter or underscore, so "2=x" stays positional.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

    private final String name;
    private final String raw;
    private final List<String> positional;
    private final Map<String, String> named;

    private TagArgs(String name, String raw, List<String> positional, Map<String, String> named) {
        this.name = name;
        // Holds the trimmed body, not the argument as passed; a null raw becomes "".
        this.raw = raw;
        this.positional = positional;
        this.named = named;
    }

    /** Pipe-separation is detected at depth 0 (outside brackets), so bracketed values may contain {@code |}. */
    public static TagArgs parse(String name, String raw) {
        // Example: "a|b=[x|y]" has a top-level pipe, so it splits into "a" and "b=[x|y]", and the
        // pipe in the brackets stays inside b's value.
        String body = raw == null ? "" : raw.trim();
        List<String> parts = split(body, hasTopLevel(body, '|') ? '|' : ',');
        List<String> positional = new ArrayList<>();
        Map<String, String> named = new LinkedHashMap<>();
        for (String part : parts) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int eq = topLevelIndex(p, '=');
            // only a valid key before '=' makes a named arg; anything else stays positional
            if (eq > 0 && KEY.matcher(p.substring(0, eq).trim()).matches()) {
                // Keys are lowercased and a repeated key overwrites its earlier value. Quoted text
                // such as "\"x=y\"" hides its '=' from topLevelIndex, so it lands in positional as
                // x=y.
                named.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), unquote(p.substring(eq + 1).trim()));
            } else {
                positional.add(unquote(p));
            }
        }
        return new TagArgs(name, body, Collections.unmodifiableList(positional), Collections.unmodifiableMap(named));
    }

    public static boolean hasTopLevel(String s, char c) {
        return topLevelIndex(s, c) >= 0;
    }

    public static int topLevelIndex(String s, char c) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Any bracket kind closes any other, and depth is clamped at zero so a stray closer
            // cannot make later separators count as nested.
            if (ch == '\\') { i++; continue; }
            if (ch == '"') { quoted = !quoted; continue; }
            if (quoted) continue;
            if (ch == '[' || ch == '{' || ch == '(') depth++;
            else if (ch == ']' || ch == '}' || ch == ')') depth = Math.max(0, depth - 1);
            else if (ch == c && depth == 0) return i;
        }
        return -1;
    }

    /** Split on a top-level separator; quotes and brackets protect separators inside them. */
    public static List<String> split(String s, char separator) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Escapes are copied through with their backslash; only unquote later strips \"
            // sequences.
            if (ch == '\\' && i + 1 < s.length()) { cur.append(ch).append(s.charAt(++i)); continue; }
            if (ch == '"') quoted = !quoted;
            else if (!quoted) {
                if (ch == '[' || ch == '{' || ch == '(') depth++;
                else if (ch == ']' || ch == '}' || ch == ')') depth = Math.max(0, depth - 1);
                else if (ch == separator && depth == 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    continue;
                }
            }
            cur.append(ch);
        }
        // An empty body gives an empty list, while "a," gives ["a", ""] so trailing empty parts
        // stay visible to the caller.
        if (cur.length() > 0 || !out.isEmpty()) out.add(cur.toString());
        return out;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            // Only \" is unescaped; other backslash pairs stay as written.
            return s.substring(1, s.length() - 1).replace("\\\"", "\"");
        }
        return s;
    }

    public String name() {
        return name;
    }

    public String raw() {
        return raw;
    }

    public List<String> positional() {
        return positional;
    }

    public Map<String, String> named() {
        return named;
    }

    /**
     * Counts positional values only, unlike isEmpty, which also checks named ones.
     */
    public int size() {
        return positional.size();
    }

    public boolean isEmpty() {
        return positional.isEmpty() && named.isEmpty();
    }

    public String get(int index) {
        return index < positional.size() ? positional.get(index) : null;
    }

    public String get(int index, String fallback) {
        String v = get(index);
        return v == null ? fallback : v;
    }

    public boolean has(String key) {
        // Named lookups are case-sensitive against lowercased keys, so callers must pass lowercase
        // names.
        return named.containsKey(key);
    }

    public String get(String key) {
        return named.get(key);
    }

    public String get(String key, String fallback) {
        return named.getOrDefault(key, fallback);
    }

    /** First present among keys (aliases such as {@code size}/{@code s}). */
    public String any(String... keys) {
        for (String k : keys) {
            String v = named.get(k);
            if (v != null) return v;
        }
        return null;
    }

    public int getInt(String key, int fallback) {
        return parseInt(named.get(key), fallback);
    }

    public int getInt(int index, int fallback) {
        return parseInt(get(index), fallback);
    }

    public float getFloat(String key, float fallback) {
        String v = named.get(key);
        if (v == null) return fallback;
        try {
            // A percent sign is dropped, not divided out: "50%" reads as 50.0.
            return Float.parseFloat(v.trim().replace("%", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean getBool(String key, boolean fallback) {
        String v = named.get(key);
        if (v == null) return fallback;
        // Values outside the two word lists, such as "maybe", return the fallback.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
    }

    public static int parseInt(String v, int fallback) {
        if (v == null) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            try {
                // A decimal is rounded as a float: "2.6" gives 3, while "abc" fails both parses
                // and gives the fallback.
                return Math.round(Float.parseFloat(v.trim()));
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    @Override
    public String toString() {
        // Example: name "img" with an empty body prints "{img}", and with body "a,b" prints "{img:
        // a,b}".
        return "{" + name + (raw.isEmpty() ? "" : ": " + raw) + "}";
    }
}
