/*
 * Runs each /bwc client command through the shared test host, either as chat lines with
 * TestHost.run or straight through the client dispatcher with feedback, then checks the lines it
 * prints, the files it writes and the screen it changes. The helpers write scratch files under the
 * config pack's assets/cmdtest. Tests that add files delete them in finally blocks and run /bwc
 * reload again, so the registry is left as the other tests expect. Tests that change dev mode or
 * locks switch them back, because the client config file and the open screen are shared by every
 * test.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.screen.BookScreen;
import fr.talveno.bookwright.common.BookwrightItems;
import fr.talveno.bookwright.common.ConfigPack;
import fr.talveno.bookwright.common.GuideBookItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Each /bwc subcommand typed in chat, run by the client command dispatcher the mod registers into. */
class ClientCommandsTest {
    /**
     * The book these tests open, validate and reset; its files live under the config pack's
     * assets/cmdtest.
     */
    static final ResourceLocation BOOK = new ResourceLocation("cmdtest", "cmds");

    /** A file of the config pack's assets/cmdtest, its folders created. */
    static Path file(String path) throws IOException {
        // Called only so that the test host exists before the pack root is resolved.
        TestHost.get();
        Path f = ConfigPack.root().resolve("assets/cmdtest").resolve(path);
        // Creates any missing parent folders, so a write into a fresh pack does not fail.
        Files.createDirectories(f.getParent());
        return f;
    }

    static Path write(String path, String text) throws IOException {
        // Overwrites any earlier content and returns the path, which callers keep so they can
        // delete the file later.
        return Files.writeString(file(path), text);
    }

    /** Clicks where the current screen draws the text. */
    static void click(String text) {
        // Render lines have the form 'x,y text'; the first line ending in a space and the text is
        // taken, and orElseThrow fails the test when nothing on screen shows it.
        String at = TestHost.run("render").stream().filter(l -> l.endsWith(" " + text)).findFirst().orElseThrow();
        String[] xy = at.substring(0, at.indexOf(' ')).split(",");
        // Clicks two pixels right of and below where the text is drawn, so the click lands inside
        // the text and not on its corner; for example, a line '40,60 Next' gives 'click 42 62'.
        TestHost.run("click " + (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2));
    }

    static String screen() {
        // Ticks twenty times before rendering, so that a change made by a command has reached the
        // screen.
        TestHost.run("tick 20");
        return String.join("\n", TestHost.run("render"));
    }

    static String config() throws IOException {
        // Reads the client config as saved on disk, so the tests see what a setting actually
        // wrote.
        return Files.readString(TestHost.GAME_DIR.resolve("config/bookwright-client.toml"));
    }

