/*
 * Drives the server side through the shared host: /bookwright commands, player flags, starting
 * books from config and advancement sync. Results are checked by command feedback, the server
 * player's inventory and what the client renders. Helpers open the field book's landing page and
 * close it, count its copies, throw them away slot by slot, and log out and back in. Config values
 * are reached by reflection. Every test puts back the configs, items, flags and permission level
 * it changed in a finally block, since all tests share one world and player.
 */
package fr.talveno.bookwright;

import static fr.talveno.bookwright.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.ClientState;
import fr.talveno.bookwright.common.GuideBookItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /bookwright commands, player flags, starting books and advancement sync, played through the host. */
class ServerSideTest {
    private static final ResourceLocation FIELD = new ResourceLocation("servertest", "field");

    /** The book's landing page as rendered on the client, opened from the server. */
    private static List<String> landing() {
        // Opened from the server, rendered once, then closed, so callers get one frame and no
        // screen is left open.
        run("/bookwright open @s servertest:field landing");
        List<String> out = run("render");
        run("key escape");
        return out;
    }

    /**
     * Drawn lines start with coordinates, so text is matched as a suffix after a space.
     */
    private static boolean shows(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.endsWith(" " + text));
    }

    private static List<ItemStack> items() {
        return TestHost.get().serverPlayer.m_150109_().f_35974_;
    }

    private static int copies() {
        // Counts stacks holding the field book, not the items in them.
        return (int) items().stream().filter(s -> FIELD.equals(GuideBookItem.getBook(s))).count();
    }

    /** The player throws the field book away (every copy). */
    private static void dropBook() {
        // items() is read again on each pass. hold with air empties the slot just selected.
        for (int i = 0; i < items().size(); i++) {
            if (FIELD.equals(GuideBookItem.getBook(items().get(i)))) {
                run("slot " + i);
                run("hold minecraft:air");
            }
        }
        run("slot 0");
    }

    private static void relog() {
        run("logout");
        run("login");
    }

    @SuppressWarnings("unchecked")
    static <T> ForgeConfigSpec.ConfigValue<T> config(String field) throws ReflectiveOperationException {
        TestHost.get(); // the configs are loaded by the start
        // Reads a static field of the config class by name; the unchecked cast trusts the caller's
        // type argument.
        var f = BookwrightConfig.class.getDeclaredField(field);
        f.setAccessible(true);
        return (ForgeConfigSpec.ConfigValue<T>) f.get(null);
    }

    @Test
    void openGiveAndSyncReachTheirTargets() {
        // open goes through the channel: the client shows the book on the asked entry
        assertTrue(run("/bookwright open Player servertest:field camp").contains("Opened book servertest:field for 1 player(s)"));
        assertTrue(shows(run("render"), "Start here."));
        run("key escape");

        int before = copies();
        assertTrue(run("/bookwright give @a servertest:field").contains("Gave book servertest:field to 1 player(s)"));
        assertEquals(before + 1, copies());
        // a full inventory: the book is dropped at the player's feet
        for (int i = 0; i < 36; i++) {
            run("slot " + i);
            run("hold minecraft:dirt 64");
        }
        List<String> out = run("/bookwright give @p servertest:field");
        assertTrue(out.contains("[dropped] 1 x Field Notes"), out.toString());
        for (int i = 0; i < 36; i++) {
            run("slot " + i);
            run("hold minecraft:air");
        }
        run("slot 0");

        // sync resends the whole state to a client that lost it
        run("/bookwright flag @s set door");
        // Wiping the client's state first shows that sync alone brings the flag back.
        ClientState.reset();
        assertTrue(run("/bookwright sync @s").contains("Synced flags of 1 player(s)"));
        assertTrue(ClientState.hasFlag("door"));
        run("/bookwright flag @s unset door");

        // permission level 2 is needed
        TestHost.get().serverPlayer.permissionLevel = 1;
        try {
            assertFalse(run("/bookwright give @s servertest:field").stream().anyMatch(l -> l.startsWith("Gave book")));
            assertEquals(0, copies());
        } finally {
            TestHost.get().serverPlayer.permissionLevel = 4;
        }
    }

    @Test
    void flagsPersistReachTheClientAndUnlockAnOpenBook() {
        run("/bookwright open @s servertest:field landing");
        // The open book redraws as soon as the flag arrives, without reopening.
        assertTrue(shows(run("render"), "Needs the flag door"));
        assertTrue(run("/bookwright flag @s set door").contains("Set flag door for 1 player(s)"));
        assertFalse(shows(run("render"), "Needs the flag door"));
        run("key escape");

        relog();
        assertTrue(run("/bookwright flag @s list").contains("Player: door"));
        // After a relog the flag is kept on the server and sent to the client, and it also
        // survives a respawn.
        assertFalse(shows(landing(), "Needs the flag door"), "flag lost on the client after login");
        run("respawn");
        assertTrue(run("/bookwright flag @s list").contains("Player: door"));

        // Setting a flag already set counts no player.
        assertTrue(run("/bookwright flag @s set door").contains("Set flag door for 0 player(s)"));
        run("/bookwright flag @s toggle door");
        assertTrue(run("/bookwright flag @s list").contains("Player: -"));
        run("/bookwright flag @s toggle door");
        assertTrue(run("/bookwright flag @s unset door").contains("Removed flag door from 1 player(s)"));
        run("/bookwright flag @s set a");
        run("/bookwright flag @s set b c");
        // The text after set is taken whole, so "b c" is one flag next to "a".
        assertTrue(run("/bookwright flag @s list").contains("Player: a, b c"));
        // Two flags remain, a and "b c", since door was removed above; the client's set ends
        // empty.
        assertTrue(run("/bookwright flag @a clear").contains("Cleared 2 flag(s)"));
        assertTrue(shows(landing(), "Needs the flag door"));
        assertEquals(java.util.Set.of(), ClientState.flags());
    }

    @Test
    void unlockToastShowsOnlyWhenTheOptionAllows() throws Exception {
        ForgeConfigSpec.ConfigValue<Boolean> toasts = config("UNLOCK_TOASTS");
        run("/bwc progress reset servertest:field");
        run("tick 20"); // one check pass: locked entries are seen locked
        try {
            // The toast option is read when the unlock is checked, so flipping it between the two
            // flags decides whether each one toasts.
            toasts.set(false);
            // The check runs every 20 ticks, on the command's own tick or within the next 20.
            List<String> out = new ArrayList<>(run("/bookwright flag @s set cellar"));
            out.addAll(run("tick 20"));
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[toast]")), out.toString());
            toasts.set(true);
            out = new ArrayList<>(run("/bookwright flag @s set lantern"));
            out.addAll(run("tick 20"));
            assertTrue(out.contains("[toast] New entry unlocked | Lantern"), out.toString());
        } finally {
            toasts.set(true);
            run("/bookwright flag @s clear");
        }
    }

    @Test
    void startingBooksAreGivenOnTheFirstLoginOnly() throws Exception {
        ForgeConfigSpec.ConfigValue<List<? extends String>> books = config("STARTING_BOOKS");
        // The invalid id is passed over, and the valid book is given on the first relog only.
        books.set(List.of("no such id!", "servertest:field"));
        try {
            relog();
            assertEquals(1, copies());
            dropBook();
            relog();
            // A book given once is not given again, even after it is thrown away.
            assertEquals(0, copies());
        } finally {
            books.set(List.of());
        }
    }

    /** With startingBooksOnce off, a login gives the book only when it is missing. */
    @Test
    void withOnceOffAMissingStartingBookIsGivenAgainButNeverDoubled() throws Exception {
        ForgeConfigSpec.ConfigValue<List<? extends String>> books = config("STARTING_BOOKS");
        ForgeConfigSpec.ConfigValue<Boolean> once = config("STARTING_BOOKS_ONCE");
        books.set(List.of("servertest:field"));
        once.set(false);
        try {
            // With once off, a second relog does not add a copy while one is held; after dropping
            // it, the next relog gives one back.
            relog();
            relog();
            assertEquals(1, copies());
            dropBook();
            relog();
            assertEquals(1, copies());
        } finally {
            dropBook();
            books.set(List.of());
            once.set(true);
        }
    }

    @Test
    void advancementsSyncOnTheNextTickExceptRecipes() {
        run("/bookwright open @s servertest:field landing");
        assertTrue(shows(run("render"), "Get the advancement…"));
        run("advancement servertest:summit");
        // synced at the end of that tick; the open book shows it from the next one
        assertTrue(ClientState.hasAdvancement(new ResourceLocation("servertest", "summit")));
        run("tick");
        List<String> shown = run("render");
        assertFalse(shows(shown, "Get the advancement…"), shown.toString());
        run("key escape");

        run("advancement servertest:recipes/rope");
        run("/bookwright sync @s");
        // Recipe advancements are left out of the sync, even when asked for directly.
        assertFalse(ClientState.hasAdvancement(new ResourceLocation("servertest", "recipes/rope")));
    }

    /** Flags, advancements and the inventory are kept in the game folder's world from one run to the next. */
    @Test
    void theWorldIsSavedOnQuitAndReadAtTheNextStart(@TempDir Path dir) throws Exception {
        // quit saves the world into the folder, and the second process reads flags, advancement
        // and inventory back from it.
        TestHost.process(dir, Map.of(), "/bookwright flag @s set door", "advancement servertest:summit",
                "/bookwright give @s servertest:field", "quit");
        List<String> out = TestHost.process(dir, Map.of(), "/bookwright flag @s list", "inventory",
                "/bookwright open @s servertest:field landing", "render");
        assertTrue(out.contains("Player: door") && out.stream().anyMatch(l -> l.startsWith("1 x Field Notes {")), out.toString());
        assertFalse(shows(out, "Needs the flag door") || shows(out, "Get the advancement…"), out.toString());
    }
}
