/*
 * Implements the book reader screen. Opening a book resolves a view string such as "entry:<id>",
 * "category:<id>", "landing" or "problems", and openView turns it into the current entry or
 * category, a list of page elements, sidebar rows and progress updates. Each frame recomputes the
 * layout from the theme and window size, then draws the frame, effects, header, sidebar and a
 * clipped, scrolled page. The page's elements get this screen as their PageContext for fonts,
 * colors, hover reports and link navigation. Mouse and key handlers route input to header buttons,
 * sidebar rows or page elements, and back/forward history, scroll positions, bookmarks and read
 * state are kept through Progress, keyed by book id and view.
 */
package fr.talveno.bookwright.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.ClientKeys;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Category;
import fr.talveno.bookwright.client.book.Condition;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.Link;
import fr.talveno.bookwright.client.book.LockDisplay;
import fr.talveno.bookwright.client.book.TextureSpec;
import fr.talveno.bookwright.client.book.Theme;
import fr.talveno.bookwright.client.compat.JeiBridge;
import fr.talveno.bookwright.client.doc.InlineParser;
import fr.talveno.bookwright.client.doc.ParseEnv;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.doc.el.Flow;
import fr.talveno.bookwright.client.doc.el.LinkCards;
import fr.talveno.bookwright.client.doc.el.Paragraph;
import fr.talveno.bookwright.client.doc.el.ProgressElement;
import fr.talveno.bookwright.client.doc.el.Simple;
import fr.talveno.bookwright.client.render.ActiveTheme;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The book reader: a navigation sidebar (bookmarks, categories, entries, search) beside a
 * scrollable page, under a header with buttons, breadcrumb and back/forward history.
 */
public class BookScreen extends Screen implements PageContext {

    /**
     * Height in pixels of each sidebar row. Click hit-testing, the sidebar scroll limit, wheel
     * steps and the scrollbar thumb all multiply or divide by it, so a row's index times ROW is
     * its offset from rowsTop.
     */
    private static final int ROW = 12;
    /** Mouse coordinate handed to elements when the cursor is outside the page. */
    private static final int OFF = -100000;

    /** History record: where to go back to, with the vertical scroll position. */
    private record HistoryItem(String view, float scroll) {}

    /** Sidebar row models. */
    private sealed interface Row permits CategoryRow, EntryRow, HeaderRow, BookmarkRow {}
    /**
     * Depth is the nesting level. drawRow indents the arrow 8 pixels per level, and clickRow uses
     * the same offset to tell an arrow click from a title click.
     */
    private record CategoryRow(Category category, int depth) implements Row {}
    /**
     * showCategory is set only for search results, where the entry's category title is drawn after
     * its own title.
     */
    private record EntryRow(Entry entry, int depth, boolean showCategory) implements Row {}
    /**
     * A header with an empty label is drawn as a thin divider line instead of text.
     */
    private record HeaderRow(Component label) implements Row {}
    /**
     * Holds only the stored view string; the title and icon are looked up from it each time the
     * row is drawn, so renamed targets show their current title.
     */
    private record BookmarkRow(String view) implements Row {}

    /**
     * Kept apart from book so reloadBook can fetch the replacement after a registry reload; its
     * hash also seeds the star positions.
     */
    private ResourceLocation bookId;
    private Book book;
    /**
     * Registry generation seen when the book was last loaded; a mismatch on the next tick triggers
     * reloadBook.
     */
    private long generation;
    private Theme theme;

    /** Current page: "landing", "entry:<id>", "category:<id>", "problems"; null until the first openView. */
    private String view;
    /**
     * openView clears both and sets at most one, so entry and category are never both set, and
     * both are null on the landing and problems views.
     */
    private Entry entry;
    private Category category;
    /**
     * Elements of the current page, rebuilt by openView; rendering, height measurement, anchors
     * and all page input go through this list.
     */
    private List<BookElement> elements = List.of();
    /**
     * Anchor waiting to be scrolled to. drawPage resolves it on the next frame, once element
     * heights can be measured at the current page width, then clears it.
     */
    private String pendingAnchor;

    /**
     * scroll is the drawn offset and targetScroll the goal it eases toward when smooth scrolling
     * is on; drawPage clamps targetScroll to [0, maxScroll()] every frame.
     */
    private float scroll;
    private float targetScroll;
    /**
     * Index of the element that accepted the last page click, so drags go to it; -1 when none, and
     * reset on mouse release and on navigation.
     */
    private int activeElement = -1;
    /**
     * Set by a press on the page scrollbar or the page body; both flags are cleared on mouse
     * release.
     */
    private boolean draggingScrollbar;
    private boolean draggingPage;

    /** Navigation history. */
    private final Deque<HistoryItem> back = new ArrayDeque<>();
    /**
     * Cleared by every navigation that pushes history, so forward holds items only after going
     * back.
     */
    private final Deque<HistoryItem> forward = new ArrayDeque<>();
    /** Animation clock value at the last navigation (for the page-slide duration). */
    private float navTime = -100;

    /**
     * Created in the setup override, so it is still null while the constructor runs; layout and
     * rebuildRows check for that.
     */
    private EditBox search;
    /**
     * Category ids whose children show in the sidebar; seeded from collapsedByDefault and grown
     * whenever a page inside a category is opened.
     */
    private final Set<ResourceLocation> expanded = new HashSet<>();
    /**
     * Flattened sidebar, one Row per ROW-high line, rebuilt by rebuildRows.
     */
    private List<Row> rows = List.of();
    /**
     * Pixel offset of the sidebar list; the wheel handler changes it freely and drawSidebar clamps
     * it to the list overflow.
     */
    private float sidebarScroll;
    private boolean sidebarHidden;
    /** Fullscreen persists across book screens. */
    private static boolean fullscreen;

    // Layout of the current frame.
    private int left, top, w, h;
    /**
     * Page content rectangle. The scrollbar sits 3 pixels to its right and the clip and hover area
     * extend 2 pixels beyond each side.
     */
    private int pageX, pageY, pageW, pageH;

    /**
     * Tick counter plus the partial tick, set at the start of each frame; drives animations, the
     * flash timer and the navigation slide.
     */
    private float time;
    private int ticks;
    /**
     * Reset at the start of each frame and filled by elements through hoverItem and hoverText
     * while they draw; the tooltip is built from it after everything else is drawn.
     */
    private ItemStack hoveredStack = ItemStack.f_41583_;
    private List<Component> hoveredText;
    /** Item under the cursor at the last rendered frame (for "open" key links). */
    private ItemStack lastHoveredStack = ItemStack.f_41583_;

    /**
     * flash is shown for 50 time units after showFlash; flashTime starts far in the past so
     * nothing shows at first.
     */
    private Component flash;
    private float flashTime = -100;

    // ----- construction & opening --------------------------------------------------

    public BookScreen(Book book, String view) {
        // Copies the book and its registry generation, expands every category not collapsed by
        // default, then opens the start view without a history item.
        super(Component.m_237113_(book.name()));
        this.bookId = book.id();
        this.book = book;
        this.generation = BookRegistry.generation();
        this.theme = resolveTheme(book);

        for (Category c : book.categories().values()) {
            if (!c.collapsedByDefault()) expanded.add(c.id);
        }

        // With no requested view: resume the stored last view when the book allows it and the
        // config remembers positions, else open the home entry if it resolves, else the landing
        // page.
        String start = view;
        if (start == null || start.isBlank()) {
            String last = Progress.get().lastView(book.id());
            Entry home = book.findEntry(book.home(), null);
            start = (book.openLastPage() && last != null && BookwrightConfig.rememberPosition())
                ? last : (home != null ? "entry:" + home.id : "landing");
        }
        // The saved scroll is applied after openView, which zeroes it, and is keyed by the view
        // openView settled on, which is "landing" when the start target was missing or
        // unavailable.
        openView(start, null, false);
        if (BookwrightConfig.rememberPosition()) {
            scroll = targetScroll = Progress.get().scroll(book.id() + "|" + this.view);
        }
    }

