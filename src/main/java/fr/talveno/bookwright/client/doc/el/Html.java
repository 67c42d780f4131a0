package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.Locale;

/** Small HTML-export helpers shared by the built-in elements. */
final class Html {

    private Html() {
    }

    /** The CSS text-align of a horizontal {@link RichText.Align}. */
    static String align(RichText.Align align) {
        return switch (align) {
            case CENTER -> "text-align:center;";
            case RIGHT -> "text-align:right;";
            default -> "";
        };
    }

    /** The flex alignment keyword of a horizontal {@link RichText.Align}. */
    static String flexAlign(RichText.Align align) {
        return switch (align) {
            case CENTER -> "center";
            case RIGHT -> "right";
            default -> "left";
        };
    }

    /** The HTML colour of an ARGB value. */
    static String color(int argb) {
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
        int a = argb >>> 24;
        // Opaque colours export as #RRGGBB. Anything else exports as rgba with a 0..1 alpha; for
        // example, 0x80FF0000 gives rgba(255,0,0,0.502). The ROOT locale keeps '.' as the decimal
        // point.
        if (a == 255) return String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF);
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, a / 255f);
    }

    /** The exported markup of an {@link IconSpec}. */
    static String icon(HtmlOutput out, IconSpec icon, int size) {
        if (icon == null) return "";
        // A texture wins over an item. A texture with no exported URI gives no markup.
        if (icon.texture() != null) {
            String uri = out.texture(icon.texture());
            return uri == null ? "" : "<img class=\"tex\" src=\"" + uri + "\" width=\"" + size
                    + "\" height=\"" + size + "\" alt=\"\">";
        }
        return out.item(icon.firstStack(), size);
    }

    /** A ` name="value"` attribute, or an empty string when the value is empty. */
    static String attr(String name, String value) {
        // A null or empty value omits the whole attribute.
        return value == null || value.isEmpty() ? "" : " " + name + "=\"" + value + "\"";
    }
}
