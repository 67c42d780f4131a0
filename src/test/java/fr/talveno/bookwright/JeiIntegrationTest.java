/*
 * Checks the mod's JEI hooks through the host, whose JEI records each request as a line starting
 * with "[jei] ", which jei() keeps. Most tests open the shard entry, move the mouse over an item
 * in its row by pixel position, then press R, U or G. Each test closes the screen in finally. The
 * JEI runtime is handed back to every plugin after it is stopped, so later tests find JEI present.
 * The last test repeats the actions in its own game folder with the option off.
 */
package fr.talveno.bookwright;

import static fr.talveno.bookwright.GuideBookItemTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mezz.jei.api.HostJei;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JEI, as the stand-in JEI finds the mod's @JeiPlugin and records what it is asked to show. */
class JeiIntegrationTest {
    /** The shard entry: "JEI here: {var:jei}", then a row of a blaze rod and two guide books (of the test book and the built-in guide). */
    static final String[] OPEN_SHARD = {"/bwc open itemtest:handbook entry:itemtest:shard", "tick 40"};
    /**
     * Mouse positions over the row's three items, left to right: blaze rod, handbook guide book,
     * built-in guide book.
     */
    static final String BLAZE_ROD = "move 280 110", HANDBOOK = "move 300 110", GUIDE = "move 320 110";

    private static List<String> jei(List<String> out) {
        return out.stream().filter(l -> l.startsWith("[jei] ")).toList();
    }

    @Test
    void hoveringAnItemInABookAndPressingROrUAsksJeiForItsRecipesOrUses() {
        try {
            run(OPEN_SHARD);
            List<String> shown = run(BLAZE_ROD, "render");
            // The last line drawn is the hint shown while an item is hovered.
            assertTrue(shown.get(shown.size() - 1).endsWith(" R: recipes, U: uses"), shown.toString());
            assertEquals(List.of("[jei] show recipes for Blaze Rod (minecraft:blaze_rod)",
                    "[jei] show uses of Blaze Rod (minecraft:blaze_rod)"), jei(run("key r", "key u")));
        } finally {
            TestHost.get().mc.m_91152_(null);
        }
    }

    @Test
    void guideBooksOfDifferentBooksAreDistinctSubtypes() {
        try {
            run(OPEN_SHARD);
            // Both items share one item id; each request names its book id as the subtype, so JEI
            // keeps the two apart.
            assertEquals(List.of("[jei] show recipes for Handy Tome (bookwright:guide_book, subtype itemtest:handbook)",
                    "[jei] show recipes for Bookwright (bookwright:guide_book, subtype bookwright:guide)"),
                    jei(run(HANDBOOK, "render", "key r", GUIDE, "render", "key r")));
        } finally {
            TestHost.get().mc.m_91152_(null);
        }
    }

    @Test
    void openKeyOverAnItemHoveredInJeisListOpensItsEntry() {
        try {
            List<String> shown = run("jei minecraft:amethyst_shard", "container minecraft:air", "key g", "render");
            assertTrue(shown.get(1).endsWith(" Item Handbook") && shown.stream().anyMatch(l -> l.endsWith(" JEI here: ")), shown.toString());
        } finally {
            TestHost.get().mc.m_91152_(null);
            run("jei none");
        }
    }

    @Test
    void jeiVariableTellsWhetherJeiIsThere() {
        try {
            run(OPEN_SHARD[0]);
            assertEquals("true", jeiVariable());
            HostJei.stop();
            // Live values are laid out again every 4 ticks.
            run("tick 4");
            assertEquals("false", jeiVariable());
        } finally {
            // Every plugin gets the runtime again, so later tests in this shared host see JEI as
            // present.
            HostJei.plugins.forEach(p -> p.onRuntimeAvailable(HostJei.runtime));
            TestHost.get().mc.m_91152_(null);
        }
    }

    /** What the shard entry shows after "JEI here: ". */
    private static String jeiVariable() {
        List<String> shown = TestHost.run("render");
        // The value is drawn as the line right after the label. The coordinate prefix is cut off
        // at the first space.
        String line = shown.get(shown.indexOf(shown.stream().filter(l -> l.endsWith(" JEI here: ")).findFirst().orElseThrow()) + 1);
        return line.substring(line.indexOf(' ') + 1);
    }

    @Test
    void withJeiIntegrationOffNoneOfThisHappens(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // A config in its own game folder turns the integration off, so the shared host is not
        // affected.
        Files.writeString(dir.resolve("config/bookwright-client.toml"), "[display]\njeiIntegration = false\n");
        List<String> out = TestHost.process(dir, Map.of(), OPEN_SHARD[0], OPEN_SHARD[1], BLAZE_ROD, "render", "key r", "key u",
                HANDBOOK, "render", "key r", "key escape", "jei minecraft:amethyst_shard", "container minecraft:air", "key g", "render");
        // The row still renders, so the lack of any request or hint comes from the option, not
        // from a missing page.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" Blaze Rod")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[jei]") || l.endsWith("R: recipes, U: uses")), out.toString());
        // The open key over JEI's list leaves the container screen up.
        assertEquals("== ContainerScreen ==", out.stream().filter(l -> l.startsWith("== ")).reduce((a, b) -> b).orElseThrow());
    }
}
