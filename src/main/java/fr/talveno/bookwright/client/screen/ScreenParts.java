/*
 * Holds four BookElement implementations that the reader builds itself: a page title header, a
 * locked-entry card, previous/next links and a diagnostics list. Each one's height(ctx, width)
 * repeats the spacing its render uses, so the page layout can reserve exactly the space that gets
 * drawn; any change to one must be mirrored in the other. Colours come from ctx.color keys and
 * ctx.accent. Footer also handles clicks by navigating through the context, and Problems fetches
 * its list lazily and then reuses it.
 */
package fr.talveno.bookwright.client.screen;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.LockDisplay;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Render-time {@link BookElement}s owned by the screen — the pieces whose look is
 * part of the reader's chrome rather than of any one element type.
 */
final class ScreenParts {
    private ScreenParts() {}

    /** Top of a page: framed icon, title, optional subtitle and an optional muted info line. */
    static final class TitleBlock implements BookElement {
        private final IconSpec icon;
        private final Component title;
        private final Component subtitle;
        private final Component info;
        /**
         * Scales the title text and also decides the icon size.
         */
        private final float scale;

        TitleBlock(IconSpec icon, Component title, Component subtitle, Component info, float scale) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.info = info;
            this.scale = scale;
        }

        private int iconSize() {
            // Returns 32 at scale 1.4 or more, 20 below that, and 0 without an icon. The framed
            // box drawn around the icon is 4px larger.
            return icon == null ? 0 : (scale >= 1.4F ? 32 : 20);
        }

        @Override
        public int height(PageContext ctx, int width) {
            // The title line is 9 * scale rounded, plus 3; scale 1.5 gives 14 + 3 = 17. Each
            // wrapped subtitle line adds 10px, wrapped to the width left after the icon and its
            // 10px gap, and never narrower than 20.
            int text = Math.round(9 * scale) + 3;
            if (subtitle != null) {
                text += ctx.font().m_92923_(subtitle, Math.max(20, width - (icon == null ? 0 : iconSize() + 10))).size() * 10;
            }
            if (info != null) {
                text += 10;
            }
            // The element is as tall as the taller of the icon column and the text column, plus 8.
            // The last 4px hold the rule that render draws at height - 4, just below the icon
            // frame when the icon is taller.
            return Math.max(iconSize(), text) + 8;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g,
                int x, int y, int width, int mouseX, int mouseY) {
            int tx = x;
            if (icon != null) {
                int s = iconSize();
                // The icon frame is the accent at 0.18 alpha with a 0.6 alpha border.
                g.m_280509_(x, y, x + s + 4, y + s + 4, Colors.setAlpha(ctx.accent(), 0.18F));
                Ui.border(g, x, y, s + 4, s + 4,
                        Colors.setAlpha(ctx.accent(), 0.6F));
                icon.render(g, x + 2, y + 2, s, ctx.time());
                tx += s + 10;
            }
            // The width left for text to the right of the icon.
            int w = width - (tx - x);
            int yy = y + 1;
            // The title is ellipsized to w / scale because it is drawn scaled; w = 200 at scale
            // 1.5 leaves 133 unscaled pixels.
            Ui.drawScaledString(g, ctx.font(),
                    Component.m_237113_(Ui.ellipsize(ctx.font(),
                            title.getString(), (int) (w / scale))).m_130948_(ctx.headingStyle()),
                    tx, yy, scale, ctx.color("entry_title"), ctx.headingShadow());
            // Must advance by the same amount height uses for the title line.
            yy += Math.round(9 * scale) + 3;
            if (subtitle != null) {
                // Subtitle wrapping uses w; height derives the same width from its own arguments.
                for (FormattedCharSequence line : ctx.font().m_92923_(subtitle, Math.max(20, w))) {
                    g.m_280649_(ctx.font(), line, tx, yy, ctx.color("subtitle"), false);
                    yy += 10;
                }
            }
            if (info != null) {
                g.m_280614_(ctx.font(), info, tx, yy, ctx.color("text_muted"), false);
            }
            // The rule's position comes from height, so it always sits 4px above the bottom of the
            // reserved space.
            int ly = y + height(ctx, width) - 4;
            g.m_280509_(x, ly, x + width, ly + 1, ctx.color("rule"));
        }

