/*
 * Calls the public server and client APIs on the test pack's books the way another mod would, and
 * checks the results through the text the host prints when it renders or ticks. Some tests
 * register tags, conditions, variables, renderers or listeners, or write entry files into the
 * config pack. Each of those tests undoes that work in a finally block and reloads, because the
 * registries and the pack are shared by every test in the same host. Positions for clicks, scrolls
 * and keys come from BookScreenTest's readers, so input lands on text where it was actually drawn.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.api.BookwrightApi;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.BookwrightClientApi;
import fr.talveno.bookwright.api.client.ElementFactory;
import fr.talveno.bookwright.api.client.InlineFactory;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.api.client.RecipeRenderer;
import fr.talveno.bookwright.client.ClientState;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.common.ConfigPack;

import host.Launcher;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.StonecutterRecipe;

import org.junit.jupiter.api.Test;

/** BookwrightApi and BookwrightClientApi called as another mod calls them, on the test pack's books. */
class ApiTest {
    /**
     * Book and entry ids in the exporttest namespace. VAULT is used as an entry of MANUAL whose
     * unlock follows the exporttest_never flag.
     */
    private static final ResourceLocation MANUAL = new ResourceLocation("exporttest", "manual");
    private static final ResourceLocation HOOKS = new ResourceLocation("exporttest", "hooks");
    private static final ResourceLocation VAULT = new ResourceLocation("exporttest", "vault");

    /**
     * Joins one render's lines into one string with a trailing newline. A check like contains("
     * THERE\n") can then match a whole drawn line by its ending.
     */
    private static String screen() {
        return String.join("\n", TestHost.run("render")) + "\n";
    }

    @Test
    void guideItemAndOpeningABookForAPlayer() {
        Launcher host = TestHost.get();
        ItemStack stack = BookwrightApi.bookItem(MANUAL);
        assertEquals(MANUAL, BookwrightApi.bookOf(stack));
        var items = host.serverPlayer.m_150109_().f_35974_;
        int slot = host.serverPlayer.m_150109_().selected;
        // The book stack goes into the server player's selected slot so that the host's held
        // command reports it. The book's name is expected at index 1 of that output.
        items.set(slot, stack);
        try {
            assertEquals("Export Manual", TestHost.run("held").get(1));
        } finally {
            // The slot is emptied in finally so later tests do not start with the book in hand.
            items.set(slot, ItemStack.f_41583_);
        }

        // Opening from the server must reach the client and show the first entry. Escape in
        // finally closes the book even when the check fails.
        BookwrightApi.openBook(host.serverPlayer, MANUAL, "first");
        try {
            String shown = screen();
            assertTrue(shown.startsWith("== BookScreen ==") && shown.contains("Keep the furnace fed."), shown);
        } finally {
            TestHost.run("key escape");
        }
    }

    @Test
    void flagsSetOnTheServerReachTheClient() {
        ServerPlayer player = TestHost.get().serverPlayer;
        try {
            // setFlag returns whether the flag changed. It returns true the first time and false
            // when the flag is set again to the same value.
            assertTrue(BookwrightApi.setFlag(player, "exporttest_never", true));
            assertFalse(BookwrightApi.setFlag(player, "exporttest_never", true), "no change");
            assertTrue(BookwrightApi.hasFlag(player, "exporttest_never"));
            assertTrue(BookwrightApi.flags(player).contains("exporttest_never"));
            // A tick lets the server's flag change reach the client before the client API is asked
            // about the vault entry.
            TestHost.run("tick");
            assertTrue(BookwrightClientApi.isUnlocked(MANUAL, VAULT));
            // A client that lost its copy gets it back.
            ClientState.reset();
            // The client's state was just reset. resync sends the player's flags again, and one
            // tick later the entry is unlocked once more.
            BookwrightApi.resync(player);
            TestHost.run("tick");
            assertTrue(BookwrightClientApi.isUnlocked(MANUAL, VAULT));
        } finally {
            // The flag is cleared and ticked through in finally so the vault stays locked for
            // other tests. The assertion after the block checks that this reached the client.
            BookwrightApi.setFlag(player, "exporttest_never", false);
            TestHost.run("tick");
        }
        assertFalse(BookwrightClientApi.isUnlocked(MANUAL, VAULT));
    }

