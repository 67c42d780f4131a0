// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A one-line text field: typing, Backspace/Delete, cursor keys, max length, responder, focus.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * One-line text field taking keys only while visible and focused; each text change passes through
 * change, which clamps the cursor and calls the responder.
 */
public class EditBox implements GuiEventListener, NarratableEntry, Renderable {
    public boolean f_93624_ = true;
    private final Font font;
    private int x, y, width, height;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean focused, bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int m_252754_() { return x; }
    public void m_252865_(int x) { this.x = x; }
    public int m_252907_() { return y; }
    public void m_253211_(int y) { this.y = y; }
    public int m_5711_() { return width; }
    public void m_93674_(int width) { this.width = width; }
    public void m_257771_(Component hint) { this.hint = hint; }
    public void m_93692_(boolean focused) { this.focused = focused; }
    public boolean m_93696_() { return focused; }
    /**
     * Empty here; in the game it advances the cursor blink.
     */
    public void m_94120_() {}
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public String m_94155_() { return value; }
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    /**
     * The color is ignored; text is always drawn 0xFFE0E0E0, unlike the game, which uses this
     * color.
     */
    public void m_94202_(int color) {}
    public boolean m_94204_() { return f_93624_ && focused; }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    public void m_94144_(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(v, v.length());
    }

    private void change(String v, int newCursor) {
        value = v;
        cursor = Math.max(0, Math.min(newCursor, v.length()));
        if (responder != null) responder.accept(v);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_94204_()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) change(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = f_93624_ && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        // A click inside puts the cursor at the end here; the game puts it at the clicked
        // character.
        if (inside) cursor = value.length();
        return inside;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && !focused && hint != null) g.m_280614_(font, hint, tx, ty, 0xFF707070, false);
        else g.m_280056_(font, !focused ? value : cursor == value.length() ? value + "_" : value.substring(0, cursor) + "|" + value.substring(cursor), tx, ty, 0xFFE0E0E0, false);
    }
}
