/*
 * Reads every resource under the bookwright root in sorted location order and sends each one, by
 * its second path segment, to themes, shared templates, structures, recipe layouts, global
 * variables or book files. The global variables, templates and structures are published before any
 * book is built. Each book.json is read next, so that a directory declaring "extend" is mapped
 * onto its target book and gets no Book of its own. Content files are then grouped per target book
 * and loaded in a fixed order: structures, templates, categories, category tree, entries, aliases,
 * landing source, bodies, landing page and link checks. Most per-file failures are reported
 * through Diagnostics and the file is skipped, so one bad file does not stop the others.
 */
package fr.talveno.bookwright.client.book;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.client.doc.DocParser;
import fr.talveno.bookwright.client.doc.ParseEnv;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;
import fr.talveno.bookwright.client.util.J;
import fr.talveno.bookwright.common.GuideBookItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Rarity;

/**
 * Scans the resource manager for every book file and assembles the
 * {@link Book} model objects. Categories and entries are picked per language
 * with fallback.
 */
public final class BookLoader {

    /** Root of every file Bookwright reads. */
    public static final String ROOT = "bookwright";

    /**
     * Used for the first full listing and again by readNbt, when a JSON structure refers to an NBT
     * file by location.
     */
    private final ResourceManager rm;
    /**
     * Languages in the order byLanguage tries them: the requested language lowercased, then en_us
     * unless it is already first. For example "DE_de" gives [de_de, en_us] and "en_US" gives
     * [en_us].
     */
    private final List<String> langPreference;

    /**
     * Holds what load returns. Shared templates are keyed by an "ns:path" string, and the other
     * maps are keyed by resource location.
     */
    public record Result(Map<ResourceLocation, Book> books,
                         Map<ResourceLocation, Theme> themes,
                         Map<String, Template> templates,
                         Map<ResourceLocation, StructureDef> structures,
                         Map<ResourceLocation, RecipeLayout> recipeLayouts) {
    }

    /** One roughly-classified file belonging to a book. */
    private record BookFile(ResourceLocation location, String namespace, String bookDir,
                            String lang, String kind, String path, Resource resource) {
    }

    /**
     * The constructor keeps only the resource manager and the language order, so each load call
     * works from its own language preference.
     */
    private BookLoader(ResourceManager rm, String lang) {
        this.rm = rm;
        List<String> pref = new ArrayList<>();
        // Language folder names only pass isLang when they are lowercase, so the requested code is
        // lowercased with Locale.ROOT to match them whatever the default locale is.
        pref.add(lang.toLowerCase(Locale.ROOT));
        if (!pref.contains("en_us")) pref.add("en_us");
        this.langPreference = pref;
    }

    /**
     * Builds a fresh loader for each call. The only state that outlives the call is what run
     * stores in Variables and BookRegistry.
     */
    public static Result load(ResourceManager rm, String lang) {
        return new BookLoader(rm, lang).run();
    }

