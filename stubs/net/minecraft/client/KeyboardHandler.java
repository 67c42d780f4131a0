// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client;

public class KeyboardHandler {
    public String clipboard = ""; // host-only: last text put on the clipboard

    public void m_90911_(String text) {
        clipboard = text;
        host.Console.line("[clipboard] " + text);
    }
}
