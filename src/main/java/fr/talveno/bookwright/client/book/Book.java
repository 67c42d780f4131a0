/*
 * Holds one parsed book: its display settings, registry-item settings, behaviour flags, and the
 * category, entry, alias, template and structure maps that code in this package fills after the
 * constructor sets the id and a default name. Accessors apply fallbacks (icon, accent, item name)
 * and combine flags (creative tab, progress) each time they are read. Ordering helpers build
 * display lists from the category tree plus uncategorized entries. The find methods resolve loose
 * text references against the maps with namespace and path fallbacks, ending in BookRegistry for
 * templates and structures. The count methods recompute reading progress from every entry on each
 * call.
 */
package fr.talveno.bookwright.client.book;

import com.google.gson.JsonObject;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.client.util.IconSpec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;

/** A fully parsed book. */
public final class Book {

    private final ResourceLocation id;
    /**
     * Starts as the id's path, set in the constructor, until code in this package assigns a
     * declared name.
     */
    String name;
    String subtitle = "";
    String author = "";
    String description = "";
    String version = "";
    IconSpec icon;                 // null -> book item icon
    ResourceLocation themeId = Theme.DEFAULT_ID;
    JsonObject themeOverride;
    /**
     * theme() returns this field as is and accent() asks it for the fallback colour, so it starts
     * as the defaults rather than null.
     */
    Theme theme = Theme.defaults();
    /**
     * Boxed so null can mean no override; accent() then uses the theme's default accent.
     */
    Integer accent;                // override accent colour
    String home;
    boolean showLanding = true;
    boolean showCategoriesOnLanding = true;
    String landingSource = "";
    List<BookElement> landing = List.of();

    // registry item
    boolean itemEnabled = true;
    ResourceLocation itemModel;
    int itemColor = 0xFF8B5A2B;
    int itemDetailColor = 0xFFFFFFFF;
    String itemName;               // null -> book name
    List<String> itemLore = List.of();
    boolean itemGlint;
    boolean creativeTab = true;
    Rarity rarity = Rarity.COMMON;

    /**
     * Insertion-ordered, and variables() hands out this same map, so callers see and can change
     * the live contents.
     */
    final Map<String, String> variables = new LinkedHashMap<>();
    boolean allowCommands;
    boolean notifyUnlocks = true;
    boolean trackReading = true;
    boolean searchEnabled = true;
    boolean bookmarksEnabled = true;
    boolean showProgress = true;
    /**
     * Besides failing isAvailable, a hidden book also drops out of the creative tab through
     * inCreativeTab.
     */
    boolean hidden;
    boolean itemLinks = true;      // index this book's entries for item links
    boolean openLastPage = true;

    /**
     * Tested against this book on every isAvailable call, after the hidden checks.
     */
    Condition requires = Condition.TRUE;   // book availability condition
    LockDisplay defaultLockedDisplay = LockDisplay.LOCKED;
    /**
     * Only the exact value "alphabetical" switches entryOrder to title order; any other string,
     * the default included, sorts by order and then by title.
     */
    String sort = "order";
    /**
     * BookRegistry.available lists books with higher values first.
     */
    int priority;

    /**
     * Linked maps keep insertion order, which decides which item wins the path and suffix
     * fallbacks in the find methods and how ties fall in the stable sorts.
     */
    final Map<ResourceLocation, Category> categories = new LinkedHashMap<>();
    final Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();
    /**
     * findEntry looks keys up with the lower-cased reference, so only lower-case keys can match;
     * an alias hit ends the search even when its id is absent from entries.
     */
    final Map<String, ResourceLocation> aliases = new HashMap<>(); // alias -> entry id
    /**
     * Keyed by plain strings rather than ResourceLocations; findTemplate tries both the raw
     * reference and "ns:name" forms.
     */
    final Map<String, Template> templates = new HashMap<>();
    final Map<ResourceLocation, StructureDef> structures = new HashMap<>();
    final List<String> extensions = new ArrayList<>();

