/*
 * Drives the guide book item through the host's typed commands and checks what comes back as text:
 * tooltip lines, creative tab entries, lectern use, the open key and the library card's progress
 * bar. The tests share one client, so they reset it in finally blocks. emptyHand, inTheWorld and
 * closing the screen put back the held item, the screen and what is looked at for the next test. A
 * book screen's render output has its class header first, then a line ending with the book's name.
 * assertBook relies on that layout, and the after helper trims process output so the header sits
 * at index 0.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.common.GuideBookItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The guide book item, reading progress on its tooltip and the library card, the open key over a held item. */
class GuideBookItemTest {
    /**
     * Id of the item-test book; its item is named Handy Tome while its screen title is Item
     * Handbook, as the assertions below expect.
     */
    static final String BOOK = "itemtest:handbook";

    /**
     * Runs the commands in order and joins all their output, so a check can match across the whole
     * sequence; no commands gives an empty list.
     */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(TestHost.run(line));
        return out;
    }

    /** The screen as text: its class, then the text drawn (a book screen draws the book's name first). */
    static List<String> screen() {
        return TestHost.run("render");
    }

    /**
     * Each drawn line begins with its coordinates, so the name is matched as a suffix after a
     * space; the whole output is passed as the failure message.
     */
    static void assertBook(String name, List<String> shown) {
        assertEquals("== BookScreen ==", shown.get(0), shown.toString());
        assertTrue(shown.get(1).endsWith(" " + name), shown.toString());
    }

    /** Gives the player a guide book of that book and selects the hotbar slot it went to. */
    static void holdGuideBook(String book) {
        TestHost.run("/bookwright give @s " + book);
        // Only the first nine stacks of this list are scanned. If the given copy landed beyond
        // them, the test fails below rather than selecting some other slot.
        List<ItemStack> items = TestHost.get().mc.f_91074_.m_150109_().f_35974_;
        for (int i = 0; i < 9; i++) {
            // String.valueOf turns a stack with no book into "null", which never equals a real id.
            if (book.equals(String.valueOf(GuideBookItem.getBook(items.get(i))))) {
                TestHost.run("slot " + i);
                return;
            }
        }
        throw new AssertionError("no free hotbar slot for " + book);
    }

    static void emptyHand() {
        // hold acts on the selected slot, which after holdGuideBook is the book's, so the book is
        // cleared before slot 0 is selected again.
        run("hold minecraft:air", "slot 0");
    }

    /** In the world with no screen, no block looked at and no unlock fresh enough to win the open key. */
    static void inTheWorld() {
        TestHost.get().mc.m_91152_(null);
        // The long tick lets any unlock seen by an earlier test age out before a key is pressed
        // here.
        run("look none", "tick 201");
    }

    @Test
    void guideBookShowsItsBooksNameRarityGlintAndTooltip() {
        holdGuideBook(BOOK);
        try {
            List<String> held = TestHost.run("held");
            // The held output is the rarity with a glint marker, the name, two description lines,
            // then the progress line.
            assertEquals(List.of("RARE glint", "Handy Tome", "For the item tests", "Lore of the tome"), held.subList(0, 4));
            // Percent and count are matched loosely because read marks can carry over from other
            // tests; only the total of four entries is fixed.
            assertTrue(held.get(4).matches("\\d+% read \\(\\d/4\\)"), held.toString());
            assertEquals(5, held.size(), held.toString());
            List<String> advanced = TestHost.run("held advanced");
            assertEquals(held, advanced.subList(0, 5));
            // Advanced mode repeats the five plain lines and adds only the book id after them.
            assertEquals(List.of(BOOK), advanced.subList(5, advanced.size()));
        } finally {
            emptyHand();
        }
        // An id with no loaded book still gives an item: common rarity, the generic name and a
        // warning line.
        holdGuideBook("itemtest:nope");
        try {
            assertEquals(List.of("COMMON", "Guide Book", "Unknown book: itemtest:nope"), TestHost.run("held"));
            ItemStack stack = TestHost.get().mc.f_91074_.m_21205_();
            List<Component> lines = new ArrayList<>();
            // The tooltip is asked of the item directly, with no level and a flag lambda returning
            // false, because the text-only held output does not carry the first line's color.
            stack.m_41720_().m_7373_(stack, null, lines, () -> false);
            assertEquals(ChatFormatting.RED.m_126665_(), lines.get(0).m_7383_().m_131135_().m_131265_());
        } finally {
            emptyHand();
        }
    }

    @Test
    void usingAGuideBookOpensItsBook() {
        holdGuideBook(BOOK);
        try {
            TestHost.run("use");
            assertBook("Item Handbook", screen());
        } finally {
            run("key escape");
            emptyHand();
        }
    }

    @Test
    void anUntaggedGuideBookOpensTheLibraryThenTheLastBookOrTheDefaultBook(@TempDir Path dir) throws Exception {
        // In a fresh game folder, the first use with no book yet opened shows the library. After a
        // book is opened by command, the next use of the same untagged item opens that book.
        List<String> fresh = TestHost.process(dir.resolve("fresh"), Map.of(), "hold bookwright:guide_book", "use", "render",
                "key escape", "/bwc open demo:manual", "key escape", "use", "render");
        // lastIndexOf finds the screen of the second use, and the library header must come before
        // it.
        int second = fresh.lastIndexOf("== BookScreen ==");
        assertTrue(fresh.contains("== LibraryScreen ==") && fresh.indexOf("== LibraryScreen ==") < second, fresh.toString());
        assertTrue(fresh.get(second + 1).endsWith(" Demo Manual"), fresh.toString());

        Path withDefault = dir.resolve("default");
        Files.createDirectories(withDefault.resolve("config"));
        // A config naming a default book makes the very first use open that book instead of the
        // library.
        Files.writeString(withDefault.resolve("config/bookwright-client.toml"), "[general]\ndefaultBook = \"" + BOOK + "\"\n");
        assertBook("Item Handbook", after(TestHost.process(withDefault, Map.of(), "hold bookwright:guide_book", "use", "render"),
                "== BookScreen =="));
    }

    static List<String> after(List<String> lines, String first) {
        // indexOf gives -1 when the header is missing, and subList then throws, which fails the
        // test.
        return lines.subList(lines.indexOf(first), lines.size());
    }

    @Test
    void creativeTabListsOneGuideBookPerAvailableBook() {
        List<String> tab = TestHost.run("creative").stream().filter(l -> l.startsWith("Bookwright: ")).toList();
        // Each tab line carries the stack's data as JSON; the regex pulls out the book id. Equal
        // sizes of the line list and the id set mean no book is listed twice.
        Set<String> ids = tab.stream().map(l -> l.replaceAll(".*\"bookwright:book\":\"([^\"]+)\".*", "$1")).collect(Collectors.toSet());
        assertEquals(tab.size(), ids.size(), tab.toString());
        assertTrue(ids.containsAll(Set.of(BOOK, "demo:manual", "bookwright:guide")), tab.toString());
        // Every listed id must also be one the registry reports as available.
        assertTrue(BookRegistry.available().stream().map(b -> b.id().toString()).collect(Collectors.toSet()).containsAll(ids));
        assertTrue(tab.contains("Bookwright: Handy Tome {\"bookwright:book\":\"" + BOOK + "\"}"), tab.toString());
    }

    @Test
    void aGuideBookOnALecternIsReadThereAndTakenBackWhileSneaking() {
        BlockPos pos = new BlockPos(7, 64, 7);
        run("setblock 7 64 7 minecraft:lectern");
        holdGuideBook(BOOK);
        try {
            // The first use on an empty lectern places the held copy and leaves the hand empty.
            TestHost.run("useon 7 64 7");
            assertEquals(List.of("minecraft:lectern[has_book=true]"), TestHost.run("block 7 64 7"));
            // The block entity is read from the server level to check which book was placed.
            LecternBlockEntity lectern = (LecternBlockEntity) TestHost.get().serverLevel.m_7702_(pos);
            assertEquals(BOOK, String.valueOf(GuideBookItem.getBook(lectern.m_59566_())));
            assertTrue(TestHost.get().mc.f_91074_.m_21205_().m_41619_());

            // A second use, with the hand now empty, opens the book on the lectern instead of
            // taking it.
            TestHost.run("useon 7 64 7");
            assertBook("Item Handbook", screen());
            run("key escape", "sneak on", "useon 7 64 7");
            assertEquals(List.of("minecraft:lectern[has_book=false]"), TestHost.run("block 7 64 7"));
            assertTrue(TestHost.run("inventory").contains("1 x Handy Tome {\"bookwright:book\":\"" + BOOK + "\"}"));
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            run("sneak off", "setblock 7 64 7 minecraft:air", "look none");
            List<ItemStack> items = TestHost.get().mc.f_91074_.m_150109_().f_35974_;
            for (int i = 0; i < items.size(); i++) {
                // Every copy left anywhere in the list is cleared, so later tests that give or
                // count this book start without it.
                if (BOOK.equals(String.valueOf(GuideBookItem.getBook(items.get(i))))) items.set(i, ItemStack.f_41583_);
            }
            run("slot 0");
        }
    }

    @Test
    void openKeyInTheWorldOpensTheBlockLookedAtThenARecentUnlockThenTheHeldGuideBook() {
        inTheWorld();
        try {
            // With no screen open and the ore looked at, the key opens the ore's entry before any
            // other source.
            run("setblock 9 64 9 minecraft:emerald_ore", "look 9 64 9", "key g");
            assertTrue(String.join("\n", screen()).contains("Found in mountains."));
            run("key escape", "look none", "setblock 9 64 9 minecraft:air");

            // The unlock is new only if no earlier run of the game has seen it (progress.json stays in the game folder).
            run("/bwc progress reset itemtest:handbook", "tick 40", "/bookwright flag @s set itemtest_secret", "tick 45", "key g");
            assertTrue(String.join("\n", screen()).contains("Now you know."));
            // With the flag gone and 201 ticks passed, the unlock no longer wins, leaving the held
            // guide book to decide.
            run("key escape", "/bookwright flag @s unset itemtest_secret", "tick 201");

            holdGuideBook("bookwright:guide");
            TestHost.run("key g");
            assertBook("Bookwright", screen());
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            run("look none", "/bookwright flag @s unset itemtest_secret");
            emptyHand();
        }
    }

    @Test
    void openKeyOverAContainerSlotOpensThatItemsEntryAndDocumentedItemsGetAHint() {
        try {
            // With the shard under the container cursor, the key opens the handbook on the shard's
            // entry, which contains the JEI line.
            run("container minecraft:amethyst_shard", "key g");
            List<String> shown = screen();
            assertBook("Item Handbook", shown);
            assertTrue(shown.stream().anyMatch(l -> l.endsWith(" JEI here: ")), shown.toString());
            run("key escape", "hold minecraft:amethyst_shard");
            List<String> held = TestHost.run("held");
            // A documented item gets the hint as its last tooltip line; the bowl has no entry and
            // gets none.
            assertEquals("Press G to read: Amethyst Shard", held.get(held.size() - 1));
            TestHost.run("hold minecraft:bowl");
            assertTrue(TestHost.run("held").stream().noneMatch(l -> l.startsWith("Press")));
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            emptyHand();
        }
    }

    /** Not sneaking, the key passes over the held item to the last book, in one screen. */
    @Test
    void heldDocumentedItemOpensItsEntryOnlyWhileSneaking() {
        inTheWorld();
        try {
            run("/bwc open demo:manual", "key escape", "hold minecraft:amethyst_shard", "key g");
            assertBook("Demo Manual", screen());
            // Sneaking switches the key from the last book to the held item's own entry.
            run("key escape", "sneak on", "key g");
            List<String> shown = screen();
            assertBook("Item Handbook", shown);
            assertTrue(shown.stream().anyMatch(l -> l.endsWith(" JEI here: ")), shown.toString());
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            run("sneak off");
            emptyHand();
        }
    }

    /** One of four entries read shows 25% on the tooltip and a quarter-filled bar on the library card. */
    @Test
    void readingProgressShowsOnTheTooltipAndTheLibraryBarAtItsScale() {
        // Reset, then opening one named entry, leaves exactly one of the book's four entries read.
        run("/bwc progress reset " + BOOK, "/bwc open " + BOOK + " entry:itemtest:plain", "key escape");
        holdGuideBook(BOOK);
        try {
            assertTrue(TestHost.run("held").contains("25% read (1/4)"));
        } finally {
            emptyHand();
        }
        Book book = BookRegistry.book(new ResourceLocation(BOOK));
        try {
            TestHost.run("/bwc library");
            Minecraft mc = TestHost.get().mc;
            // A fresh graphics object records drawn text as "x,y text" strings and fills as corner
            // arrays, which the lines below search.
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            mc.f_91080_.m_88315_(g, 0, 0, 0);
            String title = g.drawn.stream().filter(l -> l.endsWith(" " + book.name())).findFirst().orElseThrow();
            // x is the text before the comma, y the text between the comma and the first space.
            int x = Integer.parseInt(title.substring(0, title.indexOf(','))), y = Integer.parseInt(title.substring(title.indexOf(',') + 1, title.indexOf(' ')));
            // The bar runs along the card's bottom edge, 28 px below the title: its background, then the read part.
            List<Integer> widths = g.fills.stream().filter(f -> f[0] == x && f[1] == y + 28 && f[3] - f[1] == 4)
                    .map(f -> f[2] - f[0]).toList();
            // 98 is the whole bar's width and 24 the read part: a quarter of 98 is 24.5, drawn as
            // 24.
            assertEquals(List.of(98, 24), widths);
        } finally {
            TestHost.get().mc.m_91152_(null);
        }
    }
}
