/*
 * Lays out a card with a 32-pixel item icon on the left and a column to its right. The column
 * holds a title, an optional subtitle and child elements placed by Flow. Without a title it falls
 * back to the cycled stack's name or the spec's raw text. Height, rendering and every mouse and
 * anchor handler compute the same column origin from bodyX() and the title and subtitle heights.
 * The child index returned by the last click is kept in active and passed to Flow on the following
 * drags.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A page hero with a large icon on the side and the child elements flowing to the right of it. */
public class Spotlight implements BookElement {

    /**
     * Icon box in pixels; render draws the item at scale 2.0 into it.
     */
    private static final int ICON = 32;

    private final ItemSpec item;
    private final RichText title;
    private final RichText subtitle;
    private final List<BookElement> children;
    /**
     * Child index returned by the latest Flow.click, -1 before any click; mouseDragged passes it
     * back to Flow.
     */
    private int active = -1;

    public Spotlight(ItemSpec item, RichText title, RichText subtitle, List<BookElement> children) {
        this.item = item;
        this.title = title;
        this.subtitle = subtitle;
        this.children = children;
    }

    private int bodyX() {
        // 8 pixels of margin, the icon and an 8-pixel gap: the column starts 48 pixels in.
        return 8 + ICON + 8;
    }

    private RichText titleText(PageContext ctx) {
        if (title != null && !title.isEmpty()) return title;
        ItemStack s = item.cycle(ctx.time());
        // Resolved per frame from the cycled stack, so the fallback title can change as the stack
        // cycles. When m_41619_ reports true, the spec's raw text is used instead.
        return RichText.of(s.m_41619_() ? Component.m_237113_(item.raw()) : s.m_41786_());
    }

    private int bodyHeight(PageContext ctx, int width) {
        // Leaves a 6-pixel right margin after the 48-pixel offset, so a 200-pixel card gets a
        // 146-pixel column.
        int inner = width - bodyX() - 6;
        int h = titleText(ctx).height(ctx, inner) + 2;
        if (subtitle != null && !subtitle.isEmpty()) h += subtitle.height(ctx, inner) + 2;
        return h + Flow.height(ctx, children, inner);
    }

    @Override
    public int height(PageContext ctx, int width) {
        // At least 44 pixels so the icon and its padding fit, otherwise the body plus 10. The last
        // 6 is a gap below the card that render leaves undrawn.
        return Math.max(ICON + 12, bodyHeight(ctx, width) + 10) + 6;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int h = height(ctx, width) - 6;
        int accent = ctx.accent();
        g.m_280509_(x, y, x + width, y + h, ctx.color("card"));
        Ui.border(g, x, y, width, h, ctx.color("card_border"));

        // Icon halo
        int ix = x + 8;
        int iy = y + 6;
        // pulse swings between 0 and 1 with the sine of time, so the halo alpha argument runs from
        // 0.15 to 0.30. Reduced motion pins it at 0.225.
        float pulse = ctx.reducedMotion() ? 0.5f : (float) (0.5 + 0.5 * Math.sin(ctx.time() * 0.08));
        g.m_280509_(ix - 2, iy - 2, ix + ICON + 2, iy + ICON + 2, Colors.setAlpha(accent, 0.15f + 0.15f * pulse));
        Ui.border(g, ix - 2, iy - 2, ICON + 4, ICON + 4, Colors.setAlpha(accent, 0.6f));
        ItemStack stack = item.cycle(ctx.time());
        Ui.item(g, stack, ix, iy, 2.0f);
        if (Ui.inside(mouseX, mouseY, ix, iy, ICON, ICON) && !stack.m_41619_()) ctx.hoverItem(stack);

        // Body
        int bx = x + bodyX();
        // These offsets must stay equal to bodyHeight and childrenY, or clicks and anchors will
        // miss the children drawn here.
        int inner = width - bodyX() - 6;
        int yy = y + 6;
        var t = titleText(ctx);
        t.render(ctx, g, bx, yy, inner, ctx.color("card_title"), ctx.textShadow(), RichText.Align.LEFT, mouseX, mouseY);
        yy += t.height(ctx, inner) + 2;
        if (subtitle != null && !subtitle.isEmpty()) {
            subtitle.render(ctx, g, bx, yy, inner, ctx.color("card_text"), false, RichText.Align.LEFT, mouseX, mouseY);
            yy += subtitle.height(ctx, inner) + 2;
        }
        Flow.render(ctx, g, children, bx, yy, inner, mouseX, mouseY);
    }

