package fr.talveno.bookwright.api.client;

import java.util.List;

/** Builds a custom block element from its tag args and child elements. */
@FunctionalInterface
public interface ElementFactory {
    /**
     * Receives the parsed tag arguments and the elements nested inside the tag.
     */
    BookElement create(TagArgs args, List<BookElement> children);
}
