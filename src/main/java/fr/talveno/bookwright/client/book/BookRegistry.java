/*
 * Keeps the client's loaded books, themes, global templates, global structures and recipe layouts
 * in static maps that reload replaces with the maps BookLoader returns. After each reload it
 * clears caches, bumps a generation counter and marks the item index stale; linksFor and
 * undocumented rebuild that index lazily by comparing a stored epoch with ItemSpec.epoch(). The
 * index maps each item to the entries listing it, while links from tag-based specs are kept apart
 * and matched against each stack. Lookups read whatever maps the latest reload stored.
 */
package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.util.ItemSpec;
import fr.talveno.bookwright.client.util.TextureInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side registry of every loaded book, theme and global asset.
 *
 * {@link #reload()} replaces the whole set, then runs the reload listeners
 * registered with {@link Extensions}.
 */
public final class BookRegistry {

    /** A stack → where it is documented. */
    public record ItemLink(Book book, Entry entry, String anchor) {}

    /**
     * Volatile so readers see each new map once reload assigns it; these maps are replaced whole,
     * never changed in place here.
     */
    static volatile Map<ResourceLocation, Book> books = Map.of();
    static volatile Map<ResourceLocation, Theme> themes = Map.of();
    static volatile Map<String, Template> globalTemplates = Map.of();
    static volatile Map<ResourceLocation, StructureDef> globalStructures = Map.of();
    static volatile Map<ResourceLocation, RecipeLayout> recipeLayouts = Map.of();

    /**
     * Written only by buildItemIndex; an itemIndexEpoch of -1 marks the index as needing a
     * rebuild.
     */
    private static Map<Item, List<ItemLink>> itemIndex = Map.of();
    private static List<ItemLink> tagLinks = List.of();   // entries using tags
    private static int itemIndexEpoch = -1;
    /**
     * Incremented once per reload, failed or not, so callers can compare a saved value to tell
     * that the data was replaced.
     */
    private static long generation;
    private static String loadedLanguage = "";

    private BookRegistry() {}

    /**
     * Synchronized so two reloads cannot interleave their clears and assignments.
     */
    public static synchronized void reload() {
        long start = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        String lang = mc.m_91102_().m_264236_();
        // Cleared first so diagnostics and caches describe only this load.
        Diagnostics.clear();
        Condition.clearCache();
        TextureInfo.clear();
        try {
            BookLoader.Result r = BookLoader.load(mc.m_91098_(), lang);
            books = r.books();
            themes = r.themes();
            globalTemplates = r.templates();
            globalStructures = r.structures();
            recipeLayouts = r.recipeLayouts();
        } catch (Exception e) {
            Bookwright.LOG.error("Bookwright failed to load books", e);
            Diagnostics.error(null, null, "Fatal loading error: " + e);
        }
        loadedLanguage = lang;
        generation++;
        // Forces the next linksFor or undocumented call to rebuild the index from the new books.
        itemIndexEpoch = -1;
        ItemSpec.bumpEpoch();
        int entries = books.values().stream().mapToInt(b -> b.entries().size()).sum();
        Bookwright.LOG.info("Bookwright loaded {} book(s), {} entries, {} theme(s) in {} ms",
                books.size(), entries, themes.size(), System.currentTimeMillis() - start);
        // Listeners run after the maps are set; one listener throwing a RuntimeException is logged
        // and the rest still run.
        for (Runnable listener : Extensions.reloadListeners()) {
            try { listener.run(); }
            catch (RuntimeException e) { Bookwright.LOG.error("Bookwright reload listener failed", e); }
        }
    }

    public static long generation() { return generation; }

    public static String loadedLanguage() { return loadedLanguage; }

    // ---------- books ----------

    public static Book book(ResourceLocation id) {
        return id == null ? null : books.get(id);
    }

    public static Collection<Book> all() { return books.values(); }

    /** Available books, ordered for display: highest {@code priority} first, then name. */
    public static List<Book> available() {
        List<Book> list = new ArrayList<>();
        for (Book b : books.values()) if (b.isAvailable()) list.add(b);
        // Example: a priority-5 book comes before a priority-0 one; among equal priorities "alpha"
        // comes before "Beta" because names are lower-cased.
        list.sort(Comparator.comparingInt(Book::priority).reversed()
                .thenComparing(b -> b.name().toLowerCase(Locale.ROOT)));
        return list;
    }

    // ---------- themes ----------

    public static Theme theme(ResourceLocation id) {
        return id == null ? null : themes.get(id);
    }

    public static Map<ResourceLocation, Theme> themes() { return themes; }

    // ---------- global assets ----------

    public static Template globalTemplate(String ref) {
        Template t = globalTemplates.get(ref);
        // Bare names fall back to any key ending in ":" plus the name, first one found winning;
        // namespaced refs get only the exact lookup.
        if (t == null && ref.indexOf(':') < 0) {
            for (Map.Entry<String, Template> e : globalTemplates.entrySet()) {
                if (e.getKey().endsWith(":" + ref)) return e.getValue();
            }
        }
        return t;
    }

    public static StructureDef globalStructure(ResourceLocation id) {
        return globalStructures.get(id);
    }

    /** Look up a global structure by bare path; the first match wins. */
    public static StructureDef findGlobalStructure(String path) {
        for (Map.Entry<ResourceLocation, StructureDef> e : globalStructures.entrySet()) {
            // Compares only paths, so two namespaces with the same path give whichever the map
            // yields first.
            if (e.getKey().m_135815_().equals(path)) return e.getValue();
        }
        return null;
    }

    /** Recipe layout assigned to a recipe type id, or null. */
    public static RecipeLayout recipeLayout(ResourceLocation recipeType) {
        return recipeLayouts.get(recipeType);
    }

    // ---------- item index ----------

    /** Rebuilt lazily whenever the {@link ItemSpec} epoch changes. */
    private static void buildItemIndex() {
        Map<Item, List<ItemLink>> index = new HashMap<>();
        List<ItemLink> tags = new ArrayList<>();
        for (Book book : books.values()) {
            if (!book.itemLinks()) continue;
            for (Entry e : book.entries().values()) {
                for (ItemSpec spec : e.items()) {
                    // Links carry no anchor, and an entry yields one link per spec, each equal to
                    // the others.
                    ItemLink link = new ItemLink(book, e, null);
                    // Each tag spec adds the link again, so tagLinks can hold repeats; linksFor
                    // skips links already in its output.
                    if (spec.isTag()) tags.add(link);
                    for (ItemStack s : spec.stacks()) {
                        // Stacks of a spec with an error stay out of the direct index, though its
                        // tag link above is already recorded.
                        if (spec.error() == null) {
                            // An item the entry lists twice, e.g. directly and through a tag, is kept once.
                            List<ItemLink> links = index.computeIfAbsent(s.m_41720_(), k -> new ArrayList<>());
                            if (!links.contains(link)) links.add(link);
                        }
                    }
                }
            }
        }
        // The new index and tag list are assigned only after the build finishes, with the epoch
        // last.
        itemIndex = index;
        tagLinks = tags;
        itemIndexEpoch = ItemSpec.epoch();
    }

    /** All entries that teach a stack, best matches first (unlocked first,
     *  then by book priority). */
    public static List<ItemLink> linksFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return List.of();
        if (itemIndexEpoch != ItemSpec.epoch()) buildItemIndex();
        // Copied so the sort and removal below never change the shared index lists.
        List<ItemLink> out = new ArrayList<>(itemIndex.getOrDefault(stack.m_41720_(), List.of()));
        for (ItemLink l : tagLinks) {
            if (out.contains(l)) continue;
            // Tag links are matched per stack because a tag's contents are tested with
            // spec.matches rather than indexed by item.
            for (ItemSpec spec : l.entry().items()) {
                if (spec.isTag() && spec.matches(stack)) {
                    out.add(l);
                    break;
                }
            }
        }
        // Availability is checked at lookup, so links to hidden books or locked-out entries stay
        // in the index but are never returned.
        out.removeIf(l -> !l.book().isAvailable() || !l.entry().isAvailable());
        // Example: a locked entry in a priority-10 book sorts after an unlocked one in a
        // priority-0 book; within equal keys the stable sort keeps index order.
        out.sort(Comparator
                .<ItemLink>comparingInt(l -> l.entry().isUnlocked() ? 0 : 1)
                .thenComparing(Comparator.comparingInt((ItemLink l) -> l.book().priority()).reversed()));
        return out;
    }

    /** Best link for a stack, or null. */
    public static ItemLink linkFor(ItemStack stack) {
        List<ItemLink> links = linksFor(stack);
        // Unlike linksFor, this also requires the entry to be listed.
        for (ItemLink l : links) if (l.entry().isUnlocked() && l.entry().isListed()) return l;
        return null;
    }

    // ---------- undocumented items ----------

    /** Every item of a namespace that this client has not documented anywhere. */
    public static List<ResourceLocation> undocumented(String namespace) {
        if (itemIndexEpoch != ItemSpec.epoch()) buildItemIndex();
        List<ResourceLocation> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(item);
            if (!key.m_135827_().equals(namespace)) continue;
            // linksFor applies the availability filter, so an item covered only by unavailable
            // books or entries counts as undocumented.
            if (linksFor(new ItemStack(item)).isEmpty()) out.add(key);
        }
        return out;
    }
}
