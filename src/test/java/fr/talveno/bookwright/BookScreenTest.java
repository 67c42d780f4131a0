/*
 * Plays the screentest atlas through the host's text protocol. Commands, keys and clicks go in
 * through run, and each render yields lines of the form "x,y text". view lets animations settle
 * before reading. page, click and clickPage find text by its drawn position, split into the header
 * (y under 30), the sidebar (x under PAGE_X) and the page, and click 2 px inside the drawn corner.
 * An AfterEach hook presses escape up to twice so no test leaves a screen open. Tests that depend
 * on progress or bookmarks reset them at their start.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.talveno.bookwright.client.screen.BookScreen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Reading the test pack's book (packs/screens, screentest:atlas) in BookScreen and LibraryScreen
 * as a player does: typed commands, clicks on what the rendered screen shows, keys.
 */
class BookScreenTest {
    /** Rendered text left of this x is the sidebar; the page starts right of it. */
    private static final int PAGE_X = 135;

    static List<String> run(String line) {
        return TestHost.run(line);
    }

    /** Opens the atlas on a view, scrolled to the top. */
    static void open(String view) {
        // Pressing home after opening puts the view at the top, since a reopened page can keep its
        // scroll position.
        run("/bwc open screentest:atlas " + view);
        run("key home");
    }

    /** Lets the page slide and smooth scrolling settle, then returns the screen's "x,y text" lines. */
    static List<String> view() {
        // Ten ticks, then twenty renders, and only the last output is kept. Lines that do not
        // start with "digits,digits " are dropped, such as the render's "== BookScreen =="
        // heading.
        run("tick 10");
        List<String> out = List.of();
        for (int i = 0; i < 20; i++) out = run("render");
        return out.stream().filter(l -> l.matches("\\d+,\\d+ .*")).toList();
    }

    static String textOf(String line) {
        // Everything after the first space, so text that itself contains spaces stays whole.
        return line.substring(line.indexOf(' ') + 1);
    }

