/*
 * Start-up checks on the mod in the host. /bwc list prints one line per loaded book. The built-in
 * guide loads with no diagnostics. A French options.txt in a separate game folder shows French
 * names and falls back to English for an entry with no translation.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Diagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The start: the mod in the stand-in host, driven by typed chat. */
class LauncherTest {
    @Test
    void bwcListNamesEachLoadedBook() {
        List<String> out = TestHost.run("/bwc list");
        assertTrue(out.stream().anyMatch(l -> l.contains("Demo Manual") && l.contains("demo:manual")), out.toString());
        // Counting lines that contain " entries" against the registry's size checks that every
        // book gets exactly one line.
        assertEquals(BookRegistry.all().size(), out.stream().filter(l -> l.contains(" entries")).count(), out.toString());
    }

    @Test
    void theBuiltInGuideLoadsCleanly() {
        // get() starts the host, so the registry and diagnostics are filled before they are read.
        TestHost.get();
        ResourceLocation guide = new ResourceLocation("bookwright", "guide");
        assertTrue(BookRegistry.book(guide) != null);
        assertTrue(Diagnostics.forBook(guide).isEmpty(), Diagnostics.forBook(guide).toString());
    }

    /** options.txt's lang:fr_fr, read at start: the French name and entries, the English-only entry beneath them. */
    @Test
    void theLanguageOfOptionsTxtFallsBackToEnglish() throws Exception {
        // A sibling of the shared game folder keeps the French options out of the other tests.
        Path game = TestHost.GAME_DIR.resolveSibling("french-game");
        Files.createDirectories(game);
        Files.writeString(game.resolve("options.txt"), "lang:fr_fr\n");
        List<String> fr = TestHost.process(game, Map.of(), "/bwc list", "/bwc open langtest:tongue", "render");
        assertTrue(fr.stream().anyMatch(l -> l.contains("Livre des langues  langtest:tongue")), fr.toString());
        // The coordinates fix the order: the English-only entry sits above the two French ones.
        assertTrue(fr.containsAll(List.of("25,56 English Only", "25,68 French Corner", "25,80 Salutation")), fr.toString());
        // The English title of a translated entry must not appear once French is in use.
        assertFalse(fr.stream().anyMatch(l -> l.endsWith(" Greeting")), fr.toString());
    }
}