    private Result run() {
        // The predicate accepts every location, so the map holds every resource under ROOT, keyed
        // by its location.
        Map<ResourceLocation, Resource> all = rm.m_214159_(ROOT, loc -> true);

        Map<ResourceLocation, JsonObject> themeJson = new HashMap<>();
        Map<String, Template> templates = new HashMap<>();
        Map<ResourceLocation, StructureDef> structures = new HashMap<>();
        Map<ResourceLocation, RecipeLayout> layouts = new HashMap<>();
        Map<String, String> globalVars = new LinkedHashMap<>();
        Map<String, Map<String, Resource>> bookJson = new LinkedHashMap<>();
        List<BookFile> bookFiles = new ArrayList<>();

        // Files sorted by location so resolution is deterministic.
        List<Map.Entry<ResourceLocation, Resource>> sorted = new ArrayList<>(all.entrySet());
        // Sorting by the string form fixes the order of the LinkedHashMaps below, and it decides
        // which file wins when two files produce the same key. The later file in sort order
        // overwrites the earlier one.
        sorted.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));

        for (var e : sorted) {
            ResourceLocation rl = e.getKey();
            String ns = rl.m_135827_();
            String path = rl.m_135815_();
            // parts[0] is the root folder and parts[1] is the top-level folder or file name that
            // the switch below uses.
            String[] parts = path.split("/");
            if (parts.length < 2) continue; // ignore stray files in the root folder
            // Path relative to the root, for example "bookwright/themes/dark.json" becomes
            // "themes/dark.json".
            String rest = path.substring(ROOT.length() + 1); // strip "bookwright/"

            try {
                // "variables.json" only matches a file placed directly in the root, where parts[1]
                // is the file name itself.
                switch (parts[1]) {
                    case "themes" -> {
                        // Theme JSON is only stored here. Parents are resolved after every theme
                        // is collected, so a child may sort before its parent. For example
                        // namespace mypack with "themes/sub/dark.json" gives the id
                        // mypack:sub/dark.
                        if (rest.endsWith(".json")) themeJson.put(new ResourceLocation(ns, strip(rest.substring("themes/".length()))), readJson(e.getValue()));
                    }
                    case "templates" -> {
                        if (rest.endsWith(".md")) {
                            // Shared template ids are plain strings, for example
                            // "mypack:templates/card.md" becomes "mypack:card".
                            String id = ns + ":" + strip(rest.substring("templates/".length()));
                            templates.put(id, template(id, read(e.getValue()), rl.toString()));
                        }
                    }
                    case "structures" -> {
                        // There is no extension check here. structure returns null for anything
                        // other than .nbt or .json, and the null check drops it.
                        StructureDef s = structure(new ResourceLocation(ns, strip(rest.substring("structures/".length()))), rl, e.getValue());
                        // Both tower.json and tower.nbt strip to the same id. ".json" sorts before
                        // ".nbt", so the NBT version is put last and replaces the JSON one.
                        if (s != null) structures.put(s.id, s);
                    }
                    case "recipe_layouts" -> {
                        if (rest.endsWith(".json")) {
                            RecipeLayout layout = RecipeLayout.parse(readJson(e.getValue()));
                            // Layouts are keyed by recipe type, so a later layout in sort order
                            // replaces an earlier one for the same type.
                            if (layout == null) Diagnostics.warn(null, rl.toString(), "Recipe layout needs a \"recipe_type\"");
                            else layouts.put(layout.recipeType, layout);
                        }
                    }
                    case "variables.json" -> {
                        JsonObject vars = readJson(e.getValue());
                        for (var v : vars.entrySet()) {
                            // Primitives are stored as their string and arrays or objects as their
                            // JSON text, so 5 becomes "5" and [1,2] becomes "[1,2]".
                            // variables.json files from several namespaces share one map, and the
                            // later one in sort order wins for a shared key.
                            globalVars.put(v.getKey(), v.getValue().isJsonPrimitive() ? v.getValue().getAsString() : v.getValue().toString());
                        }
                    }
                    case "books" -> classifyBookFile(rl, e.getValue(), parts, bookJson, bookFiles);
                    default -> { /* unknown top-level folder: ignored */ }
                }
            } catch (Exception ex) {
                // Any read or parse failure for a single file is reported against that file, and
                // the loop continues with the next one.
                Diagnostics.error(null, rl.toString(), "Could not read file: " + ex.getMessage());
            }
        }

        // Globals are set before any book content is substituted or parsed below.
        Variables.setGlobal(globalVars);
        // BookRegistry receives the same map objects that are later returned in Result, not
        // copies.
        BookRegistry.globalTemplates = templates;
        BookRegistry.globalStructures = structures;

        // ---- themes --------------------------------------------------------
        Map<ResourceLocation, Theme> themes = resolveThemes(themeJson);

        // ---- books ---------------------------------------------------------
        // First: read book.json definitions so "extend" can redirect files that
        // live in another namespace onto the target book.
        Map<ResourceLocation, Book> books = new LinkedHashMap<>();
        Map<String, ResourceLocation> dirTarget = new HashMap<>(); // "ns:bookdir" → target book id
        // Only books that do not extend another book get a definition. Iteration follows bookJson
        // insertion order, which is the sorted file order.
        Map<ResourceLocation, JsonObject> definitions = new LinkedHashMap<>();
        for (var e : bookJson.entrySet()) {
            String dirKey = e.getKey();
            // The dirKey is built by classifyBookFile as "ns:dir" and is split at its first colon.
            String ns = dirKey.substring(0, dirKey.indexOf(':'));
            String dir = dirKey.substring(dirKey.indexOf(':') + 1);
            ResourceLocation own = new ResourceLocation(ns, dir);
            JsonObject def;
            try {
                // A bookJson entry is only created when a book.json was found, so the "book.json"
                // key is present here.
                def = readJson(e.getValue().get("book.json"));
            } catch (Exception ex) {
                Diagnostics.error(own, own + "/book.json", "Invalid book.json: " + ex.getMessage());
                continue;
            }
            String extend = J.str(def, "extend", null);
            if (extend != null && !extend.isBlank()) {
                // A target that does not parse as a location is reported, and the directory is
                // dropped from dirTarget. Its files then fall back to the directory's own id
                // further down.
                ResourceLocation target = ResourceLocation.m_135820_(extend.trim());
                if (target == null) {
                    Diagnostics.error(own, own + "/book.json", "Invalid 'extend' target " + extend);
                    continue;
                }
                // The extending directory keeps no definition. Its content files are routed to the
                // target book's id.
                dirTarget.put(dirKey, target);
            } else {
                dirTarget.put(dirKey, own);
                definitions.put(own, def);
            }
        }
        // The Book is added to books even when readBook throws, so a partly read book keeps the
        // fields set before the failure and still gets its content loaded.
        for (var e : definitions.entrySet()) {
            Book book = new Book(e.getKey());
            try {
                readBook(book, e.getValue(), themes, themeJson);
            } catch (Exception ex) {
                Diagnostics.error(book.id(), book.id() + "/book.json", "Invalid book.json: " + ex);
            }
            books.put(book.id(), book);
        }
        // Record extending directories on their target book.
        for (var e : dirTarget.entrySet()) {
            // The "ns:dir" key is parsed back into a location. Directories that map to themselves
            // are not extensions and are skipped.
            ResourceLocation own = ResourceLocation.m_135820_(e.getKey());
            if (own == null || own.equals(e.getValue())) continue;
            Book target = books.get(e.getValue());
            if (target == null) {
                Diagnostics.warn(own, own + "/book.json", "Extends unknown book " + e.getValue());
                continue;
            }
            // The extension is stored as its string form, for example "addon:guide".
            target.extensions.add(own.toString());
        }

        // ---- content files → books ----------------------------------------
        Map<ResourceLocation, List<BookFile>> perBook = new LinkedHashMap<>();
        for (BookFile f : bookFiles) {
            String key = f.namespace + ":" + f.bookDir;
            // Directories without any book.json fall back to their own id. Unless some book has
            // that id, the check below warns once per file.
            ResourceLocation target = dirTarget.getOrDefault(key, new ResourceLocation(f.namespace, f.bookDir));
            // A file whose target has no Book is warned about once per file. This includes files
            // of a directory that extends a book that does not exist.
            if (!books.containsKey(target)) {
                Diagnostics.warn(target, f.location.toString(), "File belongs to a book without book.json (" + target + ")");
                continue;
            }
            // The file lists keep the sorted order of bookFiles, and byLanguage relies on that
            // order.
            perBook.computeIfAbsent(target, k -> new ArrayList<>()).add(f);
        }
        for (Book book : books.values()) {
            try {
                // A book with no content files gets an empty list, so its landing page, home check
                // and link validation still run.
                loadContent(book, perBook.getOrDefault(book.id(), List.of()));
            } catch (Exception ex) {
                // A failure here is both logged and reported. The book stays in the result with
                // whatever content was loaded before the failure.
                Bookwright.LOG.error("Bookwright failed to load book {}", book.id(), ex);
                Diagnostics.error(book.id(), null, "Failed to load content: " + ex);
            }
        }

        return new Result(books, themes, templates, structures, layouts);
    }

    // ---- file classification ----------------------------------------------

    private static String strip(String path) {
        // Removes the extension only when the last dot comes after the last slash. "dir/x.json"
        // becomes "dir/x", while "a.b/c" and "x" stay unchanged.
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    private static boolean isLang(String s) {
        // Accepts lowercase folder names such as "en_us" or "fil_ph". "EN_US" and "en" do not
        // match.
        return s.matches("[a-z]{2,3}_[a-z0-9]{2,4}");
    }

    /** Sorts a file found under {@code books/} into one of the known buckets. */
    private void classifyBookFile(ResourceLocation rl, Resource res, String[] parts,
                                  Map<String, Map<String, Resource>> bookJson, List<BookFile> files) {
        // Segments are [root, "books", book dir, ...], so anything shorter has no file inside a
        // book folder.
        if (parts.length < 4) return; // bookwright/books/<book>/… at least 4 segments
        String ns = rl.m_135827_();
        String dir = parts[2];
        String dirKey = ns + ":" + dir;

        // Only a book.json directly inside the book folder counts as a definition. Deeper
        // book.json files are handled as ordinary paths.
        if (parts.length == 4 && parts[3].equals("book.json")) {
            bookJson.computeIfAbsent(dirKey, k -> new HashMap<>()).put("book.json", res);
            return;
        }

        // Path inside the book folder.
        String sub = String.join("/", Arrays.copyOfRange(parts, 3, parts.length));

        // books/<book>/structures/... → book structure (not translated)
        if (parts[3].equals("structures")) {
            // Structure files carry a null language and a path relative to structures/, so
            // "books/guide/structures/tower.nbt" is stored with path "tower.nbt".
            files.add(new BookFile(rl, ns, dir, null, "structure", sub.substring("structures/".length()), res));
            return;
        }

        // For example "bookwright/books/guide/en_us/entries/basics/start.md" gives lang en_us,
        // parts[4] "entries" and inner "basics/start.md".
        if (isLang(parts[3]) && parts.length >= 5) {
            String lang = parts[3];
            String inner = String.join("/", Arrays.copyOfRange(parts, 5, parts.length));
            switch (parts[4]) {
                case "entries" -> { if (inner.endsWith(".md") || inner.endsWith(".json")) files.add(new BookFile(rl, ns, dir, lang, "entry", inner, res)); }
                case "categories" -> { if (inner.endsWith(".json")) files.add(new BookFile(rl, ns, dir, lang, "category", inner, res)); }
                // categories.json and landing.md use an empty path, so byLanguage groups them by
                // namespace alone and keeps one per namespace.
                case "categories.json" -> files.add(new BookFile(rl, ns, dir, lang, "categories", "", res));
                case "templates" -> { if (inner.endsWith(".md")) files.add(new BookFile(rl, ns, dir, lang, "template", inner, res)); }
                case "landing.md" -> files.add(new BookFile(rl, ns, dir, lang, "landing", "", res));
                default -> { /* unknown file in the book: ignored */ }
            }
        }
        // Other files directly under books/<book>/ (not book.json) are ignored.
    }

    // ---- themes -------------------------------------------------------------

    private Map<ResourceLocation, Theme> resolveThemes(Map<ResourceLocation, JsonObject> json) {
        // The memo is shared across all themes in this pass, so each parent chain is merged only
        // once.
        Map<ResourceLocation, JsonObject> merged = new HashMap<>();
        Map<ResourceLocation, Theme> out = new LinkedHashMap<>();
        for (ResourceLocation id : json.keySet()) {
            // Each top-level theme starts with an empty visiting set. Only ids on the current
            // parent chain count as a loop.
            JsonObject m = mergedTheme(id, json, merged, new HashSet<>());
            out.put(id, Theme.fromJson(id, m));
        }
        // Every book needs the reference theme, even when no datapack ships it.
        if (!out.containsKey(Theme.DEFAULT_ID)) out.put(Theme.DEFAULT_ID, Theme.defaults());
        return out;
    }

    private JsonObject mergedTheme(ResourceLocation id, Map<ResourceLocation, JsonObject> json,
                                   Map<ResourceLocation, JsonObject> merged, Set<ResourceLocation> visiting) {
        // A memo hit returns the already merged JSON without walking the chain again.
        JsonObject done = merged.get(id);
        if (done != null) return done;
        JsonObject own = json.get(id);
        // An id with no JSON yields an empty object.
        if (own == null) return new JsonObject();
        // If the id is already on the chain, its own JSON is returned unmerged to end the
        // recursion. For example, with a parented to b and b parented to a, resolving a reports
        // the loop, b merges a's raw JSON, and a then merges the result for b.
        if (!visiting.add(id)) {
            Diagnostics.error(null, "theme " + id, "Theme inheritance loop");
            return own;
        }
        JsonObject parent = null;
        String parentId = J.str(own, "parent", null);
        if (parentId != null && !parentId.isBlank()) {
            ResourceLocation p = ResourceLocation.m_135820_(parentId);
            // The parent is only followed when it parses and names a loaded theme. Otherwise a
            // warning is issued and the theme merges with a null parent.
            if (p != null && json.containsKey(p)) parent = mergedTheme(p, json, merged, visiting);
            else Diagnostics.warn(null, "theme " + id, "Unknown parent theme " + parentId);
        }
        JsonObject result = Theme.merge(parent, own);
        // The merged result is memoized so later children reuse it.
        merged.put(id, result);
        return result;
    }

    /**
     * Resolves the book's theme: a theme forced in the config wins, then
     * the book's "theme" (an id or an inline object), then the default theme.
     * The book remembers the chosen theme id or inline object.
     */
    private Theme bookTheme(Book book, JsonElement themeEl, Map<ResourceLocation, Theme> themes,
                            Map<ResourceLocation, JsonObject> themeJson) {
        // A forced theme only applies when it names a loaded theme. Otherwise resolution continues
        // silently. This path does not set book.themeId.
        String forced = BookwrightConfig.forcedTheme();
        if (forced != null && !forced.isBlank()) {
            Theme t = themes.get(ResourceLocation.m_135820_(forced));
            if (t != null) return t;
        }
        if (themeEl == null || themeEl.isJsonNull()) return themes.getOrDefault(Theme.DEFAULT_ID, Theme.defaults());
        if (themeEl.isJsonPrimitive()) {
            // A string value is parsed as an id. An unparsable or unknown id is warned about and
            // falls back to the default theme.
            ResourceLocation id = ResourceLocation.m_135820_(themeEl.getAsString());
            Theme t = id == null ? null : themes.get(id);
            if (t == null) {
                Diagnostics.warn(book.id(), "book.json", "Unknown theme " + themeEl.getAsString());
                return themes.getOrDefault(Theme.DEFAULT_ID, Theme.defaults());
            }
            // themeId is only recorded when a named theme was actually found.
            book.themeId = id;
            return t;
        }
        if (themeEl.isJsonObject()) {
            // Inline theme: parent chain + overrides. Not registered as such.
            JsonObject inline = themeEl.getAsJsonObject();
            // An inline theme without "parent" builds on the default theme id.
            String parentId = J.str(inline, "parent", Theme.DEFAULT_ID.toString());
            ResourceLocation p = ResourceLocation.m_135820_(parentId);
            // A fresh memo and visiting set are used, so the parent chain is merged again from the
            // raw theme JSON. The result is built under the book's id and is not added to the
            // themes map.
            JsonObject parent = p == null ? null : mergedTheme(p, themeJson, new HashMap<>(), new HashSet<>());
            // The raw inline object is kept on the book, not the merged result.
            book.themeOverride = inline;
            return Theme.fromJson(book.id(), Theme.merge(parent, inline));
        }
        // Any other JSON kind, such as an array, falls back to the default theme without a
        // warning.
        return themes.getOrDefault(Theme.DEFAULT_ID, Theme.defaults());
    }

    // ---- book ---------------------------------------------------------------

    private void readBook(Book book, JsonObject o, Map<ResourceLocation, Theme> themes,
                          Map<ResourceLocation, JsonObject> themeJson) {
        String file = book.id() + "/book.json";
        // Text values may be language keys; they are translated for display.
        book.name = text(J.str(o, "name", J.str(o, "title", book.id().m_135815_())));
        book.subtitle = text(J.str(o, "subtitle", ""));
        book.author = text(J.str(o, "author", ""));
        book.description = text(J.str(o, "description", ""));
        book.version = J.str(o, "version", "");
        // The item for this book's guide is used as the fallback icon.
        book.icon = IconSpec.parse(J.str(o, "icon", null), IconSpec.of(GuideBookItem.forBook(book.id())));
        book.home = J.str(o, "home", null);
        // The landing page is shown by default only when no home entry is set.
        book.showLanding = J.bool(o, "show_landing", book.home == null);
        book.showCategoriesOnLanding = J.bool(o, "landing_categories", true);

        // The theme is resolved before the accent because the accent uses the theme's default
        // accent as its fallback.
        book.theme = bookTheme(book, o.get("theme"), themes, themeJson);
        String accent = J.str(o, "accent", null);
        if (accent != null) book.accent = Colors.parse(accent, book.theme.defaultAccent());

        JsonObject item = J.obj(o, "item");
        if (item != null) {
            book.itemEnabled = J.bool(item, "enabled", true);
            String model = J.str(item, "model", null);
            book.itemModel = model == null ? null : ResourceLocation.m_135820_(model);
            // The current itemColor is passed as the fallback, so a missing or unparsable color
            // leaves the value the Book already had.
            book.itemColor = Colors.parse(J.str(item, "color", null), book.itemColor);
            // The detail color falls back to opaque white.
            book.itemDetailColor = Colors.parse(J.str(item, "detail_color", null), 0xFFFFFFFF);
            String name = J.str(item, "name", null);
            book.itemName = name == null ? null : text(name);
            book.itemLore = J.list(item, "lore").stream().map(BookLoader::text).toList();
            book.itemGlint = J.bool(item, "glint", false);
            book.creativeTab = J.bool(item, "creative_tab", true);
            // Rarity is matched case-insensitively, and any unrecognised value becomes COMMON.
            book.rarity = switch (J.str(item, "rarity", "common").toLowerCase(Locale.ROOT)) {
                case "uncommon" -> Rarity.UNCOMMON;
                case "rare" -> Rarity.RARE;
                case "epic" -> Rarity.EPIC;
                default -> Rarity.COMMON;
            };
        }

        JsonObject vars = J.obj(o, "variables");
        if (vars != null) {
            for (var v : vars.entrySet()) {
                // Values are converted the same way as global variables: primitives as strings,
                // everything else as JSON text.
                book.variables.put(v.getKey(), v.getValue().isJsonPrimitive()
                        ? v.getValue().getAsString()
                        : v.getValue().toString());
            }
        }

        book.allowCommands = J.bool(o, "allow_commands", false);
        book.notifyUnlocks = J.bool(o, "notify_unlocks", true);
        book.trackReading = J.bool(o, "track_reading", true);
        book.searchEnabled = J.bool(o, "search", true);
        book.bookmarksEnabled = J.bool(o, "bookmarks", true);
        book.showProgress = J.bool(o, "show_progress", true);
        book.hidden = J.bool(o, "hidden", false);
        book.itemLinks = J.bool(o, "item_links", true);
        book.openLastPage = J.bool(o, "open_last_page", true);

        book.requires = condition(book, file, J.str(o, "requires", null));
        book.defaultLockedDisplay = LockDisplay.parse(J.str(o, "locked_display", null), LockDisplay.LOCKED);
        // Lowercased so that later comparisons of the sort mode do not depend on case.
        book.sort = J.str(o, "sort", "order").toLowerCase(Locale.ROOT);
        book.priority = J.integer(o, "priority", 0);
    }

    /**
     * Translates a value that looks like a known language key ("book.my_pack.title");
     * anything else is returned unchanged.
     */
    static String text(String value) {
        if (value == null) return null;
        String v = value.trim();
        // Only single-word values containing a dot are tried. When I18n.m_118936_ accepts the
        // trimmed value, the result of I18n.m_118938_ is returned. "book.my_pack.title" can be
        // translated, but "Hello world." is kept because it contains a space. Untranslated values
        // are returned untrimmed.
        if (!v.contains(" ") && v.contains(".") && I18n.m_118936_(v)) {
            return I18n.m_118938_(v);
        }
        return value;
    }

    private static Condition condition(Book book, String file, String expr) {
        Condition c = Condition.parse(expr);
        // Every parse error is reported against the book and file, and the condition is returned
        // either way.
        for (String err : c.errors()) Diagnostics.error(book.id(), file, err);
        return c;
    }

    // ---- book content --------------------------------------------------------

    /**
     * Picks, among the files of one kind, the best translation per logical
     * path: preferred language → English → any.
     */
    private Map<String, BookFile> byLanguage(List<BookFile> files, String kind) {
        // Outer key is "ns:path" and inner key is the language, with "" standing in for a null
        // language.
        Map<String, Map<String, BookFile>> grouped = new LinkedHashMap<>();
        for (BookFile f : files) {
            if (!f.kind.equals(kind)) continue;
            // en_us/entries/a.md and fr_fr/entries/a.md in the same namespace share the key
            // "ns:a.md". By contrast, a.md and a.json form separate groups even though both later
            // strip to the same entry id.
            grouped.computeIfAbsent(f.namespace + ":" + f.path, k -> new HashMap<>())
                    .put(f.lang == null ? "" : f.lang, f);
        }
        Map<String, BookFile> out = new LinkedHashMap<>();
        for (var e : grouped.entrySet()) {
            BookFile chosen = null;
            for (String lang : langPreference) {
                chosen = e.getValue().get(lang);
                if (chosen != null) break;
            }
            if (chosen == null) {
                // When neither preferred language exists, the lexically smallest code is picked.
                // With only de_de and fr_fr present, de_de is chosen.
                chosen = e.getValue().values().stream().min(Comparator.comparing(bf -> bf.lang == null ? "" : bf.lang)).orElse(null);
            }
            if (chosen != null) out.put(e.getKey(), chosen);
        }
        return out;
    }

    private void loadContent(Book book, List<BookFile> files) {
        // Structures: every language shares the same NBT.
        for (BookFile f : files) {
            if (!f.kind.equals("structure")) continue;
            try {
                // The id comes from the path inside structures/, for example "tower.nbt" in mypack
                // gives mypack:tower.
                StructureDef s = structure(new ResourceLocation(f.namespace, strip(f.path)), f.location, f.resource);
                if (s != null) {
                    book.structures.put(s.id, s);
                    if (s.error != null) Diagnostics.warn(book.id(), f.location.toString(), s.error);
                }
            } catch (Exception e) {
                Diagnostics.error(book.id(), f.location.toString(), "Bad structure: " + e.getMessage());
            }
        }

        // Book templates use the same "ns:path" id form as shared templates.
        for (BookFile f : byLanguage(files, "template").values()) {
            String id = f.namespace + ":" + strip(f.path);
            try {
                book.templates.put(id, template(id, read(f.resource), f.location.toString()));
            } catch (Exception e) {
                Diagnostics.error(book.id(), f.location.toString(), "Cannot read template: " + e.getMessage());
            }
        }

        // Category lists: one categories.json per namespace, in the best language.
        for (BookFile f : byLanguage(files, "categories").values()) {
            try {
                // The root may be a bare array or an object holding a "categories" array. Any
                // other root makes getAsJsonObject throw, which is reported below.
                JsonElement root = JsonParser.parseString(read(f.resource));
                JsonArray array = root.isJsonArray() ? root.getAsJsonArray()
                        : J.arr(root.getAsJsonObject(), "categories");
                if (array == null) continue;
                for (JsonElement el : array) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String cid = J.str(o, "id", null);
                    if (cid == null) {
                        Diagnostics.error(book.id(), f.location.toString(), "Category without \"id\"");
                        continue;
                    }
                    // An id without a namespace takes the file's namespace, so "basics" in mypack
                    // becomes mypack:basics, while "other:x" is kept as it is.
                    ResourceLocation id = cid.indexOf(':') > 0 ? ResourceLocation.m_135820_(cid)
                            : ResourceLocation.m_135820_(f.namespace + ":" + cid);
                    if (id == null) continue;
                    // Categories from categories.json are put first, so a per-file category JSON
                    // with the same id read below replaces them.
                    book.categories.put(id, category(book, id, o, f.location.toString()));
                }
            } catch (Exception e) {
                Diagnostics.error(book.id(), f.location.toString(), "Invalid categories.json: " + e.getMessage());
            }
        }
        for (BookFile f : byLanguage(files, "category").values()) {
            // For example "tools.json" under categories/ gives the category id ns:tools.
            ResourceLocation id = new ResourceLocation(f.namespace, strip(f.path));
            try {
                book.categories.put(id, category(book, id, readJson(f.resource), f.location.toString()));
            } catch (Exception e) {
                Diagnostics.error(book.id(), f.location.toString(), "Invalid category: " + e.getMessage());
            }
        }
        // Category tree: parents are resolved once everything is read.
        for (Category c : book.categories.values()) {
            if (c.parentRef == null || c.parentRef.isBlank()) continue;
            Category p = book.findCategory(c.parentRef, c.id.m_135827_());
            // A category that names itself as its parent is treated like an unknown parent.
            if (p == null || p == c) {
                Diagnostics.warn(book.id(), c.file, "Unknown parent category " + c.parentRef);
                continue;
            }
            // Walk up to catch loops.
            boolean loop = false;
            // Only parent links already set in this loop are seen. With A parented to B and B
            // parented to A, A is processed first and gets parent B. B then walks A, whose parent
            // is B, so the loop is found and B stays a root.
            for (Category walk = p; walk != null; walk = walk.parent) if (walk == c) { loop = true; break; }
            if (loop) {
                Diagnostics.error(book.id(), c.file, "Category parent loop with " + p.id);
                continue;
            }
            c.parent = p;
            p.children.add(c);
        }
        for (Category c : book.categories.values()) {
            // Children are ordered by their order value, then by lowercased title.
            c.children.sort(Comparator.comparingInt(Category::order).thenComparing(x -> x.title().toLowerCase(Locale.ROOT)));
        }

        // Entries.
        for (BookFile f : byLanguage(files, "entry").values()) {
            // The entry id is the path without extension, for example "basics/start.md" gives
            // ns:basics/start. When both a .md and a .json exist, the one later in byLanguage
            // order replaces the earlier one.
            ResourceLocation id = new ResourceLocation(f.namespace, strip(f.path));
            try {
                Entry e = entry(book, id, f);
                if (e != null) book.entries.put(id, e);
            } catch (Exception ex) {
                Diagnostics.error(book.id(), f.location.toString(), "Cannot read entry: " + ex.getMessage());
            }
        }
        for (Entry e : book.entries.values()) {
            for (String alias : e.aliases) {
                // Aliases are stored lowercased, and a later entry in map order takes an alias
                // over. Repeating an alias within the same entry causes no warning.
                ResourceLocation previous = book.aliases.put(alias.toLowerCase(Locale.ROOT), e.id);
                if (previous != null && !previous.equals(e.id)) {
                    Diagnostics.warn(book.id(), e.file, "Alias '" + alias + "' also used by " + previous);
                }
            }
            // Entries without a category stay uncategorised and are not attached to any category.
            if (e.categoryRef == null || e.categoryRef.isBlank()) continue;
            Category c = book.findCategory(e.categoryRef, e.id.m_135827_());
            if (c == null) {
                Diagnostics.warn(book.id(), e.file, "Unknown category '" + e.categoryRef + "'");
                continue;
            }
            e.category = c;
            c.entries.add(e);
        }
        for (Category c : book.categories.values()) {
            // "alphabetical" must match exactly, since the category sort is not lowercased. Any
            // other value uses the book's entry order.
            c.entries.sort("alphabetical".equals(c.sort)
                    ? Comparator.comparing(entry -> entry.title().toLowerCase(Locale.ROOT))
                    : book.entryOrder());
        }

        for (BookFile f : byLanguage(files, "landing").values()) {
            try {
                // Each namespace may contribute a landing page. Every one read overwrites the
                // previous, so the last in byLanguage order is kept.
                book.landingSource = read(f.resource);
            } catch (Exception e) {
                Diagnostics.error(book.id(), f.location.toString(), "Cannot read landing page: " + e.getMessage());
            }
        }

        // Bodies last: they need to see categories, aliases and entry keywords.
        for (Entry e : book.entries.values()) buildBody(book, e);

        if (!book.landingSource.isBlank()) {
            FrontMatter fm = FrontMatter.parse(book.landingSource);
            Set<String> missing = new HashSet<>();
            // The landing page's own front matter keys become variables for its body, scoped with
            // the book.
            String body = Variables.substitute(fm.body, Variables.scoped(book, fm.asVariables()), missing);
            // The landing page is parsed with no entry, under the book's namespace and a
            // landing.md file label.
            ParseEnv env = new ParseEnv(book, null, book.id().m_135827_(), book.id() + "/landing.md", 0);
            book.landing = DocParser.parse(body, env);
        } else if (!book.description.isBlank()) {
            // Without landing page, the description serves as the intro.
            ParseEnv env = new ParseEnv(book, null, book.id().m_135827_(), book.id() + "/book.json", 0);
            // The description was already passed through text, so a translated value is what gets
            // parsed.
            book.landing = DocParser.parse(book.description, env);
        }

        // The home reference is looked up with a null namespace.
        if (book.home != null && book.findEntry(book.home, null) == null) {
            Diagnostics.warn(book.id(), "book.json", "Home entry '" + book.home + "' does not exist");
        }

        // Runs last, after every body has been parsed and its links recorded.
        validateLinks(book);
    }

    private Category category(Book book, ResourceLocation id, JsonObject o, String file) {
        Category c = new Category(id, book, file);
        // The title falls back to "name" and then to the category id's path.
        c.title = text(J.str(o, "title", J.str(o, "name", id.m_135815_())));
        c.description = text(J.str(o, "description", ""));
        c.icon = IconSpec.parse(J.str(o, "icon", null), IconSpec.BOOK);
        if (c.icon.error() != null) Diagnostics.warn(book.id(), file, c.icon.error());
        // The order comes from "order", then "sortnum", then 100.
        c.order = J.integer(o, "order", J.integer(o, "sortnum", 100));
        c.parentRef = J.str(o, "parent", null);
        // "accent" is read first and "color" is the alias. The book's accent is passed as the
        // fallback.
        String accent = J.str(o, "accent", J.str(o, "color", null));
        if (accent != null) c.accent = Colors.parse(accent, book.accent());
        c.requires = condition(book, file, J.str(o, "requires", null));
        c.unlock = condition(book, file, J.str(o, "unlock", null));
        // "secret": true makes HIDDEN the fallback for locked_display. Without it, the fallback is
        // null.
        c.lockedDisplay = LockDisplay.parse(J.str(o, "locked_display", null), J.bool(o, "secret", false) ? LockDisplay.HIDDEN : null);
        c.entryLockedDisplay = LockDisplay.parse(J.str(o, "entry_locked_display", null), null);
        c.lockHint = text(J.str(o, "lock_hint", null));
        c.hidden = J.bool(o, "hidden", false);
        c.collapsed = J.bool(o, "collapsed", false);
        c.showInLanding = J.bool(o, "show_in_landing", true);
        c.sort = J.str(o, "sort", null);
        return c;
    }

    private Entry entry(Book book, ResourceLocation id, BookFile f) throws Exception {
        String text = read(f.resource);
        FrontMatter fm;
        // JSON entries are rewritten as front-matter text, so both formats go through the same
        // FrontMatter parsing.
        if (f.path.endsWith(".json")) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            StringBuilder sb = new StringBuilder("---\n");
            String bodyText = "";
            for (var e : o.entrySet()) {
                String key = FrontMatter.normalizeKey(e.getKey());
                // "text", "content" and "body" become the body text, and an array is joined with
                // newlines.
                if (key.equals("text") || key.equals("content") || key.equals("body")) {
                    bodyText = e.getValue().isJsonArray() ? String.join("\n", J.strings(e.getValue())) : e.getValue().getAsString();
                } else if (e.getValue().isJsonArray()) {
                    sb.append(key).append(": [")
                            .append(J.strings(e.getValue()).stream().map(s -> "\"" + s.replace("\"", "'") + "\"").collect(Collectors.joining(", ")))
                            .append("]\n");
                } else if (e.getValue().isJsonPrimitive()) {
                    // Newlines are replaced by spaces so that each key stays on a single
                    // front-matter line.
                    sb.append(key).append(": ").append(e.getValue().getAsString().replace("\n", " ")).append('\n');
                }
            }
            sb.append("---\n").append(bodyText);
            fm = FrontMatter.parse(sb.toString());
        } else {
            fm = FrontMatter.parse(text);
        }

        String file = f.location.toString();
        Entry e = new Entry(id, book, file);
        e.meta = fm.asVariables();
        e.rawBody = fm.body;
        // The title falls back to the last path segment, so basics/start gives "start".
        e.title = text(fm.str("title", id.m_135815_().substring(id.m_135815_().lastIndexOf('/') + 1)));
        e.categoryRef = fm.str("category", null);
        e.icon = IconSpec.parse(fm.str("icon", null), IconSpec.BOOK);
        if (e.icon.error() != null) Diagnostics.warn(book.id(), file, e.icon.error());
        // The order comes from "order", then "sortnum", then "priority", then 100.
        e.order = fm.integer("order", fm.integer("sortnum", fm.integer("priority", 100)));
        String accent = fm.str("accent", fm.str("color", null));
        if (accent != null) e.accent = Colors.parse(accent, book.accent());
        e.description = text(fm.str("description", fm.str("summary", "")));
        // The paired keys are merged: keywords with tags, aliases with alias, items with item, and
        // related with see_also.
        List<String> keywords = new ArrayList<>(fm.list("keywords"));
        keywords.addAll(fm.list("tags"));
        e.keywords = keywords;
        List<String> aliases = new ArrayList<>(fm.list("aliases"));
        aliases.addAll(fm.list("alias"));
        e.aliases = aliases;
        List<ItemSpec> items = new ArrayList<>();
        for (String s : fm.list("items")) items.add(spec(book, file, s));
        for (String s : fm.list("item")) items.add(spec(book, file, s));
        e.items = items;
        List<String> related = new ArrayList<>(fm.list("related"));
        related.addAll(fm.list("see_also"));
        e.related = related;
        // Access: requires/unlock accept condition expressions and the
        // front matter shortcuts (mod, advancement, flag).
        String requires = fm.str("requires", fm.str("visible_if", null));
        String mod = fm.str("mod", null);
        // Each "mod" value is prefixed with "mod:" and joined with &&. For example requires
        // "flag:x" with mod [create, jei] gives "(flag:x) && (mod:create && mod:jei)".
        e.requires = condition(book, file, combine(requires, mod == null ? null : String.join(" && ", fm.list("mod").stream().map(m -> "mod:" + m).toList())));
        String unlock = fm.str("unlock", fm.str("unlocked_by", null));
        String adv = fm.str("advancement", null);
        String flag = fm.str("flag", null);
        // The unlock expression, advancement and flag are each wrapped and ANDed. For example
        // advancement "story/root" alone gives "(advancement:story/root)".
        e.unlock = condition(book, file, combine(unlock,
                adv == null ? null : "advancement:" + adv,
                flag == null ? null : "flag:" + flag));
        e.lockedDisplay = LockDisplay.parse(fm.str("locked_display", null), fm.bool("secret", false) ? LockDisplay.HIDDEN : null);
        e.lockHint = text(fm.str("lock_hint", fm.str("hint", null)));
        e.hidden = fm.bool("hidden", false);
        // Notification defaults to the book's notify_unlocks setting.
        e.notify = fm.bool("notify", book.notifyUnlocks);
        e.readByDefault = fm.bool("read_by_default", false);
        // The entry is wide when "wide" is true, or when layout is "wide" in any case.
        e.wide = fm.bool("wide", "wide".equalsIgnoreCase(fm.str("layout", "")));
        e.forceNew = fm.bool("new", false);
        e.showTitle = fm.bool("show_title", true);
        e.showFooter = fm.bool("show_footer", true);
        String bg = fm.str("background", null);
        // The string is wrapped as a JSON primitive so the JSON-based texture parser can read it.
        if (bg != null) e.background = TextureSpec.parse(new JsonPrimitive(bg));
        String sound = fm.str("sound", null);
        e.openSound = sound == null ? null : ResourceLocation.m_135820_(sound);
        e.template = fm.str("template", null);
        return e;
    }

    /**
     * Wraps each non-blank part in parentheses and joins them with &&. When every part is null or
     * blank the result is null, so ("a", null, " ") gives "(a)".
     */
    private static String combine(String... parts) {
        List<String> list = new ArrayList<>();
        for (String p : parts) if (p != null && !p.isBlank()) list.add("(" + p.trim() + ")");
        return list.isEmpty() ? null : String.join(" && ", list);
    }

    /**
     * Parse errors are only warned about. The spec is still added to the entry's items.
     */
    private static ItemSpec spec(Book book, String file, String s) {
        ItemSpec spec = ItemSpec.parse(s);
        if (spec.error() != null) Diagnostics.warn(book.id(), file, spec.error());
        return spec;
    }

    /**
     * Substitutes the variables, wraps the entry in its template, then parses
     * the result into block elements.
     */
    private void buildBody(Book book, Entry e) {
        Set<String> missing = new HashSet<>();
        // entry_id and entry_title are put after copying the front matter, so they override any
        // front-matter keys of the same names.
        Map<String, String> scope = new HashMap<>(e.meta);
        scope.put("entry_id", e.id.toString());
        scope.put("entry_title", e.title);
        String content = Variables.substitute(e.rawBody, Variables.scoped(book, scope), missing);

        String body = content;
        if (e.template != null && !e.template.isBlank()) {
            Template t = book.findTemplate(e.template, e.id.m_135827_());
            if (t == null) {
                Diagnostics.error(book.id(), e.file, "Unknown template '" + e.template + "'");
            } else {
                // Template defaults go in first, then entry variables override them, then
                // "content" holds the already substituted entry body. A default color of red with
                // an entry color of blue gives blue.
                Map<String, String> tscope = new HashMap<>(t.defaults());
                tscope.putAll(scope);
                tscope.put("content", content);
                // The missing set is shared by both passes, so an unknown variable in either pass
                // is warned about once.
                body = Variables.substitute(t.body(), Variables.scoped(book, tscope), missing);
            }
        }
        for (String m : missing) Diagnostics.warn(book.id(), e.file, "Unknown variable {{" + m + "}}");
        e.body = body;

        ParseEnv env = new ParseEnv(book, e, e.id.m_135827_(), e.file, 0);
        try {
            e.elements = DocParser.parse(body, env);
        } catch (Exception ex) {
            Bookwright.LOG.error("Bookwright failed to parse {}", e.file, ex);
            Diagnostics.error(book.id(), e.file, "Markdown error: " + ex);
            // A failed parse leaves an empty element list, so the search text and link checks
            // below still run for this entry.
            e.elements = new ArrayList<>();
        }
        // Links recorded during parsing are kept for validateLinks, which runs after all entries
        // are built.
        e.links = env.links();
        StringBuilder search = new StringBuilder();
        search.append(e.title).append(' ').append(e.description).append(' ')
                .append(String.join(" ", e.keywords)).append(' ');
        for (BookElement el : e.elements) el.collectText(search);
        // The search text combines the title, description, keywords and every element's text,
        // lowercased with Locale.ROOT.
        e.searchText = search.toString().toLowerCase(Locale.ROOT);
    }

    /** Warns about broken links and unknown related entries. */
    private void validateLinks(Book book) {
        for (Entry e : book.entries.values()) {
            for (String link : e.links) {
                // A non-null result is a problem message, which is reported as a warning.
                String problem = Link.check(book, e, link);
                if (problem != null) Diagnostics.warn(book.id(), e.file, problem);
            }
            for (String rel : e.related) {
                // Related entries are resolved within the entry's own namespace.
                if (book.findEntry(rel, e.id.m_135827_()) == null) {
                    Diagnostics.warn(book.id(), e.file, "Unknown related entry '" + rel + "'");
                }
            }
        }
    }

    // ---- templates / structures ----------------------------------------------

    private static Template template(String id, String text, String file) {
        FrontMatter fm = FrontMatter.parse(text);
        // Every front matter key becomes a default; {{content}} is the entry.
        Map<String, String> defaults = new LinkedHashMap<>(fm.asVariables());
        return new Template(id, fm.body, defaults, file);
    }

    private StructureDef structure(ResourceLocation id, ResourceLocation file, Resource res) throws Exception {
        String path = file.m_135815_();
        if (path.endsWith(".nbt")) {
            // The stream is closed by try-with-resources once NbtIo.m_128939_ returns.
            try (InputStream in = res.m_215507_()) {
                return StructureDef.fromNbt(id, NbtIo.m_128939_(in));
            }
        }
        if (path.endsWith(".json")) {
            // JSON structures can refer to NBT files by location, and readNbt resolves them.
            return StructureDef.fromJson(id, readJson(res), this::readNbt);
        }
        // Any other extension yields null, and callers drop it.
        return null;
    }

    private CompoundTag readNbt(ResourceLocation rl) {
        // An absent resource or any read failure gives null, leaving StructureDef.fromJson to
        // handle the missing tag.
        Optional<Resource> res = rm.m_213713_(rl);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().m_215507_()) {
            return NbtIo.m_128939_(in);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- IO -------------------------------------------------------------------

    static String read(Resource res) throws Exception {
        try (BufferedReader reader = res.m_215508_()) {
            // BufferedReader.lines splits on \n, \r or \r\n, so joining with "\n" turns any line
            // endings into \n and drops a trailing newline.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    static JsonObject readJson(Resource res) throws Exception {
        JsonElement e = JsonParser.parseString(read(res));
        // A JSON array or primitive at the root is rejected. Callers catch the exception and
        // report it against the file.
        if (!e.isJsonObject()) throw new IllegalArgumentException("expected a JSON object");
        return e.getAsJsonObject();
    }
}
