package fr.talveno.bookwright.client.util;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** Color parsing/blending. ARGB int, alpha 0=transparent, 255=opaque. */
public final class Colors {
    private Colors() {}

    /** Parses "#RRGGBB", "#AARRGGBB", "#RGB", "0xAARRGGBB", "transparent", or a format code
     *  name like "red". Returns {@code fallback} when unparsable. */
    public static int parse(String value, int fallback) {
        if (value == null) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) return fallback;
        // "none" is an alias for "transparent": fully transparent, all channels 0.
        if (v.equals("transparent") || v.equals("none")) return 0;
        String hex = null;
        if (v.startsWith("#")) hex = v.substring(1);
        else if (v.startsWith("0x")) hex = v.substring(2);
        if (hex != null) {
            try {
                if (hex.length() == 3) {
                    // #RGB shorthand: each digit doubles ("f0a" -> "ff00aa").
                    StringBuilder sb = new StringBuilder();
                    for (char c : hex.toCharArray()) sb.append(c).append(c);
                    hex = sb.toString();
                }
                // Parsed as a long so 8-digit values above 0x7FFFFFFF do not overflow. The int
                // cast keeps the low 32 bits, so "#80ff0000" gives 0x80FF0000.
                long parsed = Long.parseLong(hex, 16);
                // 7 or 8 digits keep the alpha from the text. "#ff0000" gives 0xFFFF0000, and a
                // 4-digit value like "#abcd" gives 0xFF00ABCD.
                if (hex.length() <= 6) parsed |= 0xFF000000L; // 6 digits or fewer: RGB, made opaque
                return (int) parsed;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        // Minecraft color/format name.
        ChatFormatting f = ChatFormatting.m_126657_(v);
        // Format names that carry no color return the fallback.
        if (f != null && f.m_126665_() != null) return 0xFF000000 | f.m_126665_();
        return fallback;
    }

    /** Multiplies the alpha of an ARGB color. */
    public static int withAlpha(int color, float alpha) {
        // Scales the existing alpha rather than replacing it. Alpha 0x80 with 0.5 gives 64 (0x40).
        int a = Math.max(0, Math.min(255, (int) (alpha * ((color >>> 24) & 0xFF))));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Sets the alpha of an ARGB color (0..1). */
    public static int setAlpha(int color, float alpha) {
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Linear mix of two ARGB colors, t in 0..1 (also the alpha). */
    public static int mix(int first, int second, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Uses >>> for alpha because the top byte makes the int negative, and >> would
        // sign-extend.
        int a = (int) (((first >>> 24) & 0xFF) * (1 - t) + ((second >>> 24) & 0xFF) * t);
        int r = (int) (((first >> 16) & 0xFF) * (1 - t) + ((second >> 16) & 0xFF) * t);
        int g = (int) (((first >> 8) & 0xFF) * (1 - t) + ((second >> 8) & 0xFF) * t);
        int b = (int) ((first & 0xFF) * (1 - t) + (second & 0xFF) * t);
        // Channels are truncated, not rounded. Mixing black and white at t = 0.5 gives 127 per
        // channel.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Forces full opacity. */
    public static int opaque(int color) {
        return 0xFF000000 | color;
    }

    /** "#RRGGBB" rendering (alpha dropped). */
    public static String hex(int color) {
        return String.format("#%06X", color & 0x00FFFFFF);
    }

    /** Perceived brightness of a color, 0..1. */
    public static float luminance(int color) {
        // The weights sum to 1, so white gives 1.0 and black gives 0.0. Alpha is ignored.
        return (((color >> 16) & 0xFF) * 0.299f + ((color >> 8) & 0xFF) * 0.587f + (color & 0xFF) * 0.114f) / 255f;
    }
}
