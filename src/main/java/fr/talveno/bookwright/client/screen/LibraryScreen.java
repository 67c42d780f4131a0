/*
 * Shows every book that BookRegistry.available() returns as a centred grid of cards, up to three
 * columns wide, and opens the clicked book. The book list and the theme are fixed when the screen
 * is constructed. The render, click and scroll handlers all rebuild the same card rectangles from
 * columns(), gridLeft(), gridTop() and the shared scroll offset, so the cards drawn and the cards
 * hit-tested always match. ticks counts tick calls and, together with the partial value, drives
 * icon animation.
 */
package fr.talveno.bookwright.client.screen;

import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Theme;
import fr.talveno.bookwright.client.doc.el.StyledContext;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Grid of installed books; clicking a card opens that book. */
public class LibraryScreen extends Screen {
    private static final int CARD_W = 150;
    private static final int CARD_H = 46;

    private final List<Book> books;
    private final Theme theme;
    private int ticks;
    private float scroll;

    public LibraryScreen() {
        super(Component.m_237115_("bookwright.gui.library"));
        this.books = new ArrayList<>(BookRegistry.available());
        // If the registry has no theme under Theme.DEFAULT_ID, Theme.defaults() is used, so theme
        // is never null afterwards.
        Theme t = BookRegistry.theme(Theme.DEFAULT_ID);
        this.theme = t == null ? Theme.defaults() : t;
    }

    /**
     * Every colour on this screen goes through this lookup, with the theme's default accent passed
     * as the second argument.
     */
    private int color(String key) {
        return theme.color(key, theme.defaultAccent());
    }

    private int columns() {
        // The number of columns is how many 156px slots (a 150px card plus a 6px gap) fit after a
        // 40px margin, clamped to 1..3. For example, 500 gives 460 / 156 = 2 columns.
        return Math.max(1, Math.min(3, (f_96543_ - 40) / (CARD_W + 6)));
    }

    private int gridLeft() {
        int cols = columns();
        // Centres the grid: the cards plus the gaps between them are subtracted and the rest is
        // halved. With 500 and 2 columns this gives (500 - 300 - 6) / 2 = 97.
        return (f_96543_ - cols * CARD_W - (cols - 1) * 6) / 2;
    }

    private int gridTop() {
        return 50;
    }

    @Override
    public void m_86600_() {
        ticks++;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, color("overlay"));

        float time = ticks + partial;
        Component title = Component.m_237115_("bookwright.gui.library");
        // The title is drawn at 1.5 scale, so its unscaled width is multiplied by 1.5 and halved
        // to centre it.
        Ui.drawScaledString(g, f_96547_, title, f_96543_ / 2 - (int) (f_96547_.m_92852_(title) * 1.5F / 2), 18,
                1.5F, color("title"), true);

        // With no books, a message replaces the grid and the method returns early, so no scrolling
        // or hover hint is drawn.
        if (books.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("bookwright.gui.no_books").m_130940_(ChatFormatting.GRAY),
                    f_96543_ / 2, f_96544_ / 2, 0xFFAAAAAA);
            return;
        }

        int cols = columns();
        int x0 = gridLeft();
        // The scroll offset shifts the whole grid up; it is truncated to whole pixels.
        int y0 = gridTop() - (int) scroll;
        // Holds the hovered card's description; the tooltip is drawn after the loop so it sits
        // above every card.
        Component hint = null;
        for (int i = 0; i < books.size(); i++) {
            Book b = books.get(i);
            // Cards are laid out row by row. For example, i = 4 with 3 columns gives column 1, row
            // 1, which is x0 + 156, y0 + 52.
            int x = x0 + (i % cols) * (CARD_W + 6);
            int y = y0 + (i / cols) * (CARD_H + 6);
            boolean hover = Ui.inside(mouseX, mouseY, x, y, CARD_W, CARD_H);
            int accent = b.accent();

            g.m_280509_(x, y, x + CARD_W, y + CARD_H,
                    hover ? color("card_hover") : color("panel"));
            // The border uses the full accent colour on hover and the accent at half alpha
            // otherwise.
            Ui.border(g, x, y, CARD_W, CARD_H, hover ? accent : Colors.setAlpha(accent, 0.5F));
            g.m_280509_(x, y, x + 2, y + CARD_H, accent);

            // Icon in the card's left gutter.
            b.icon().render(g, x + 7, y + 7, 32, time);

            // Text starts right of the 32px icon drawn at x + 7, and names are ellipsized to 100px
            // (CARD_W - 50).
            int tx = x + 45;
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, b.name(), CARD_W - 50), tx, y + 7,
                    color("entry_title"), false);
            if (!b.subtitle().isEmpty()) {
                g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, b.subtitle(), CARD_W - 50), tx, y + 18,
                        color("text_muted"), false);
            }
            // Reading-progress bar along the bottom edge.
            if (b.showProgress() && b.trackReading()) {
                // The read percentage is divided by 100, so 50 becomes 0.5.
                float p = b.readPercent() / 100f;
                Ui.progressBar(new MiniContext(), g, tx, y + CARD_H - 11, CARD_W - 52, 4, p, accent);
            }
            if (hover && !b.description().isEmpty()) {
                hint = Component.m_237113_(b.description());
            }
        }
        if (hint != null) {
            g.m_280245_(f_96547_, f_96547_.m_92923_(hint, 220), mouseX, mouseY);
        }
    }

    /** A minimal context for drawing bar parts (it only needs the theme's colours). */
    private final class MiniContext extends StyledContext {
        /**
         * Only color is overridden, redirecting it to the screen's theme lookup so the progress
         * bar uses the library's colours; the super arguments are null and Style.f_131099_.
         */
        MiniContext() {
            super(null, Style.f_131099_);
        }

        @Override
        public int color(String key) {
            return LibraryScreen.this.color(key);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Repeats the render geometry, so a click lands on the card drawn under the cursor; the
        // first matching card opens its book.
        int cols = columns();
        int x0 = gridLeft();
        int y0 = gridTop() - (int) scroll;
        for (int i = 0; i < books.size(); i++) {
            int x = x0 + (i % cols) * (CARD_W + 6);
            int y = y0 + (i / cols) * (CARD_H + 6);
            if (Ui.inside(mx, my, x, y, CARD_W, CARD_H)) {
                BookScreen.open(books.get(i).id(), null);
                return true;
            }
        }
        // Clicks outside every card fall through to the superclass.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Ceiling division: 7 books in 3 columns gives 3 rows.
        int rows = (books.size() + columns() - 1) / columns();
        // The maximum scroll is the grid's bottom edge plus a 20px margin, minus f_96544_, and
        // never below 0. For example, 3 rows give 50 + 156 + 20 = 226, so with 200 the maximum is
        // 26.
        float max = Math.max(0, gridTop() + rows * (CARD_H + 6) - f_96544_ + 20);
        // Each unit of delta moves the grid 20px; positive delta lowers the offset. The result is
        // clamped to 0..max.
        scroll = Math.max(0, Math.min(max, scroll - (float) delta * 20));
        // The scroll event is always consumed, even when the offset is already at a limit.
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
