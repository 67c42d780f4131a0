package fr.talveno.bookwright.client.render;

import fr.talveno.bookwright.client.book.Theme;

/**
 * Holds the active theme in a single field so renderers need no screen reference; null falls back
 * to the defaults.
 */
public final class ActiveTheme {
    /**
     * Volatile so a value set on one thread is seen by renderers on another. set() keeps it from
     * ever holding null.
     */
    private static volatile Theme theme = Theme.defaults();

    private ActiveTheme() {
    }

    public static Theme get() {
        return theme;
    }

    public static void set(Theme value) {
        theme = value != null ? value : Theme.defaults();
    }
}
