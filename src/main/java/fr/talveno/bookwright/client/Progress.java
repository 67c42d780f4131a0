/*
 * Keeps reading progress in memory as a lazily loaded singleton and writes it to a JSON file under
 * the game directory. Read entries and seen unlocks are nested by world key, then book id.
 * Bookmarks and last views are keyed by book only, and scroll offsets never leave memory. Most
 * mutators set dirty only when they change saved state, and saveIfDirty() lets callers write once
 * after many changes. load() runs once, inside get().
 */
package fr.talveno.bookwright.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.talveno.bookwright.Bookwright;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Persistent reading progress, written to {@code bookwright/progress.json}.
 *
 * <p>Read and seen-unlock state is scoped per world (single player level name or server
 * address). Changes mark {@link #dirty}, and {@link #saveIfDirty()} writes via a temporary file
 * then an atomic rename, falling back to a plain write if that fails.
 */
public final class Progress {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Progress instance;

    private final Path file;
    /** world key to book id to locations read. */
    private final Map<String, Map<String, Set<String>>> read = new HashMap<>();
    /** world key to book id to unlock locations already observed. */
    private final Map<String, Map<String, Set<String>>> seen = new HashMap<>();
    private final Map<String, List<String>> bookmarks = new HashMap<>();
    /** book id to last view, "$last_book" to the most recently open book. */
    private final Map<String, String> lastView = new HashMap<>();
    /** view to scroll offset, kept in memory only. */
    private final Map<String, Float> scroll = new HashMap<>();
    /**
     * Set by mutators that change persisted state; cleared at the start of save().
     */
    private boolean dirty;
    /**
     * Cached scope key; null until it is resolved inside a world, and again after resetWorld().
     */
    private String worldKey;

    private Progress(Path file) {
        this.file = file;
    }

    /**
     * Synchronized so that concurrent first calls create and load a single instance.
     */
    public static synchronized Progress get() {
        if (instance == null) {
            instance = new Progress(FMLPaths.GAMEDIR.get().resolve("bookwright").resolve("progress.json"));
            instance.load();
        }
        return instance;
    }

    /** The active scope key; cached per world, reset on {@link #resetWorld()}. */
    public String worldKey() {
        if (worldKey != null) {
            return worldKey;
        }
        // Inside a world the key is cached: "sp:" plus the level name in single player, or "mp:"
        // plus the server address otherwise.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91092_() != null) {
            return worldKey = "sp:" + mc.m_91092_().m_129910_().m_5462_();
        }
        ServerData server = mc.m_91089_();
        if (server != null) {
            return worldKey = "mp:" + server.f_105363_;
        }
        // "menu" is not cached, so the first call after joining a world resolves the real key.
        return "menu";
    }

    /** Forgets the cached world key and scroll offsets. */
    public void resetWorld() {
        worldKey = null;
        scroll.clear();
    }

    /**
     * Creates the world map and book set on demand. LinkedHashSet keeps insertion order, which
     * carries into the saved JSON arrays.
     */
    private Set<String> readSet(ResourceLocation book) {
        return read.computeIfAbsent(worldKey(), k -> new HashMap<>())
                .computeIfAbsent(book.toString(), k -> new LinkedHashSet<>());
    }

    public boolean isRead(ResourceLocation book, ResourceLocation entry) {
        // Uses plain lookups rather than readSet, so querying never adds empty maps to the saved
        // file.
        Map<String, Set<String>> world = read.get(worldKey());
        if (world == null) {
            return false;
        }
        Set<String> set = world.get(book.toString());
        return set != null && set.contains(entry.toString());
    }

    public void markRead(ResourceLocation book, ResourceLocation entry) {
        // Set.add returns false for an entry already read, so repeats leave dirty unchanged.
        if (readSet(book).add(entry.toString())) {
            dirty = true;
        }
    }

    public void markUnread(ResourceLocation book, ResourceLocation entry) {
        if (readSet(book).remove(entry.toString())) {
            dirty = true;
        }
    }

    /** Resets state: marks every page unread and forgets unlock notifications seen. */
    public void resetBook(ResourceLocation book) {
        // Marks dirty even if nothing had been read; the book's bookmarks and last view are kept.
        readSet(book).clear();
        Map<String, Set<String>> w = seen.get(worldKey());
        if (w != null) {
            w.remove(book.toString());
        }
        dirty = true;
    }

    /** Unlock locations already observed unlocked for one book in one world. */
    public Set<String> seenUnlocks(ResourceLocation book) {
        // Returns the live set. Adding to it directly bypasses dirty, unlike markSeen.
        return seen.computeIfAbsent(worldKey(), k -> new HashMap<>())
                .computeIfAbsent(book.toString(), k -> new LinkedHashSet<>());
    }

    public void markSeen(ResourceLocation book, ResourceLocation entry) {
        if (seenUnlocks(book).add(entry.toString())) {
            dirty = true;
        }
    }

    public List<String> bookmarks(ResourceLocation book) {
        // Unknown books get an immutable empty list, so callers must not add to the result.
        return bookmarks.getOrDefault(book.toString(), List.of());
    }

    public boolean isBookmarked(ResourceLocation book, String view) {
        return bookmarks(book).contains(view);
    }

    /** Toggles a bookmark; returns whether it is now set. */
    public boolean toggleBookmark(ResourceLocation book, String view) {
        List<String> list = bookmarks.computeIfAbsent(book.toString(), k -> new ArrayList<>());
        // Dirty is set on every toggle, even one that undoes the previous toggle.
        dirty = true;
        if (list.remove(view)) {
            return false;
        }
        list.add(view);
        return true;
    }

    public String lastView(ResourceLocation book) {
        return lastView.get(book.toString());
    }

    public void setLastView(ResourceLocation book, String view) {
        // On the first call old is null, so dirty is set. view must not be null, since equals is
        // called on it.
        String old = lastView.put(book.toString(), view);
        if (!view.equals(old)) {
            dirty = true;
        }
    }

    /** The most recently opened book. */
    public String lastBook() {
        // Stored in lastView under a reserved key, so it is saved with the per-book views in the
        // "last" object.
        return lastView.get("$last_book");
    }

    public void setLastBook(ResourceLocation book) {
        String old = lastView.put("$last_book", book.toString());
        if (!book.toString().equals(old)) {
            dirty = true;
        }
    }

    public float scroll(String view) {
        // Returns 0 for views never scrolled. Scroll offsets are not written by save().
        return scroll.getOrDefault(view, 0f);
    }

    public void setScroll(String view, float value) {
        scroll.put(view, value);
    }

    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public synchronized void save() {
        // Cleared before writing, so if both writes fail, saveIfDirty() will not retry until
        // another change sets dirty.
        dirty = false;
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("read", nested(read));
        root.add("seen_unlocks", nested(seen));
        JsonObject marks = new JsonObject();
        bookmarks.forEach((k, v) -> {
            JsonArray a = new JsonArray();
            v.forEach(a::add);
            marks.add(k, a);
        });
        root.add("bookmarks", marks);
        JsonObject last = new JsonObject();
        lastView.forEach(last::addProperty);
        root.add("last", last);
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits next to the target, so the move is a rename within one
            // directory.
            Path tmp = file.resolveSibling("progress.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // If the file system refuses an atomic move, the IOException leads to the direct write
            // below.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            } catch (IOException e2) {
                Bookwright.LOG.warn("Could not save Bookwright progress: {}", e2.toString());
            }
        }
    }

    /**
     * Turns the world, book and set nesting into nested JSON objects, with each set becoming an
     * array in its iteration order. Empty maps and sets are written as empty objects and arrays.
     */
    private static JsonObject nested(Map<String, Map<String, Set<String>>> map) {
        JsonObject o = new JsonObject();
        map.forEach((world, books) -> {
            JsonObject w = new JsonObject();
            books.forEach((book, set) -> {
                JsonArray a = new JsonArray();
                set.forEach(a::add);
                w.add(book, a);
            });
            o.add(world, w);
        });
        return o;
    }

    private void load() {
        // With no file yet, the state starts empty.
        if (!Files.exists(file)) {
            return;
        }
        try {
            // The "version" property is not checked. Any parse or type error is caught below, but
            // sections parsed before it stay loaded.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            readNested(root.getAsJsonObject("read"), read);
            readNested(root.getAsJsonObject("seen_unlocks"), seen);
            JsonObject marks = root.getAsJsonObject("bookmarks");
            if (marks != null) {
                for (Map.Entry<String, JsonElement> e : marks.entrySet()) {
                    List<String> list = new ArrayList<>();
                    e.getValue().getAsJsonArray().forEach(x -> list.add(x.getAsString()));
                    bookmarks.put(e.getKey(), list);
                }
            }
            JsonObject last = root.getAsJsonObject("last");
            if (last != null) {
                for (Map.Entry<String, JsonElement> e : last.entrySet()) {
                    lastView.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            Bookwright.LOG.warn("Could not read Bookwright progress, starting fresh: {}", e.toString());
        }
    }

    /**
     * A missing section is skipped. Each world key replaces any map already held for it, and a
     * non-object or non-array value throws to load()'s catch.
     */
    private static void readNested(JsonObject o, Map<String, Map<String, Set<String>>> into) {
        if (o == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> w : o.entrySet()) {
            Map<String, Set<String>> books = new HashMap<>();
            for (Map.Entry<String, JsonElement> b : w.getValue().getAsJsonObject().entrySet()) {
                Set<String> set = new LinkedHashSet<>();
                b.getValue().getAsJsonArray().forEach(x -> set.add(x.getAsString()));
                books.put(b.getKey(), set);
            }
            into.put(w.getKey(), books);
        }
    }
}
