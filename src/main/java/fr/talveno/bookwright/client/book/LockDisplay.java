/*
 * Maps a lock-display keyword to one of three modes. The keyword is trimmed and matched
 * case-insensitively, several synonyms share each mode, and blank, null or unrecognised text
 * returns the caller-supplied default.
 */
package fr.talveno.bookwright.client.book;

import java.util.Locale;

/** How a locked entry shows up in its category. */
public enum LockDisplay {
    HIDDEN,
    LOCKED,
    OBFUSCATED;

    public static LockDisplay parse(String raw, LockDisplay def) {
        if (raw == null || raw.isBlank()) return def;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "hidden", "hide", "secret", "invisible" -> HIDDEN;
            case "locked", "lock", "visible", "shown", "greyed", "grayed" -> LOCKED;
            case "obfuscated", "scrambled", "mystery", "unknown" -> OBFUSCATED;
            default -> def;
        };
    }
}
