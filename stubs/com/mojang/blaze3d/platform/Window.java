// Stand-in for the game (Minecraft), for running Bookwright outside it.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
}
