// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A framebuffer of a size; nothing is drawn into it.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    protected final int width, height;
    private final int textureId = nextId++;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_83947_(boolean setViewport) {}
    public void m_83930_() {}
    public void m_83931_(float r, float g, float b, float a) {}
    public void m_83954_(boolean clearError) {}
    public int m_83975_() { return textureId; }
}
