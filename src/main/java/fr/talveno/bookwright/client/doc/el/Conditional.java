/*
 * Shows one of several alternative child lists, chosen by testing each branch's condition against
 * the page context in order. The factory cuts a flat child list at else markers into branches.
 * Every layout, render, input and anchor call first picks the shown branch again and then hands
 * its list to the shared stacking helpers, so what is shown can change from one call to the next.
 * The only state kept is the index of the child that took the last click.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Conditional branches: the first branch whose condition holds (a branch with
 * no condition always does) shows its children; the rest take no space.
 */
public class Conditional implements BookElement {
    /** One branch: a condition (blank for the trailing default) and its children. */
    public record Branch(String condition, List<BookElement> children) {}

    private final List<Branch> branches;
    /**
     * Index, in the list shown at click time, of the child that took the click; -1 when none did.
     */
    private int active = -1;

    public Conditional(List<Branch> branches) {
        this.branches = branches;
    }

    /** Split a flat child list at its else markers. */
    public static Conditional of(String condition, List<BookElement> children) {
        List<Branch> branches = new ArrayList<>();
        // The first branch takes the given condition; each else marker closes the current branch
        // and opens one with the marker's condition, e.g. [a, else(x), b, else(blank), c] gives
        // (condition, [a]), (x, [b]), (blank, [c]).
        String cond = condition;
        List<BookElement> current = new ArrayList<>();
        for (BookElement e : children) {
            if (e instanceof Markers.ElseMarker m) {
                branches.add(new Branch(cond, current));
                cond = m.condition;
                current = new ArrayList<>();
            } else {
                current.add(e);
            }
        }
        branches.add(new Branch(cond, current));
        return new Conditional(branches);
    }

    private List<BookElement> shown(PageContext ctx) {
        for (Branch b : branches) {
            // Null or blank counts as true, and branches are tried in order, so any branches after
            // the first blank one are never shown.
            if (b.condition == null || b.condition.isBlank() || ctx.test(b.condition)) return b.children;
        }
        // With no branch passing, the element has height 0, draws nothing and claims no input.
        return List.of();
    }

    @Override public int height(PageContext ctx, int width) {
        // Chosen anew on every call, so no cached choice has to be cleared when the context
        // changes.
        return Flow.height(ctx, shown(ctx), width);
    }

    @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        Flow.render(ctx, g, shown(ctx), x, y, width, mouseX, mouseY);
    }

    @Override public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        active = Flow.click(ctx, shown(ctx), mouseX, mouseY, button, x, y, width);
        return active >= 0;
    }

    @Override public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                          double dx, double dy, int x, int y, int width) {
        // The stored index points into the list shown at click time; Flow.drag drops an index
        // outside the current list.
        return Flow.drag(ctx, shown(ctx), active, mouseX, mouseY, button, dx, dy, x, y, width);
    }

    @Override public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta, int x, int y, int width) {
        return Flow.scroll(ctx, shown(ctx), mouseX, mouseY, delta, x, y, width);
    }

    @Override public boolean keyPressed(PageContext ctx, int key, int scan, int modifiers, double mouseX, double mouseY, int x, int y, int width) {
        return Flow.key(ctx, shown(ctx), key, scan, modifiers, mouseX, mouseY, x, y, width);
    }

    @Override public int anchorOffset(PageContext ctx, String anchor, int width) {
        return Flow.anchor(ctx, shown(ctx), anchor, width);
    }

    @Override public void collectText(StringBuilder out) {
        // Takes only the first branch's text, without testing any condition.
        if (!branches.isEmpty()) Flow.collect(branches.get(0).children, out);
    }

    @Override public void exportHtml(HtmlOutput out) {
        // The branch is chosen with the export output's own context.
        out.elements(shown(out.context()));
    }
}
