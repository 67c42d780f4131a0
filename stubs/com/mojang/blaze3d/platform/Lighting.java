// Stand-in for the game (Minecraft), for running Bookwright outside it.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_166384_() {}
    public static void m_84931_() {}
}
