/*
 * Splits a list of book elements into tabs at tab markers and shows one tab's elements at a time
 * below a clickable tab strip. Each call first filters the tabs by their condition against the
 * page context, and `selected` indexes that filtered list. The height, render, click, drag, scroll
 * and key methods all place the content at the same offset (x + 6, y + BAR + 6, width - 12), so a
 * change to one offset must be made in all of them. A content click records the hit child in
 * `active`, which later drag events reuse.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Tab strip with named tabs and per-tab element lists. */
public class Tabs implements BookElement {

    /**
     * A null or blank condition means the tab is always visible; children is the tab's own element
     * list, laid out with Flow.
     */
    public record Tab(RichText title, IconSpec icon, String condition, List<BookElement> children) {}

    /**
     * Strip height in pixels; every content offset is BAR + 6.
     */
    private static final int BAR = 16;

    private final List<Tab> tabs;
    /**
     * Index into the visible tabs, not into `tabs`; it may exceed the visible count and is clamped
     * on read.
     */
    private int selected;
    /**
     * Child index returned by the last content click, or -1 when the last click hit the bar or
     * nothing.
     */
    private int active = -1;

    public Tabs(List<Tab> tabs, int selected) {
        this.tabs = tabs;
        // Negative values become 0; an index that is too large is clamped later by current.
        this.selected = Math.max(0, selected);
    }

    /** Build tabs from children split on {@link Markers.TabMarker}; content before the first marker gets an untitled tab. */
    public static Tabs of(List<BookElement> children, int selected) {
        List<Tab> tabs = new ArrayList<>();
        Markers.TabMarker marker = null;
        List<BookElement> current = new ArrayList<>();
        for (BookElement e : children) {
            if (e instanceof Markers.TabMarker m) {
                // A marker with no pending marker and no pending content adds no tab, so a leading
                // marker does not create an empty untitled tab. For [A, M1, B, M2] this gives
                // untitled [A], M1 [B] and M2 [].
                if (marker != null || !current.isEmpty()) {
                    tabs.add(marker == null
                            ? new Tab(RichText.literal("…"), null, null, current)
                            : new Tab(marker.title, marker.icon, marker.condition, current));
                }
                marker = m;
                // A new list is needed because the previous one now belongs to the tab just added.
                current = new ArrayList<>();
            } else {
                current.add(e);
            }
        }
        // Flushes the last group, which no following marker closes.
        if (marker != null || !current.isEmpty()) {
            tabs.add(marker == null
                    ? new Tab(RichText.literal("…"), null, null, current)
                    : new Tab(marker.title, marker.icon, marker.condition, current));
        }
        return new Tabs(tabs, selected);
    }

    private List<Tab> visible(PageContext ctx) {
        List<Tab> out = new ArrayList<>();
        for (Tab t : tabs) {
            if (t.condition != null && !t.condition.isBlank() && !ctx.test(t.condition)) continue;
            out.add(t);
        }
        return out;
    }

    private Tab current(List<Tab> visible) {
        if (visible.isEmpty()) return null;
        // The index is clamped without being stored: selected 3 with two visible tabs shows the
        // second tab.
        return visible.get(Math.min(selected, visible.size() - 1));
    }

    private int[] tabWidths(PageContext ctx, List<Tab> visible, int width) {
        int[] w = new int[visible.size()];
        int total = 0;
        for (int i = 0; i < w.length; i++) {
            Tab t = visible.get(i);
            w[i] = ctx.font().m_92852_(t.title.toComponent()) + 12 + (t.icon != null ? 12 : 0);
            // The extra 1 counts the one-pixel gap drawn between tabs.
            total += w[i] + 1;
        }
        if (total > width && w.length > 0) {
            // On overflow all tabs get the same width, at least 18. Width 100 with four tabs gives
            // (100 - 4) / 4 = 24; with ten tabs the result 9 is raised to 18, so the strip can
            // still exceed the width.
            int each = Math.max(18, (width - w.length) / w.length);
            Arrays.fill(w, each);
        }
        return w;
    }

    @Override public int height(PageContext ctx, int width) {
        Tab t = current(visible(ctx));
        // Bar, 6 top padding, content at width - 12, then 8 more, of which render leaves the last
        // 4 as outer margin.
        return t == null ? 0 : BAR + 6 + Flow.height(ctx, t.children, width - 12) + 8;
    }

