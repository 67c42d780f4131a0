/*
 * Draws page chrome as filled rectangles in GUI coordinates, taking colours from the PageContext
 * by key. inside() is the shared hit test for slot and button, and slot also reports the hovered
 * stack back to the context. Animated pictograms take their phase from ctx.time() unless
 * reducedMotion is set, which pins them to a fixed frame. Scaled drawing pushes the pose,
 * translates, scales and pops, so the caller's transform is left as it was.
 */
package fr.talveno.bookwright.client.render;

import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.util.Colors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Static helpers for the chrome the renderer draws itself: item slots, buttons, progress bars and
 * small pictograms.
 */
public final class Ui {
    private Ui() {
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Left and top edges are inclusive, right and bottom exclusive: with x=10 and w=16, mx
        // 25.9 hits and 26 misses.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        // A colour whose alpha byte is zero would draw nothing visible, so all four fills are
        // skipped.
        if ((color >>> 24) == 0) {
            return;
        }
        // The top and bottom rows span the full width, and the side columns run from y+1 to y+h-1,
        // so no corner pixel is drawn twice and translucent borders stay even.
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The fill goes first and the border is laid over its edge pixels.
        g.m_280509_(x, y, x + w, y + h, fill);
        border(g, x, y, w, h, border);
    }

    /** An item slot: a 16x16 cell holding the stack. */
    public static void slot(PageContext ctx, GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // The frame extends one pixel outside the 16x16 cell on each side, covering 18x18 pixels,
        // and the inner cell is painted over it.
        g.m_280509_(x - 1, y - 1, x + 17, y + 17, ctx.color("slot_border"));
        g.m_280509_(x, y, x + 16, y + 16, ctx.color("slot"));
        // An empty stack shows only the frame and never reports hover.
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        g.m_280370_(ctx.font(), stack, x, y);
        if (inside(mouseX, mouseY, x, y, 16, 16)) {
            g.m_280168_().m_85836_();
            // Raises z by 300 so the hover tint lands above the item drawn just before.
            g.m_280168_().m_252880_(0, 0, 300);
            g.m_280509_(x, y, x + 16, y + 16, ctx.color("slot_hover"));
            g.m_280168_().m_85849_();
            ctx.hoverItem(stack);
        }
    }

    public static void arrow(PageContext ctx, GuiGraphics g, int x, int y, int accent) {
        int track = ctx.color("progress_background");
        g.m_280509_(x, y + 6, x + 22, y + 10, track);
        // The bar cycles every 40 time units: time 10 gives 10/40*22 = 5 pixels. Reduced motion
        // pins it at the full 22.
        int fill = ctx.reducedMotion() ? 22 : (int) (((ctx.time() % 40) / 40.0F) * 22);
        g.m_280509_(x, y + 6, x + fill, y + 10, accent);
        for (int i = 0; i < 6; i++) {
            // Six one-pixel columns, each one pixel shorter at top and bottom (column 0 spans
            // y+2..y+14, column 5 spans y+7..y+9). They take the accent only once the bar reaches
            // 21 pixels, e.g. at time 39 (21.45 truncates to 21).
            g.m_280509_(x + 22 + i, y + 2 + i, x + 23 + i, y + 14 - i, fill >= 21 ? accent : track);
        }
    }

    public static void flame(PageContext ctx, GuiGraphics g, int x, int y) {
        float t = ctx.reducedMotion() ? 0 : ctx.time();
        // Height runs from 6 to 9: 3*|sin| truncates to 0..3, and at time 0 it is 6.
        int h = 6 + (int) (3 * Math.abs(Math.sin(t * 0.15)));
        // Three layers share the bottom edge y+14, each inset one pixel per side and two pixels
        // shorter than the one beneath.
        g.m_280509_(x + 4, y + 14 - h, x + 10, y + 14, 0xFFFF7A1A);
        g.m_280509_(x + 5, y + 14 - h + 2, x + 9, y + 14, 0xFFFFC040);
        g.m_280509_(x + 6, y + 14 - h + 4, x + 8, y + 14, 0xFFFFF0A0);
    }

