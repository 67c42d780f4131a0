// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A named key binding (keyboard keys only) with a click counter.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<Integer, String> NAMES = Map.ofEntries(
        Map.entry(GLFW.GLFW_KEY_SPACE, "Space"), Map.entry(GLFW.GLFW_KEY_ESCAPE, "Escape"),
        Map.entry(GLFW.GLFW_KEY_ENTER, "Enter"), Map.entry(GLFW.GLFW_KEY_TAB, "Tab"),
        Map.entry(GLFW.GLFW_KEY_BACKSPACE, "Backspace"), Map.entry(GLFW.GLFW_KEY_DELETE, "Delete"),
        Map.entry(GLFW.GLFW_KEY_LEFT, "Left Arrow"), Map.entry(GLFW.GLFW_KEY_RIGHT, "Right Arrow"),
        Map.entry(GLFW.GLFW_KEY_UP, "Up Arrow"), Map.entry(GLFW.GLFW_KEY_DOWN, "Down Arrow"),
        Map.entry(GLFW.GLFW_KEY_HOME, "Home"), Map.entry(GLFW.GLFW_KEY_END, "End"),
        Map.entry(GLFW.GLFW_KEY_PAGE_UP, "Page Up"), Map.entry(GLFW.GLFW_KEY_PAGE_DOWN, "Page Down"),
        Map.entry(GLFW.GLFW_KEY_LEFT_SHIFT, "Left Shift"), Map.entry(GLFW.GLFW_KEY_RIGHT_SHIFT, "Right Shift"),
        Map.entry(GLFW.GLFW_KEY_LEFT_CONTROL, "Left Control"), Map.entry(GLFW.GLFW_KEY_RIGHT_CONTROL, "Right Control"),
        Map.entry(GLFW.GLFW_KEY_LEFT_ALT, "Left Alt"), Map.entry(GLFW.GLFW_KEY_RIGHT_ALT, "Right Alt"));

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    /**
     * The conflict context and category are dropped, and the mapping only joins a plain list; the
     * game also stores both and indexes its mappings by name and by category.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    KeyMapping(String name, int keyCode, String category) {
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Host-only: a key press outside any screen clicks every mapping bound to that key. */
    public static void click(int keyCode) {
        for (KeyMapping k : ALL) if (k.key.value == keyCode) k.clickCount++;
    }

    public InputConstants.Key getKey() { return key; }

    /**
     * The scancode is ignored, so an unknown keysym never matches, while the game compares
     * scancodes in that case.
     */
    public boolean m_90832_(int keysym, int scancode) {
        return keysym != GLFW.GLFW_KEY_UNKNOWN && keysym == key.value;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String m_90860_() { return name; }

    public Component m_90863_() {
        int k = key.value;
        if (k >= GLFW.GLFW_KEY_F1 && k <= GLFW.GLFW_KEY_F25) return Component.m_237113_("F" + (k - GLFW.GLFW_KEY_F1 + 1));
        if (k > 32 && k < 127) return Component.m_237113_(String.valueOf((char) k).toUpperCase());
        String n = NAMES.get(k);
        return Component.m_237113_(n != null ? n : "Key " + k);
    }
}