    static boolean shows(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> textOf(l).equals(text));
    }

    /** The page text, without header and sidebar. */
    static List<String> page() {
        // Keeps lines at x ≥ 135 and y > 30. A line at 135,31 counts; one at 134,40 or at 200,30
        // does not.
        return view().stream().filter(l -> x(l) >= PAGE_X && y(l) > 30).map(BookScreenTest::textOf).toList();
    }

    static int x(String line) {
        return Integer.parseInt(line.substring(0, line.indexOf(',')));
    }

    static int y(String line) {
        // The y sits between the comma and the first space. For "126,56 3" it is 56.
        return Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(' ')));
    }

    /** Clicks the text where it is drawn: in the header (y under 30), the sidebar or the page. */
    static List<String> click(String text, boolean sidebar, boolean header) {
        for (String l : view()) {
            // For a header click only y < 30 matters, so the sidebar split is ignored. For page or
            // sidebar clicks the text must be at y 30 or more and on the asked side of PAGE_X.
            boolean inHeader = y(l) < 30, inSidebar = x(l) < PAGE_X;
            if (textOf(l).equals(text) && inHeader == header && (header || inSidebar == sidebar)) {
                return run("click " + (x(l) + 2) + " " + (y(l) + 2));
            }
        }
        // fail throws, so this return only fits the method's return type.
        return fail("'" + text + "' is not shown: " + view());
    }

    /** Pages down from the top until the text shows on the page, then clicks it. */
    static List<String> clickPage(String text) {
        run("key home");
        // At most twenty page_down presses. If the text never shows, click fails with the current
        // view.
        for (int i = 0; i < 20 && !page().contains(text); i++) run("key page_down");
        return click(text, false, false);
    }

    @AfterEach
    void closeBook() {
        // Escape is pressed up to twice because one press may only close an overlay, such as the
        // focused search field or a link prompt, before the book itself.
        if (TestHost.get().mc.f_91080_ != null) run("key escape");
        if (TestHost.get().mc.f_91080_ != null) run("key escape");
    }

    @Test
    void landingPageShowsTitleProgressTextAndCategoryCards() {
        open("landing");
        List<String> page = page();
        // The landing text is checked as three separate drawn pieces: "Welcome to the ", "atlas"
        // and " landing text.".
        for (String t : List.of("Screen Atlas", "Every element", "by Tester  ·  v1.0", "Progress", "Welcome to the ",
                "atlas", " landing text.")) {
            assertTrue(page.contains(t), t + " in " + page);
        }
        clickPage("Basics");
        assertTrue(page().contains("The basic pages."));
    }

    @Test
    void categoryPageShowsSubCategoriesAndEntryCards() {
        open("basics");
        List<String> page = page();
        // A long entry description appears cut short with an ellipsis on its card.
        for (String t : List.of("Basics", "The basic pages.", "Deeper", "All Elements", "Every element on on…",
                "Target Page", "Vault", "Find the brass key")) {
            assertTrue(page.contains(t), t + " in " + page);
        }
        click("Deeper", false, false);
        click("Deep Entry", false, false);
        assertTrue(page().contains("Deep body text."));
    }

    @Test
    void entryPageRendersEveryElement() {
        open("elements");
        Set<String> seen = new LinkedHashSet<>();
        // Pages down up to twenty times, gathering every page line, until "Related", the last
        // element, has been seen.
        for (int i = 0; i < 20 && !seen.contains("Related"); i++) {
            seen.addAll(page());
            run("key page_down");
        }
        for (String t : List.of("to target", "bold", "Space", "Player", "Steve", "Diamond", "▪ Big Heading", "Big Heading",
                "nested two", "done task", "alpha", "plain quote", "Tip title", "int code = 1;", "Md caption",
                "Image caption", "Gallery caption", "Item row", "Crafting", "⇄", "0.7 XP", "Stonecutting", "Smithing",
                "Process title", "Smelt label", "2×2×2", "Hut caption", "Block caption", "Pig", "Entity caption",
                "Spot title", "Spot body", "Tab one body", "Right column", "Box body", "Fold title", "Warn body",
                "Centered text", "Elseif branch", "Card of Apples: Card body", "Setup section text.", "Push me",
                "Read label", "3 / 4", "Sep text", "Related")) {
            assertTrue(seen.contains(t), t + " in " + seen);
        }
        String all = String.join("\n", seen);
        // These texts belong to branches not taken or to content that must not render. None may
        // appear inside any collected line.
        for (String t : List.of("Hidden branch", "Else branch", "Never shown", "Render error", "Missing image",
                "No recipe", "Unknown")) {
            assertFalse(all.contains(t), t + " in " + seen);
        }
        // The same book must pass validation with exactly one output line.
        assertEquals(List.of("No problems found"), run("/bwc validate screentest:atlas"));
    }

    @Test
    void lockedEntryShowsPadlockPageAndHint() {
        open("landing");
        click("Vault", true, false);
        List<String> v = view();
        assertTrue(page().containsAll(List.of("Vault", "Locked", "Find the brass key")), v.toString());
        assertFalse(page().contains("Vault secret text."));
        // The sidebar row's tooltip carries the hint too (the mouse rests on the row).
        assertEquals(2, v.stream().filter(l -> textOf(l).equals("Find the brass key")).count(), v.toString());
        // The flag is set through the server command to unlock the vault. It is unset in finally
        // so the entry stays locked for other tests.
        run("/bookwright flag @s set screentest_key");
        try {
            open("vault");
            assertTrue(page().contains("Vault secret text."));
        } finally {
            run("/bookwright flag @s unset screentest_key");
        }
    }

    @Test
    void sidebarRowsOpenPagesToggleCategoriesAndCountUnread() {
        // Progress is reset first so the unread count starts at three whatever earlier tests read.
        run("/bwc progress reset screentest:atlas");
        open("landing");
        // "126,56 3" is the Basics row's unread counter. Opening Target Page marks it read, and
        // the count drops to 2.
        assertTrue(view().contains("126,56 3"), "Basics has 3 unread entries: " + view());
        click("Target Page", true, false);
        assertTrue(page().contains("Target body text."));
        assertTrue(view().contains("126,56 2"), view().toString());
        click("Basics", true, false);
        assertTrue(page().contains("The basic pages."));
        // A click at 15,58 on the Basics row collapses it, hiding Deep Entry. The second click
        // expands it again so Deep Entry can be clicked.
        run("click 15 58");
        assertFalse(shows(view(), "Deep Entry"), "collapsed: " + view());
        run("click 15 58");
        click("Deep Entry", true, false);
        assertTrue(page().contains("Deep body text."));
    }

    @Test
    void headerButtonsGoHomeBackForwardToggleSidebarAndClose() {
        open("target");
        click("⌂", false, true);
        assertTrue(page().contains("Welcome to the "));
        click("‹", false, true);
        assertTrue(page().contains("Target body text."));
        click("›", false, true);
        assertTrue(page().contains("Welcome to the "));
        click("≡", false, true);
        assertFalse(shows(view(), "Search..."), "sidebar hidden");
        click("≡", false, true);
        click("□", false, true);
        // In fullscreen the close button is drawn at 460,14. A second □ restores the normal layout
        // before ✕ closes the screen.
        assertTrue(view().contains("460,14 ✕"), "fullscreen: " + view());
        click("□", false, true);
        click("✕", false, true);
        assertEquals(null, TestHost.get().mc.f_91080_);
    }

    @Test
    void keysMoveThroughHistoryAndNeighboursSearchBookmarkAndClose() {
        open("elements");
        // Trace: right goes from elements to target, and right again to deep (vault skipped). left
        // returns to target, and backspace goes back to deep. alt+left gives target and alt+right
        // gives deep. Then left to target is a new page, so alt+right stays on target.
        run("key right");
        assertTrue(page().contains("Target body text."));
        run("key right");
        assertTrue(page().contains("Deep body text."), "the locked Vault is skipped");
        run("key left");
        run("key backspace");
        assertTrue(page().contains("Deep body text."));
        run("key left alt");
        assertTrue(page().contains("Target body text."));
        run("key right alt");
        assertTrue(page().contains("Deep body text."));
        run("key left");
        run("key right alt");
        assertTrue(page().contains("Target body text."), "a new page empties the forward history");
        run("key f ctrl");
        run("type zebra");
        // Typed text shows with a trailing underscore while the field has focus.
        assertTrue(shows(view(), "zebra_"), "search has focus: " + view());
        // Two escapes leave the search while the book stays open, as the ctrl+b presses that
        // follow still toggle the star.
        run("key escape");
        run("key escape");
        run("key b ctrl");
        assertTrue(shows(view(), "★"));
        run("key b ctrl");
        assertTrue(shows(view(), "☆"));
        run("key escape");
        assertEquals(null, TestHost.get().mc.f_91080_);
    }

    @Test
    void linksOpenEntriesAnchorsCategoriesItemsAndOtherBooks() {
        open("elements");
        clickPage("to target");
        assertTrue(page().contains("Target body text."));
        run("key backspace");
        clickPage("jump");
        // Following an anchor link scrolls its heading to be the first page line.
        assertEquals("Lists", page().get(0), "the anchor is scrolled to the top");
        clickPage("to deeper");
        assertTrue(page().containsAll(List.of("Deeper", "Deep Entry")));
        run("key backspace");
        clickPage("compass");
        assertTrue(page().contains("Target body text."), "the entry listing the item");
        run("key backspace");
        clickPage("to guide");
        // A link into another book swaps the current screen for a BookScreen of that book.
        assertEquals("bookwright:guide", ((BookScreen) TestHost.get().mc.f_91080_).book().toString());
    }

    @Test
    void pageControlsNavigate() {
        open("elements");
        clickPage("· Setup");
        assertEquals("Setup", page().get(0));
        clickPage("Push me");
        assertTrue(page().contains("Target body text."));
        // The spaced " ›" and "‹ " are the page's next and previous controls, moving from Target
        // to Deep and back.
        clickPage(" ›");
        assertTrue(page().contains("Deep body text."));
        clickPage("‹ ");
        assertTrue(page().contains("Target body text."));
        open("elements");
        clickPage("Second tab");
        assertTrue(page().contains("Tab two body"));
        clickPage("Fold title");
        assertTrue(page().contains("Fold body"));
        // The fold and the first tab are clicked again to leave them as they started.
        clickPage("Fold title");
        clickPage("First tab");
    }

    @Test
    void linksForWebsitesCommandsAndCopying() {
        open("elements");
        clickPage("site");
        List<String> confirm = view();
        assertTrue(shows(confirm, "https://example.com"), confirm.toString());
        run("key escape");
        assertTrue(page().contains("to target"), "back in the book");
        clickPage("site");
        // Enter on the prompt opens the site, which the host prints as an "[open]" line.
        assertTrue(run("key enter").contains("[open] https://example.com"));
        assertTrue(clickPage("run").stream().anyMatch(l -> l.contains("screentest:atlas")), "/bwc list ran");
        assertEquals(List.of("[clipboard] copied text"), clickPage("copy"));
        assertTrue(page().contains("Copied to clipboard"));
        // The guide book does not allow commands.
        run("/bwc open bookwright:guide landing");
        BookScreen guide = (BookScreen) TestHost.get().mc.f_91080_;
        // Draining first empties earlier output, so the next drain holds only what navigate
        // produced.
        host.Console.drain();
        // navigate is called directly with a command link, because the guide has no such link to
        // click.
        guide.navigate("command:/bwc list");
        assertEquals(List.of(), host.Console.drain(), "no command ran");
        assertTrue(page().contains("Command links are disabled in this book"));
    }

    @Test
    void searchFiltersTheSidebarAndEnterOpensTheFirstHit() {
        open("landing");
        run("key f ctrl");
        List<String> rows = search("target");
        assertEquals(List.of("Target Page", "All Elements"), rows.subList(0, 2), "title hits first");
        // Prefixed queries narrow the hits: "#zeb" finds only Target Page and "@deeper" finds only
        // Deep Entry.
        assertEquals(List.of("Target Page"), search("#zeb"));
        assertEquals(List.of("Deep Entry"), search("@deeper"));
        assertEquals(List.of("Vault"), search("vault"), "a locked entry is found by its title");
        assertEquals(List.of(), search("secret"), "but not by its text");
        // Enter opens the first hit. "setup sect" leads to the All Elements entry, whose page
        // shows its description.
        run("type setup sect");
        run("key enter");
        assertTrue(page().contains("Every element on one page"));
    }

    /** Types the query into the focused search field, reads the sidebar's entry titles, then clears the field. */
    private static List<String> search(String query) {
        run("type " + query);
        List<String> rows = new ArrayList<>();
        for (String l : view()) {
            // Sidebar entry rows are text at x ≤ 30 from y 56 down, leaving out the "No results"
            // notice.
            if (x(l) <= 30 && y(l) >= 56 && !textOf(l).equals("No results")) rows.add(textOf(l));
        }
        // "No results" must show exactly when no row was read.
        assertEquals(rows.isEmpty(), shows(view(), "No results"));
        // Escape clears the field before the next query is typed.
        run("key escape");
        return rows;
    }

    @Test
    void bookmarkTogglesAndIsListedInTheSidebar() {
        fr.talveno.bookwright.client.Progress progress = fr.talveno.bookwright.client.Progress.get();
        net.minecraft.resources.ResourceLocation atlas = new net.minecraft.resources.ResourceLocation("screentest", "atlas");
        // Each current bookmark is toggled off to start empty. The stream is copied to a list
        // first so the set is not changed while it is being iterated.
        progress.bookmarks(atlas).stream().toList().forEach(v -> progress.toggleBookmark(atlas, v));
        open("target");
        click("☆", false, true);
        assertTrue(page().contains("Bookmarked"));
        open("landing");
        List<String> v = view();
        // Target Page is listed at 35,68 under Bookmarks. A click at 40,70 opens it, and a right
        // click there removes it, which hides the Bookmarks heading.
        assertTrue(shows(v, "Bookmarks") && v.contains("35,68 Target Page"), v.toString());
        run("click 40 70");
        assertTrue(page().contains("Target body text."));
        run("rclick 40 70");
        assertFalse(shows(view(), "Bookmarks"), view().toString());
    }

    @Test
    void libraryShowsOneCardPerAvailableBookAndOpensIt() {
        run("move 0 0");
        run("/bwc library");
        List<String> v = view();
        assertTrue(TestHost.get().mc.f_91080_ instanceof fr.talveno.bookwright.client.screen.LibraryScreen);
        assertTrue(shows(v, "Screen Atlas") && shows(v, "Bookwright"), v.toString());
        assertFalse(shows(v, "Secret Atlas"), "a hidden book has no card");
        // Card titles sit at y 57, 109, 161 and so on (57 plus multiples of 52), one per available
        // book. So the count of such lines must equal the available books.
        assertEquals(fr.talveno.bookwright.client.book.BookRegistry.available().size(),
                v.stream().filter(l -> y(l) >= 57 && (y(l) - 57) % 52 == 0).count(), "card titles: " + v);
        String card = v.stream().filter(l -> textOf(l).equals("Screen Atlas")).findFirst().orElseThrow();
        run("click " + (x(card) + 2) + " " + (y(card) + 2));
        assertEquals("screentest:atlas", ((BookScreen) TestHost.get().mc.f_91080_).book().toString());
    }

    /** A home entry given by its bare id in book.json is where the book opens. */
    @Test
    void bookOpensOnItsHomeEntryGivenByBareId() {
        run("/bwc open screentest:porch");
        assertTrue(page().contains("Welcome in."), page().toString());
    }

    /** With rememberPosition on, the landing page keeps its scroll across closing and reopening. */
    @Test
    void landingScrollIsRememberedWhenTheBookIsReopened() {
        open("landing");
        // Scrolling by −5 at 300,150 moves the landing page far enough that its first text leaves
        // the page.
        run("scroll 300 150 -5");
        List<String> scrolled = page();
        assertFalse(scrolled.contains("Welcome to the "), scrolled.toString());
        run("key escape");
        run("/bwc open screentest:atlas landing");
        // Reopening must show exactly the same scrolled lines.
        assertEquals(scrolled, page());
        // home puts the landing back at the top, because the scroll position is remembered for
        // later tests too.
        run("key home");
    }
}
