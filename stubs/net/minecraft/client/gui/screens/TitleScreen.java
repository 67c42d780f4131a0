// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws just the title; the game's screen has buttons.
        g.m_280653_(f_96547_, title, f_96543_ / 2, 40, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }
}
