/*
 * Parses page markup and checks the result as drawn text or as styled runs. drawn() needs an open
 * BookScreen as render context, so it opens the atlas landing page on every call, and close()
 * shuts it once after all tests. Diagnostics are global, so drawn() records them before parsing,
 * rebuilds that list afterwards and keeps only the messages this parse added in warnings. Tests
 * read warnings right after their drawn() call.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.doc.DocParser;
import fr.talveno.bookwright.client.doc.InlineParser;
import fr.talveno.bookwright.client.doc.ParseEnv;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.screen.BookScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The page markup rules BookScreen shows: markdown parsed in the atlas book, drawn with the open book as context. */
class PageMarkupTest {
    /**
     * File name these parses report in their diagnostics.
     */
    private static final String FILE = "markup-test.md";
    /**
     * Messages added by the latest drawn() call only; each call overwrites it.
     */
    private static final List<String> warnings = new ArrayList<>();

    /** Parses the markdown, draws it 300 px wide and returns the text drawn, in order. */
    private static List<String> drawn(String markdown) {
        TestHost.run("/bwc open screentest:atlas landing");
        BookScreen screen = (BookScreen) TestHost.get().mc.f_91080_;
        TestHost.run("render");
        Minecraft mc = TestHost.get().mc;
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        List<Diagnostics.Problem> before = Diagnostics.all();
        // Parsing inside the atlas book's screentest namespace lets include and template tags
        // resolve against that book's files.
        ParseEnv env = new ParseEnv(BookRegistry.book(new ResourceLocation("screentest", "atlas")), null, "screentest", FILE, 0);
        int y = 0;
        for (BookElement e : DocParser.parse(markdown, env)) {
            // The mouse position far off the page keeps any hover state out of what is drawn.
            e.render(screen, g, 0, y, 300, -1000, -1000);
            // Elements are stacked one below another by their own height at the same width.
            y += e.height(screen, 300);
        }
        // The book's own problems are put back as they were; this parse's are kept aside.
        List<Diagnostics.Problem> after = Diagnostics.all();
        // Clearing and re-adding by severity rebuilds the list as it was before the parse; any
        // severity other than error or warning goes back as info.
        Diagnostics.clear();
        for (Diagnostics.Problem p : before) {
            switch (p.severity()) {
                case ERROR -> Diagnostics.error(p.book(), p.file(), p.message());
                case WARNING -> Diagnostics.warn(p.book(), p.file(), p.message());
                default -> Diagnostics.info(p.book(), p.file(), p.message());
            }
        }
        warnings.clear();
        // A problem is new when the earlier list does not contain it, which relies on Problem's
        // equality.
        after.stream().filter(p -> !before.contains(p)).forEach(p -> warnings.add(p.message()));
        // The "x,y " prefix of each drawn line is cut at its first space.
        return g.drawn.stream().map(l -> l.substring(l.indexOf(' ') + 1)).toList();
    }

    @AfterAll
    static void close() {
        TestHost.run("key escape");
    }

    @Test
    void listNumbering() {
        // Traced: 3 and 9 show as 3 and 4. After the bullet, 7, 8 and 1 show as 1, 2 and 3. The
        // nested 4 and 9 show as 4 and 5. A checked box on a numbered item stays as text, while
        // the unchecked box on the bullet is not drawn as text.
        assertEquals(List.of("3.", "three", "4.", "four", "bullet", "1.", "seven", "4.", "sub", "5.", "sub two",
                "2.", "eight", "3.", "[x] kept", "box"),
                drawn("3. three\n9. four\n- bullet\n7. seven\n  4. sub\n  9. sub two\n8. eight\n1. [x] kept\n- [ ] box"));
    }

    @Test
    void blockTags() {
        // The unknown tag is drawn as written, and the stray {/if} is drawn as an error and
        // warned. The outer false if hides A, the nested block and C, so only the else's D shows.
        // Box and callout are left unclosed and run to the page end, and only the callout warns.
        assertEquals(List.of("inline", "{bogus}", "Unexpected {/if}", "D", "E", "✎", "Note", "F"),
                drawn("{center}inline{/center}\n{bogus}\n{/if}\n{if flag:nope}\nA\n{if flag:nope2}\nB\n{/if}\nC\n"
                        + "{else}\nD\n{/if}\n{box}\nE\n{callout}\nF"));
        assertEquals(List.of("Unexpected closing tag {/if}", "Missing {/callout} (the block runs to the end of the page)"),
                warnings);
    }

    @Test
    void tablesQuotesAndCode() {
        // The first pair of rows stays literal text while the second forms a table. An escaped
        // pipe stays inside its cell, and a pipe in inline code does not split it. The "-" callout
        // is collapsed with its body hidden, while the "+" one shows its body. The four-backtick
        // fence keeps the inner three-backtick line as content.
        assertEquals(List.of("| a | b |", "|-|-|", "h1", "h2", "x | y", "c|d", "⚠", "Closed", "▸", "✦", "Open", "▾",
                "open body", "md", "⧉",
                "x", "```"),
                drawn("| a | b |\n|-|-|\n\n| h1 | h2 |\n|:--|--:|\n| x \\| y | `c|d` |\n\n> [!warning]- Closed\n> hidden\n\n"
                        + "> [!tip]+ Open\n> open body\n\n````md\nx\n```\n````"));
    }

    @Test
    void includesAndTemplates() {
        // heading=false drops the section heading. A missing section is drawn as an error and
        // warned. The template fills its argument by position or by name, is empty when none is
        // given, and takes the text before {/template} as body.
        assertEquals(List.of("Setup", "Setup section text.", "Setup section text.",
                "Section '#nope' not found in screentest:target", "Card of Pears:", "Card of nothing:", "Card of Figs: body"),
                drawn("{include target#setup}\n{include target#setup, heading=false}\n{include target#nope}\n"
                        + "{template card, Pears}\n{template card}\n{template card, what=Figs}\nbody\n{/template}"));
        assertEquals(List.of("Section '#nope' not found in screentest:target"), warnings);
    }

    @Test
    void inlineMarkup() {
        RichText rt = InlineParser.parse("**b *i* b** \\*lit\\* {b}one{i}two{/b}three{/}four [a [b]](target) "
                + "https://example.com/a.", new ParseEnv(null, null, "screentest", FILE, 0));
        List<String> runs = new ArrayList<>();
        for (RichText.Run r : rt.runs()) {
            // The cast holds because this input yields only text runs.
            RichText.Text t = (RichText.Text) r;
            Style s = t.style();
            runs.add((s.m_131154_() ? "B" : "") + (s.m_131161_() ? "I" : "") + "[" + t.text() + "]"
                    + (t.link() == null ? "" : "->" + t.link()));
        }
        // Escaped stars stay literal and unstyled. The link text keeps its inner brackets. The
        // bare address becomes a link without the trailing period, which is its own run.
        assertEquals(List.of("B[b ]", "BI[i]", "B[ b]", "[ *lit* ]", "B[one]", "BI[two]", "[three]", "[four ]",
                "[a [b]]->target", "[ ]", "[https://example.com/a]->https://example.com/a", "[.]"), runs);
        // Plain text drops all markup but keeps the literal stars and the link text.
        assertTrue(rt.plainText().startsWith("b i b *lit* onetwothreefour a [b] https://example.com/a."));
    }
}
