package fr.talveno.bookwright.client.doc;

import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.book.Entry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Per-parse context handed to tag handlers. {@code book} may be {@code null}.
 * Collects outgoing link targets and forwards warnings and errors to {@link Diagnostics}.
 */
public final class ParseEnv {
    public static final int MAX_DEPTH = 8;

    public final Book book;
    public final Entry entry;
    public final String namespace;
    public final String file;
    public final int depth;
    private final List<String> links;

    public ParseEnv(Book book, Entry entry, String namespace, String file, int depth) {
        this(book, entry, namespace, file, depth, new ArrayList<>());
    }

    /**
     * Every child shares this list by reference, so links found in nested parses land in the
     * root's list.
     */
    private ParseEnv(Book book, Entry entry, String namespace, String file, int depth, List<String> links) {
        this.book = book;
        this.entry = entry;
        this.namespace = namespace;
        this.file = file;
        this.depth = depth;
        this.links = links;
    }

    /** Child env one level deeper, sharing the link list; reports against {@code file} (or the current file if null). */
    public ParseEnv child(String file) {
        // Each child sits one level deeper than its parent.
        return new ParseEnv(book, entry, namespace, file == null ? this.file : file, depth + 1, links);
    }

    public ResourceLocation bookId() { return book == null ? null : book.id(); }

    public void link(String target) { links.add(target); }

    /**
     * Returns the live shared list, so any change to it is visible to every env sharing it.
     */
    public List<String> links() { return links; }

    /**
     * bookId is null when there is no book, and that null is passed on to Diagnostics.
     */
    public void warn(String message) { Diagnostics.warn(bookId(), file, message); }

    public void error(String message) { Diagnostics.error(bookId(), file, message); }
}
