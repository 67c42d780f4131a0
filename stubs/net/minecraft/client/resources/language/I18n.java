// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Translations through the loaded language files.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

public class I18n {
    public static boolean m_118936_(String key) { return Language.getInstance().has(key); }

    public static String m_118938_(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }
}