    /** Opens a book by id, optionally on a view ("entry:<id>#anchor", "category:<id>"...). */
    public static boolean open(ResourceLocation id, String view) {
        // Returns false and posts a message to the player when the book is unknown or unavailable;
        // otherwise records it as the last book and shows a new screen on the resolved view.
        Book book = BookRegistry.book(id);
        Minecraft mc = Minecraft.m_91087_();
        if (book == null) {
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(
                Component.m_237110_("bookwright.message.unknown_book", String.valueOf(id)).m_130940_(ChatFormatting.RED), false);
            return false;
        }
        if (!book.isAvailable()) {
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(
                Component.m_237110_("bookwright.message.unavailable", book.name()).m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Bare ids ("some_entry") are accepted for convenience; resolve to a view string.
        String v = view;
        // Example: "gears#setup" looks up the entry "gears" in the book's namespace and becomes
        // "entry:<its id>#setup". If no entry matches, the whole string is tried as a category
        // name, and failing that the view becomes null so the constructor picks its default start.
        if (v != null && !v.isBlank() && !v.startsWith("entry:") && !v.startsWith("category:")
            && !v.equals("landing") && !v.equals("problems")) {
            Entry e = book.findEntry(v.contains("#") ? v.substring(0, v.indexOf('#')) : v, book.id().m_135827_());
            if (e != null) {
                v = "entry:" + e.id + (v.contains("#") ? v.substring(v.indexOf('#')) : "");
            } else {
                Category c = book.findCategory(v, book.id().m_135827_());
                v = c != null ? "category:" + c.id : null;
            }
        }
        Progress.get().setLastBook(id);
        mc.m_91152_(new BookScreen(book, v));
        return true;
    }

    /**
     * A configured forced theme wins when it names a registered theme; names without a colon are
     * looked up in the bookwright namespace. Otherwise the book's own theme is used.
     */
    private static Theme resolveTheme(Book book) {
        String forced = BookwrightConfig.forcedTheme();
        if (forced != null && !forced.isBlank()) {
            Theme t = BookRegistry.theme(ResourceLocation.m_135820_(forced.contains(":") ? forced : "bookwright:" + forced));
            if (t != null) return t;
        }
        return book.theme();
    }

    public ResourceLocation book() { return bookId; }

    private String viewOf(Entry e) { return "entry:" + e.id; }

    private void openView(String v, String anchor, boolean pushHistory) {
        // History stores the page being left with its target scroll. The stack is capped at 64 by
        // dropping the oldest item, and any new navigation discards the forward stack.
        if (pushHistory) {
            back.push(new HistoryItem(view, targetScroll));
            if (back.size() > 64) back.removeLast();
            forward.clear();
        }
        // Runs before view changes, so the scroll is stored under the page being left.
        saveScroll();
        String key = v == null ? "landing" : v;
        String a = anchor;
        // A '#' inside the view overrides the anchor argument: "entry:x#y" opens entry x and later
        // scrolls to y.
        int hash = key.indexOf('#');
        if (hash >= 0) {
            a = key.substring(hash + 1);
            key = key.substring(0, hash);
        }

        entry = null;
        category = null;
        // Unknown or unavailable targets, and any unrecognised view string, fall back to the
        // landing page, so afterwards view is always one of the four view forms.
        if (key.startsWith("entry:")) {
            entry = book.entries().get(ResourceLocation.m_135820_(key.substring(6)));
            if (entry == null || !entry.isAvailable()) { entry = null; key = "landing"; }
        } else if (key.startsWith("category:")) {
            category = book.categories().get(ResourceLocation.m_135820_(key.substring(9)));
            if (category == null || !category.isAvailable()) { category = null; key = "landing"; }
        } else if (!key.equals("problems")) {
            key = "landing";
        }
        view = key;
        pendingAnchor = a;
        targetScroll = 0;
        scroll = 0;
        activeElement = -1;
        // Marks the start of the slide-in that drawPage animates from this time.
        navTime = time; // start of the page slide animation

        // Built only after entry, category and view are set, because buildElements reads all
        // three.
        elements = buildElements();

        // Only unlocked entries count as read, and only when the book tracks reading.
        if (entry != null && entry.isUnlocked() && book.trackReading()) {
            Progress.get().markRead(book.id(), entry.id);
        }
        // Expanding the category and all its ancestors keeps the opened page visible in the
        // sidebar tree.
        if (category != null) {
            // Auto-expand the page's ancestors in the sidebar.
            expanded.add(category.id);
            for (Category p = category.parent(); p != null; p = p.parent()) expanded.add(p.id);
        }
        if (entry != null) {
            for (Category p = entry.category(); p != null; p = p.parent()) expanded.add(p.id);
        }
        // The problems page is not stored as the last view, so reopening the book never resumes on
        // it.
        if (!view.equals("problems")) Progress.get().setLastView(book.id(), view);
        rebuildRows();
        // Each listener gets the book id and the entry id (null off entry pages); exceptions are
        // swallowed so one listener cannot abort navigation.
        for (BiConsumer<ResourceLocation, ResourceLocation> l : Extensions.openListeners()) {
            try { l.accept(book.id(), entry == null ? null : entry.id); } catch (Exception ignored) {}
        }
    }

    /**
     * Keyed as "<book id>|<view>", the same key the constructor reads back; skipped while no view
     * is set yet or remembering positions is off.
     */
    private void saveScroll() {
        if (book != null && view != null && BookwrightConfig.rememberPosition()) {
            Progress.get().setScroll(book.id() + "|" + view, targetScroll);
        }
    }

    /**
     * Parse environment for inline text from the given source file, bound to this book, the
     * current entry and the book's namespace.
     */
    private ParseEnv env(String file) {
        return new ParseEnv(book, entry, book.id().m_135827_(), file, 0);
    }

    // ----- element building --------------------------------------------------------

    private List<BookElement> buildElements() {
        // Produces the page for the current view: problems shows a title and the diagnostics list;
        // a locked entry or category shows only a lock page; an entry shows its title block,
        // elements and optional footer; a category shows title, description, progress and link
        // cards; anything else gets the landing page.
        List<BookElement> out = new ArrayList<>();
        if (view.equals("problems")) {
            out.add(new ScreenParts.TitleBlock(null, Component.m_237115_("bookwright.gui.problems_title"),
                Component.m_237113_(book.id().toString()), null, 1.2f));
            out.add(new ScreenParts.Problems(book));
            return out;
        }
        if (entry != null) {
            if (!entry.isUnlocked()) {
                out.add(new ScreenParts.LockedPage(entry.displayTitle(), entry.lockedDisplay(), entry.lockHint()));
                return out;
            }
            if (entry.showTitle()) {
                Component sub = entry.description() == null || entry.description().isEmpty()
                    ? null : Component.m_237113_(entry.description());
                Component info = BookwrightConfig.showIds() ? Component.m_237113_(entry.id.toString()) : null;
                out.add(new ScreenParts.TitleBlock(entry.icon(), Component.m_237113_(entry.displayTitle()), sub, info, theme.titleScale));
            }
            out.addAll(entry.elements());
            if (entry.showFooter()) {
                if (!entry.related().isEmpty()) {
                    out.add(new Simple.Spacer(6));
                    out.add(new Paragraph(RichText.literal(Component.m_237115_("bookwright.gui.related").getString()),
                        RichText.Align.LEFT, "heading3", 3));
                    final Entry self = entry;
                    // The supplier resolves related names lazily in the entry's own namespace, so
                    // names that don't resolve are simply dropped from the cards.
                    out.add(new LinkCards(() -> {
                        List<LinkCards.Target> t = new ArrayList<>();
                        for (String r : self.related()) {
                            Entry e = book.findEntry(r, self.id.m_135827_());
                            if (e != null) t.add(new LinkCards.Target(e, null));
                        }
                        return t;
                    }, LinkCards.Style.LIST, 1, false));
                }
                // The footer asks neighbour on demand, so previous/next follow the current lock
                // and listing state rather than the state at build time.
                out.add(new ScreenParts.Footer(() -> neighbour(-1), () -> neighbour(1)));
            }
            return out;
        }
        if (category != null) {
            if (!category.isUnlocked()) {
                out.add(new ScreenParts.LockedPage(category.title(), category.lockedDisplay(), category.lockHint()));
                return out;
            }
            Category c = category;
            out.add(new ScreenParts.TitleBlock(c.icon(), Component.m_237113_(c.title()), null,
                BookwrightConfig.showIds() ? Component.m_237113_(c.id.toString()) : null, theme.titleScale));
            if (c.description() != null && !c.description().isBlank()) {
                out.add(new Paragraph(InlineParser.parse(c.description(), env(c.file)), RichText.Align.LEFT));
            }
            // The progress bar appears only when the book both shows progress and tracks reading.
            if (book.showProgress() && book.trackReading()) out.add(progressOf(c));
            if (!c.children().isEmpty()) {
                // Link cards to subcategories.
                out.add(new LinkCards(() -> c.children().stream()
                    .map(x -> new LinkCards.Target(null, x)).toList(), LinkCards.Style.GRID, 0, true));
            }
            // Entries are copied before sorting so the category's own list keeps its order.
            out.add(new LinkCards(() -> {
                List<Entry> list = new ArrayList<>(c.entries());
                list.sort(book.entryOrder());
                return list.stream().map(x -> new LinkCards.Target(x, null)).toList();
            }, LinkCards.Style.CARDS, 0, true));
            return out;
        }
        // Landing page.
        Component sub = book.subtitle().isEmpty() ? null : Component.m_237113_(book.subtitle());
        StringBuilder info = new StringBuilder();
        if (!book.author().isEmpty()) info.append(Component.m_237110_("bookwright.gui.by", book.author()).getString());
        // With both set, the info line reads as the translated by-line, a dot separator, then "v"
        // and the version, for example "v1.2".
        if (!book.version().isEmpty()) info.append(info.length() > 0 ? "  ·  " : "").append("v").append(book.version());
        out.add(new ScreenParts.TitleBlock(book.icon(), Component.m_237113_(book.name()), sub,
            info.length() == 0 ? null : Component.m_237113_(info.toString()), 1.6f));
        if (book.showProgress() && book.trackReading()) {
            // The denominator is floored at 1 so a book with no listed entries does not divide by
            // zero inside the element.
            out.add(new ProgressElement(() -> new float[] { book.readCount(), Math.max(1, book.listedCount()) },
                Component.m_237115_("bookwright.gui.progress").getString(), 0, 5, true));
        }
        out.addAll(book.landing());
        if (book.showCategoriesOnLanding()) {
            if (!book.rootCategories().isEmpty()) {
                out.add(new Simple.Spacer(4));
                out.add(new LinkCards(() -> book.rootCategories().stream()
                    .map(x -> new LinkCards.Target(null, x)).toList(), LinkCards.Style.GRID, 0, true));
            }
            if (!book.uncategorized().isEmpty()) {
                out.add(new LinkCards(() -> book.uncategorized().stream()
                    .map(x -> new LinkCards.Target(x, null)).toList(), LinkCards.Style.CARDS, 0, true));
            }
        }
        return out;
    }

    private ProgressElement progressOf(Category c) {
        // Recomputed each time the element asks: counts listed entries anywhere under the category
        // and how many of them are read, with the total floored at 1.
        return new ProgressElement(() -> {
            int total = 0, read = 0;
            for (Entry e : c.allEntries()) {
                if (e.isListed()) { total++; if (e.isRead()) read++; }
            }
            return new float[] { read, Math.max(1, total) };
        }, Component.m_237115_("bookwright.gui.progress").getString(), 0, 4, true);
    }

    /** Previous/next listed+unlocked entry in reading order, or null. */
    private Entry neighbour(int dir) {
        // Walks the book's reading order from the current entry in direction dir (-1 or +1),
        // skipping unlisted or locked entries; returns null off entry pages, when the entry is
        // missing from the order, or at either end.
        if (entry == null) return null;
        List<Entry> order = book.orderedEntries();
        int i = order.indexOf(entry);
        if (i < 0) return null;
        for (int j = i + dir; j >= 0 && j < order.size(); j += dir) {
            Entry e = order.get(j);
            if (e.isListed() && e.isUnlocked()) return e;
        }
        return null;
    }

    // ----- sidebar rows ------------------------------------------------------------

    private void rebuildRows() {
        List<Row> out = new ArrayList<>();
        // A non-empty query replaces the whole tree with flat search results. Otherwise the list
        // is bookmarks (framed by a header and a divider), then the category tree, then listed
        // uncategorized entries.
        String q = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            for (Entry e : searchResults(q)) out.add(new EntryRow(e, 0, true));
            rows = out;
            return;
        }
        // Bookmarks section (when enabled and any).
        if (book.bookmarksEnabled()) {
            List<String> marks = Progress.get().bookmarks(book.id());
            if (!marks.isEmpty()) {
                out.add(new HeaderRow(Component.m_237115_("bookwright.gui.bookmarks")));
                // resolveTitle returns null for entries or categories that are gone or unlisted,
                // which hides those bookmarks without deleting them.
                for (String m : marks) if (resolveTitle(m) != null) out.add(new BookmarkRow(m));
                out.add(new HeaderRow(Component.m_237119_()));
            }
        }
        for (Category c : book.rootCategories()) addCategory(out, c, 0);
        for (Entry e : book.uncategorized()) if (e.isListed()) out.add(new EntryRow(e, 0, false));
        rows = out;
    }

    private void addCategory(List<Row> out, Category c, int depth) {
        // An unlisted category is skipped with its whole subtree. A listed one always gets its
        // row, but its subcategories and entries appear only when it is expanded and unlocked;
        // subcategories come first, then its own listed entries sorted by the book's entry order.
        if (!c.isListed()) return;
        out.add(new CategoryRow(c, depth));
        if (!expanded.contains(c.id) || !c.isUnlocked()) return;
        List<Category> kids = new ArrayList<>(c.children());
        for (Category k : kids) addCategory(out, k, depth + 1);
        List<Entry> list = new ArrayList<>(c.entries());
        list.sort(book.entryOrder());
        for (Entry e : list) if (e.isListed()) out.add(new EntryRow(e, depth + 1, false));
    }

    /**
     * Query syntax (space-separated terms, AND-ed): plain words match title/aliases/text
     * of unlocked entries; {@code #tag} matches keywords; {@code @category} matches the
     * category chain. Title matches rank first.
     */
    private List<Entry> searchResults(String q) {
        // Example: "#ore @tools iron" needs a keyword starting with "ore", a category in the
        // entry's chain whose title or path contains "tools", and "iron" in the title, an alias,
        // or the search text of an unlocked entry. A bare "#" or "@" is treated as a plain word.
        List<String> words = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<String> cats = new ArrayList<>();
        for (String part : q.split("\\s+")) {
            if (part.startsWith("#") && part.length() > 1) tags.add(part.substring(1));
            else if (part.startsWith("@") && part.length() > 1) cats.add(part.substring(1));
            else if (!part.isEmpty()) words.add(part);
        }
        List<Entry> out = new ArrayList<>();
        List<Entry> titleHits = new ArrayList<>();
        for (Entry e : book.orderedEntries()) {
            // Only listed entries are searched, and locked ones only when they use the LOCKED
            // display; locked entries can match on title and aliases but never on their text.
            if (!e.isListed() || !(e.isUnlocked() || e.lockedDisplay() == LockDisplay.LOCKED)) continue;
            boolean ok = true;
            for (String t : tags) {
                if (e.keywords().stream().noneMatch(k -> k.toLowerCase(Locale.ROOT).startsWith(t))) ok = false;
            }
            for (String c : cats) {
                Category cat = e.category();
                boolean found = false;
                for (Category p = cat; p != null; p = p.parent()) {
                    if (p.title().toLowerCase(Locale.ROOT).contains(c) || p.id.m_135815_().contains(c)) found = true;
                }
                ok &= found;
            }
            String title = e.displayTitle().toLowerCase(Locale.ROOT);
            // allInTitle starts false when there are no plain words, so tag- or category-only
            // queries put every hit in the second group.
            boolean allInTitle = !words.isEmpty();
            for (String word : words) {
                boolean inTitle = title.contains(word)
                    || e.aliases().stream().anyMatch(a -> a.toLowerCase(Locale.ROOT).contains(word));
                allInTitle &= inTitle;
                if (!inTitle && !(e.isUnlocked() && e.searchText().contains(word))) ok = false;
            }
            // Both groups keep the book's reading order; title hits come first in the result.
            if (ok) (allInTitle ? titleHits : out).add(e);
        }
        titleHits.addAll(out);
        return titleHits;
    }

    private Component resolveTitle(String v) {
        // Returns null for a missing or unlisted target; any other view string, such as "landing",
        // shows the book name.
        if (v.startsWith("entry:")) {
            Entry e = book.entries().get(ResourceLocation.m_135820_(v.substring(6)));
            return e == null || !e.isListed() ? null : Component.m_237113_(e.displayTitle());
        }
        if (v.startsWith("category:")) {
            Category c = book.categories().get(ResourceLocation.m_135820_(v.substring(9)));
            return c == null || !c.isListed() ? null : Component.m_237113_(c.title());
        }
        return Component.m_237113_(book.name());
    }

    private IconSpec resolveIcon(String v) {
        // Unlike resolveTitle, a missing target falls back to the generic book icon rather than
        // null.
        if (v.startsWith("entry:")) {
            Entry e = book.entries().get(ResourceLocation.m_135820_(v.substring(6)));
            return e == null ? IconSpec.BOOK : e.icon();
        }
        if (v.startsWith("category:")) {
            Category c = book.categories().get(ResourceLocation.m_135820_(v.substring(9)));
            return c == null ? IconSpec.BOOK : c.icon();
        }
        return book.icon();
    }

    // ----- layout ------------------------------------------------------------------

    private boolean sidebarVisible() {
        // Hidden when the theme disables it, the user toggled it off, the current entry is wide,
        // or the frame is narrower than 260 pixels; w comes from the last layout call.
        return theme.showSidebar && !sidebarHidden
            && (entry == null || !entry.isWide())
            && w >= 260;
    }

    private void layout() {
        // Example: a 400-wide window with margin 10 and theme width 300 gives w = min(300, 380) =
        // 300 and left = 50. Fullscreen uses a fixed 4-pixel margin and ignores the theme size.
        int margin = fullscreen ? 4 : theme.margin;
        w = fullscreen ? this.f_96543_ - margin * 2 : Math.min(theme.width, this.f_96543_ - margin * 2);
        h = fullscreen ? this.f_96544_ - margin * 2 : Math.min(theme.height, this.f_96544_ - margin * 2);
        left = (this.f_96543_ - w) / 2;
        top = (this.f_96544_ - h) / 2;

        int sx = left + theme.frameThickness;
        // Sidebar width is capped at a third of the frame, the same formula sidebarW uses for
        // hit-testing.
        int sideW = sidebarVisible() ? Math.min(theme.sidebarWidth, w / 3) : 0;
        pageX = sx + sideW + theme.padding;
        pageY = top + theme.frameThickness + theme.headerHeight + theme.padding;
        // The 6 pixels reserved on the right hold the page scrollbar drawn at pageX + pageW + 3.
        pageW = left + w - theme.frameThickness - theme.padding - 6 - pageX;
        pageH = top + h - theme.frameThickness - theme.padding / 2 - pageY;

        // The search box exists only after setup; before that, layout leaves it alone. It is
        // positioned below the header and shown only when the sidebar is visible and both theme
        // and book allow search.
        if (search != null) {
            boolean show = sidebarVisible() && theme.showSearch && book.searchEnabled();
            search.f_93624_ = show;
            search.m_252865_(sx + 5);
            search.m_253211_(top + theme.frameThickness + theme.headerHeight + 4);
            search.m_93674_(Math.max(10, sideW - 10));
        }
    }

    // ----- lifecycle ---------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // Recreating the box would lose typed text, so the old value is carried over. Every text
        // change resets the sidebar scroll and rebuilds rows, which is what switches between tree
        // and search results.
        String old = search == null ? "" : search.m_94155_();
        search = new EditBox(f_96547_, 0, 0, 100, 12, Component.m_237115_("bookwright.gui.search"));
        search.m_94182_(false);
        search.m_94199_(100);
        search.m_257771_(Component.m_237115_("bookwright.gui.search").m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(old);
        search.m_94151_(s -> { sidebarScroll = 0; rebuildRows(); });
        m_7787_(search);
        layout();
    }

    @Override
    public void m_6574_(Minecraft mc, int width, int height) {
        // Recomputes the frame and page rectangles for the new width and height.
        super.m_6574_(mc, width, height);
        layout();
    }

    @Override
    public void m_86600_() {
        // Advances the tick counter behind time and checks the registry generation. Every 20th
        // call refreshes the sidebar so unread counts and lock states follow progress, but not
        // while the search box has text.
        ticks++;
        search.m_94120_();
        if (BookRegistry.generation() != generation) reloadBook();
        if (ticks % 20 == 0 && search.m_94155_().isEmpty()) rebuildRows();
    }

    /** Picks up registry reloads; keeps the page and scroll when possible. */
    private void reloadBook() {
        // The page is reopened without history; openView zeroes the scroll, so the previous target
        // is restored afterwards. If the book is no longer registered the screen closes instead.
        generation = BookRegistry.generation();
        Book fresh = BookRegistry.book(bookId);
        if (fresh == null) { m_7379_(); return; }
        book = fresh;
        theme = resolveTheme(book);
        float keep = targetScroll;
        openView(view, null, false);
        targetScroll = keep;
        scroll = keep;
    }

    // ----- rendering ---------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Order matters: time, theme and layout are set first because every draw helper reads
        // them, and hover fields are cleared so elements drawn this frame refill them before the
        // tooltip is drawn last, on top.
        time = ticks + partial;
        ActiveTheme.set(theme);
        layout();
        hoveredStack = ItemStack.f_41583_;
        hoveredText = null;
        int accent = accent();

        if (theme.dimBackground) m_280273_(g);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, color("overlay"));