    /**
     * A block tag, an inline tag, a condition and a variable registered, then used by an entry parsed after.
     * The entry goes in the config pack only for this test, so the book loads without unknown names otherwise.
     */
    @Test
    void registeredTagsConditionsAndVariablesReachEntriesParsedAfter() throws Exception {
        // The inline tag upper-cases its first argument. The block tag builds a one-line Line. The
        // condition holds only for the value open in the hooks book. The variable always yields 7.
        InlineFactory shout = args -> Component.m_237113_(args.get(0, "").toUpperCase(Locale.ROOT));
        ElementFactory banner = (args, children) -> new Line("Banner " + args.get(0, ""));
        BiPredicate<String, ResourceLocation> gate = (value, book) -> value.equals("open") && HOOKS.equals(book);
        Supplier<String> level = () -> "7";
        // The host is started first so the config pack root exists before the entry file is
        // written into it.
        TestHost.get();
        Path gateFile = ConfigPack.root().resolve("assets/exporttest/bookwright/books/hooks/en_us/entries/gate.md");
        Files.createDirectories(gateFile.getParent());
        // The entry uses all four names: requires names the condition, single braces hold the
        // inline tag, double braces hold the variable, and the block tag stands alone as its own
        // paragraph.
        Files.writeString(gateFile, """
                ---
                title: Gate
                requires: exporttest_gate:open
                ---
                Hello {exporttest_shout:there}, level {{exporttest_level}}.

                {exporttest_banner flag}
                """);
        try {
            // Names are registered after the file is written and before reload. The reload then
            // parses the entry with every name known, and the empty diagnostics confirm that.
            BookwrightClientApi.registerInlineTag("exporttest_shout", shout);
            BookwrightClientApi.registerBlockTag("exporttest_banner", banner, false);
            BookwrightClientApi.registerCondition("exporttest_gate", gate);
            BookwrightClientApi.registerVariable("exporttest_level", level);
            // test() evaluates a requires value directly. The same string passes for HOOKS and
            // fails for MANUAL because the gate also compares the book.
            assertTrue(BookwrightClientApi.test("exporttest_gate:open", HOOKS));
            assertFalse(BookwrightClientApi.test("exporttest_gate:open", MANUAL));
            BookwrightClientApi.reload();
            assertTrue(Diagnostics.forBook(HOOKS).isEmpty(), Diagnostics.forBook(HOOKS).toString());
            TestHost.run("/bwc open exporttest:hooks exporttest:gate");
            String shown = screen();
            // The render prints each drawn text run as its own line. So the paragraph is matched
            // as three line endings: Hello, the upper-cased THERE, and ", level 7." with the
            // variable filled in.
            assertTrue(shown.contains(" Hello \n") && shown.contains(" THERE\n") && shown.contains(" , level 7.\n"), shown);
            assertTrue(shown.contains(" Banner flag\n"), shown);
        } finally {
            TestHost.run("key escape");
            // Cleanup deletes the file, removes each name straight from the Extensions maps, then
            // reloads so the hooks book parses without them.
            Files.delete(gateFile);
            Extensions.inlineTags().remove("exporttest_shout");
            Extensions.blockTags().remove("exporttest_banner");
            Extensions.conditions().remove("exporttest_gate");
            Extensions.variables().remove("exporttest_level");
            BookwrightClientApi.reload();
        }
    }

    /**
     * A registered element that takes the wheel, keys and drags gets them in the second of two stacked
     * columns, and a drag that starts on a tab header goes to no element of the new tab.
     */
    @Test
    void registeredElementsGetTheInputOfTheirOwnColumnAndTab() throws Exception {
        // Each Probe appends what it accepted to heard. The list's order is therefore the order in
        // which input reached elements.
        List<String> heard = new ArrayList<>();
        TestHost.get();
        Path file = ConfigPack.root().resolve("assets/exporttest/bookwright/books/hooks/en_us/entries/probes.md");
        Files.createDirectories(file.getParent());
        // Probes a and b sit in the two columns, and c and d in the two tabs, so each input can be
        // aimed at exactly one element.
        Files.writeString(file, """
                ---
                title: Probes
                ---
                {columns min=1000}
                {exporttest_probe a}
                {column}
                {exporttest_probe b}
                {/columns}
                {tabs}
                {tab One}
                {exporttest_probe c}
                {tab Two}
                {exporttest_probe d}
                {/tabs}
                """);
        try {
            BookwrightClientApi.registerBlockTag("exporttest_probe", (args, children) -> new Probe(args.get(0, ""), heard), false);
            BookwrightClientApi.reload();
            TestHost.run("/bwc open exporttest:hooks exporttest:probes");
            // Scroll, hover and key are all sent at b's drawn position. The expected list shows
            // that only b heard the scroll and the key.
            int[] b = at("Probe b");
            TestHost.run("scroll " + b[0] + " " + b[1] + " -1");
            TestHost.run("move " + b[0] + " " + b[1]);
            TestHost.run("key a");
            int[] c = at("Probe c");
            // The click at c's position goes to the element of the first tab, which is shown at
            // the start.
            TestHost.run("click " + c[0] + " " + c[1]);
            // The three calls on the screen at the Two header, the second one 3 px to the right,
            // make a drag that starts on a tab header. No drag d is expected afterwards.
            int[] two = at("Two");
            var screen = TestHost.get().mc.f_91080_;
            screen.m_6375_(two[0], two[1], 0);
            screen.m_7979_(two[0] + 3, two[1], 0, 3, 0);
            screen.m_6348_(two[0] + 3, two[1], 0);
            // The exact list also proves that a got neither the scroll nor the key, and that d got
            // no drag.
            assertEquals(List.of("scroll b", "key b", "click c"), heard);
        } finally {
            TestHost.run("key escape");
            Files.delete(file);
            Extensions.blockTags().remove("exporttest_probe");
            BookwrightClientApi.reload();
        }
    }

