// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Opening a link prints "[open] uri" instead of starting a browser.
package net.minecraft;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static OS m_137581_() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (n.contains("win")) return OS.WINDOWS;
        if (n.contains("mac")) return OS.OSX;
        if (n.contains("linux") || n.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void m_137646_(String uri) {
            host.Console.line("[open] " + uri);
        }
    }
}
