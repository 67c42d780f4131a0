/*
 * Exports exporttest:manual to HTML, either with the /bwc export command or with system properties
 * passed to a separate game process, then checks the file written under bookwright/export. The
 * export helper deletes the old file first so each check reads fresh output, and it also asserts
 * the progress and summary lines. assertWholeBook checks the sections, links, sidebar, search box
 * and theme colours that every full export shares. The all and readable modes differ in whether
 * locked content is written, and the process tests also check that the game stops once the export
 * is done.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import fr.talveno.bookwright.api.client.BookwrightClientApi;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The HTML export of the test pack's exporttest:manual, typed in chat or started by system properties. */
class ExportTest {
    /**
     * The file name is the book id with its namespace and path joined by an underscore.
     */
    private static final Path FILE = TestHost.GAME_DIR.resolve("bookwright/export/exporttest_manual.html");

    private static String export(String line) throws Exception {
        // Deleting the file first means the read below sees this export's output and not an
        // earlier one.
        Files.deleteIfExists(FILE);
        List<String> out = TestHost.run(line);
        assertTrue(out.contains("Exporting Export Manual..."), out.toString());
        // The summary must report four pages and two pictures; only the time in ms may vary.
        assertTrue(out.stream().anyMatch(l -> l.matches("Exported exporttest_manual\\.html \\(4 pages, 2 pictures\\) in \\d+ ms")),
                out.toString());
        return Files.readString(FILE);
    }

    /** Every section a link points at exists, and the sidebar, search box and theme colours are there. */
    private static void assertWholeBook(String html) throws Exception {
        // Home, the basics category and both entries each get a page section; category ids begin
        // with c-, entry ids with e-, and the colon becomes a dash.
        for (String id : List.of("home", "c-exporttest-basics", "e-exporttest-first", "e-exporttest-vault")) {
            assertTrue(html.contains("<section class=\"page\" id=\"" + id + "\""), id);
        }
        Matcher href = Pattern.compile("href=\"#([^\"]+)\"").matcher(html);
        while (href.find()) assertTrue(html.contains("id=\"" + href.group(1) + "\""), "dangling link #" + href.group(1));
        assertTrue(html.contains("<p class=\"p\">Go on to <a href=\"#e-exporttest-vault\">"), "in-text link");
        assertTrue(html.contains("<aside class=\"side\"><div class=\"tree\">"));
        assertTrue(html.contains("<input id=\"q\" type=\"search\" placeholder=\"Search...\""));
        // The theme's accent colour is written as a CSS custom property inside :root.
        assertTrue(html.contains(":root{") && html.contains("--k-accent:#3FB6C8;"));
        // The process card is a picture.
        assertTrue(html.contains("<img class=\"pic\""), "picture");
    }

    @Test
    void exportCommandWritesTheWholeBookWithLockedEntriesMarked() throws Exception {
        // The all mode writes locked entries with their text and marks them as locked.
        String html = export("/bwc export exporttest:manual all");
        assertWholeBook(html);
        assertTrue(html.contains("<a class=\"row locked\""), "locked row in the sidebar");
        assertTrue(html.contains("<div class=\"locknote\">🔒 Locked · Find the key</div>"));
        assertTrue(html.contains("Behind the vault door lies gold."));
    }

    @Test
    void readableExportKeepsLockedContentOutAndUnknownBookWritesNothing() throws Exception {
        String html = export("/bwc export exporttest:manual readable");
        // The readable mode keeps the lock hint but leaves out the locked text and the locked
        // sidebar style.
        assertTrue(html.contains("<div class=\"locknote\">🔒 Find the key</div>"));
        assertFalse(html.contains("Behind the vault door"));
        assertFalse(html.contains("row locked"));
        // The unlock made for an "all" export does not outlive it.
        export("/bwc export exporttest:manual");
        assertFalse(BookwrightClientApi.isUnlocked(new ResourceLocation("exporttest", "manual"),
                new ResourceLocation("exporttest", "vault")));

        Path dir = FILE.getParent();
        List<String> out = TestHost.run("/bwc export exporttest:nope");
        assertEquals(List.of("Unknown book: exporttest:nope"), out);
        // An unknown book gives only the error line, and no file is written.
        assertFalse(Files.exists(dir.resolve("exporttest_nope.html")));
    }

    /** The callouts take the exported book's theme, not the one of the book last on screen. */
    @Test
    void exportDrawsCalloutsInTheBooksOwnTheme() throws Exception {
        TestHost.run("/bwc open bookwright:guide");
        TestHost.run("render");
        TestHost.run("key escape");
        String html = export("/bwc export exporttest:manual");
        // #AA2211 is the callout colour expected from the exported book's own theme.
        assertTrue(html.contains("<div class=\"callout\" style=\"--c:#AA2211\">"), "ember tip colour");
    }

    /** Started with bookwright.export, the game exports in the named world and quits on its own. */
    @Test
    void automaticExportAtStart() throws Exception {
        // A game folder next to the shared one; any leftover from an earlier run is deleted
        // deepest path first, so each folder is empty when it is removed.
        Path game = TestHost.GAME_DIR.resolveSibling("autoexport-game");
        if (Files.exists(game)) {
            try (Stream<Path> s = Files.walk(game)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Exports one real and one unknown book in the world named world and asks the game to quit
        // afterwards; the queued tick and /bwc list only run if the game is still going.
        List<String> out = TestHost.process(game, Map.of("bookwright.export", "exporttest:manual,exporttest:nope",
                "bookwright.exportWorld", "world", "bookwright.exportQuit", "true"), "tick 120", "/bwc list");
        // Export Manual in the output would mean that /bwc list ran, and so that the game did not
        // stop.
        assertFalse(out.stream().anyMatch(l -> l.contains("Export Manual")), "the game went on after the export: " + out);
        Path dir = game.resolve("bookwright/export");
        try (Stream<Path> s = Files.list(dir)) {
            // Only the real book's file is written; the unknown book is skipped.
            assertEquals(List.of("exporttest_manual.html"), s.map(p -> p.getFileName().toString()).toList());
        }
        String html = Files.readString(dir.resolve("exporttest_manual.html"));
        assertWholeBook(html);
        // The locked vault text is included, as in the all mode.
        assertTrue(html.contains("Behind the vault door lies gold."));
    }

    /** With no input at all, the game goes on ticking until the export at start has run and quit. */
    @Test
    void automaticExportWithoutInput() throws Exception {
        // A fresh temporary folder, so it holds no earlier export files.
        Path game = Files.createTempDirectory(TestHost.GAME_DIR.getParent(), "autoexport");
        // No input lines at all; the process must still run until the export is done and the game
        // quits.
        TestHost.process(game, Map.of("bookwright.export", "all", "bookwright.exportQuit", "true"));
        try (Stream<Path> s = Files.list(game.resolve("bookwright/export"))) {
            // The all value exports every book, so the files of these three known books must be
            // present.
            assertTrue(s.map(p -> p.getFileName().toString()).toList()
                    .containsAll(List.of("bookwright_guide.html", "demo_manual.html", "exporttest_manual.html")));
        }
    }
}
