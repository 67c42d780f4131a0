// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb);
    }

    @Nullable
    static TextColor of(@Nullable ChatFormatting f) {
        return f == null || f.m_126665_() == null ? null : new TextColor(f.m_126665_());
    }

    public int m_131265_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Prints #RRGGBB even for colors made from a ChatFormatting, where the game prints the
        // format's name.
        return String.format("#%06X", value);
    }
}
