/*
 * Stacks a list of book elements top to bottom at one shared width, for containers to use. Height
 * is the sum of child heights; render, click, scroll and key calls walk the children, adding each
 * one's height to find its band, and pass the event to the child whose band holds the mouse y,
 * with that band's top as its y. Drag takes a child index instead and recomputes that child's top.
 * Nothing is stored, so each call measures every child again.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.PageContext;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Stacked layout arithmetic shared by containers: each screen call walks child
 * heights and forwards to whichever child owns the y.
 */
public final class Flow {
    private Flow() {}

    public static int height(PageContext ctx, List<BookElement> list, int width) {
        int h = 0;
        for (BookElement e : list) h += e.height(ctx, width);
        return h;
    }

    public static void render(PageContext ctx, GuiGraphics g, List<BookElement> list, int x, int y, int width, int mouseX, int mouseY) {
        int yy = y;
        for (BookElement e : list) {
            // Each child's height fixes where the next one starts.
            int h = e.height(ctx, width);
            e.render(ctx, g, x, yy, width, mouseX, mouseY);
            yy += h;
        }
    }

    /** The index of the child taking the click, or -1 if none claimed it. */
    public static int click(PageContext ctx, List<BookElement> list, double mx, double my, int button, int x, int y, int width) {
        int yy = y;
        for (int i = 0; i < list.size(); i++) {
            BookElement e = list.get(i);
            int h = e.height(ctx, width);
            // Bands are half-open; only the child whose band holds the y is asked, and if it
            // declines the result is -1 without trying others.
            if (my >= yy && my < yy + h) return e.mouseClicked(ctx, mx, my, button, x, yy, width) ? i : -1;
            yy += h;
        }
        return -1;
    }

    /** The y offset of child {@code index} within the stack. */
    public static int offsetOf(PageContext ctx, List<BookElement> list, int index, int width) {
        int yy = 0;
        // Stops at the list end, so an index past it gives the total height.
        for (int i = 0; i < index && i < list.size(); i++) yy += list.get(i).height(ctx, width);
        return yy;
    }

    public static boolean drag(PageContext ctx, List<BookElement> list, int index, double mx, double my, int button,
                               double dx, double dy, int x, int y, int width) {
        if (index < 0 || index >= list.size()) return false;
        // No box is stored from the click, so the child's top is rebuilt from current heights.
        return list.get(index).mouseDragged(ctx, mx, my, button, dx, dy, x, y + offsetOf(ctx, list, index, width), width);
    }

    public static boolean scroll(PageContext ctx, List<BookElement> list, double mx, double my, double delta, int x, int y, int width) {
        int yy = y;
        for (BookElement e : list) {
            int h = e.height(ctx, width);
            // As with click, a declining child ends the search with false.
            if (my >= yy && my < yy + h) return e.mouseScrolled(ctx, mx, my, delta, x, yy, width);
            yy += h;
        }
        return false;
    }

    public static boolean key(PageContext ctx, List<BookElement> list, int key, int scan, int mods, double mx, double my, int x, int y, int width) {
        int yy = y;
        for (BookElement e : list) {
            int h = e.height(ctx, width);
            if (my >= yy && my < yy + h) return e.keyPressed(ctx, key, scan, mods, mx, my, x, yy, width);
            yy += h;
        }
        return false;
    }

    public static int anchor(PageContext ctx, List<BookElement> list, String anchor, int width) {
        // Offsets are relative to the list top, so nested containers add their own; children
        // report -1 when they lack the anchor.
        int yy = 0;
        for (BookElement e : list) {
            int off = e.anchorOffset(ctx, anchor, width);
            if (off >= 0) return yy + off;
            yy += e.height(ctx, width);
        }
        return -1;
    }

    public static void collect(List<BookElement> list, StringBuilder out) {
        // Children add their text in list order.
        for (BookElement e : list) e.collectText(out);
    }
}