        @Override
        public void collectText(StringBuilder out) {
            // Only the title is contributed to collected text; the subtitle and info line are not.
            out.append(title.getString()).append('\n');
        }
    }

    /** The padlock card shown for locked entries. */
    static final class LockedPage implements BookElement {
        private final String title;
        private final LockDisplay display;
        private final String hint;

        LockedPage(String title, LockDisplay display, String hint) {
            this.title = title;
            this.display = display;
            this.hint = hint;
        }

        @Override
        public int height(PageContext ctx, int width) {
            // The fixed 80px covers the scaled lock icon and the two centred lines at y + 44 and y
            // + 58.
            int h = 80;
            if (hint != null && !hint.isEmpty()) {
                // Hint lines are wrapped to width - 40, 10px each, with 8px padding below; render
                // starts them at y + 76 with the same wrap width.
                h += ctx.font().m_92923_(Component.m_237113_(hint), Math.max(20, width - 40)).size() * 10 + 8;
            }
            return h;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g,
                int x, int y, int width, int mouseX, int mouseY) {
            int cx = x + width / 2;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx - 10.5F, y + 12, 0);
            g.m_280168_().m_85841_(3, 3, 1);
            Ui.lock(g, 0, 0, ctx.color("lock"));
            g.m_280168_().m_85849_();

            // When display is the LockDisplay constant checked here, the title gets the matching
            // ChatFormatting style; otherwise it is drawn plain.
            Component t = display == LockDisplay.OBFUSCATED
                    ? Component.m_237113_(title).m_130940_(ChatFormatting.OBFUSCATED)
                    : Component.m_237113_(title);
            g.m_280653_(ctx.font(), t, cx, y + 44, ctx.color("entry_title"));
            g.m_280653_(ctx.font(), Component.m_237115_("bookwright.locked"), cx, y + 58,
                    ctx.color("lock"));
            if (hint != null && !hint.isEmpty()) {
                int yy = y + 76;
                for (FormattedCharSequence line : ctx.font().m_92923_(Component.m_237113_(hint), Math.max(20, width - 40))) {
                    g.m_280364_(ctx.font(), line, cx, yy, ctx.color("text_muted"));
                    yy += 10;
                }
            }
        }
    }

    /** Previous/next sibling links at the foot of a page. */
    static final class Footer implements BookElement {
        /**
         * The suppliers are called on every height, render and click, so the links follow the
         * current neighbours rather than those known at construction.
         */
        private final Supplier<Entry> previous;
        private final Supplier<Entry> next;

        Footer(Supplier<Entry> previous, Supplier<Entry> next) {
            this.previous = previous;
            this.next = next;
        }

        @Override
        public int height(PageContext ctx, int width) {
            // With no neighbours the footer reserves no space at all.
            return previous.get() == null && next.get() == null ? 0 : 30;
        }

        private int half(int width) {
            // Leaves a 4px gap between the two buttons; width 200 gives 98, so the next button
            // starts at x + 102.
            return (width - 4) / 2;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g,
                int x, int y, int width, int mouseX, int mouseY) {
            Entry p = previous.get();
            Entry n = next.get();
            if (p == null && n == null) return;
            // The rule sits at y + 4, and the buttons span y + 9 to y + 27, inside the 30px
            // reserved by height.
            g.m_280509_(x, y + 4, x + width, y + 5, ctx.color("rule"));
            int hw = half(width);
            if (p != null) draw(ctx, g, p, x, y + 9, hw, true, mouseX, mouseY);
            if (n != null) draw(ctx, g, n, x + width - hw, y + 9, hw, false, mouseX, mouseY);
        }

        private void draw(PageContext ctx,
                GuiGraphics g, Entry e, int x, int y, int w, boolean left,
                int mx, int my) {
            boolean hover = Ui.inside(mx, my, x, y, w, 18);
            g.m_280509_(x, y, x + w, y + 18, hover ? ctx.color("card_hover") : ctx.color("card"));
            Ui.border(g, x, y, w, 18,
                    hover ? ctx.accent() : ctx.color("card_border"));
            String arrow = left ? "‹ " : " ›";
            // Labels are ellipsized to w - 30, which leaves room for the arrow and the 10px icon.
            String label = Ui.ellipsize(ctx.font(), e.displayTitle(), w - 30);
            if (left) {
                g.m_280056_(ctx.font(), arrow, x + 4, y + 5, ctx.color("text_muted"), false);
                e.icon().render(g, x + 12, y + 4, 10, ctx.time());
                g.m_280056_(ctx.font(), label, x + 25, y + 5,
                        hover ? ctx.color("link_hover") : ctx.color("link"), false);
            } else {
                // The right button mirrors the left one: the arrow is right-aligned 4px from the
                // edge, the icon sits at w - 22 and the label ends at w - 25.
                int lw = ctx.font().m_92895_(label);
                g.m_280056_(ctx.font(), arrow, x + w - 4 - ctx.font().m_92895_(arrow), y + 5,
                        ctx.color("text_muted"), false);
                e.icon().render(g, x + w - 22, y + 4, 10, ctx.time());
                g.m_280056_(ctx.font(), label, x + w - 25 - lw, y + 5,
                        hover ? ctx.color("link_hover") : ctx.color("link"), false);
            }
        }

        @Override
        public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY,
                int button, int x, int y, int width) {
            int hw = half(width);
            Entry p = previous.get();
            Entry n = next.get();
            // Uses the same rectangles as render (y + 9, height 18, half width). Previous is
            // checked first, and a hit plays the click sound before navigating by id string.
            if (p != null && Ui.inside(mouseX, mouseY, x, y + 9, hw, 18)) {
                ctx.playClick();
                ctx.navigate(p.id.toString());
                return true;
            }
            if (n != null && Ui.inside(mouseX, mouseY, x + width - hw, y + 9, hw, 18)) {
                ctx.playClick();
                ctx.navigate(n.id.toString());
                return true;
            }
            return false;
        }
    }

    /** The diagnostics list for one book. */
    static final class Problems implements BookElement {
        private final Book book;
        /**
         * Filled on first use and never refreshed for this instance; it is fetched again only
         * while forBook returns null.
         */
        private List<Diagnostics.Problem> cache;

        Problems(Book book) {
            this.book = book;
        }

        private List<Diagnostics.Problem> list() {
            if (cache == null) cache = Diagnostics.forBook(book.id());
            return cache;
        }

        private static RichText line(Diagnostics.Problem p) {
            // The switch covers the three severities: ERROR is red, WARNING gold and INFO gray.
            ChatFormatting color = switch (p.severity()) {
                case ERROR -> ChatFormatting.RED;
                case WARNING -> ChatFormatting.GOLD;
                case INFO -> ChatFormatting.GRAY;
            };
            // The line is built as the severity's first letter in bold (ERROR gives "E "), the
            // message in white, then two spaces and the file in dark gray, or just the two spaces
            // when the file is null.
            Component c = Component.m_237113_(p.severity().name().charAt(0) + " ")
                    .m_130944_(color, ChatFormatting.BOLD)
                    .m_7220_(Component.m_237113_(p.message()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("  " + (p.file() == null ? "" : p.file()))
                            .m_130940_(ChatFormatting.DARK_GRAY));
            return RichText.of(c);
        }

        @Override
        public int height(PageContext ctx, int width) {
            List<Diagnostics.Problem> l = list();
            // An empty list reserves 16px for the single message that render draws at y + 4.
            if (l.isEmpty()) return 16;
            int h = 0;
            // Each problem's RichText height plus a 3px gap, then 4px at the end; render advances
            // by the same per-line amount.
            for (Diagnostics.Problem p : l) h += line(p).height(ctx, width) + 3;
            return h + 4;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g,
                int x, int y, int width, int mouseX, int mouseY) {
            List<Diagnostics.Problem> l = list();
            if (l.isEmpty()) {
                g.m_280614_(ctx.font(), Component.m_237115_("bookwright.gui.no_problems"), x, y + 4,
                        ctx.color("success"), false);
                return;
            }
            int yy = y;
            for (Diagnostics.Problem p : l) {
                RichText rt = line(p);
                rt.render(ctx, g, x, yy, width, ctx.color("text"), false,
                        RichText.Align.LEFT, mouseX, mouseY);
                yy += rt.height(ctx, width) + 3;
            }
        }
    }
}