    @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        List<Tab> visible = visible(ctx);
        Tab cur = current(visible);
        if (cur == null) return;
        int[] w = tabWidths(ctx, visible, width);
        int tx = x;
        for (int i = 0; i < visible.size(); i++) {
            Tab t = visible.get(i);
            boolean on = t == cur;
            boolean hover = Ui.inside(mouseX, mouseY, tx, y, w[i], BAR);
            g.m_280509_(tx, y, tx + w[i], y + BAR,
                    on ? ctx.color("tab_active") : (hover ? ctx.color("button_hover") : ctx.color("tab")));
            if (on) {
                g.m_280509_(tx, y, tx + w[i], y + 1, ctx.accent());
            }
            int lx = tx + 6;
            if (t.icon != null) {
                t.icon.render(g, lx - 2, y + 3, 10, ctx.time());
                lx += 12;
            }
            // Room for the label is the tab width less the left offset (6, or 18 with an icon)
            // less 4 on the right.
            String label = Ui.ellipsize(ctx.font(), t.title.plainText(), w[i] - (lx - tx) - 4);
            g.m_280056_(ctx.font(), label, lx, y + 4, ctx.color("tab_text"), false);
            tx += w[i] + 1;
        }
        int h = height(ctx, width) - 4;
        g.m_280509_(x, y + BAR, x + width, y + h, ctx.color("card"));
        Ui.border(g, x, y + BAR, width, h - BAR, ctx.color("card_border"));
        Flow.render(ctx, g, cur.children, x + 6, y + BAR + 6, width - 12, mouseX, mouseY);
    }

    @Override public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // Cleared first so that a click on the bar leaves no drag target behind.
        active = -1;
        List<Tab> visible = visible(ctx);
        Tab cur = current(visible);
        if (cur == null) return false;
        if (mouseY >= y && mouseY < y + BAR) {
            int[] w = tabWidths(ctx, visible, width);
            int tx = x;
            for (int i = 0; i < visible.size(); i++) {
                if (mouseX >= tx && mouseX < tx + w[i]) {
                    // The click only plays when the selection really changes; a click on the gap
                    // between two tabs falls through to false.
                    if (selected != i) {
                        selected = i;
                        ctx.playClick();
                    }
                    return true;
                }
                tx += w[i] + 1;
            }
            return false;
        }
        // Content clicks use the same origin as render, so the hit test lines up with what was
        // drawn.
        active = Flow.click(ctx, cur.children, mouseX, mouseY, button, x + 6, y + BAR + 6, width - 12);
        return active >= 0;
    }

    @Override public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                          double dx, double dy, int x, int y, int width) {
        Tab cur = current(visible(ctx));
        // Relies on `active` from the preceding click to route the drag to the same child.
        return cur != null && Flow.drag(ctx, cur.children, active, mouseX, mouseY, button, dx, dy, x + 6, y + BAR + 6, width - 12);
    }

    @Override public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta,
                                           int x, int y, int width) {
        Tab cur = current(visible(ctx));
        return cur != null && Flow.scroll(ctx, cur.children, mouseX, mouseY, delta, x + 6, y + BAR + 6, width - 12);
    }

    @Override public boolean keyPressed(PageContext ctx, int key, int scan, int modifiers,
                                        double mouseX, double mouseY, int x, int y, int width) {
        Tab cur = current(visible(ctx));
        return cur != null && Flow.key(ctx, cur.children, key, scan, modifiers, mouseX, mouseY,
                x + 6, y + BAR + 6, width - 12);
    }

    @Override public int anchorOffset(PageContext ctx, String anchor, int width) {
        List<Tab> visible = visible(ctx);
        for (int i = 0; i < visible.size(); i++) {
            // Visible tabs are searched in order, and the first tab that contains the anchor
            // becomes selected; the offset returned is measured from this element's top.
            int off = Flow.anchor(ctx, visible.get(i).children, anchor, width - 12);
            if (off >= 0) {
                selected = i;
                return BAR + 6 + off;
            }
        }
        return -1;
    }

    @Override public void collectText(StringBuilder out) {
        // Text is collected from every tab, including tabs whose condition currently hides them.
        for (Tab t : tabs) {
            out.append(t.title.plainText()).append('\n');
            Flow.collect(t.children, out);
        }
    }

    @Override public void exportHtml(HtmlOutput out) {
        List<Tab> visible = visible(out.context());
        if (visible.isEmpty()) return;
        int sel = Math.min(selected, visible.size() - 1);
        StringBuilder bar = new StringBuilder("<div class=\"tabs\"><div class=\"tabbar\">");
        for (int i = 0; i < visible.size(); i++) {
            Tab t = visible.get(i);
            bar.append("<button type=\"button\" class=\"tab").append(i == sel ? " on" : "").append("\">")
                    .append(t.icon == null ? "" : Html.icon(out, t.icon, 18))
                    .append("<span>").append(t.title.html(out)).append("</span></button>");
        }
        out.html(bar.append("</div>").toString());
        // Every visible tab gets a panel, while only the clamped selection is marked " on" in the
        // bar.
        for (Tab t : visible) {
            out.html("<div class=\"tabpanel\">");
            out.elements(t.children, out.width() - 12);
            out.html("</div>");
        }
        out.html("</div>");
    }
}
