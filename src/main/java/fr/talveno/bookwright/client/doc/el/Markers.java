/*
 * Groups marker elements that hold a place in a page's element list but have no height, draw
 * nothing and export no HTML. Each subclass only carries public data for other code to read: a
 * tab's title, icon and condition, a column break's weight, or an else branch's condition.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.util.IconSpec;

import net.minecraft.client.gui.GuiGraphics;

/** Structural page markers: tabs, column breaks and else branches. Markers take no space and render nothing. */
public final class Markers {
    private Markers() {
    }

    /**
     * Zero height keeps a marker from moving the elements below it.
     */
    public static abstract class Marker implements BookElement {
        @Override public int height(PageContext ctx, int width) { return 0; }
        @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {}
        @Override public void exportHtml(HtmlOutput out) {}
    }

    public static final class TabMarker extends Marker {
        public final RichText title;
        public final IconSpec icon;
        public final String condition;
        public TabMarker(RichText title, IconSpec icon, String condition) {
            this.title = title; this.icon = icon; this.condition = condition;
        }
    }

    public static final class ColumnBreak extends Marker {
        public final int weight;
        public ColumnBreak(int weight) { this.weight = weight; }
    }

    /** An else marker carrying its condition. */
    public static final class ElseMarker extends Marker {
        public final String condition;
        public ElseMarker(String condition) { this.condition = condition; }
    }
}