    public static void progressBar(PageContext ctx, GuiGraphics g, int x, int y, int w, int h, float fraction, int color) {
        g.m_280509_(x, y, x + w, y + h, ctx.color("progress_background"));
        // The fraction is clamped to 0..1: w=50 with 0.5 gives 25 pixels, a negative fraction
        // gives 0, and 1.3 gives 50.
        int fw = (int) (w * Math.max(0, Math.min(1, fraction)));
        g.m_280509_(x, y, x + fw, y + h, color);
        // Bars at least 4 pixels tall get a highlight on the top row of the filled part, with the
        // colour mixed toward white by 0.35.
        if (h >= 4) {
            g.m_280509_(x, y, x + fw, y + 1, Colors.mix(color, 0xFFFFFFFF, 0.35F));
        }
    }

    /** A small padlock pictogram. */
    public static void lock(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x + 1, y, x + 6, y + 1, color);
        g.m_280509_(x + 1, y, x + 2, y + 4, color);
        g.m_280509_(x + 5, y, x + 6, y + 4, color);
        g.m_280509_(x, y + 3, x + 7, y + 8, color);
        g.m_280509_(x + 3, y + 5, x + 4, y + 7, 0xFF000000);
    }

    /** A small ribbon pictogram. */
    public static void ribbon(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x, y, x + 6, y + 6, color);
        g.m_280509_(x, y + 6, x + 2, y + 8, color);
        g.m_280509_(x + 4, y + 6, x + 6, y + 8, color);
    }

    /** A small round dot pictogram. */
    public static void dot(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x, y + 1, x + 4, y + 3, color);
        g.m_280509_(x + 1, y, x + 3, y + 4, color);
    }

    /** A themed button with a centered label; returns whether it is hovered. */
    public static boolean button(PageContext ctx, GuiGraphics g, int x, int y, int w, int h, Component label,
            boolean enabled, boolean active, int mouseX, int mouseY) {
        // Hover requires enabled, so a disabled button never reports hover or uses hover colours.
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, hover ? ctx.color("button_hover_border") : ctx.color("button_border"));
        // The active colour takes precedence over hover.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1,
                active ? ctx.color("button_active") : hover ? ctx.color("button_hover") : ctx.color("button"));
        Font font = ctx.font();
        int tw = font.m_92852_(label);
        // Centres the label, adding one pixel when w is odd, and treats text as 8 pixels tall:
        // w=40 with tw=21 puts it at x+9, and h=20 puts it at y+6.
        g.m_280614_(font, label, x + (w - tw) / 2 + (w % 2 == 0 ? 0 : 1), y + (h - 8) / 2,
                enabled ? ctx.color("button_text") : ctx.color("button_disabled"), false);
        return hover;
    }

    /** Draws {@code text} at an arbitrary scale. */
    public static void drawScaledString(GuiGraphics g, Font font, Component text, int x, int y, float scale,
            int color, boolean shadow) {
        g.m_280168_().m_85836_();
        // Translating before scaling keeps the anchor at x,y, so only the text size changes and
        // not its position.
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font, text, 0, 0, color, shadow);
        g.m_280168_().m_85849_();
    }

    /** Draws an item stack at an arbitrary scale. */
    public static void item(GuiGraphics g, ItemStack stack, int x, int y, float scale) {
        if (stack.m_41619_()) {
            return;
        }
        // At exactly scale 1 the item is drawn directly, with no pose push.
        if (scale == 1) {
            g.m_280480_(stack, x, y);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    /** Ellipsizes {@code s} to a pixel width. */
    public static String ellipsize(Font font, String s, int width) {
        if (font.m_92895_(s) <= width) {
            return s;
        }
        // Trims to the width left after the ellipsis's own width, floored at 0, so a very narrow
        // width yields just the ellipsis.
        return font.m_92834_(s, Math.max(0, width - font.m_92895_("…"))) + "…";
    }
}
