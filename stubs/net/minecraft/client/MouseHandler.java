// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client;

public class MouseHandler {
    // Host-only: the pointer position in window pixels (the window is 480x270 at gui scale 1).
    public double x, y;

    public double m_91589_() { return x; }
    public double m_91594_() { return y; }
}
