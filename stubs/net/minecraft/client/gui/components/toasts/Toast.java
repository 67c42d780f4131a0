// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time);

    default int m_7828_() { return 160; }
    default int m_94899_() { return 32; }

    enum Visibility { SHOW, HIDE }
}