    /** Where the text is drawn on the current screen, 2 px in, read with BookScreenTest's readers. */
    private static int[] at(String text) {
        // Takes the first settled view line whose whole text matches. The +2 moves from the drawn
        // top-left corner into the glyphs.
        for (String l : BookScreenTest.view()) {
            if (BookScreenTest.textOf(l).equals(text)) return new int[] {BookScreenTest.x(l) + 2, BookScreenTest.y(l) + 2};
        }
        // The failure carries the full render so a broken test shows what was on screen.
        throw new AssertionError(text + " is not shown: " + screen());
    }

    @Test
    void registeredRecipeRendererDrawsTheRecipe() {
        // The renderer reports a fixed 20 px height and draws one line: "Cut " followed by
        // recipe.m_6423_(). The cutting entry is expected to show "Cut exporttest:slab_cut".
        RecipeRenderer<StonecutterRecipe> cut = new RecipeRenderer<>() {
            @Override
            public int height(StonecutterRecipe recipe, int width) {
                return 20;
            }

            @Override
            public void render(PageContext ctx, GuiGraphics g, StonecutterRecipe recipe, int x, int y, int w, int mx, int my) {
                g.m_280056_(Minecraft.m_91087_().f_91062_, "Cut " + recipe.m_6423_(), x, y, -1, false);
            }
        };
        // Registration is keyed by recipe class, so unregister in finally removes it by that same
        // class.
        BookwrightClientApi.registerRecipeRenderer(StonecutterRecipe.class, cut);
        try {
            TestHost.run("/bwc open exporttest:hooks exporttest:cutting");
            String shown = screen();
            assertTrue(shown.contains("Cut exporttest:slab_cut"), shown);
        } finally {
            TestHost.run("key escape");
            unregister(StonecutterRecipe.class);
        }
    }

    @Test
    void reloadAndOpenListenersFire() {
        TestHost.get();
        List<String> heard = new ArrayList<>();
        // The listener records whether MANUAL is already listed when it runs. "reload true" shows
        // the books were loaded by the time the listener fired.
        Runnable onReload = () -> heard.add("reload " + BookwrightClientApi.books().contains(MANUAL));
        BiConsumer<ResourceLocation, ResourceLocation> onOpen = (book, entry) -> heard.add("open " + book + " " + entry);
        BookwrightClientApi.onReload(onReload);
        BookwrightClientApi.onOpen(onOpen);
        try {
            TestHost.run("/bwc reload");
            // openBook returns true here and fires the open listener with the book and the entry
            // id. The bare "first" arrives as exporttest:first.
            assertTrue(BookwrightClientApi.openBook(MANUAL, "first"));
            assertEquals(List.of("reload true", "open exporttest:manual exporttest:first"), heard);
        } finally {
            TestHost.run("key escape");
            // Listeners are removed from the Extensions lists by the same object, which is why
            // both lambdas are kept in locals.
            Extensions.reloadListeners().remove(onReload);
            Extensions.openListeners().remove(onOpen);
        }
    }

    /** The API keeps renderers for good; the test takes its own back out so other tests see the usual card. */
    private static void unregister(Class<?> type) {
        try {
            // Reads the private static RECIPES_BY_CLASS map by reflection and drops the class key.
            // A reflection failure becomes IllegalStateException so the test fails instead of
            // going on.
            Field f = Extensions.class.getDeclaredField("RECIPES_BY_CLASS");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).remove(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-line block that claims clicks and notes each click, drag, wheel turn and key it gets. */
    private record Probe(String name, List<String> heard) implements BookElement {
        @Override
        public int height(PageContext ctx, int width) {
            // Every probe is 10 px tall, one text line.
            return 10;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int top, int width, int mouseX, int mouseY) {
            g.m_280056_(Minecraft.m_91087_().f_91062_, "Probe " + name, x, top, -1, false);
        }

        @Override
        public boolean mouseClicked(PageContext ctx, double mx, double my, int button, int x, int top, int width) {
            // Each handler returns the result of ArrayList.add, which is true. The element
            // therefore claims every event it is handed, and only routing decides who hears what.
            return heard.add("click " + name);
        }

        @Override
        public boolean mouseDragged(PageContext ctx, double mx, double my, int button, double dx, double dy, int x, int top, int width) {
            return heard.add("drag " + name);
        }

        @Override
        public boolean mouseScrolled(PageContext ctx, double mx, double my, double delta, int x, int top, int width) {
            return heard.add("scroll " + name);
        }

        @Override
        public boolean keyPressed(PageContext ctx, int key, int scan, int mods, double mx, double my, int x, int top, int width) {
            return heard.add("key " + name);
        }
    }

    /** A one-line block for the registered block tag. */
    private record Line(String text) implements BookElement {
        @Override
        public int height(PageContext ctx, int width) {
            return 10;
        }

        @Override
        public void render(PageContext ctx, GuiGraphics g, int x, int top, int width, int mouseX, int mouseY) {
            g.m_280056_(Minecraft.m_91087_().f_91062_, text, x, top, -1, false);
        }
    }
}
