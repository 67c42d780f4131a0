// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    // Host-only: the plain text of the sequence and its style (what a Font measures and draws).
    String getString();

    Style style();

    static FormattedCharSequence m_13714_(String text, Style style) {
        return new FormattedCharSequence() {
            public String getString() {
                return text;
            }

            public Style style() {
                return style;
            }

            public String toString() {
                return text;
            }
        };
    }
}
