package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Diagnostics;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The start: the mod in the stand-in host, driven by typed chat. */
class LauncherTest {
    @Test
    void bwcListNamesEachLoadedBook() {
        List<String> out = TestHost.run("/bwc list");
        assertTrue(out.stream().anyMatch(l -> l.contains("Demo Manual") && l.contains("demo:manual")), out.toString());
        assertEquals(BookRegistry.all().size(), out.stream().filter(l -> l.contains(" entries")).count(), out.toString());
    }

    @Test
    void feedbackIsTranslatedAndTheBuiltInGuideLoadsCleanly() {
        List<String> out = TestHost.run("/bwc open no:such_book");
        assertTrue(out.stream().noneMatch(l -> l.contains("bookwright.")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("no:such_book")), out.toString());
        ResourceLocation guide = new ResourceLocation("bookwright", "guide");
        assertTrue(BookRegistry.book(guide) != null);
        assertTrue(Diagnostics.forBook(guide).isEmpty(), Diagnostics.forBook(guide).toString());
    }
}