    /**
     * Only the id is fixed here; every other field keeps its default until code in this package
     * sets it.
     */
    Book(ResourceLocation id) {
        this.id = id;
        this.name = id.m_135815_();
    }

    // ---------- identity ----------

    public ResourceLocation id() { return id; }
    public String name() { return name; }
    public String subtitle() { return subtitle; }
    public String author() { return author; }
    public String description() { return description; }
    public String version() { return version; }
    /**
     * A null icon means the shared book icon.
     */
    public IconSpec icon() { return icon != null ? icon : IconSpec.BOOK; }
    public Theme theme() { return theme; }
    /**
     * Example: with accent null and a theme whose default accent is A, this returns A; setting
     * accent to B returns B whatever the theme says.
     */
    public int accent() { return accent != null ? accent : theme.defaultAccent(); }
    public String home() { return home; }
    public boolean showLanding() { return showLanding; }
    public boolean showCategoriesOnLanding() { return showCategoriesOnLanding; }
    public List<BookElement> landing() { return landing; }
    public String landingSource() { return landingSource; }

    // ---------- registry item ----------

    public boolean itemEnabled() { return itemEnabled; }
    public ResourceLocation itemModel() { return itemModel; }
    public int itemColor() { return itemColor; }
    public int itemDetailColor() { return itemDetailColor; }
    /**
     * Falls back to the book name, so renaming the book also renames the item unless itemName was
     * set.
     */
    public String itemName() { return itemName != null ? itemName : name; }
    public List<String> itemLore() { return itemLore; }
    public boolean itemGlint() { return itemGlint; }
    /**
     * All three must hold: a hidden book or a disabled item is never in the creative tab, whatever
     * creativeTab says.
     */
    public boolean inCreativeTab() { return creativeTab && itemEnabled && !hidden; }
    public Rarity rarity() { return rarity; }

    // ---------- behaviour ----------

    public Map<String, String> variables() { return variables; }
    public boolean allowCommands() { return allowCommands; }
    public boolean notifyUnlocks() { return notifyUnlocks; }
    public boolean trackReading() { return trackReading; }
    public boolean searchEnabled() { return searchEnabled; }
    public boolean bookmarksEnabled() { return bookmarksEnabled; }
    /**
     * Progress is shown only when reading is tracked, since the read counts depend on it.
     */
    public boolean showProgress() { return showProgress && trackReading; }
    public boolean itemLinks() { return itemLinks; }
    public boolean openLastPage() { return openLastPage; }
    public LockDisplay defaultLockedDisplay() { return defaultLockedDisplay; }
    public int priority() { return priority; }

    // ---------- content ----------

    public Map<ResourceLocation, Category> categories() { return categories; }
    public Map<ResourceLocation, Entry> entries() { return entries; }
    public Map<String, Template> templates() { return templates; }
    public Map<ResourceLocation, StructureDef> structures() { return structures; }
    public List<String> extensions() { return extensions; }

    /** A book is usable when it is not hidden (and not config-hidden) and its
     *  condition passes. Evaluated on each call. */
    public boolean isAvailable() {
        // The config list is compared with the id's string form and reread on each call, so a
        // config change applies without a reload.
        if (hidden || BookwrightConfig.hiddenBooks().contains(id.toString())) return false;
        return requires.test(this);
    }

    public Comparator<Entry> entryOrder() {
        // Titles are lower-cased with Locale.ROOT so the order does not change with the user's
        // locale.
        Comparator<Entry> byTitle = Comparator.comparing(e -> e.title().toLowerCase(Locale.ROOT));
        // Example: under "order", entries (order 5, "Zinc"), (10, "apple"), (10, "Bronze") sort as
        // Zinc, apple, Bronze; under "alphabetical" they sort apple, Bronze, Zinc.
        return "alphabetical".equals(sort) ? byTitle : Comparator.comparingInt(Entry::order).thenComparing(byTitle);
    }

