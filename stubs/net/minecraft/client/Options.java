// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Options holding the vanilla key mappings (the launcher appends registered mod mappings to f_92059_).
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVE = "key.categories.movement", INV = "key.categories.inventory",
            MISC = "key.categories.misc", MP = "key.categories.multiplayer";
    public KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INV);
    /**
     * Only keyboard-bound mappings, a subset of the game's list; attack, use and pick block, which
     * the game binds to mouse buttons, are absent.
     */
    public KeyMapping[] f_92059_ = {
        new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVE), new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVE),
        new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVE), new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVE),
        new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVE), new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVE),
        new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVE), f_92092_,
        new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, INV), new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, INV),
        new KeyMapping("key.chat", GLFW.GLFW_KEY_T, MP), new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, MP),
        new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, MP), new KeyMapping("key.screenshot", GLFW.GLFW_KEY_F2, MISC),
        new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, MISC),
        new KeyMapping("key.fullscreen", GLFW.GLFW_KEY_F11, MISC), new KeyMapping("key.advancements", GLFW.GLFW_KEY_L, MISC),
        new KeyMapping("key.hotbar.1", GLFW.GLFW_KEY_1, INV), new KeyMapping("key.hotbar.2", GLFW.GLFW_KEY_2, INV),
        new KeyMapping("key.hotbar.3", GLFW.GLFW_KEY_3, INV), new KeyMapping("key.hotbar.4", GLFW.GLFW_KEY_4, INV),
        new KeyMapping("key.hotbar.5", GLFW.GLFW_KEY_5, INV), new KeyMapping("key.hotbar.6", GLFW.GLFW_KEY_6, INV),
        new KeyMapping("key.hotbar.7", GLFW.GLFW_KEY_7, INV), new KeyMapping("key.hotbar.8", GLFW.GLFW_KEY_8, INV),
        new KeyMapping("key.hotbar.9", GLFW.GLFW_KEY_9, INV)};
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);

    public OptionInstance<Boolean> m_257871_() { return operatorItemsTab; }
}
