// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Asks whether to open a link: [Yes] / [No] buttons, Enter answers yes, Escape no.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * No Copy to Clipboard button is offered, though the game's link prompt has one beside Yes and No.
 */
public class ConfirmLinkScreen extends Screen {
    private final BooleanConsumer callback;
    private final String url;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(Component.m_237113_(trusted ? "Do you want to open the following website?"
                : "Are you sure you want to open the following website?"));
        this.callback = callback;
        this.url = url;
    }

    private int buttonY() { return f_96544_ / 6 + 96; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, title, f_96543_ / 2, 70, 0xFFFFFFFF);
        g.m_280137_(f_96547_, url, f_96543_ / 2, 90, 0xFFFFFFFF);
        g.m_280137_(f_96547_, "[Yes]", f_96543_ / 2 - 55, buttonY() + 6, 0xFFFFFFFF);
        g.m_280137_(f_96547_, "[No]", f_96543_ / 2 + 55, buttonY() + 6, 0xFFFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (mouseY >= buttonY() && mouseY < buttonY() + 20) {
            if (mouseX >= f_96543_ / 2 - 105 && mouseX < f_96543_ / 2 - 5) { callback.accept(true); return true; }
            if (mouseX >= f_96543_ / 2 + 5 && mouseX < f_96543_ / 2 + 105) { callback.accept(false); return true; }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            callback.accept(true);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return false;
    }
}
