// Stand-in for the game: not part of Minecraft, Forge or the mod. The stand-in host's one output
// line sink (chat, action bar, toasts, clipboard), printed and kept so tests can read it.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean echo = true;

    private Console() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        if (echo) {
            System.out.println(text);
        }
    }

    /** Returns and forgets the lines printed so far. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
