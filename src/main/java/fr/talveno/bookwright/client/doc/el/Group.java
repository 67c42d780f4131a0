/*
 * Holds an ordered list of child blocks and hands layout, drawing, input, anchor lookup and text
 * collection to Flow, which owns the stacking rules. Its one piece of state is the child index
 * that took the last click. That index is passed to Flow.drag so a drag goes on to that same
 * block. HTML export goes through out.elements instead.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** A container of blocks laid out with {@link Flow}. */
public class Group implements BookElement {

    protected final List<BookElement> children;
    /**
     * Child index from the latest Flow.click, or -1 before any click; a negative value means no
     * child took the click, and mouseClicked then reports false.
     */
    protected int active = -1;

    public Group(List<BookElement> children) {
        this.children = children;
    }

    /** The contained blocks. */
    public List<BookElement> children() {
        return children;
    }

    @Override
    public int height(PageContext ctx, int width) {
        return Flow.height(ctx, children, width);
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        Flow.render(ctx, g, children, x, y, width, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // Stored before returning so that the following mouseDragged calls reach the same child.
        active = Flow.click(ctx, children, mouseX, mouseY, button, x, y, width);
        return active >= 0;
    }

    @Override
    public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                double dx, double dy, int x, int y, int width) {
        // Flow gets the stored click index rather than a fresh hit test, so the drag goes to the
        // child that was clicked.
        return Flow.drag(ctx, children, active, mouseX, mouseY, button, dx, dy, x, y, width);
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta, int x, int y, int width) {
        return Flow.scroll(ctx, children, mouseX, mouseY, delta, x, y, width);
    }

    @Override
    public boolean keyPressed(PageContext ctx, int key, int scan, int modifiers,
                              double mouseX, double mouseY, int x, int y, int width) {
        return Flow.key(ctx, children, key, scan, modifiers, mouseX, mouseY, x, y, width);
    }

    @Override
    public int anchorOffset(PageContext ctx, String anchor, int width) {
        return Flow.anchor(ctx, children, anchor, width);
    }

    @Override
    public void collectText(StringBuilder out) {
        Flow.collect(children, out);
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        out.elements(children);
    }
}
