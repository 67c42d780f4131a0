// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String m_264236_() { return "en_us"; }
}
