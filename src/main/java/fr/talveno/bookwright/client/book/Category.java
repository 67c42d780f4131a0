/*
 * Represents one node of a book's category tree, with a parent link, a child list and its own
 * entries that code in this package fills. Accent, locked display and lock hint fall back up the
 * parent chain and then to the book, while availability and unlocking need every ancestor to pass
 * too. Listing, completion and counting walk down the subtree through entries and children,
 * recomputing on each call.
 */
package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A category tree node. */
public final class Category {

    public final ResourceLocation id;
    public final Book book;
    public final String file;
    String title;
    String description = "";
    IconSpec icon = IconSpec.BOOK;
    /**
     * Used by Book.rootCategories as the first sort key; categories without an order share 100 and
     * sort by title.
     */
    int order = 100;
    String parentRef;
    Category parent;
    final List<Category> children = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();
    Integer accent;
    Condition requires = Condition.TRUE;
    Condition unlock = Condition.TRUE;
    LockDisplay lockedDisplay;          // null -> inherit
    LockDisplay entryLockedDisplay;     // default for entries inside
    String lockHint;
    boolean hidden;
    boolean collapsed;
    boolean showInLanding = true;
    String sort;

    Category(ResourceLocation id, Book book, String file) {
        this.id = id;
        this.book = book;
        this.file = file;
        this.title = id.m_135815_();
    }

    public String title() { return title; }
    public String description() { return description; }
    public IconSpec icon() { return icon; }
    public int order() { return order; }
    public Category parent() { return parent; }
    public List<Category> children() { return children; }
    public List<Entry> entries() { return entries; }
    public boolean collapsedByDefault() { return collapsed; }
    public boolean showInLanding() { return showInLanding; }

    public int accent() {
        if (accent != null) return accent;
        // Example: a child with no accent under a parent with accent A returns A; if no ancestor
        // has one, the book's accent applies.
        return parent != null ? parent.accent() : book.accent();
    }

    /**
     * Counts parent links, so a root is 0 and its child 1.
     */
    public int depth() {
        return parent == null ? 0 : parent.depth() + 1;
    }

    /** Visible given condition (including ancestors). */
    public boolean isAvailable() {
        // A category whose ancestor fails its condition is unavailable even when its own condition
        // passes.
        return requires.test(book) && (parent == null || parent.isAvailable());
    }

    /** Unlocked given condition (including ancestors). */
    public boolean isUnlocked() {
        // The config switch unlocks every category at once, ancestors included.
        if (BookwrightConfig.ignoreLocks()) return true;
        return unlock.test(book) && (parent == null || parent.isUnlocked());
    }

    public LockDisplay lockedDisplay() {
        if (lockedDisplay != null) return lockedDisplay;
        return parent != null ? parent.lockedDisplay() : book.defaultLockedDisplay();
    }

    /** Locked display applied to this category's own entries. */
    LockDisplay childLockedDisplay() {
        if (entryLockedDisplay != null) return entryLockedDisplay;
        if (parent != null) return parent.childLockedDisplay();
        return book.defaultLockedDisplay();
    }

    public boolean isListed() {
        if (hidden || !isAvailable()) return false;
        // A locked category is still listed unless its effective display is HIDDEN.
        if (!isUnlocked() && lockedDisplay() == LockDisplay.HIDDEN) return false;
        return hasListedContent();
    }

    /** True when this category or any child still contains something listable,
     *  or when it is an empty category with a description. */
    public boolean hasListedContent() {
        for (Entry e : entries) if (e.isListed()) return true;
        for (Category c : children) if (c.isListed()) return true;
        // An empty category is listed only when it has a non-blank description; one with content
        // that is all unlisted is dropped.
        return !description.isBlank() && entries.isEmpty() && children.isEmpty();
    }

    /** Why this category is locked (inherits an ancestor reason). */
    public String lockHint() {
        // Priority: the explicit hint, then the description of this category's failing unlock
        // condition, then the parent's hint, ending as "" at a root with nothing to say.
        if (lockHint != null && !lockHint.isBlank()) return lockHint;
        if (!unlock.test(book)) return unlock.describe(book);
        return parent != null ? parent.lockHint() : "";
    }

    public boolean isComplete() {
        // Hidden or unavailable entries never block completion, but entries read by default still
        // need isRead, unlike the book's counts.
        for (Entry e : allEntries()) if (e.isAvailable() && !e.hidden && !e.isRead()) return false;
        return true;
    }

    public int unreadCount() {
        int n = 0;
        for (Entry e : allEntries()) if (e.isListed() && e.isUnread()) n++;
        return n;
    }

    /** All entries in this subtree: own entries first, then each child's. */
    public List<Entry> allEntries() {
        // Own entries first, then each child's subtree in turn; a fresh list on each call.
        List<Entry> out = new ArrayList<>(entries);
        for (Category c : children) out.addAll(c.allEntries());
        return out;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
