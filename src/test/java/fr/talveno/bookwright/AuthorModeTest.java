/*
 * Drives author mode through the client commands on the cmdtest pack: toggling dev mode, writing
 * or deleting files under the pack, ticking the host and reading action bar or screen text. Every
 * test ends by turning dev mode off, deleting what it wrote and reloading, so the cmds book goes
 * back to its usual entries for the next test.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.book.BookRegistry;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Author mode: dev mode, the config pack watcher, the BookScreen's dev buttons, and image sizes read anew on reload. */
class AuthorModeTest {
    private static final ResourceLocation LIVE = new ResourceLocation("cmdtest", "live");

    @Test
    void watcherReloadsBooksWhenTheConfigPackChanges() throws Exception {
        TestHost.run("/bwc dev on");
        Path f = ClientCommandsTest.file("bookwright/books/cmds/en_us/entries/live.md");
        try {
            // Twenty-five ticks run before the write and forty after it. That gives the watcher
            // time to see the change and reload before the book is checked.
            TestHost.run("tick 25");
            Files.writeString(f, "---\ntitle: Live\n---\nx\n");
            List<String> out = TestHost.run("tick 40");
            // The action bar message carries a problem count, and the pattern accepts any number
            // of digits there.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[action bar] Books reloaded \\(\\d+ problems\\)")), out.toString());
            assertTrue(BookRegistry.book(ClientCommandsTest.BOOK).entries().containsKey(LIVE));
            Files.delete(f);
            TestHost.run("tick 40");
            // Deleting the file and ticking again must also reload, and the entry disappears from
            // the book.
            assertFalse(BookRegistry.book(ClientCommandsTest.BOOK).entries().containsKey(LIVE));
            TestHost.run("/bwc dev off");
            Files.writeString(f, "x");
            // With dev mode off, a write followed by forty ticks must print nothing at all.
            assertTrue(TestHost.run("tick 40").isEmpty(), "no watching outside dev mode");
        } finally {
            TestHost.run("/bwc dev off");
            Files.deleteIfExists(f);
            TestHost.run("/bwc reload");
        }
    }

    @Test
    void reloadButtonAndProblemsViewWorkInDevMode() throws Exception {
        TestHost.run("/bwc dev on");
        Path f = null;
        try {
            TestHost.run("/bwc open cmdtest:cmds first");
            // The new entry names an unknown template. That gives exactly one problem when the ⟳
            // button reloads, and the ⚠ view then lists it.
            f = ClientCommandsTest.write("bookwright/books/cmds/en_us/entries/broken.md", "---\ntemplate: cmdtest_none\n---\nx\n");
            ClientCommandsTest.click("⟳");
            String shown = ClientCommandsTest.screen();
            assertTrue(shown.contains("Reloaded (1 problems)"), shown);
            ClientCommandsTest.click("⚠");
            shown = ClientCommandsTest.screen();
            assertTrue(shown.contains("› Problems") && shown.contains("Unknown template 'cmdtest_none'"), shown);
        } finally {
            TestHost.run("key escape");
            TestHost.run("/bwc dev off");
            if (f != null) Files.delete(f);
            TestHost.run("/bwc reload");
        }
    }

    /**
     * Reloads, opens the pic entry, and returns the y of the line drawn below the image, parsed
     * from its "x,y text" prefix. Escape closes the book before returning.
     */
    private static int textBelowImage() {
        TestHost.run("/bwc reload");
        TestHost.run("/bwc open cmdtest:cmds pic");
        String line = ClientCommandsTest.screen().lines().filter(l -> l.endsWith(" Below the picture.")).findFirst().orElseThrow();
        TestHost.run("key escape");
        return Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(' ')));
    }

    @Test
    void imageSizeFollowsAReplacedTextureAfterReload() throws Exception {
        TestHost.run("/bwc folder");
        Path entry = ClientCommandsTest.write("bookwright/books/cmds/en_us/entries/pic.md",
                "---\ntitle: Picture\n---\n{image cmdtest:textures/pic.png}\n\nBelow the picture.\n");
        Path png = ClientCommandsTest.file("textures/pic.png");
        try {
            // The texture is written first as 16×16 and then as 16×48. The text below must move
            // down by 48 − 16 = 32 px, which shows the image height was read again on reload.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
            int small = textBelowImage();
            ImageIO.write(new BufferedImage(16, 48, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
            assertEquals(small + 32, textBelowImage());
        } finally {
            Files.delete(entry);
            Files.delete(png);
            TestHost.run("/bwc reload");
        }
    }
}
