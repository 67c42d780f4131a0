// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The host's world is already loaded: loading a level just leaves the given screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {
    public void m_233133_(Screen lastScreen, String levelName) {
        Minecraft.m_91087_().m_91152_(null);
    }
}
