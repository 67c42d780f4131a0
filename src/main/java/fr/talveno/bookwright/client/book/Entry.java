/*
 * Holds one page's data; its fields are package-private so other classes in this package can set
 * them, and they keep the listed defaults until then. Several getters fall back through the
 * category to the book: accent and lockedDisplay do so directly, and lockHint defers to the
 * category. Visibility combines two conditions: requires decides availability and unlock decides
 * access, each also needing the category's matching state, while read state comes from Progress
 * unless readByDefault is set.
 */
package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * One page of documentation: its metadata, body, lock conditions and read state.
 */
public final class Entry {
    public final ResourceLocation id;
    public final Book book;
    public final String file;

    String title;
    String categoryRef;
    Category category;
    IconSpec icon = IconSpec.BOOK;
    int order = 100;
    Integer accent;
    String description = "";
    List<String> keywords = List.of();
    List<String> aliases = List.of();
    List<ItemSpec> items = List.of();
    List<String> related = List.of();
    /**
     * requires gates whether the entry is available at all, unlock whether its content can be
     * opened; both default to TRUE.
     */
    Condition requires = Condition.TRUE;
    Condition unlock = Condition.TRUE;
    LockDisplay lockedDisplay;
    String lockHint;
    boolean hidden;
    boolean notify = true;
    boolean readByDefault;
    boolean wide;
    boolean forceNew;
    boolean showTitle = true;
    boolean showFooter = true;
    TextureSpec background;
    ResourceLocation openSound;
    String template;
    Map<String, String> meta = Map.of();

    String rawBody = "";
    String body = "";
    List<BookElement> elements = new ArrayList<>();
    String searchText = "";
    List<String> links = List.of();

    Entry(ResourceLocation id, Book book, String file) {
        this.id = id;
        this.book = book;
        this.file = file;
        this.title = id.m_135815_();
    }

    public String title() {
        return title;
    }

    public Category category() {
        return category;
    }

    public IconSpec icon() {
        return icon;
    }

    public int order() {
        return order;
    }

    public String description() {
        return description;
    }

    public List<String> keywords() {
        return keywords;
    }

    public List<String> aliases() {
        return aliases;
    }

    public List<ItemSpec> items() {
        return items;
    }

    public List<String> related() {
        return related;
    }

    public List<BookElement> elements() {
        return elements;
    }

    public String body() {
        return body;
    }

    public String rawBody() {
        return rawBody;
    }

    public Map<String, String> meta() {
        return meta;
    }

    public boolean isWide() {
        return wide;
    }

    public boolean showTitle() {
        return showTitle;
    }

    public boolean showFooter() {
        return showFooter;
    }

    public TextureSpec background() {
        return background;
    }

    public ResourceLocation openSound() {
        return openSound;
    }

    public boolean notifyOnUnlock() {
        // An entry whose unlock condition is constant never notifies, even with notify set.
        return notify && !unlock.isConstant();
    }

    public List<String> links() {
        return links;
    }

    public String searchText() {
        return searchText;
    }

    public int accent() {
        // The entry's own accent wins, then its category's, then the book's.
        if (accent != null) return accent;
        if (category != null) return category.accent();
        return book.accent();
    }

    public boolean hasExplicitLock() {
        return !unlock.isConstant();
    }

    /** Prerequisites permitting, regardless of the unlock condition. */
    public boolean isAvailable() {
        // An entry in a category is unavailable whenever that category is, whatever its own
        // requires says.
        return requires.test(book) && (category == null || category.isAvailable());
    }

    /** The unlock condition (and the category's) is satisfied, or locks are ignored. */
    public boolean isUnlocked() {
        // ignoreLocks bypasses unlock conditions only; requires still applies through isAvailable.
        if (BookwrightConfig.ignoreLocks()) return true;
        return unlock.test(book) && (category == null || category.isUnlocked());
    }

    public LockDisplay lockedDisplay() {
        if (lockedDisplay != null) return lockedDisplay;
        // An explicit setting wins; otherwise the category's setting for its children, or the book
        // default for entries without a category.
        return category != null ? category.childLockedDisplay() : book.defaultLockedDisplay();
    }

    /** Whether the entry should appear in the page list. */
    public boolean isListed() {
        if (hidden || !isAvailable()) return false;
        // Hidden or unavailable entries never appear; a locked one appears unless its effective
        // lockedDisplay is HIDDEN.
        return isUnlocked() || lockedDisplay() != LockDisplay.HIDDEN;
    }

    public boolean isRead() {
        return readByDefault || Progress.get().isRead(book.id(), id);
    }

    public boolean isUnread() {
        if (!book.trackReading() || !isUnlocked()) return false;
        // Nothing counts as unread when the book does not track reading or the entry is locked.
        // forceNew ignores readByDefault and looks only at recorded progress, so a read-by-default
        // entry still shows as new until its reading is recorded.
        return forceNew ? !Progress.get().isRead(book.id(), id) : !isRead();
    }

    public String lockHint() {
        // An explicit hint wins, then the entry's own failing unlock description, then the
        // category's hint; otherwise empty.
        if (lockHint != null && !lockHint.isBlank()) return lockHint;
        if (!unlock.test(book)) return unlock.describe(book);
        if (category != null) return category.lockHint();
        return "";
    }

    public String displayTitle() {
        return title;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