    /** Root categories (no parent), ordered. */
    public List<Category> rootCategories() {
        List<Category> list = new ArrayList<>();
        for (Category c : categories.values()) if (c.parent == null) list.add(c);
        // Ties on order break by case-insensitive title; children of each root are not sorted
        // here.
        list.sort(Comparator.comparingInt(Category::order).thenComparing(c -> c.title().toLowerCase(Locale.ROOT)));
        return list;
    }

    /** Entries not assigned to any category. */
    public List<Entry> uncategorized() {
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries.values()) if (e.category == null) list.add(e);
        // Sorted by entryOrder, so this list follows the book's sort setting.
        list.sort(entryOrder());
        return list;
    }

    /** All entries in display order. */
    public List<Entry> orderedEntries() {
        List<Entry> out = new ArrayList<>();
        // Each root contributes its own entries in stored list order, then its children
        // depth-first in list order; only the uncategorized tail is sorted, by entryOrder.
        for (Category c : rootCategories()) collect(c, out);
        out.addAll(uncategorized());
        return out;
    }

    private void collect(Category c, List<Entry> out) {
        // Parent entries come before any descendant's.
        out.addAll(c.entries);
        for (Category child : c.children) collect(child, out);
    }

    // ---------- lookups ----------

    /** Resolve an entry reference: a full id, {@code path}, {@code ns:path}, an
     *  alias, or anything ending with the path. An {@code entry:} prefix and a
     *  {@code #anchor} are ignored. {@code preferNamespace} is tried before the
     *  book's own namespace. */
    public Entry findEntry(String ref, String preferNamespace) {
        if (ref == null || ref.isBlank()) return null;
        String r = ref.trim();
        // Example: "entry:ores/iron#smelt" becomes "ores/iron"; a ref that is only "#smelt"
        // becomes empty and returns null below.
        if (r.startsWith("entry:")) r = r.substring(6);
        int hash = r.indexOf('#');
        if (hash >= 0) r = r.substring(0, hash);
        if (r.isEmpty()) return null;

        // A colon after the first character marks a namespaced id; a leading colon falls through
        // to the bare-path branch.
        if (r.indexOf(':') > 0) {
            ResourceLocation rl = ResourceLocation.m_135820_(r);
            if (rl != null) {
                Entry e = entries.get(rl);
                if (e != null) return e;
            }
        } else {
            if (preferNamespace != null) {
                // The caller's namespace is tried first, so a bare "iron" prefers "ns:iron" in the
                // caller's namespace over the book's own.
                Entry e = entries.get(ResourceLocation.m_135820_(preferNamespace + ":" + r));
                if (e != null) return e;
            }
            Entry e = entries.get(ResourceLocation.m_135820_(id.m_135827_() + ":" + r));
            if (e != null) return e;
        }
        // alias
        ResourceLocation alias = aliases.get(r.toLowerCase(Locale.ROOT));
        if (alias != null) return entries.get(alias);

        // path, then path-suffix match
        String path = r.indexOf(':') > 0 ? r.substring(r.indexOf(':') + 1) : r;
        for (Entry e : entries.values()) if (e.id.m_135815_().equals(path)) return e;
        // Example: "iron" matches an entry path "ores/iron" but not "cast_iron", because a slash
        // must come right before the ref; the first entry in insertion order wins.
        for (Entry e : entries.values()) if (e.id.m_135815_().endsWith("/" + path)) return e;
        return null;
    }

    /**
     * Resolves like findEntry without anchors, aliases or suffix matching: a "category:" prefix is
     * dropped, then a namespaced id or the preferred and book namespaces are tried, then an exact
     * path match across all categories.
     */
    public Category findCategory(String ref, String preferNamespace) {
        if (ref == null || ref.isBlank()) return null;
        String r = ref.trim();
        if (r.startsWith("category:")) r = r.substring(9);
        if (r.indexOf(':') > 0) {
            ResourceLocation rl = ResourceLocation.m_135820_(r);
            Category c = rl == null ? null : categories.get(rl);
            if (c != null) return c;
        } else {
            if (preferNamespace != null) {
                Category c = categories.get(ResourceLocation.m_135820_(preferNamespace + ":" + r));
                if (c != null) return c;
            }
            Category c = categories.get(ResourceLocation.m_135820_(id.m_135827_() + ":" + r));
            if (c != null) return c;
        }
        String path = r.indexOf(':') > 0 ? r.substring(r.indexOf(':') + 1) : r;
        for (Category c : categories.values()) if (c.id.m_135815_().equals(path)) return c;
        return null;
    }

    /**
     * Namespaced refs check this book, then the global map by exact id; bare paths try the
     * preferred and book namespaces, then path matches here, then any global structure with that
     * path.
     */
    public StructureDef findStructure(String ref, String preferNamespace) {
        if (ref == null || ref.isBlank()) return null;
        String r = ref.trim();
        if (r.indexOf(':') > 0) {
            ResourceLocation rl = ResourceLocation.m_135820_(r);
            if (rl != null && structures.containsKey(rl)) return structures.get(rl);
            // A namespaced miss goes straight to the global map by exact id and never reaches the
            // path matching below.
            return rl == null ? null : BookRegistry.globalStructure(rl);
        }
        // A null preferNamespace is skipped, leaving only the book's namespace.
        for (String ns : new String[]{preferNamespace, id.m_135827_()}) {
            if (ns == null) continue;
            ResourceLocation rl = ResourceLocation.m_135820_(ns + ":" + r);
            if (rl != null && structures.containsKey(rl)) return structures.get(rl);
        }
        // bare path: this book's structures first, then any loaded book
        for (Map.Entry<ResourceLocation, StructureDef> e : structures.entrySet()) {
            if (e.getKey().m_135815_().equals(r)) return e.getValue();
        }
        return BookRegistry.findGlobalStructure(r);
    }

    /**
     * A null ref returns null, but a blank one is still looked up as an empty key and passed on to
     * the global lookup.
     */
    public Template findTemplate(String ref, String preferNamespace) {
        if (ref == null) return null;
        String r = ref.trim();
        Template t = templates.get(r);
        if (t != null) return t;
        if (r.indexOf(':') < 0) {
            for (String ns : new String[]{preferNamespace, id.m_135827_()}) {
                // Keys are built as "ns:name", so templates must be stored under that form to
                // match here.
                if (ns != null && templates.containsKey(ns + ":" + r)) return templates.get(ns + ":" + r);
            }
            for (Map.Entry<String, Template> e : templates.entrySet()) {
                // Any namespace ending in ":" plus the name matches; the first one the map yields
                // wins.
                if (e.getKey().endsWith(":" + r)) return e.getValue();
            }
        }
        // Namespaced refs that miss locally go straight here without the suffix search.
        return BookRegistry.globalTemplate(r);
    }

    // ---------- counts ----------

    public int listedCount() {
        int n = 0;
        // Entries read by default are left out, so they raise neither the total nor the read count
        // and cannot skew readPercent.
        for (Entry e : entries.values()) if (e.isAvailable() && !e.hidden && !e.readByDefault) n++;
        return n;
    }

    public int readCount() {
        int n = 0;
        for (Entry e : entries.values())
            if (e.isAvailable() && !e.hidden && !e.readByDefault && e.isRead()) n++;
        return n;
    }

    public float readPercent() {
        int total = listedCount();
        // An empty book reports 100 rather than dividing by zero; 3 read of 8 listed gives 37.5.
        return total == 0 ? 100f : (readCount() * 100f / total);
    }

    public int unreadCount() {
        int n = 0;
        // Uses isListed and isUnread, a different test from listedCount, so this is not simply
        // listedCount minus readCount.
        for (Entry e : entries.values()) if (e.isListed() && e.isUnread()) n++;
        return n;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
