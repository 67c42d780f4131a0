package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Category;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.LockDisplay;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Links to entries or categories, shown as cards, a list or a grid; unlisted targets are skipped. */
public class LinkCards implements BookElement {
    public enum Style { CARDS, LIST, GRID }

    /** One link target — either an entry or a category. */
    public record Target(Entry entry, Category category) {
        /**
         * Each accessor reads the entry when one is set and the category otherwise, so a target
         * needs at least one of the two to be non-null.
         */
        boolean listed() { return entry != null ? entry.isListed() : category.isListed(); }
        boolean unlocked() { return entry != null ? entry.isUnlocked() : category.isUnlocked(); }
        LockDisplay lockDisplay() { return entry != null ? entry.lockedDisplay() : category.lockedDisplay(); }
        String title() { return entry != null ? entry.displayTitle() : category.title(); }
        String description() { return entry != null ? entry.description() : category.description(); }
        IconSpec icon() { return entry != null ? entry.icon() : category.icon(); }
        /**
         * A category counts as unread when its unread count is above zero.
         */
        boolean unread() { return entry != null ? entry.isUnread() : category.unreadCount() > 0; }
        String hint() { return entry != null ? entry.lockHint() : category.lockHint(); }
        /**
         * An entry links by its id, and a category by its id with a category: prefix; navigate and
         * href receive the string as built here.
         */
        String link() { return entry != null ? entry.id.toString() : "category:" + category.id; }
        int accent() { return entry != null ? entry.accent() : category.accent(); }
    }

    private final Supplier<List<Target>> source;
    private final Style style;
    private final int columns;
    private final boolean showDescription;
    /**
     * -1 means no generation or tick has been seen yet; cached stays null until the first call.
     */
    private long cachedGeneration = -1;
    private int cachedTick = -1;
    private List<Target> cached;

    public LinkCards(Supplier<List<Target>> source, Style style, int columns, boolean showDescription) {
        this.source = source;
        this.style = style;
        this.columns = columns;
        this.showDescription = showDescription;
    }

    private List<Target> targets(PageContext ctx) {
        // Re-resolve when the registry changes, and once every 20 ticks.
        int tick = (int) ctx.time() / 20;
        if (cached == null || cachedGeneration != BookRegistry.generation() || cachedTick != tick) {
            List<Target> out = new ArrayList<>();
            // Unlisted targets are dropped here, so every layout and the HTML export skip them.
            for (Target t : source.get()) if (t.listed()) out.add(t);
            cached = out;
            cachedGeneration = BookRegistry.generation();
            cachedTick = tick;
        }
        return cached;
    }

    private int cols(int width) {
        // A grid defaults to one column per 58 pixels, so 240 pixels gives 4 columns; cards
        // default to two columns from 300 pixels wide. Both keep at least one column, and a list
        // always has exactly one.
        if (style == Style.GRID) return Math.max(1, columns > 0 ? columns : width / 58);
        if (style == Style.CARDS) return Math.max(1, columns > 0 ? columns : (width >= 300 ? 2 : 1));
        return 1;
    }

    private int cellHeight() {
        switch (style) {
            case CARDS: return showDescription ? 30 : 22;
            case LIST: return 13;
            // Grid cells are the tallest, at 46 pixels, to hold a 24-pixel icon above the title.
            default: return 46;
        }
    }

    @Override
    public int height(PageContext ctx, int width) {
        int n = targets(ctx).size();
        // With no listed targets the element takes no space at all.
        if (n == 0) return 0;
        int rows = (n + cols(width) - 1) / cols(width);
        // Each row adds its cell height plus the 3-pixel gap; 5 cards in 2 columns without
        // descriptions make 3 rows, so 3*25+4 = 79.
        return rows * (cellHeight() + 3) + 4;
    }

    private int cellWidth(int width) {
        int c = cols(width);
        // The width is split after the 3-pixel gaps between columns are removed; 200 pixels in 2
        // columns gives (200-3)/2 = 98.
        return (width - (c - 1) * 3) / c;
    }

