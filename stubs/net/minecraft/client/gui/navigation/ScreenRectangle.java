// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.gui.navigation;

/**
 * Immutable rectangle from left, top, width and height; overlapping two gives their shared area,
 * or null when that area is empty.
 */
public final class ScreenRectangle {
    private final int left, top, width, height;

    public ScreenRectangle(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public static ScreenRectangle m_264427_() { return new ScreenRectangle(0, 0, 0, 0); }

    public int f_263770_() { return width; }
    public int f_263800_() { return height; }
    public int m_274563_() { return left; }
    public int m_274349_() { return top + height; }

    public ScreenRectangle m_275842_(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(left + width, other.left + other.width), b = Math.min(m_274349_(), other.m_274349_());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ScreenRectangle s && s.left == left && s.top == top && s.width == width && s.height == height;
    }
    @Override public int hashCode() { return ((left * 31 + top) * 31 + width) * 31 + height; }
    @Override public String toString() { return "ScreenRectangle[" + left + "," + top + " " + width + "x" + height + "]"; }
}