    private int childrenY(PageContext ctx, int y, int width) {
        int inner = width - bodyX() - 6;
        // Recomputes render's child origin without drawing, so mouse and anchor handlers aim at
        // the same place.
        int yy = y + 6 + titleText(ctx).height(ctx, inner) + 2;
        if (subtitle != null && !subtitle.isEmpty()) yy += subtitle.height(ctx, inner) + 2;
        return yy;
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // A click inside the icon box never reaches the children. It returns false when m_41619_
        // holds, otherwise the result of ctx.openItemEntry.
        if (Ui.inside(mouseX, mouseY, x + 8, y + 6, ICON, ICON)) {
            ItemStack stack = item.cycle(ctx.time());
            return !stack.m_41619_() && ctx.openItemEntry(stack);
        }
        // Any other click is offered to the children, and the returned index replaces the previous
        // one, so a miss clears the remembered child.
        active = Flow.click(ctx, children, mouseX, mouseY, button, x + bodyX(), childrenY(ctx, y, width), width - bodyX() - 6);
        return active >= 0;
    }

    @Override
    public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button, double dx, double dy, int x, int y, int width) {
        // Passes the index remembered from the last click so Flow can route the drag.
        return Flow.drag(ctx, children, active, mouseX, mouseY, button, dx, dy, x + bodyX(), childrenY(ctx, y, width), width - bodyX() - 6);
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta, int x, int y, int width) {
        return Flow.scroll(ctx, children, mouseX, mouseY, delta, x + bodyX(), childrenY(ctx, y, width), width - bodyX() - 6);
    }

    @Override
    public int anchorOffset(PageContext ctx, String anchor, int width) {
        int off = Flow.anchor(ctx, children, anchor, width - bodyX() - 6);
        // Child offsets are relative to the column top; childrenY with y of 0 turns them into
        // offsets from this element's top, and -1 passes through unchanged.
        return off < 0 ? -1 : off + childrenY(ctx, 0, width);
    }

    @Override
    public void collectText(StringBuilder out) {
        if (title != null && !title.isEmpty()) out.append(title.plainText()).append('\n');
        else {
            // Uses item.first() rather than the time-cycled stack, so the collected name does not
            // depend on when collection runs.
            ItemStack s = item.first();
            if (!s.m_41619_()) out.append(s.m_41786_().getString()).append('\n');
        }
        if (subtitle != null) out.append(subtitle.plainText()).append('\n');
        Flow.collect(children, out);
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        var stack = item.first();
        String name = title != null && !title.isEmpty() ? title.html(out)
            : out.escape(stack.m_41619_() ? item.raw() : stack.m_41786_().getString());
        String icon = out.item(stack, 64);
        // A link is made only when m_41619_ is false, from "item:" and the item's key looked up in
        // BuiltInRegistries.
        var href = stack.m_41619_() ? null : out.href("item:" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        out.html("<div class=\"spot\"><div class=\"spot-icon\">"
            + (href != null ? "<a href=\"" + href + "\">" + icon + "</a>" : icon)
            + "</div><div><div class=\"spot-title\">" + name + "</div>"
            + (subtitle != null && !subtitle.isEmpty() ? "<div class=\"spot-sub\">" + subtitle.html(out) + "</div>" : ""));
        // Children are exported inside the still-open column div, with the same width reduction as
        // on screen, before the closing tags.
        out.elements(children, out.width() - bodyX() - 6);
        out.html("</div></div>");
    }
}