    /** The feedback components of one command, as the dispatcher hands them to the source. */
    static List<Component> feedback(String command) throws CommandSyntaxException {
        List<Component> out = new ArrayList<>();
        // A source whose feedback method is overridden to collect each supplied message in out
        // instead of showing it.
        CommandSourceStack source = new CommandSourceStack(null, null, 0, true) {
            @Override
            public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
                out.add(message.get());
            }
        };
        // The command text has no leading slash, as the dispatcher expects; a syntax error is
        // thrown to the caller, not printed.
        TestHost.get().clientCommands.getDispatcher().execute(command, source);
        return out;
    }

    @Test
    void reloadReloadsBooksAndTabAndColoursTheCountLine() throws Exception {
        // Groups 1, 2 and 3 capture the book, error and warning counts from the reload summary.
        Pattern counts = Pattern.compile("Reloaded (\\d+) books in \\d+ ms \\((\\d+) errors, (\\d+) warnings\\)");
        // This first reload records the counts before any scratch file exists.
        Matcher before = counts.matcher(feedback("bwc reload").get(0).getString());
        assertTrue(before.matches());
        // Adds one new book and one entry that names a template that does not exist, which must
        // raise the book count by one and the error count by one.
        List<Path> files = List.of(write("bookwright/books/extra/book.json", "{\"title\": \"Extra Book\"}"),
                write("bookwright/books/cmds/en_us/entries/broken.md", "---\ntemplate: cmdtest_none\n---\nx\n"));
        try {
            Component line = feedback("bwc reload").get(0);
            Matcher after = counts.matcher(line.getString());
            assertTrue(after.matches(), line.getString());
            // The book count in the summary must match the registry after the reload.
            assertEquals(BookRegistry.all().size(), Integer.parseInt(after.group(1)));
            assertEquals(Integer.parseInt(before.group(1)) + 1, Integer.parseInt(after.group(1)));
            assertEquals(Integer.parseInt(before.group(2)) + 1, Integer.parseInt(after.group(2)));
            // The summary line must take the colour of the red formatting, because the reload now
            // reports an error.
            assertEquals(ChatFormatting.RED.m_126665_(), line.m_7383_().m_131135_().m_131265_());
            // The creative tab's contents must already hold a guide book for the new
            // cmdtest:extra.
            assertTrue(BookwrightItems.TAB.get().contents().stream().map(GuideBookItem::getBook)
                    .anyMatch(new ResourceLocation("cmdtest", "extra")::equals));
        } finally {
            // Deletes both scratch files and reloads, even after a failed assertion, so the other
            // tests see the pack as it was.
            for (Path f : files) Files.delete(f);
            TestHost.run("/bwc reload");
        }
        assertFalse(BookwrightItems.TAB.get().contents().stream().map(GuideBookItem::getBook)
                .anyMatch(new ResourceLocation("cmdtest", "extra")::equals));
    }

    @Test
    void validateListsAtMost25ProblemsThenATail() throws Exception {
        assertEquals(List.of("No problems found"), TestHost.run("/bwc validate cmdtest:cmds"));
        // Thirty unknown item ids, cmdtest:none0 to cmdtest:none29, are put in the entry's front
        // matter, and each one gives a warning.
        String items = String.join(", ", IntStream.range(0, 30).mapToObj(i -> "cmdtest:none" + i).toList());
        Path f = write("bookwright/books/cmds/en_us/entries/broken.md", "---\nitems: [" + items + "]\n---\nx\n");
        try {
            // The reload makes the new entry part of the book before it is validated.
            TestHost.run("/bwc reload");
            List<String> out = TestHost.run("/bwc validate cmdtest:cmds");
            // There are 27 lines: one header, the first 25 problems and one tail line, whose +5 is
            // 30 minus 25.
            assertEquals(27, out.size(), out.toString());
            assertEquals("30 problem(s):", out.get(0));
            // Each problem shown is a warning, marked ' W ', and comes from broken.md.
            assertTrue(out.subList(1, 26).stream().allMatch(l -> l.startsWith(" W ") && l.contains("broken.md")), out.toString());
            assertEquals(" … +5", out.get(26));
            // With no book argument, validate covers every book, so the same warnings show up.
            assertTrue(TestHost.run("/bwc validate").stream().anyMatch(l -> l.contains("cmdtest:none0")));
        } finally {
            Files.delete(f);
            TestHost.run("/bwc reload");
        }
    }

    @Test
    void undocumentedCountsShowsFifteenAndCopiesTheFullList() {
        List<String> out = TestHost.run("/bwc undocumented minecraft");
        String count = out.stream().filter(l -> l.endsWith("items from minecraft have no entry (full list copied)"))
                .findFirst().orElseThrow();
        int n = Integer.parseInt(count.split(" ")[0]);
        // There must be more than fifteen, so the printed list is cut short and the rest exists
        // only in the clipboard.
        assertTrue(n > 15);
        List<String> shown = out.stream().filter(l -> l.startsWith("  minecraft:")).toList();
        assertEquals(15, shown.size());
        // The clipboard holds the whole list, one id per line; its first fifteen must be the
        // printed ones, in the same order.
        List<String> copied = List.of(TestHost.get().mc.f_91068_.clipboard.split("\n"));
        assertEquals(n, copied.size());
        assertEquals(shown.stream().map(String::trim).toList(), copied.subList(0, 15));
        assertFalse(copied.contains("minecraft:stone"), "demo:intro documents stone");
    }

    @Test
    void progressResetForgetsWhatWasRead() throws IOException {
        // Opening the entry marks it as read; escape then closes the book before the check.
        TestHost.run("/bwc open cmdtest:cmds first");
        TestHost.run("key escape");
        ResourceLocation first = new ResourceLocation("cmdtest", "first");
        assertTrue(Progress.get().isRead(BOOK, first));
        assertEquals(List.of("Reading progress reset for cmdtest:cmds"), TestHost.run("/bwc progress reset cmdtest:cmds"));
        assertFalse(Progress.get().isRead(BOOK, first));
        // Saved progress is kept in bookwright/progress.json under read, then the current world's
        // key, then the book id; the reset leaves an empty array there.
        JsonObject saved = JsonParser.parseString(Files.readString(TestHost.GAME_DIR.resolve("bookwright/progress.json")))
                .getAsJsonObject().getAsJsonObject("read").getAsJsonObject(Progress.get().worldKey());
        assertEquals(0, saved.getAsJsonArray("cmdtest:cmds").size());
    }

    @Test
    void devIsSavedAndShowsTheAuthorButtonsAtOnce() throws IOException {
        try {
            assertEquals(List.of("Dev mode on"), TestHost.run("/bwc dev on"));
            assertTrue(config().contains("devMode = true"));
            TestHost.run("/bwc open cmdtest:cmds");
            // ⟳ shows up on the screen that is already open, without reopening the book.
            assertTrue(screen().contains("⟳"));
            // With no argument, dev switches the current state, here from on to off.
            assertEquals(List.of("Dev mode off"), TestHost.run("/bwc dev"));
            assertTrue(config().contains("devMode = false"));
            assertFalse(screen().contains("⟳"));
        } finally {
            // Closes the book and turns dev mode off whatever failed, so the shared config is back
            // to what the other tests expect.
            TestHost.run("key escape");
            TestHost.run("/bwc dev off");
        }
    }

    @Test
    void locksIgnoreIsSavedAndShowsLockedEntriesAtOnce() throws IOException {
        try {
            TestHost.run("/bwc open cmdtest:cmds");
            // The Sealed Vault entry is locked, so it stays hidden until locks are ignored.
            assertFalse(screen().contains("Sealed Vault"));
            assertEquals(List.of("Locks are now ignored"), TestHost.run("/bwc locks"));
            assertTrue(config().contains("ignoreLocks = true"));
            assertTrue(screen().contains("Sealed Vault"));
            assertEquals(List.of("Locks are respected again"), TestHost.run("/bwc locks respect"));
            assertTrue(config().contains("ignoreLocks = false"));
            assertFalse(screen().contains("Sealed Vault"));
        } finally {
            TestHost.run("key escape");
            // Respects locks again for the other tests, even after a failed assertion.
            TestHost.run("/bwc locks respect");
        }
    }

    @Test
    void themesListsEachTheme() {
        List<String> out = TestHost.run("/bwc themes");
        assertEquals(BookRegistry.themes().size(), out.size());
        assertTrue(out.contains(" • bookwright:hologram"), out.toString());
    }

    @Test
    void folderCreatesTheConfigPackAndPrintsItsPath() throws IOException {
        Path root = TestHost.GAME_DIR.resolve("config/bookwright/pack");
        // Deletes the pack's two generated files, so the command has to create them again.
        Files.deleteIfExists(root.resolve("README.txt"));
        Files.deleteIfExists(root.resolve("pack.mcmeta"));
        assertEquals(List.of(root.toAbsolutePath().toString()), TestHost.run("/bwc folder"));
        assertTrue(Files.isRegularFile(root.resolve("README.txt")) && Files.isRegularFile(root.resolve("pack.mcmeta")));
    }

    @Test
    void wrongArgumentsGiveTheCommandsOwnErrorLine() {
        // Both subcommands answer an unknown book with the same single line, not with a dispatcher
        // syntax error.
        assertEquals(List.of("Unknown book: no:such"), TestHost.run("/bwc open no:such"));
        assertEquals(List.of("Unknown book: no:such"), TestHost.run("/bwc export no:such"));
        assertFalse(TestHost.get().mc.f_91080_ instanceof BookScreen);
    }

    @Test
    void completionListsTheBooksThenTheEntryIdsOfTheBookTyped() {
        // The trailing space asks for completions of the next argument.
        List<String> books = TestHost.run("complete /bwc open ");
        assertTrue(books.contains("demo:manual"), books.toString());
        // Completion offers every registered book id, sorted as text.
        assertEquals(BookRegistry.all().stream().map(b -> b.id().toString()).sorted().toList(), books);
        // Once a book is typed, the next argument completes to that book's entry ids.
        assertEquals(List.of("demo:intro", "demo:tools"), TestHost.run("complete /bwc open demo:manual "));
    }
}
