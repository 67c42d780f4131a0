// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.20.1";

    private SharedConstants() {
    }

    public static WorldVersion m_183709_() {
        return VERSION;
    }
}
