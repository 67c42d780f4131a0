// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Draws nothing, but keeps the text it is asked to draw as "x,y text" lines (pose and scissor applied), and the rectangles it fills.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>(); // host-only: text drawn, "x,y text", in draw order
    public final List<int[]> fills = new ArrayList<>(); // host-only: rectangles filled, {x1, y1, x2, y2, argb}, pose applied
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissor = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.buffers = bufferSource;
    }

    private int text(Font font, String s, int x, int y, boolean clip) {
        int w = font.m_92895_(s);
        if (s.isBlank()) return x + w;
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector3f a = m.transformPosition(new Vector3f(x, y, 0)), b = m.transformPosition(new Vector3f(x + w, y + 8, 0));
        int[] r = scissor.peek();
        boolean visible = !clip || r == null || Math.max(a.x, b.x) > r[0] && Math.min(a.x, b.x) < r[2]
                && Math.max(a.y, b.y) > r[1] && Math.min(a.y, b.y) < r[3];
        if (visible) drawn.add(Math.round(a.x) + "," + Math.round(a.y) + " " + s);
        return x + w;
    }

    private void tooltip(Font font, List<String> lines, int mouseX, int mouseY) {
        // Lines sit at a fixed offset from the mouse with no clamping to the screen edge, unlike
        // the game's tooltip positioner.
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), mouseX + 12, mouseY - 12 + i * 10, false);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text(font, text, x, y, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.plain(text), x, y, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.plain(text), x, y, true);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.m_92895_(text) / 2, y, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, Font.plain(text), centerX, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280137_(font, Font.plain(text), centerX, y, color);
    }

    public void m_280245_(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip(font, lines.stream().map(Font::plain).toList(), mouseX, mouseY);
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        tooltip(font, lines.stream().map(Font::plain).toList(), mouseX, mouseY);
    }

    /**
     * The image component is dropped and only the text lines are recorded.
     */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        m_280666_(font, lines, mouseX, mouseY);
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        int[] r = {minX, minY, maxX, maxY}, top = scissor.peek();
        if (top != null) r = new int[] {Math.max(minX, top[0]), Math.max(minY, top[1]), Math.min(maxX, top[2]), Math.min(maxY, top[3])};
        scissor.push(r);
    }

    public void m_280618_() {
        // Popping an empty stack is silently ignored, where the game throws an underflow error.
        if (!scissor.isEmpty()) scissor.pop();
    }

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public void m_280262_() {}
    /**
     * Corners are recorded as given, not swapped into min-max order as the game's fill does.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector3f a = m.transformPosition(new Vector3f(x1, y1, 0)), b = m.transformPosition(new Vector3f(x2, y2, 0));
        fills.add(new int[] {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), argb});
    }
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void m_280246_(float r, float g, float b, float a) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}
}