        drawFrame(g, accent);
        drawEffects(g);
        drawHeader(g, mouseX, mouseY);
        if (sidebarVisible()) drawSidebar(g, mouseX, mouseY);
        drawPage(g, mouseX, mouseY);

        // The flash shows for 50 time units (2.5 seconds at the normal 20 ticks per second),
        // raised in z so it covers page content, centered over the page near the frame bottom.
        if (flash != null && time - flashTime < 50) {
            int fw = f_96547_.m_92852_(flash) + 12;
            int fx = pageX + (pageW - fw) / 2, fy = top + h - 26;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            Ui.panel(g, fx, fy, fw, 16, color("panel"), accent);
            g.m_280614_(f_96547_, flash, fx + 6, fy + 4, color("text"), false);
            g.m_280168_().m_85849_();
        }

        if (!hoveredStack.m_41619_()) {
            List<Component> tip = new ArrayList<>(m_280152_(f_96541_, hoveredStack));
            BookRegistry.ItemLink link = BookRegistry.linkFor(hoveredStack);
            // The open hint is left out when the item links to the entry already shown, matching
            // openItemEntry, which does nothing in that case.
            if (link != null && link.entry() != entry) {
                tip.add(Component.m_237110_("bookwright.gui.click_to_open", link.entry().displayTitle())
                    .m_130940_(ChatFormatting.AQUA));
            }
            if (JeiBridge.available() && BookwrightConfig.jeiIntegration()) {
                tip.add(Component.m_237115_("bookwright.gui.jei_hint").m_130940_(ChatFormatting.DARK_GRAY));
            }
            g.m_280677_(f_96547_, tip, hoveredStack.m_150921_(), mouseX, mouseY);
        } else if (hoveredText != null && !hoveredText.isEmpty()) {
            g.m_280666_(f_96547_, hoveredText, mouseX, mouseY);
        }
        // Key handlers run between frames and have no cursor hover of their own, so they use the
        // stack hovered during this frame.
        lastHoveredStack = hoveredStack;
    }

    private void drawFrame(GuiGraphics g, int accent) {
        // A background texture replaces the drawn frame; otherwise a 1-pixel outer border, the
        // frame color and a top-to-bottom gradient inset by frameThickness are filled.
        TextureSpec bg = theme.texture("background");
        int ft = theme.frameThickness;
        if (bg != null) {
            bg.draw(g, left, top, w, h);
        } else {
            g.m_280509_(left - 1, top - 1, left + w + 1, top + h + 1, color("frame_outer"));
            int frame = color("frame");
            if (theme.fxAccentFrame && !reducedMotion()) {
                // The pulse scales the frame color's alpha between 0.5 and 1.0 of its value.
                float pulse = (float) (0.75 + 0.25 * Math.sin(time * 0.05 * theme.fxSpeed));
                frame = Colors.setAlpha(frame, (frame >>> 24) / 255.0f * pulse);
            }
            g.m_280509_(left, top, left + w, top + h, frame);
            g.m_280024_(left + ft, top + ft, left + w - ft, top + h - ft,
                color("background_top"), color("background_bottom"));
        }
        TextureSpec page = theme.texture("page");
        if (page != null) {
            page.draw(g, pageX - theme.padding / 2, pageY - theme.padding / 2,
                pageW + theme.padding + 6, pageH + theme.padding / 2);
        }
    }

    /** Theme-driven animation layers over the content area inside the frame. */
    private void drawEffects(GuiGraphics g) {
        // Effect layers cover the area inside the frame; the motion ones are skipped or frozen
        // when reduced motion is on.
        int x1 = left + theme.frameThickness, y1 = top + theme.frameThickness;
        int x2 = left + w - theme.frameThickness, y2 = top + h - theme.frameThickness;
        boolean motion = !reducedMotion();
        float speed = theme.fxSpeed;
        if (theme.fxGrid) {
            int c = color("grid");
            if (c >>> 24 != 0) {
                int gs = theme.gridSize;
                // The grid offset wraps at one grid step, so the lines appear to drift endlessly;
                // for example gs = 16 and time * 0.25 * speed = 40 give an offset of 8. A fully
                // transparent grid color skips the grid.
                int off = motion ? (int) (time * 0.25f * speed) % gs : 0;
                for (int x = x1 + off; x < x2; x += gs) g.m_280509_(x, y1, x + 1, y2, c);
                for (int y = y1 + off; y < y2; y += gs) g.m_280509_(x1, y, x2, y + 1, c);
            }
        }
        if (theme.fxStars) {
            int c = color("stars");
            long seed = bookId.hashCode();
            for (int i = 0; i < theme.starCount; i++) {
                // Tiny deterministic LCG seeded by the book id, so star positions stay fixed.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                int sx = x1 + (int) ((seed >>> 33) % Math.max(1, x2 - x1));
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                int sy = y1 + (int) ((seed >>> 33) % Math.max(1, y2 - y1));
                // Twinkle alpha cycles between 0 and 1 with a per-star phase of i * 1.7; with
                // reduced motion it stays at 0.6, then everything is scaled by 0.8.
                float tw = motion ? (float) (0.5 + 0.5 * Math.sin(time * 0.06 * speed + i * 1.7)) : 0.6f;
                g.m_280509_(sx, sy, sx + 1, sy + 1, Colors.setAlpha(c, (c >>> 24) / 255.0f * tw * 0.8f));
            }
        }
        if (theme.fxSweep && motion) {
            int c = color("sweep");
            int span = y2 - y1;
            // The band is 30 rows tall and travels from 30 rows above the area to 30 below; its
            // alpha peaks at 0.05 on the middle row (i = 15) and falls to 0 at the edges. Rows
            // outside the area are skipped.
            int pos = (int) (time * 0.6f * speed % (span + 60)) - 30;
            for (int i = 0; i < 30; i++) {
                int y = y1 + pos + i;
                if (y < y1 || y >= y2) continue;
                float a = (1.0f - Math.abs(i - 15) / 15.0f) * 0.05f;
                g.m_280509_(x1, y, x2, y + 1, Colors.setAlpha(c, a));
            }
        }
        if (theme.fxScanline && motion) {
            int c = color("scanline");
            // A single line that wraps from top to bottom at 1.4 pixels per time unit times the
            // theme speed.
            int y = y1 + (int) (time * 1.4f * speed % Math.max(1, y2 - y1));
            g.m_280509_(x1, y, x2, y + 1, Colors.setAlpha(c, 0.05f));
        }
    }

    private Style titleStyle() {
        // Heading font when the theme sets one, otherwise the body style.
        return theme.headingFont != null ? Style.f_131099_.m_131150_(theme.headingFont) : baseStyle();
    }

    // ----- header ------------------------------------------------------------------

    /** Glyph per header button id. */
    private static final String[] HEADER_GLYPHS = { "✕", "□", "★", "⌂", "›", "‹", "≡", "⟳", "⚠" };

    /**
     * Each int[] holds id, x, y and size, and the id indexes HEADER_GLYPHS. Buttons 0 to 5 are
     * laid out right to left from the frame's right edge (close at the far right), skipping
     * bookmark when bookmarks are off or on the problems page; dev mode adds problems and reload
     * further left after a 4-pixel gap, and the sidebar toggle sits alone at the left edge.
     */
    private List<int[]> headerButtons() {
        List<int[]> out = new ArrayList<>(); // id, x, y, size
        int size = 14;
        int y = top + theme.frameThickness + (theme.headerHeight - size) / 2;
        int x = left + w - theme.frameThickness - 4 - size;
        int[] order = { 0, 1, 2, 3, 4, 5 };
        for (int id : order) {
            if (id == 2 && (!book.bookmarksEnabled() || view.equals("problems"))) continue;
            out.add(new int[] { id, x, y, size });
            x -= size + 2;
        }
        if (BookwrightConfig.devMode()) {
            x -= 4;
            out.add(new int[] { 8, x, y, size });
            x -= size + 2;
            out.add(new int[] { 7, x, y, size });
        }
        if (theme.showSidebar) out.add(new int[] { 6, left + theme.frameThickness + 4, y, size });
        return out;
    }

    private Component headerTooltip(int id) {
        // Any id other than 0 to 7 falls to the problems label, which carries the book's
        // diagnostic count.
        return switch (id) {
            case 0 -> Component.m_237115_("bookwright.gui.close");
            case 1 -> Component.m_237115_("bookwright.gui.fullscreen");
            case 2 -> Component.m_237115_(Progress.get().isBookmarked(book.id(), view)
                ? "bookwright.gui.unbookmark" : "bookwright.gui.bookmark");
            case 3 -> Component.m_237115_("bookwright.gui.home");
            case 4 -> Component.m_237115_("bookwright.gui.forward");
            case 5 -> Component.m_237115_("bookwright.gui.back");
            case 6 -> Component.m_237115_("bookwright.gui.sidebar");
            case 7 -> Component.m_237115_("bookwright.gui.reload");
            default -> Component.m_237110_("bookwright.gui.problems", Diagnostics.forBook(book.id()).size());
        };
    }

    private boolean headerEnabled(int id) {
        // Back, forward and home are disabled when they would do nothing; the click handler
        // ignores disabled buttons.
        return switch (id) {
            case 5 -> !back.isEmpty();
            case 4 -> !forward.isEmpty();
            case 3 -> !view.equals("landing");
            default -> true;
        };
    }

    private void drawHeader(GuiGraphics g, int mx, int my) {
        int x1 = left + theme.frameThickness, y1 = top + theme.frameThickness;
        int x2 = left + w - theme.frameThickness, y2 = y1 + theme.headerHeight;
        TextureSpec tex = theme.texture("header");
        if (tex != null) tex.draw(g, x1, y1, x2 - x1, y2 - y1);
        else {
            g.m_280509_(x1, y1, x2, y2, color("header"));
            g.m_280509_(x1, y2 - 1, x2, y2, color("header_line"));
        }
        int tx = x1 + 6;
        if (theme.showSidebar) tx += 18; // space for the sidebar toggle on the left
        if (theme.showHeaderIcon) {
            book.icon().render(g, tx, y1 + (theme.headerHeight - 16) / 2, 16, time);
            tx += 20;
        }
        List<int[]> buttons = headerButtons();
        // Title and breadcrumb share the space left of the buttons.
        int rightLimit = x2;
        // rightLimit is the leftmost right-side button, so the title and breadcrumb stay clear of
        // them; the sidebar toggle on the left is excluded.
        for (int[] b : buttons) if (b[0] != 6) rightLimit = Math.min(rightLimit, b[1]);
        int ty = y1 + (theme.headerHeight - 8) / 2;
        Component title = Component.m_237113_(book.name()).m_130948_(titleStyle());
        int maxTitle = rightLimit - tx - 8;
        // With a breadcrumb the title gets at most half the free width, and the breadcrumb takes
        // the rest after a 6-pixel gap.
        if (theme.showBreadcrumb && !view.equals("landing")) {
            String crumb = breadcrumb();
            int tw = Math.min(f_96547_.m_92852_(title), maxTitle / 2);
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, title.getString(), tw), tx, ty, color("title"), theme.titleShadow);
            int cx = tx + tw + 6;
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, "› " + crumb, rightLimit - cx - 6), cx, ty,
                color("breadcrumb"), false);
        } else {
            g.m_280614_(f_96547_, Component.m_237113_(Ui.ellipsize(f_96547_, book.name(), maxTitle)).m_130948_(titleStyle()),
                tx, ty, color("title"), theme.titleShadow);
        }
        for (int[] b : buttons) {
            int id = b[0];
            boolean enabled = headerEnabled(id);
            String glyph = HEADER_GLYPHS[id];
            if (id == 2) glyph = Progress.get().isBookmarked(book.id(), view) ? "★" : "☆";
            boolean active = (id == 1 && fullscreen) || (id == 6 && !sidebarHidden);
            boolean hover = Ui.button(this, g, b[1], b[2], b[3], b[3],
                Component.m_237113_(glyph), enabled, active, mx, my);
            if (id == 8) {
                int errors = Diagnostics.count(book.id(), Diagnostics.Severity.WARNING);
                if (errors > 0) {
                    // Warning count badge on the button's top-right corner.
                    String n = errors > 99 ? "99+" : String.valueOf(errors);
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(0, 0, 200);
                    g.m_280509_(b[1] + b[3] - 4, b[2] - 3, b[1] + b[3] - 4 + f_96547_.m_92895_(n) + 2,
                        b[2] + 6, color("error"));
                    g.m_280056_(f_96547_, n, b[1] + b[3] - 3, b[2] - 2, 0xFFFFFFFF, false);
                    g.m_280168_().m_85849_();
                }
            }
            // Tooltip is stored in hoveredText and drawn at the end of the frame.
            if (hover) hoveredText = List.of(headerTooltip(id));
        }
    }

    /** "Parent › Child › Entry" path of the current page, locked pieces as "???". */
    private String breadcrumb() {
        // Example: an entry in category B under A gives "A › B › <entry title>". Locked ancestors
        // show as "???", and a locked entry keeps its title only with the LOCKED display. On a
        // category page the chain ends with that category itself.
        List<String> parts = new ArrayList<>();
        Category c = entry != null ? entry.category() : category;
        for (Category p = c; p != null; p = p.parent())
            parts.add(0, p.isUnlocked() ? p.title() : "???");
        if (entry != null) parts.add(entry.isUnlocked() || entry.lockedDisplay() == LockDisplay.LOCKED
            ? entry.displayTitle() : "???");
        if (view.equals("problems")) parts.add(Component.m_237115_("bookwright.gui.problems_title").getString());
        return String.join(" › ", parts);
    }

    // ----- sidebar -----------------------------------------------------------------

    private void drawSidebar(GuiGraphics g, int mx, int my) {
        // The sidebar runs from below the header to the frame bottom; a texture replaces the fill
        // and the right-hand divider line.
        int x1 = sidebarX(), sw = sidebarW();
        int y1 = top + theme.frameThickness + theme.headerHeight, y2 = top + h - theme.frameThickness;
        TextureSpec tex = theme.texture("sidebar");
        if (tex != null) tex.draw(g, x1, y1, sw, y2 - y1);
        else {
            g.m_280509_(x1, y1, x1 + sw, y2, color("sidebar"));
            g.m_280509_(x1 + sw - 1, y1, x1 + sw, y2, color("sidebar_line"));
        }
        // Search field with its border and background.
        if (search.f_93624_) {
            int sx = search.m_252754_() - 3, sy = search.m_252907_() - 3;
            g.m_280509_(sx, sy, sx + search.m_5711_() + 6, sy + 14, color("search_border"));
            g.m_280509_(sx + 1, sy + 1, sx + search.m_5711_() + 5, sy + 13, color("search_background"));
            search.m_94202_(color("search_text"));
            search.m_88315_(g, mx, my, 0);
        }
        int top = rowsTop(), bottom = rowsBottom();
        // Overflow is the rows' total height minus the visible list height, for example 20 rows
        // (240 pixels) in a 120-pixel list allow 120 pixels of scroll.
        int maxScroll = Math.max(0, rows.size() * ROW - (bottom - top));
        sidebarScroll = Math.max(0, Math.min(maxScroll, sidebarScroll));
        // Rows are clipped to the list area so partly scrolled rows don't spill over the search
        // box or frame.
        g.m_280588_(x1, top, x1 + sw - 1, bottom);
        int y = top - (int) sidebarScroll;
        boolean mouseIn = Ui.inside(mx, my, x1, top, sw, bottom - top);
        if (rows.isEmpty() && !search.m_94155_().isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("bookwright.gui.no_results"),
                x1 + 6, top + 4, color("text_muted"), false);
        }
        for (Row row : rows) {
            // Only rows overlapping the list are drawn, but y advances for every row; a row counts
            // as hovered only when the cursor is also inside the list.
            if (y + ROW >= top && y < bottom) {
                drawRow(g, row, x1, y, sw - 1, mouseIn && my >= y && my < y + ROW, mx, my);
            }
            y += ROW;
        }
        g.m_280618_();
        if (maxScroll > 0) { // scrollbar
            int track = bottom - top;
            // Example: a 120-pixel track with 240 pixels of rows gives a 60-pixel thumb, never
            // smaller than 10.
            int thumb = Math.max(10, track * track / (rows.size() * ROW));
            int ty = top + (int) ((track - thumb) * (sidebarScroll / maxScroll));
            g.m_280509_(x1 + sw - 3, ty, x1 + sw - 1, ty + thumb, color("scrollbar"));
        }
    }

    private int sidebarX() { return left + theme.frameThickness; }
    private int sidebarW() { return sidebarVisible() ? Math.min(theme.sidebarWidth, w / 3) : 0; }
    /**
     * Rows begin 3 pixels below the header, plus 17 more when the search box is visible; the click
     * and wheel handlers use the same bounds.
     */
    private int rowsTop() {
        int y = top + theme.frameThickness + theme.headerHeight + 3;
        if (search != null && search.f_93624_) y += 17;
        return y;
    }
    private int rowsBottom() { return top + h - theme.frameThickness - 3; }

    private void drawRow(GuiGraphics g, Row row, int x, int y, int width, boolean hover, int mx, int my) {
        int textY = y + 2;
        boolean icons = theme.sidebarIcons;
        // Rows are drawn by type; the header, bookmark and category branches return early, so
        // whatever reaches the end is an entry row.
        if (row instanceof HeaderRow hr) {
            if (!hr.label().getString().isEmpty()) {
                g.m_280614_(f_96547_, hr.label(), x + 5, textY, color("text_muted"), false);
            } else {
                g.m_280509_(x + 5, y + 6, x + width - 5, y + 7, color("sidebar_line"));
            }
            return;
        }
        if (row instanceof BookmarkRow br) {
            // A bookmark is highlighted when its view string equals the current view exactly.
            boolean selected = br.view().equals(view);
            if (selected) g.m_280509_(x, y, x + width, y + ROW, color("entry_selected_background"));
            else if (hover) g.m_280509_(x, y, x + width, y + ROW, color("entry_hover_background"));
            Ui.ribbon(g, x + 4, y + 2, color("bookmark"));
            int tx = x + 13;
            if (icons) { resolveIcon(br.view()).render(g, tx, y + 1, 10, time); tx += 12; }
            Component t = resolveTitle(br.view());
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, t == null ? "?" : t.getString(), width - (tx - x) - 3),
                tx, textY, selected ? color("entry_selected") : hover ? color("entry_hover") : color("entry"), false);
            return;
        }
        if (row instanceof CategoryRow cr) {
            Category c = cr.category();
            // Selection compares by identity with the current category object.
            boolean selected = category == c;
            if (selected) g.m_280509_(x, y, x + width, y + ROW, color("entry_selected_background"));
            else if (hover) g.m_280509_(x, y, x + width, y + ROW, color("category_hover"));
            else if (cr.depth() == 0) g.m_280509_(x, y, x + width, y + ROW, color("category_background"));
            int tx = x + 3 + cr.depth() * 8;
            boolean locked = !c.isUnlocked();
            // Locked categories get a blank instead of an arrow, since addCategory never expands
            // them.
            g.m_280056_(f_96547_, locked ? " " : (expanded.contains(c.id) ? "▾" : "▸"), tx, textY, color("category"), false);
            tx += 8;
            if (locked) {
                Ui.lock(g, tx + 1, y + 2, color("lock"));
                tx += 11;
            } else if (icons) {
                c.icon().render(g, tx, y + 1, 10, time);
                tx += 12;
            }
            Component title = locked && c.lockedDisplay() == LockDisplay.OBFUSCATED
                ? Component.m_237113_(c.title()).m_130940_(ChatFormatting.OBFUSCATED) : Component.m_237113_(c.title());
            // The unread badge shows only when reading is tracked and the category is unlocked;
            // the title's width budget shrinks by the badge width plus 6.
            int unread = book.trackReading() && !locked ? c.unreadCount() : 0;
            String badge = unread > 0 ? String.valueOf(unread) : null;
            int avail = width - (tx - x) - 4 - (badge == null ? 0 : f_96547_.m_92895_(badge) + 6);
            g.m_280614_(f_96547_, Component.m_237113_(Ui.ellipsize(f_96547_, title.getString(), avail)).m_130948_(title.m_7383_()),
                tx, textY, locked ? color("entry_locked") : color("category"), false);
            if (badge != null) { // unread count badge
                int bw = f_96547_.m_92895_(badge) + 4, bx = x + width - bw - 3;
                g.m_280509_(bx, y + 2, bx + bw, y + 10, Colors.setAlpha(color("unread"), 0.3f));
                g.m_280056_(f_96547_, badge, bx + 2, y + 2, color("unread"), false);
            }
            if (hover && locked) hoveredText = lockTooltip(c.lockHint());
            return;
        }
        // Entry row.
        EntryRow er = (EntryRow) row;
        Entry e = er.entry();
        boolean selected = entry == e;
        if (selected) {
            g.m_280509_(x, y, x + width, y + ROW, color("entry_selected_background"));
            g.m_280509_(x, y, x + 1, y + ROW, e.accent()); // accent strip
        } else if (hover) {
            g.m_280509_(x, y, x + width, y + ROW, color("entry_hover_background"));
        }
        // Nested entries get 2 extra pixels so they sit past the parent's arrow column.
        int tx = x + 3 + er.depth() * 8 + (er.depth() > 0 ? 2 : 0);
        boolean locked = !e.isUnlocked();
        if (locked) {
            Ui.lock(g, tx + 1, y + 2, color("lock"));
            tx += 11;
        } else if (icons) {
            e.icon().render(g, tx, y + 1, 10, time);
            tx += 12;
        }
        Component title = locked && e.lockedDisplay() == LockDisplay.OBFUSCATED
            ? Component.m_237113_(e.displayTitle()).m_130940_(ChatFormatting.OBFUSCATED)
            : Component.m_237113_(e.displayTitle());
        boolean unread = e.isUnread();
        String suffix = er.showCategory() && e.category() != null ? "  " + e.category().title() : "";
        int avail = width - (tx - x) - 4 - (unread ? 6 : 0);
        String shown = Ui.ellipsize(f_96547_, title.getString(), avail);
        int c = locked ? color("entry_locked") : selected ? color("entry_selected")
            : hover ? color("entry_hover") : color("entry");
        g.m_280614_(f_96547_, Component.m_237113_(shown).m_130948_(title.m_7383_()), tx, textY, c, false);
        // The category suffix of a search result is drawn only when at least 10 pixels remain
        // after the title.
        if (!suffix.isEmpty() && f_96547_.m_92895_(shown) < avail - 10) {
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, suffix, avail - f_96547_.m_92895_(shown)),
                tx + f_96547_.m_92895_(shown), textY, color("text_muted"), false);
        }
        if (unread) Ui.dot(g, x + width - 7, y + 4, color("unread"));
        if (hover) {
            if (locked) hoveredText = lockTooltip(e.lockHint());
            else if (f_96547_.m_92852_(title) > avail || (e.description() != null && !e.description().isEmpty())) {
                List<Component> tip = new ArrayList<>();
                tip.add(title);
                if (e.description() != null && !e.description().isEmpty())
                    tip.add(Component.m_237113_(e.description()).m_130940_(ChatFormatting.GRAY));
                hoveredText = tip;
            }
        }
    }

    private List<Component> lockTooltip(String hint) {
        // Gold locked label followed by each line of the hint, split on newlines; an empty or null
        // hint gives only the label.
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237115_("bookwright.locked").m_130940_(ChatFormatting.GOLD));
        if (hint != null && !hint.isEmpty()) {
            for (String line : hint.split("\n"))
                tip.add(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
        }
        return tip;
    }

    // ----- page --------------------------------------------------------------------

    private int contentHeight() { return Flow.height(this, elements, pageW) + 8; }

    /**
     * Content height from Flow plus 8 pixels of bottom padding, minus the page height, floored at
     * 0.
     */
    private float maxScroll() { return Math.max(0, contentHeight() - pageH); }

    private void drawPage(GuiGraphics g, int mouseX, int mouseY) {
        // An anchor Flow can't find gives a negative offset and is dropped, leaving the scroll
        // where it was. Without smooth scrolling the jump is immediate.
        if (pendingAnchor != null) {
            int off = Flow.anchor(this, elements, pendingAnchor, pageW);
            if (off >= 0) {
                targetScroll = Math.min(maxScroll(), off);
                if (!BookwrightConfig.smoothScroll()) scroll = targetScroll;
            }
            pendingAnchor = null;
        }
        float max = maxScroll();
        targetScroll = Math.max(0, Math.min(max, targetScroll));
        if (BookwrightConfig.smoothScroll() && !reducedMotion()) {
            // Eases 40% of the remaining distance each frame: from 0 to 100 it goes 40, 64, 78.4
            // and so on, and snaps once within half a pixel.
            scroll += (targetScroll - scroll) * 0.4f;
            if (Math.abs(targetScroll - scroll) < 0.5f) scroll = targetScroll;
        } else scroll = targetScroll;

        // Page slide animation after navigation (content slides in from the right).
        int slide = 0;
        if (theme.fxSlide && !reducedMotion()) {
            // The offset falls off quadratically over 6 time units: 24 pixels right after
            // navigation, 6 at 3 units, 0 from 6 on.
            float p = Math.min(1.0f, (time - navTime) / 6.0f);
            slide = Math.round((1.0f - p) * (1.0f - p) * 24);
        }

        if (entry != null && entry.background() != null) {
            entry.background().draw(g, pageX - theme.padding / 2, pageY - theme.padding / 2,
                pageW + theme.padding + 6, pageH + theme.padding / 2);
        }
        boolean inside = Ui.inside(mouseX, mouseY, pageX - 2, pageY, pageW + 4, pageH);
        // Elements get far-off coordinates when the cursor is outside the page, so none of them
        // reports hover.
        int mx = inside ? mouseX : OFF;
        int my = inside ? mouseY : OFF;
        g.m_280588_(pageX - 2, pageY, pageX + pageW + 2, pageY + pageH);
        int y = pageY - Math.round(scroll);
        int x = pageX + slide;
        for (BookElement e : elements) {
            int eh = e.height(this, pageW);
            // Only elements overlapping the visible area are rendered, but every height is summed
            // to place the next one; an element that throws is replaced by an error line instead
            // of breaking the frame.
            if (y + eh >= pageY && y < pageY + pageH) {
                try { e.render(this, g, x, y, pageW, mx, my); }
                catch (Exception ex) { g.m_280056_(f_96547_, "Render error: " + ex, x, y, color("error"), false); }
            }
            y += eh;
        }
        g.m_280618_();

        if (max > 0) { // scrollbar + fade edges
            int sx = pageX + pageW + 3, track = pageH;
            // The thumb is the visible fraction of the content: pageH 200 and max 200 give a
            // 100-pixel thumb, at least 14. Fades at the top and bottom appear only when there is
            // content beyond that edge.
            int thumb = Math.max(14, (int) (track * (pageH / (pageH + max))));
            int ty = pageY + (int) ((track - thumb) * (scroll / max));
            g.m_280509_(sx, pageY, sx + 3, pageY + track, color("scrollbar_track"));
            g.m_280509_(sx, ty, sx + 3, ty + thumb, color("scrollbar"));
            if (scroll > 1) g.m_280024_(pageX - 2, pageY, pageX + pageW + 2, pageY + 6,
                Colors.setAlpha(color("background_top"), 0.8f), 0);
            if (scroll < max - 1) g.m_280024_(pageX - 2, pageY + pageH - 6, pageX + pageW + 2, pageY + pageH,
                0, Colors.setAlpha(color("background_bottom"), 0.8f));
        }
    }

    // ----- input -------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Layout is recomputed so hit tests match the current window size. Targets are tried in
        // order: header buttons, search box, sidebar rows, page scrollbar, page body, and the
        // first hit consumes the click.
        layout();
        for (int[] b : headerButtons()) {
            if (Ui.inside(mx, my, b[1], b[2], b[3], b[3]) && headerEnabled(b[0])) {
                playClick();
                headerAction(b[0]);
                return true;
            }
        }
        if (search.f_93624_ && Ui.inside(mx, my, search.m_252754_() - 3, search.m_252907_() - 3, search.m_5711_() + 6, 14)) {
            search.m_93692_(true);
            m_7522_(search);
            // A right click on the search box clears it before the click is passed on.
            if (button == 1) search.m_94144_("");
            search.m_6375_(mx, my, 0); // EditBox handles its own clicks
            return true;
        }
        // A click past the header that misses the search box takes focus away from it.
        search.m_93692_(false);
        if (sidebarVisible() && Ui.inside(mx, my, sidebarX(), rowsTop(), sidebarW(), rowsBottom() - rowsTop())) {
            // Example: a click 30 pixels below rowsTop with the sidebar scrolled 24 pixels gives
            // (30 + 24) / 12 = row 4; clicks below the last row are not consumed.
            int index = (int) ((my - rowsTop() + sidebarScroll) / ROW);
            if (index >= 0 && index < rows.size()) {
                clickRow(rows.get(index), mx, button);
                return true;
            }
            return false;
        }
        // Page scrollbar drag / page press.
        int sx = pageX + pageW + 3;
        if (maxScroll() > 0 && Ui.inside(mx, my, sx - 1, pageY, 5, pageH)) {
            draggingScrollbar = true;
            scrollToMouse(my);
            return true;
        }
        if (Ui.inside(mx, my, pageX - 2, pageY, pageW + 4, pageH)) {
            // Extra mouse buttons 3 and 4 go back and forward in history.
            if (button == 3) {
                goBack();
                return true;
            }
            if (button == 4) {
                goForward();
                return true;
            }
            // Flow gets the page origin shifted by the scroll; the index it returns becomes the
            // drag target.
            activeElement = Flow.click(this, elements, mx, my, button, pageX, pageY - Math.round(scroll), pageW);
            if (activeElement >= 0) return true;
            // Otherwise a left click on an item hovered last frame opens its linked entry; failing
            // that, a left press starts dragging the page.
            if (!lastHoveredStack.m_41619_() && button == 0 && openItemEntry(lastHoveredStack)) return true;
            draggingPage = button == 0;
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    private void clickRow(Row row, double mx, int button) {
        if (row instanceof BookmarkRow br) {
            if (button == 1) { // right click removes
                Progress.get().toggleBookmark(book.id(), br.view());
                rebuildRows();
                return;
            }
            playClick();
            openView(br.view(), null, true);
        } else if (row instanceof CategoryRow cr) {
            Category c = cr.category();
            // Locked categories always open their lock page. Otherwise a click left of arrowX + 9
            // or a right click toggles expansion, and a left click on the title opens the
            // category, or toggles it when it is already the open page.
            int arrowX = sidebarX() + 3 + cr.depth() * 8;
            playClick();
            if (!c.isUnlocked()) { openView("category:" + c.id, null, true); return; }
            if (mx < arrowX + 9 || button == 1) {
                // remove returns false when the id was absent, so this flips membership.
                if (!expanded.remove(c.id)) expanded.add(c.id);
                rebuildRows();
            } else if (category != c) {
                openView("category:" + c.id, null, true);
            } else {
                if (!expanded.remove(c.id)) expanded.add(c.id);
                rebuildRows();
            }
        } else if (row instanceof EntryRow er) {
            playClick();
            openView(viewOf(er.entry()), null, true);
        }
    }

    private void headerAction(int id) {
        switch (id) {
            case 0 -> m_7379_();
            case 1 -> { fullscreen = !fullscreen; layout(); }
            case 2 -> {
                // The bookmark is the current view string, anchors excluded, and the flash reports
                // the new state.
                boolean on = Progress.get().toggleBookmark(book.id(), view);
                playSound("bookmark");
                showFlash(Component.m_237115_(on ? "bookwright.gui.bookmarked" : "bookwright.gui.unbookmarked"));
                rebuildRows();
            }
            case 3 -> openView("landing", null, true);
            case 4 -> goForward();
            case 5 -> goBack();
            case 6 -> { sidebarHidden = !sidebarHidden; layout(); }
            case 7 -> {
                // The reload bumps the registry generation, which the next tick picks up through
                // reloadBook.
                BookRegistry.reload();
                showFlash(Component.m_237110_("bookwright.gui.reloaded", Diagnostics.forBook(book.id()).size()));
            }
            case 8 -> openView("problems", null, true);
            default -> {}
        }
    }

    private void goBack() {
        // The current page goes onto forward before leaving. openView runs without history so the
        // stacks are not touched again, and the stored scroll is applied after openView zeroes it.
        if (back.isEmpty()) return;
        HistoryItem item = back.pop();
        forward.push(new HistoryItem(view, targetScroll));
        openView(item.view(), null, false);
        scroll = targetScroll = item.scroll();
    }

    private void goForward() {
        // Mirror of goBack with the two stacks swapped.
        if (forward.isEmpty()) return;
        HistoryItem item = forward.pop();
        back.push(new HistoryItem(view, targetScroll));
        openView(item.view(), null, false);
        scroll = targetScroll = item.scroll();
    }

    private void scrollToMouse(double my) {
        // Centers the thumb on the cursor: f is the cursor's position along the track minus one
        // thumb. Example: track 200, thumb 100, max 200 and a cursor 100 below pageY give f = 0.5
        // and scroll 100. Both scroll values are set, so there is no easing.
        float max = maxScroll();
        int track = pageH;
        int thumb = Math.max(14, (int) (track * (pageH / (pageH + max))));
        float f = (float) ((my - pageY - thumb / 2.0) / Math.max(1, track - thumb));
        targetScroll = scroll = Math.max(0, Math.min(max, f * max));
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Priority: scrollbar drag, then the element that took the press, then page dragging,
        // where content follows the cursor (dragging down shows earlier content).
        if (draggingScrollbar) { scrollToMouse(my); return true; }
        if (activeElement >= 0 && Flow.drag(this, elements, activeElement, mx, my, button, dx, dy,
            pageX, pageY - Math.round(scroll), pageW)) return true;
        if (draggingPage) {
            targetScroll = scroll = Math.max(0, Math.min(maxScroll(), scroll - (float) dy));
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Ends every kind of drag; the element index goes back to -1.
        draggingScrollbar = false;
        draggingPage = false;
        activeElement = -1;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The sidebar moves three rows per wheel step; drawSidebar clamps the result on the next
        // frame.
        if (sidebarVisible() && Ui.inside(mx, my, sidebarX(), rowsTop(), sidebarW(), rowsBottom() - rowsTop())) {
            sidebarScroll -= (float) (delta * ROW * 3);
            return true;
        }
        if (Ui.inside(mx, my, pageX - 2, pageY, pageW + 4, pageH)) {
            // The hovered element may consume the wheel; otherwise the page scrolls.
            if (Flow.scroll(this, elements, mx, my, delta, pageX, pageY - Math.round(scroll), pageW)) return true;
            // Without an element consuming it, the page moves 20 pixels times the configured speed
            // per wheel step, clamped at once.
            targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll - (float) delta * 20 * BookwrightConfig.scrollSpeed()));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While search has focus: Escape clears the text first and removes focus on a second
        // press, Enter opens the first entry row, Down moves focus out, and other keys go to the
        // box.
        if (search.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                if (!search.m_94155_().isEmpty()) search.m_94144_("");
                else search.m_93692_(false);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter takes the first EntryRow, which with search text is the top result; with
                // no entry rows it still consumes the key.
                for (Row r : rows) if (r instanceof EntryRow er) {
                    openView(viewOf(er.entry()), null, true);
                    search.m_93692_(false);
                    return true;
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_DOWN) { search.m_93692_(false); return true; }
            return search.m_7933_(key, scan, mods) || search.m_94204_();
        }
        // Interactive element key actions.
        double mx = f_96541_.f_91067_.m_91589_() * this.f_96543_
            / f_96541_.m_91268_().m_85443_();
        double my = f_96541_.f_91067_.m_91594_() * this.f_96544_
            / f_96541_.m_91268_().m_85444_();
        if (Ui.inside(mx, my, pageX, pageY, pageW, pageH)
            && Flow.key(this, elements, key, scan, mods, mx, my, pageX, pageY - Math.round(scroll), pageW)) {
            return true;
        }
        // Key actions over a hovered item.
        if (!lastHoveredStack.m_41619_()) {
            if (JeiBridge.available() && BookwrightConfig.jeiIntegration()) {
                if (key == GLFW.GLFW_KEY_R && JeiBridge.showRecipes(lastHoveredStack)) return true;
                if (key == GLFW.GLFW_KEY_U && JeiBridge.showUses(lastHoveredStack)) return true;
            }
            if (ClientKeys.OPEN.m_90832_(key, scan) && openItemEntry(lastHoveredStack)) return true;
        }
        boolean ctrl = m_96637_();
        // Ctrl+F or a plain slash focuses search, only when the box is visible.
        if ((ctrl && key == GLFW.GLFW_KEY_F) || (key == GLFW.GLFW_KEY_SLASH && !ctrl)) {
            if (search.f_93624_) { m_7522_(search); search.m_93692_(true); return true; }
        }
        if (ctrl && key == GLFW.GLFW_KEY_B && book.bookmarksEnabled()) {
            headerAction(2);
            return true;
        }
        // Backspace or Alt+Left goes back, Alt+Right forward.
        if (key == GLFW.GLFW_KEY_BACKSPACE || (m_96639_() && key == GLFW.GLFW_KEY_LEFT)) {
            goBack();
            return true;
        }
        if (m_96639_() && key == GLFW.GLFW_KEY_RIGHT) {
            goForward();
            return true;
        }
        // Plain arrows move to the previous or next readable entry; when there is none they fall
        // through to the switch, where they reach the default branch.
        if (key == GLFW.GLFW_KEY_LEFT && !m_96639_()) {
            Entry p = neighbour(-1);
            if (p != null) { openView(viewOf(p), null, true); return true; }
        }
        if (key == GLFW.GLFW_KEY_RIGHT && !m_96639_()) {
            Entry n = neighbour(1);
            if (n != null) { openView(viewOf(n), null, true); return true; }
        }
        float step = 20 * BookwrightConfig.scrollSpeed();
        switch (key) {
            // Page keys and Space move by a page minus 20 pixels of overlap; Ctrl+Home opens the
            // landing page, plain Home scrolls to the top.
            case GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_SPACE -> targetScroll += pageH - 20;
            case GLFW.GLFW_KEY_PAGE_UP -> targetScroll -= pageH - 20;
            case GLFW.GLFW_KEY_DOWN -> targetScroll += step;
            case GLFW.GLFW_KEY_UP -> targetScroll -= step;
            case GLFW.GLFW_KEY_HOME -> { if (ctrl) openView("landing", null, true); else targetScroll = 0; }
            case GLFW.GLFW_KEY_END -> targetScroll = maxScroll();
            case GLFW.GLFW_KEY_F5 -> { if (BookwrightConfig.devMode()) headerAction(7); }
            default -> {
                // The open key closes the book, except on the landing page or over an item.
                if (ClientKeys.OPEN.m_90832_(key, scan) && !view.equals("landing") && lastHoveredStack.m_41619_()) {
                    m_7379_();
                    return true;
                }
                // A key mapping from the game options also closes the book.
                if (f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
                    m_7379_();
                    return true;
                }
                return super.m_7933_(key, scan, mods);
            }
        }
        // Every scroll key ends here, clamping the target into range.
        targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll));
        return true;
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Typed characters go to the search box only while it has focus.
        if (search.m_93696_()) return search.m_5534_(c, mods);
        return super.m_5534_(c, mods);
    }

    @Override
    public boolean m_7043_() {
        // The framework reads the theme's pauseGame flag here.
        return theme.pauseGame;
    }

    @Override
    public void m_7861_() {
        // Stores the current page's scroll and saves progress if it changed, before the base
        // handling runs.
        saveScroll();
        Progress.get().saveIfDirty();
        super.m_7861_();
    }

    // ----- actions, services -------------------------------------------------------

    /** Short-lived feedback message above the page. */
    private void showFlash(Component c) {
        flash = c;
        flashTime = time;
    }

    @Override
    public void navigate(String raw) {
        // Entry links resolve in the current entry's namespace and fall back to a category of that
        // name, else flash an error; a link to the shown entry with an anchor only scrolls,
        // without a history item.
        Link link = Link.parse(raw);
        switch (link.type()) {
            case ENTRY -> {
                Entry e = link.target().isEmpty() ? entry
                    : book.findEntry(link.target(), entry != null ? entry.id.m_135827_() : book.id().m_135827_());
                if (e == null) {
                    Category c = book.findCategory(link.target(), book.id().m_135827_());
                    if (c != null) { openView("category:" + c.id, null, true); return; }
                    showFlash(Component.m_237110_("bookwright.gui.unknown_link", raw).m_130940_(ChatFormatting.RED));
                    return;
                }
                if (e == entry && link.anchor() != null) { pendingAnchor = link.anchor(); return; }
                openView(viewOf(e), link.anchor(), true);
                // The theme's flip sound plays only when the entry has no open sound of its own,
                // which plays instead.
                playSound(e.openSound() != null ? null : "flip");
                if (e.openSound() != null) f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvent.m_262824_(e.openSound()), 1));
            }
            case ANCHOR -> pendingAnchor = link.anchor();
            case CATEGORY -> {
                Category c = book.findCategory(link.target(), book.id().m_135827_());
                if (c == null) { showFlash(Component.m_237110_("bookwright.gui.unknown_link", raw).m_130940_(ChatFormatting.RED)); return; }
                openView("category:" + c.id, null, true);
            }
            case LANDING -> openView("landing", null, true);
            case BOOK -> {
                // The scroll is stored before open replaces this screen; the anchor is re-attached
                // to the target view.
                saveScroll();
                String target = link.target().isEmpty() ? null : link.target() + (link.anchor() == null ? "" : "#" + link.anchor());
                open(link.book(), target);
            }
            case ITEM -> {
                ItemStack stack = ItemSpec.parse(link.target()).first();
                if (!openItemEntry(stack)) showFlash(Component.m_237110_("bookwright.gui.no_entry", stack.m_41786_()));
            }
            case URL -> {
                String url = link.target();
                // URLs go through a confirmation screen that returns to this book either way; the
                // URL is opened only when confirmed.
                f_96541_.m_91152_(new ConfirmLinkScreen(ok -> {
                    if (ok) Util.m_137581_().m_137646_(url);
                    f_96541_.m_91152_(this);
                }, url, true));
            }
            case COMMAND -> {
                // Books must allow commands; a leading slash is stripped before sending.
                if (!book.allowCommands()) {
                    showFlash(Component.m_237115_("bookwright.gui.commands_disabled").m_130940_(ChatFormatting.RED));
                    return;
                }
                String cmd = link.target().startsWith("/") ? link.target().substring(1) : link.target();
                if (f_96541_.f_91074_ != null) f_96541_.f_91074_.f_108617_.m_246623_(cmd);
            }
            case CLIPBOARD -> {
                f_96541_.f_91068_.m_90911_(link.target());
                showFlash(Component.m_237115_("bookwright.gui.copied"));
            }
            default -> {}
        }
    }

    @Override
    public boolean openItemEntry(ItemStack stack) {
        // Returns false for empty stacks, items with no link, or a link to the entry already
        // shown. Same-book links open with history and the link's anchor; links into another book
        // open a new screen on that entry without the anchor.
        if (stack == null || stack.m_41619_()) return false;
        BookRegistry.ItemLink link = BookRegistry.linkFor(stack);
        if (link == null) return false;
        if (link.entry() == entry) return false; // already showing it
        playClick();
        if (link.book() == book) {
            openView(viewOf(link.entry()), link.anchor(), true);
        } else {
            // Cross-book: open the other book on that entry.
            open(link.book().id(), "entry:" + link.entry().id);
        }
        return true;
    }

    // ----- PageContext -------------------------------------------------------------

    @Override public Font font() { return f_96547_; }
    @Override public float time() { return time; }
    @Override public ResourceLocation bookId() { return bookId; }

    @Override
    public int color(String key) { return theme.color(key, accent()); }

    @Override
    public int accent() {
        // Entry accent first, then category, then the book's.
        if (entry != null) return entry.accent();
        if (category != null) return category.accent();
        return book.accent();
    }

    @Override
    public Style baseStyle() {
        return theme.font != null ? Style.f_131099_.m_131150_(theme.font) : Style.f_131099_;
    }

    @Override public int lineHeight() { return theme.lineHeight; }
    @Override public boolean textShadow() { return theme.textShadow; }
    @Override public boolean reducedMotion() { return BookwrightConfig.reducedMotion(); }

    @Override
    public void hoverItem(ItemStack stack) { hoveredStack = stack; }

    @Override
    public void hoverText(List<Component> lines) { hoveredText = lines; }

    /**
     * The condition string is parsed on every call and tested against this book.
     */
    @Override
    public boolean test(String condition) { return Condition.parse(condition).test(book); }

    @Override
    public void playClick() { playSound("click"); }

    private void playSound(String key) {
        // The theme maps sound keys to sound ids; a null or unmapped key plays nothing.
        if (key == null) return;
        ResourceLocation rl = theme.sounds.get(key);
        if (rl != null) f_96541_.m_91106_().m_120367_(
            SimpleSoundInstance.m_119752_(SoundEvent.m_262824_(rl), 1));
    }

    @Override public float headingScale(int level) { return theme.headingScale(level); }
    @Override public boolean headingShadow() { return theme.headingShadow; }
    @Override public Style headingStyle() {
        return theme.headingFont != null ? Style.f_131099_.m_131150_(theme.headingFont) : baseStyle();
    }

    /** Whether the key matches the open-book key mapping. */
    public static boolean isOpenKey(int key, int scan) {
        // Matches either through the mapping's own test or by comparing the key built from the key
        // and scan codes with the mapping's bound key.
        return ClientKeys.OPEN.m_90832_(key, scan) || InputConstants.m_84827_(key, scan).equals(ClientKeys.OPEN.getKey());
    }
}
