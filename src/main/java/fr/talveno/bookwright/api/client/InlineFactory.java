package fr.talveno.bookwright.api.client;

import net.minecraft.network.chat.Component;

/** Builds a custom inline tag's component from its args. */
@FunctionalInterface
public interface InlineFactory {
    /**
     * Receives the parsed arguments of one inline tag occurrence.
     */
    Component create(TagArgs args);
}
