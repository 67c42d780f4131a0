/*
 * Keeps a process-wide, de-duplicated list of load problems, each tagged with a book id (null for
 * global ones), an optional file and a severity. error, warn and info all go through add, which
 * ignores a problem equal to one already stored and logs new ones once at the matching level.
 * Readers get copies through all, forBook and count, and clear empties the list.
 */
package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.Bookwright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Collects problems found while loading books (broken syntax, unknown ids, dangling links). Each distinct
 * problem is recorded once and logged when first added.
 */
public final class Diagnostics {
    public enum Severity { ERROR, WARNING, INFO }

    /**
     * Record equality compares all four fields, which is how add detects duplicates; format prints
     * the severity's first letter, e.g. "[E] file: message".
     */
    public record Problem(ResourceLocation book, String file, Severity severity, String message) {
        public String format() {
            return "[" + severity.name().charAt(0) + "] " + (file == null ? "" : file + ": ") + message;
        }
    }

    private static final List<Problem> PROBLEMS = Collections.synchronizedList(new ArrayList<>());

    private Diagnostics() {
    }

    public static void clear() {
        PROBLEMS.clear();
    }

    public static void error(ResourceLocation book, String file, String message) {
        add(new Problem(book, file, Severity.ERROR, message));
    }

    public static void warn(ResourceLocation book, String file, String message) {
        add(new Problem(book, file, Severity.WARNING, message));
    }

    public static void info(ResourceLocation book, String file, String message) {
        add(new Problem(book, file, Severity.INFO, message));
    }

    private static void add(Problem p) {
        // The check and insert share the list's own lock so two threads cannot store the same
        // problem twice; logging happens after the lock is released.
        synchronized (PROBLEMS) {
            for (Problem existing : PROBLEMS) {
                if (existing.equals(p)) return;
            }
            PROBLEMS.add(p);
        }
        String msg = "[" + (p.book() == null ? "global" : p.book()) + "] "
                + (p.file() == null ? "" : p.file() + ": ") + p.message();
        switch (p.severity()) {
            case ERROR -> Bookwright.LOG.error(msg);
            case WARNING -> Bookwright.LOG.warn(msg);
            default -> Bookwright.LOG.info(msg);
        }
    }

    public static List<Problem> all() {
        synchronized (PROBLEMS) {
            return List.copyOf(PROBLEMS);
        }
    }

    public static List<Problem> forBook(ResourceLocation book) {
        List<Problem> out = new ArrayList<>();
        synchronized (PROBLEMS) {
            for (Problem p : PROBLEMS) {
                // A null book selects every problem; otherwise global problems (null book) are
                // included alongside the book's own.
                if (book == null || book.equals(p.book()) || p.book() == null) out.add(p);
            }
        }
        return out;
    }

    public static int count(ResourceLocation book, Severity atLeast) {
        int n = 0;
        for (Problem p : forBook(book)) {
            // Severities are declared ERROR, WARNING, INFO, so a lower ordinal is more severe:
            // count(book, WARNING) counts errors and warnings but not info.
            if (p.severity().ordinal() <= atLeast.ordinal()) n++;
        }
        return n;
    }
}
