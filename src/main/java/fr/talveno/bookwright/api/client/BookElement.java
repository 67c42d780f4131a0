package fr.talveno.bookwright.api.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Something that occupies vertical space on a book page: a paragraph, image,
 * spoiler, tab group, or any custom block created through
 * {@link BookwrightClientApi#registerBlockTag}.
 */
public interface BookElement {
    /** Vertical pixels this element needs at the given width. */
    int height(PageContext ctx, int width);

    /**
     * Draw the element at origin {@code (x, top)} within {@code width}.
     */
    void render(PageContext ctx, GuiGraphics g, int x, int top, int width, int mouseX, int mouseY);

    /**
     * Input hooks return false by default, leaving the event unhandled by this element.
     */
    default boolean mouseClicked(PageContext ctx, double mx, double my, int button,
                                 int x, int top, int width) {
        return false;
    }

    default boolean mouseDragged(PageContext ctx, double mx, double my, int button,
                                 double dragX, double dragY, int x, int top, int width) {
        return false;
    }

    default boolean mouseScrolled(PageContext ctx, double mx, double my, double delta,
                                  int x, int top, int width) {
        return false;
    }

    default boolean keyPressed(PageContext ctx, int key, int scan, int mods,
                               double mx, double my, int x, int top, int width) {
        return false;
    }

    /**
     * Offset of the named anchor this element carries, relative to the
     * element's top, or {@code -1} if it carries none.
     */
    default int anchorOffset(PageContext ctx, String anchor, int width) {
        // -1 means no anchor. An offset of 0 is valid and means the element's top.
        return -1;
    }

    /** Append the element's plain text. */
    default void collectText(StringBuilder out) {
    }

    /** Export into the HTML book. Default: export as a picture. */
    default void exportHtml(HtmlOutput out) {
        // Elements without their own HTML form are exported as a rendered image of themselves.
        out.picture(this);
    }
}
