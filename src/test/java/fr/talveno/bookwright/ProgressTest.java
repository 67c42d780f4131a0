/*
 * Checks reading progress saved in bookwright/progress.json. One test runs two processes on the
 * same folder to see bookmarks, the last view and the read percent survive a restart. The other
 * works in the shared host and reads the file right after a screen closes and after a minute of
 * ticks. Both use ClientCommandsTest's cmdtest book, and the second resets its progress before and
 * after, so read marks do not leak into other tests.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Entry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Reading progress, bookmarks, last view and scroll, saved to bookwright/progress.json. */
class ProgressTest {
    private static Entry entry(String path) {
        return BookRegistry.book(ClientCommandsTest.BOOK).entries().get(new ResourceLocation("cmdtest", path));
    }

    /** One section of the saved file for the test book: "bookmarks", or "read" of this world. */
    private static String saved(String section) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(TestHost.GAME_DIR.resolve("bookwright/progress.json")))
                .getAsJsonObject();
        // Read marks sit under the current world's key, bookmarks directly under the root, both
        // keyed by book id.
        JsonObject o = section.equals("read") ? root.getAsJsonObject("read").getAsJsonObject(Progress.get().worldKey())
                : root.getAsJsonObject(section);
        // A missing section or book gives the text "null", which contains no entry id, so the
        // negative checks pass.
        return String.valueOf(o == null ? null : o.get(ClientCommandsTest.BOOK.toString()));
    }

    /** The lines of the long page as they are drawn, once smooth scrolling has settled (it eases per frame). */
    private static List<String> page() {
        TestHost.run("tick 20");
        // Twenty renders give the easing time to reach its target before the final render is read.
        for (int i = 0; i < 20; i++) TestHost.run("render");
        return TestHost.run("render").stream().filter(l -> l.contains(" of a long page.")).toList();
    }

    @Test
    void readMarksBookmarksAndLastViewSurviveARestart() throws Exception {
        Path dir = TestHost.GAME_DIR.resolveSibling("progress-restart");
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                // Reverse order deletes files before their folders, so each folder is empty when
                // its turn comes.
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // First run: bookmark the first entry from the header star, then open the long page and
        // close, making it the last view.
        TestHost.process(dir, Map.of(), "/bwc open cmdtest:cmds first", "tick 5", "click 427 20" /* the header star ☆ */,
                "/bwc open cmdtest:cmds long", "tick 5", "key escape");
        // Second run: opening with no entry should land on that last view; landing is opened next
        // to read the percent.
        List<String> out = TestHost.process(dir, Map.of(), "/bwc open cmdtest:cmds", "tick 30", "render",
                "/bwc open cmdtest:cmds landing", "tick 30", "render");
        int landing = out.lastIndexOf("== BookScreen ==");
        List<String> last = out.subList(out.indexOf("== BookScreen =="), landing);
        assertTrue(last.stream().anyMatch(l -> l.endsWith(" › Long Page")), out.toString());
        assertTrue(last.stream().anyMatch(l -> l.endsWith(" Bookmarks")), out.toString());
        // The landing output, from the second header on, must show the book's read percent.
        assertTrue(out.subList(landing, out.size()).stream().anyMatch(l -> l.endsWith(" 67%")), out.toString());
    }

    @Test
    void readMarksFollowAndAreSavedOnCloseAndEveryMinuteWithScrollKept() throws IOException {
        TestHost.run("/bwc progress reset cmdtest:cmds");
        try {
            TestHost.run("/bwc open cmdtest:cmds long");
            // Opening an entry marks it read at once; the other entry stays unread.
            assertFalse(entry("long").isUnread());
            assertTrue(entry("first").isUnread());
            page();
            TestHost.run("key page_down");
            List<String> before = page();
            // Page down has scrolled the page, so the remembered scroll is not zero.
            assertFalse(before.get(0).endsWith(" Line 0 of a long page."), before.toString());
            ClientCommandsTest.click("☆");
            // The bookmark is held in memory and only written when the screen closes.
            assertFalse(saved("bookmarks").contains("entry:cmdtest:long"));
            TestHost.run("key escape");
            assertTrue(saved("bookmarks").contains("entry:cmdtest:long"), "bookmark saved on close");

            TestHost.run("/bwc open cmdtest:cmds");
            assertEquals(before, page(), "same page at the same scroll");
            TestHost.run("key escape");

            TestHost.run("/bwc open cmdtest:cmds first");
            // A read mark is not written at once; 1200 ticks, a minute at 20 ticks per second,
            // brings the periodic save.
            assertFalse(saved("read").contains("cmdtest:first"));
            TestHost.run("tick 1200");
            assertTrue(saved("read").contains("cmdtest:first"), "saved within a minute");
        } finally {
            TestHost.run("key escape");
            // toggleBookmark flips the state, so it is called only when the bookmark is set, to
            // avoid adding one.
            if (Progress.get().isBookmarked(ClientCommandsTest.BOOK, "entry:cmdtest:long")) {
                Progress.get().toggleBookmark(ClientCommandsTest.BOOK, "entry:cmdtest:long");
            }
            TestHost.run("/bwc progress reset cmdtest:cmds");
        }
    }
}