    /** The target's title, obfuscated for a locked target configured with that display. */
    private Component title(Target t) {
        boolean locked = !t.unlocked();
        if (locked && t.lockDisplay() == LockDisplay.OBFUSCATED)
            return Component.m_237113_(t.title()).m_130940_(ChatFormatting.OBFUSCATED);
        return Component.m_237113_(t.title());
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        List<Target> list = targets(ctx);
        int c = cols(width), cw = cellWidth(width), ch = cellHeight();
        for (int i = 0; i < list.size(); i++) {
            Target t = list.get(i);
            // Cells fill row by row; with 2 columns, index 5 lands in column 1 of row 2.
            int cx = x + (i % c) * (cw + 3), cy = y + (i / c) * (ch + 3);
            boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cw, ch);
            boolean locked = !t.unlocked();
            // The locked colour wins over the hover colour.
            int titleColor = locked ? ctx.color("entry_locked")
                    : (hover ? ctx.color("entry_hover") : ctx.color("card_title"));
            switch (style) {
                case LIST:
                    if (hover) g.m_280509_(cx, cy, cx + cw, cy + ch, ctx.color("entry_hover_background"));
                    if (locked) Ui.lock(g, cx + 2, cy + 2, ctx.color("lock"));
                    else t.icon().render(g, cx + 1, cy + 1, 10, ctx.time());
                    Component title = title(t);
                    // In a list the title starts 14 pixels in, after the 10-pixel icon, and is
                    // shortened to cw - 24 pixels so the unread dot still fits.
                    g.m_280614_(ctx.font(),
                            Component.m_237113_(
                                    Ui.ellipsize(ctx.font(), title.getString(), cw - 24)).m_130948_(title.m_7383_()),
                            cx + 14, cy + 2, locked ? ctx.color("entry_locked")
                                    : (hover ? ctx.color("link_hover") : ctx.color("link")), false);
                    if (t.unread()) Ui.dot(g, cx + cw - 6, cy + 4, ctx.color("unread"));
                    break;
                case GRID:
                    // Only unlocked grid cells get the hover background, but the accent border
                    // follows hover on locked cells too.
                    g.m_280509_(cx, cy, cx + cw, cy + ch, hover && !locked ? ctx.color("card_hover") : ctx.color("card"));
                    Ui.border(g, cx, cy, cw, ch, hover ? Colors.setAlpha(t.accent(), 0.9f) : ctx.color("card_border"));
                    int ix = cx + (cw - 24) / 2;
                    // The lock is placed near the horizontal centre where the icon would otherwise
                    // be.
                    if (locked) Ui.lock(g, cx + cw / 2 - 3, cy + 10, ctx.color("lock"));
                    else t.icon().render(g, ix, cy + 4, 24, ctx.time());
                    title = title(t);
                    String s = Ui.ellipsize(ctx.font(), title.getString(), cw - 4);
                    g.m_280653_(ctx.font(),
                            Component.m_237113_(s).m_130948_(title.m_7383_()),
                            cx + cw / 2, cy + ch - 12, titleColor);
                    if (t.unread()) Ui.dot(g, cx + cw - 7, cy + 3, ctx.color("unread"));
                    break;
                case CARDS:
                default:
                    g.m_280509_(cx, cy, cx + cw, cy + ch, hover && !locked ? ctx.color("card_hover") : ctx.color("card"));
                    Ui.border(g, cx, cy, cw, ch, hover ? Colors.setAlpha(t.accent(), 0.9f) : ctx.color("card_border"));
                    // A 2-pixel accent strip marks the card's left edge.
                    g.m_280509_(cx, cy, cx + 2, cy + ch, t.accent());
                    int iy = cy + (ch - 16) / 2;
                    if (locked) Ui.lock(g, cx + 9, iy + 4, ctx.color("lock"));
                    else t.icon().render(g, cx + 5, iy, 16, ctx.time());
                    // Text starts to the right of the 16-pixel icon, and an unread target gives up
                    // 6 more pixels for the dot.
                    int tx = cx + 25, tw = cw - 30 - (t.unread() ? 6 : 0);
                    title = title(t);
                    if (showDescription) {
                        g.m_280614_(ctx.font(),
                                Component.m_237113_(
                                        Ui.ellipsize(ctx.font(), title.getString(), tw)).m_130948_(title.m_7383_()),
                                tx, cy + 5, titleColor, false);
                        // A locked card shows its hint in place of the description; an empty or
                        // null text leaves the second line blank.
                        String desc = locked ? t.hint() : t.description();
                        if (desc != null && !desc.isEmpty())
                            g.m_280056_(ctx.font(), Ui.ellipsize(ctx.font(), desc, cw - 30), tx, cy + 17, ctx.color("card_text"), false);
                    } else {
                        g.m_280614_(ctx.font(),
                                Component.m_237113_(
                                        Ui.ellipsize(ctx.font(), title.getString(), tw)).m_130948_(title.m_7383_()),
                                tx, cy + (ch - 8) / 2, titleColor, false);
                    }
                    if (t.unread()) Ui.dot(g, cx + cw - 8, cy + 4, ctx.color("unread"));
                    break;
            }
            // Locked targets always get the locked label, plus the hint when there is one.
            // Unlocked cards that already show a description get no tooltip, while the other
            // layouts repeat the full title and description there.
            if (hover) {
                List<Component> tip = new ArrayList<>();
                if (locked) {
                    tip.add(Component.m_237115_("bookwright.locked")
                            .m_130940_(ChatFormatting.GOLD));
                    String hint = t.hint();
                    if (hint != null && !hint.isEmpty())
                        tip.add(Component.m_237113_(hint).m_130940_(ChatFormatting.GRAY));
                } else if (!(style == Style.CARDS && showDescription)) {
                    tip.add(Component.m_237113_(t.title()));
                    String d = t.description();
                    if (d != null && !d.isEmpty())
                        tip.add(Component.m_237113_(d).m_130940_(ChatFormatting.GRAY));
                }
                if (!tip.isEmpty()) ctx.hoverText(tip);
            }
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        List<Target> list = targets(ctx);
        int c = cols(width), cw = cellWidth(width), ch = cellHeight();
        for (int i = 0; i < list.size(); i++) {
            int cx = x + (i % c) * (cw + 3), cy = y + (i / c) * (ch + 3);
            // Clicks are not filtered by lock state; the first hit cell calls playClick and
            // navigates to its link.
            if (Ui.inside(mouseX, mouseY, cx, cy, cw, ch)) {
                ctx.playClick();
                ctx.navigate(list.get(i).link());
                return true;
            }
        }
        return false;
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        // Export takes its context from the output, so it goes through the same filtering and
        // cache as rendering.
        List<Target> list = targets(out.context());
        if (list.isEmpty()) return;
        StringBuilder sb = new StringBuilder("<div class=\"" + (style == Style.LIST ? "cards list" : style == Style.GRID ? "grid" : "cards") + "\">");
        for (Target t : list) {
            boolean locked = !t.unlocked();
            String href = out.href(t.link());
            // Descriptions are exported only for cards and grids, with the hint taking their place
            // for locked targets.
            String desc = (showDescription && style != Style.LIST) ? (locked ? t.hint() : t.description()) : null;
            sb.append("<a class=\"card").append(locked ? " locked" : "").append("\" href=\"").append(href == null ? "#" : href).append("\">")
                    .append("<span class=\"card-icon\">").append(Html.icon(out, t.icon(), style == Style.LIST ? 20 : 32)).append("</span>")
                    .append("<span class=\"card-text\"><b>").append(out.escape(locked && t.lockDisplay() == LockDisplay.OBFUSCATED ? "???" : t.title())).append("</b>");
            if (desc != null && !desc.isEmpty()) sb.append("<small>").append(out.escape(desc)).append("</small>");
            sb.append("</span></a>");
        }
        out.html(sb.append("</div>").toString());
    }
}
