/*
 * Checks that the demo manual in the test pack is read into a Book: its book.json keys, its
 * categories and entries from front matter and JSON, and its entry bodies parsed into elements.
 * Each test goes through manual(), which starts the host first so BookRegistry has been filled by
 * the host's reload before the book is looked up.
 */
package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.doc.el.Heading;
import fr.talveno.bookwright.client.doc.el.ListBlock;
import fr.talveno.bookwright.client.doc.el.Paragraph;
import fr.talveno.bookwright.client.util.ItemSpec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;

import org.junit.jupiter.api.Test;

/** A small book in a test pack, loaded by the host's reload through BookRegistry and BookLoader. */
class BookLoadingTest {
    private static Book manual() {
        TestHost.get();
        return BookRegistry.book(new ResourceLocation("demo", "manual"));
    }

    @Test
    void bookJsonKeysAreRead() {
        Book b = manual();
        assertEquals("Demo Manual", b.name());
        assertEquals("A small book", b.subtitle());
        assertEquals(5, b.priority());
        assertEquals(0xFF3366CC, b.itemColor());
        // Lore and the other item keys are read as given, including the glint flag and the EPIC
        // rarity.
        assertEquals(java.util.List.of("First lore line"), b.itemLore());
        assertTrue(b.itemGlint());
        assertEquals(Rarity.EPIC, b.rarity());
    }

    @Test
    void categoriesAndEntriesFromFrontMatterAndJson() {
        Book b = manual();
        // Categories are keyed by ResourceLocation, and an entry's category() resolves to the same
        // titled category.
        assertEquals("Basics", b.categories().get(new ResourceLocation("demo", "basics")).title());
        Entry intro = b.entries().get(new ResourceLocation("demo", "intro"));
        assertEquals("Introduction", intro.title());
        assertEquals("Basics", intro.category().title());
        // Items keep their raw spec strings in the order listed, compared here through
        // ItemSpec::raw.
        assertEquals(java.util.List.of("minecraft:stone", "minecraft:iron_ingot"),
                intro.items().stream().map(ItemSpec::raw).toList());
        assertTrue(intro.isWide());
        assertTrue(intro.isAvailable());
        Entry tools = b.entries().get(new ResourceLocation("demo", "tools"));
        assertEquals("Tools", tools.title());
        assertEquals(2, tools.order());
        // rawBody is the text after the front matter, so it begins with the entry's first Markdown
        // line and not with the header.
        assertTrue(tools.rawBody().startsWith("## Pickaxes\nMine with them."));
        // The book must load with no diagnostics. Their text is given as the failure message.
        assertTrue(Diagnostics.forBook(b.id()).isEmpty(), Diagnostics.forBook(b.id()).toString());
    }

    @Test
    void markdownIsParsedIntoElements() {
        Entry intro = manual().entries().get(new ResourceLocation("demo", "intro"));
        // The intro body's first three blocks must be a heading, a paragraph and a list, in that
        // order.
        assertInstanceOf(Heading.class, intro.elements().get(0));
        assertInstanceOf(Paragraph.class, intro.elements().get(1));
        assertInstanceOf(ListBlock.class, intro.elements().get(2));
    }
}
