/*
 * Turns a book into one HTML file under the game directory and reports where it went, how many
 * sections it holds and how many pictures were encoded. export creates an instance, can record
 * locked entries and raise a global unlock flag, then build renders the landing page, each
 * available category and each available entry as separate sections. Every section is written
 * through the shared out builder, which the HtmlOutput callbacks used by elements also append to.
 * Before each section, build sets entry, pagePrefix and the accent on ctx, so links, anchor ids,
 * colors and inline text resolve against that page. The sidebar is rendered last, and document
 * wraps sidebar and body with the theme's CSS variables, the stylesheet, the item-icon classes
 * gathered while rendering, and the script.
 */
package fr.talveno.bookwright.client.export;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Category;
import fr.talveno.bookwright.client.book.Condition;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.Link;
import fr.talveno.bookwright.client.book.Theme;
import fr.talveno.bookwright.client.doc.InlineParser;
import fr.talveno.bookwright.client.doc.ParseEnv;
import fr.talveno.bookwright.client.render.ActiveTheme;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Renders a book to a single, self-contained HTML page: a sidebar tree, one section per
 * page, sidebar search and cross-page navigation, all inline, nothing else to fetch.
 *
 * <p>The sidebar and the in-page links are plain HTML ({@code href="#id"}); a small script
 * decides which section is visible. Rendered blocks and item icons are turned into PNG
 * data URIs, textures are embedded as-is, and texts go through the inline parser.
 */
public final class HtmlExporter implements HtmlOutput {

    /** Default column width of exported pages. */
    public static final int PAGE_WIDTH = 300;

    /** Pixel scale used when rendering images. */
    private static final int SCALE = 2;

    /**
     * The book being exported; its accent is the default that per-section accents are compared
     * against, and its id names the output file.
     */
    private final Book book;
    /**
     * Read once; it supplies the palette keys for both the root CSS variables and the per-section
     * overrides.
     */
    private final Theme theme;
    /**
     * One context handed to every element through context(); build changes its accent before each
     * section instead of creating a new one.
     */
    private final ExportContext ctx;
    /**
     * Maps a stack key to the CSS class whose background holds that stack's icon, so a stack shown
     * on many pages is encoded once.
     */
    private final Map<String, String> iconClasses = new HashMap<>();
    /**
     * Caches texture lookups by location, failures included as empty Optionals, so a missing
     * texture is looked up only once per export.
     */
    private final Map<ResourceLocation, Optional<String>> textures = new HashMap<>();
    /**
     * Entry id to lock hint for entries that were available but locked when export started;
     * membership marks cards and sidebar rows as locked and adds a lock note on the entry's
     * section.
     */
    private final Map<ResourceLocation, String> lockedHints = new LinkedHashMap<>();

    private HtmlExporter(Book book) {
        this.book = book;
        this.theme = book.theme();
        this.ctx = new ExportContext(book, theme);
    }

    /** Outcome of an export: where the file went and what it holds. */
    public record Result(Path file, int pages, int pictures) {}

    /**
     * Renders {@code book} to {@code <gamedir>/bookwright/export/}. With {@code everything},
     * locked entries are temporarily unlocked for the export and marked with their lock hint.
     */
    public static Result export(Book book, boolean everything) throws Exception {
        HtmlExporter ex = new HtmlExporter(book);
        // Locked entries are recorded before the global unlock flag is raised and the condition
        // cache cleared, so the record is taken with the flag still off.
        if (everything) {
            for (Entry e : book.entries().values()) {
                if (e.isAvailable() && !e.isUnlocked()) ex.lockedHints.put(e.id, e.lockHint());
            }
            // The flag is static, which is why the finally block lowers it on every path,
            // including when rendering or writing the file throws.
            BookwrightConfig.temporaryUnlock = true;
            // Clearing the condition cache after each flag change keeps a result cached under one
            // flag value from being reused under the other.
            Condition.clearCache();
        }
        try {
            // Makes the book's theme the active one before any element is rendered or snapshotted.
            ActiveTheme.set(book.theme());
            String html = ex.build();
            // createDirectories creates missing parents and does nothing when the folder already
            // exists.
            Path dir = FMLPaths.GAMEDIR.get().resolve("bookwright").resolve("export");
            Files.createDirectories(dir);
            // The name joins the two parts of the book id with an underscore and turns slashes in
            // the second part into underscores, e.g. mymod and guides/main give
            // mymod_guides_main.html; Files.writeString replaces an earlier file of that name.
            Path file = dir.resolve(book.id().m_135827_() + "_" + book.id().m_135815_().replace('/', '_') + ".html");
            Files.writeString(file, html, StandardCharsets.UTF_8);
            // pages counts every section, landing and categories included: a landing page, 3
            // categories and 10 entries report 14.
            return new Result(file, ex.pageCount(), ex.pictures);
        } finally {
            BookwrightConfig.temporaryUnlock = false;
            Condition.clearCache();
        }
    }

    private int pageCount() {
        return exported.size();
    }

    // --- HtmlOutput -------------------------------------------------------------------

    private StringBuilder out = new StringBuilder();
    /**
     * Id of the section being written, used as the prefix of anchor ids; starts as home to match
     * the landing section's id.
     */
    private String pagePrefix = "home";
    /**
     * Entry whose section is being rendered, or null on the landing and category sections; href
     * and inline resolve relative targets against it.
     */
    private Entry entry;
    /**
     * Feeds uniqueId; never reset between sections, so generated ids stay distinct across the
     * whole document.
     */
    private int counter;
    /**
     * Counts only images that were encoded; failed snapshots become an error box and are not
     * counted.
     */
    private int pictures;
    /** Ids of every rendered page. */
    private final List<String> exported = new ArrayList<>();
    /**
     * CSS rules for item-icon classes, added as item() meets new stacks and copied into the style
     * block by document().
     */
    private final StringBuilder iconCss = new StringBuilder();

    /**
     * Replaces every character outside ASCII letters, digits, underscore and hyphen with a hyphen,
     * e.g. guide/Getting Started becomes guide-Getting-Started; results go into id and href
     * attributes without further escaping.
     */
    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9_\\-]", "-");
    }

    /**
     * The two parts of the entry id joined by a hyphen, passed through safe and prefixed e-, so
     * mymod and tools/pick give e-mymod-tools-pick; the e- and c- prefixes keep an entry and a
     * category with the same id apart.
     */
    private static String idOf(Entry e) {
        return "e-" + safe(e.id.m_135827_() + "-" + e.id.m_135815_());
    }

    /**
     * Built like the entry id but prefixed c-.
     */
    private static String idOf(Category c) {
        return "c-" + safe(c.id.m_135827_() + "-" + c.id.m_135815_());
    }

    /** CSS color for an ARGB int, alpha kept. */
    private static String css(int argb) {
        // Alpha is the top byte. Opaque colors become hex, e.g. 0xFF3A7BD5 gives #3A7BD5; others
        // become rgba with alpha scaled to 0..1, e.g. 0x80FF0000 gives rgba(255,0,0,0.502).
        // Locale.ROOT keeps a dot as the decimal point whatever the game's locale.
        int a = argb >>> 24;
        if (a == 0xFF) return String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF);
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, a / 255f);
    }

    /**
     * Every element gets this one context; its accent is whichever build set for the section being
     * written.
     */
    @Override
    public PageContext context() {
        return ctx;
    }

    private int width = PAGE_WIDTH;

    /**
     * Current content width in drawing units before SCALE: PAGE_WIDTH, or less only while
     * elements(list, narrower) is running.
     */
    @Override
    public int width() {
        return width;
    }

    /**
     * Appends markup unchanged to the section being built; text inside it must already be escaped
     * by the caller.
     */
    @Override
    public HtmlOutput html(String html) {
        out.append(html);
        return this;
    }

    @Override
    public String escape(String text) {
        // Null becomes an empty string, so optional fields can be passed directly.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Covers the five characters that matter in element text and in quoted attribute
            // values alike, so the result fits either place; everything else, non-ASCII included,
            // is kept since the file is written as UTF-8.
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Images come from the element's own rendering: {@code height} is asked for real, the
     * element is drawn with an off-screen cursor, and the pixels are encoded.
     */
    @Override
    public void picture(BookElement element) {
        int h;
        try {
            // The element measures itself at the current width; if this throws, the element
            // contributes nothing at all, not even an error box.
            h = element.height(ctx, width);
        } catch (Exception e) {
            return; // a broken element must not break the whole export
        }
        // Zero or negative height writes no image tag.
        if (h <= 0) return;
        // An element reporting 6000 still gets a canvas 4000 units tall, 8000 pixels after SCALE.
        h = Math.min(h, 4000); // cap the image height
        StringBuilder alt = new StringBuilder();
        try {
            // The element's text becomes the alt text; a failure while collecting it leaves
            // whatever was gathered so far.
            element.collectText(alt);
        } catch (Exception ignored) {}
        // Copied to a local so the drawing lambda uses the width in effect now as a fixed value.
        int w = width;
        picture(w, h, g -> element.render(ctx, g, 0, 0, w, -100_000, -100_000), alt.toString().trim());
    }

    @Override
    public void picture(int width, int height, Consumer<GuiGraphics> draw) {
        // Pictures drawn directly by a caller get an empty alt text.
        picture(width, height, draw, "");
    }

    private void picture(int width, int height, Consumer<GuiGraphics> draw, String alt) {
        // Snapshot.png returns base64 PNG text, or null on failure; a failed snapshot is replaced
        // by an error box.
        String png = Snapshot.png(width, height, SCALE, draw);
        if (png == null) {
            out.append("<div class=\"error\">Could not render this block</div>");
            return;
        }
        pictures++;
        // The attributes give the scaled pixel size, e.g. a 300 by 120 block becomes 600 by 240;
        // the .pic rule then limits it to the column width.
        out.append("<img class=\"pic\" loading=\"lazy\" width=\"").append(width * SCALE)
                .append("\" height=\"").append(height * SCALE).append("\" alt=\"")
                .append(escape(alt)).append("\" src=\"data:image/png;base64,")
                .append(png).append("\">");
    }

    @Override
    public void elements(List<BookElement> elements) {
        // Each element writes itself through this object; a failure is logged and shown as an
        // error box naming the element class and exception, and the loop goes on with the next
        // element.
        for (BookElement e : elements) {
            try {
                e.exportHtml(this);
            } catch (Exception ex) {
                Bookwright.LOG.warn("Bookwright export: {} failed: {}", e.getClass().getSimpleName(), ex.toString());
                out.append("<div class=\"error\">").append(escape(e.getClass().getSimpleName() + ": " + ex))
                        .append("</div>");
            }
        }
    }

    @Override
    public void elements(List<BookElement> elements, int narrower) {
        int keep = width;
        // Clamped between 40 and the current width, e.g. from 300, narrower 120 gives 120, 500
        // gives 300 and 10 gives 40; the finally block restores the previous width so nested calls
        // unwind in order.
        width = Math.max(40, Math.min(keep, narrower));
        try {
            elements(elements);
        } finally {
            width = keep;
        }
    }

    /**
     * An item slot as a styled span over a data-URI rendering. Each distinct stack is
     * rendered once and shared by CSS class.
     */
    @Override
    public String item(ItemStack stack, int size) {
        // Null stacks, and stacks for which m_41619_ is true, produce an empty string.
        if (stack == null || stack.m_41619_()) return "";
        // The key joins the stack's registry key, the text of m_41783_ when present, and m_41613_
        // after an asterisk, so stacks differing in any of these get separate icons while the
        // requested size never matters.
        String key = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                + (stack.m_41783_() == null ? "" : stack.m_41783_().toString()) + "*" + stack.m_41613_();
        String cls = iconClasses.get(key);
        if (cls == null) {
            // Rendered once at 16 by 16 units; the span's size then stretches it, since the .ic
            // rule sets background-size to 100%.
            String png = Snapshot.png(16, 16, SCALE, g -> {
                g.m_280480_(stack, 0, 0);
                g.m_280370_(Minecraft.m_91087_().f_91062_, stack, 0, 0);
            });
            // Class names count up as i0, i1 and so on from the map size before insertion, so each
            // new key gets the next number.
            cls = "i" + iconClasses.size();
            iconClasses.put(key, cls);
            // A failed render still reserves and caches the class, so later uses get a span with
            // no background rather than another attempt.
            if (png != null) {
                iconCss.append('.').append(cls).append("{background-image:url(data:image/png;base64,")
                        .append(png).append(")}\n");
            }
        }
        // The requested size is set inline in CSS pixels, and the hover title is the escaped text
        // of m_41786_.
        return "<span class=\"ic " + cls + "\" style=\"width:" + size + "px;height:" + size + "px\" title=\""
                + escape(stack.m_41786_().getString()) + "\"></span>";
    }

    @Override
    public String texture(ResourceLocation texture) {
        // The resource's bytes are embedded unchanged behind a PNG data-URI prefix; a missing
        // resource or any failure is cached as empty and returned as null.
        return textures.computeIfAbsent(texture, rl -> {
            try {
                Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
                if (res.isEmpty()) return Optional.empty();
                try (InputStream in = res.get().m_215507_()) {
                    return Optional.of("data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes()));
                }
            } catch (Exception e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    @Override
    public String href(String raw) {
        // Returns a fragment for sections in this file, the raw target for URLs, and null when the
        // link has no target in this file.
        if (raw == null) return null;
        Link link = Link.parse(raw);
        // Relative targets are looked up with the first part of the current entry's id, or of the
        // book's id on sections without an entry.
        String ns = entry != null ? entry.id.m_135827_() : book.id().m_135827_();
        String s = switch (link.type()) {
            case ENTRY -> {
                // An empty target means the current entry. When no entry matches, the same target
                // is tried as a category, so an entry link can still reach a category section.
                Entry e = link.target().isEmpty() ? entry : book.findEntry(link.target(), ns);
                if (e == null) {
                    Category c = book.findCategory(link.target(), ns);
                    yield c == null ? null : "#" + idOf(c);
                }
                // Anchors become entry id, two hyphens and the sanitized anchor, the form anchorId
                // produces on that section, e.g. e-mymod-intro--Step-2 for anchor Step 2; the
                // script shows the section holding that id and scrolls to it.
                yield "#" + idOf(e) + (link.anchor() == null ? "" : "--" + safe(link.anchor()));
            }
            case CATEGORY -> {
                Category c = book.findCategory(link.target(), ns);
                yield c == null ? null : "#" + idOf(c);
            }
            case LANDING -> "#home";
            // External URLs pass through unchanged.
            case URL -> link.target();
            // An anchor on the current section uses pagePrefix, so on the landing page it becomes
            // home-- plus the anchor.
            case ANCHOR -> "#" + pagePrefix + "--" + safe(link.anchor());
            case ITEM -> {
                // Only the first stack of the spec is looked up, and the link resolves only when
                // its registered entry belongs to this same book.
                ItemStack stack = ItemSpec.parse(link.target()).first();
                BookRegistry.ItemLink itemLink = stack.m_41619_() ? null : BookRegistry.linkFor(stack);
                yield itemLink != null && itemLink.book() == book ? "#" + idOf(itemLink.entry()) : null;
            }
            // Links into other books are not exported.
            case BOOK -> {
                // A link naming another book yields null; one naming this book with no target, or
                // a target not found, goes to the landing page.
                if (!book.id().equals(link.book())) yield null;
                Entry e = link.target().isEmpty() ? null : book.findEntry(link.target(), ns);
                yield e == null ? "#home" : "#" + idOf(e) + (link.anchor() == null ? "" : "--" + safe(link.anchor()));
            }
            // Any other link type has no counterpart in the file.
            default -> null;
        };
        return s;
    }

    @Override
    public String anchorId(String anchor) {
        // Must stay in step with the anchor branches of href, which build the same
        // prefix--safe(anchor) form.
        return pagePrefix + "--" + safe(anchor);
    }

    @Override
    public String color(String key) {
        // Resolves the palette key through ctx, whose accent build sets per section, and formats
        // it with css.
        return css(ctx.color(key));
    }

    @Override
    public String uniqueId(String prefix) {
        // E.g. uniqueId("tab") returns tab-0, then tab-1 on the next call, even from a later
        // section.
        return prefix + "-" + (counter++);
    }

    private String icon(IconSpec icon, int size) {
        // A texture takes precedence; if it cannot be loaded nothing is shown, without falling
        // back to the stack.
        if (icon == null) return "";
        if (icon.texture() != null) {
            String uri = texture(icon.texture());
            return uri == null ? "" : "<img class=\"tex\" src=\"" + uri + "\" width=\"" + size
                    + "\" height=\"" + size + "\" alt=\"\">";
        }
        return item(icon.firstStack(), size);
    }

    /** Inline formatting against the current page. */
    private String inline(String text, String file) {
        // Blank text yields no markup; the parsed text is rendered back through this object, so
        // its links pass through href against the current entry.
        if (text == null || text.isBlank()) return "";
        return InlineParser
                .parse(text, new ParseEnv(
                        book, entry, book.id().m_135827_(), file, 0))
                .html(this);
    }

    /** Page header: icon, title, optional subtitle and info line. */
    private void titleBlock(IconSpec icon, String title, String subtitleHtml, String info, boolean big) {
        // subtitleHtml is inserted as given, so callers pass escaped or parser-produced markup,
        // while title and info are escaped here; big headers get a 64-unit icon, others 40.
        out.append("<header class=\"tb\">");
        if (icon != null) out.append("<span class=\"tb-icon\">").append(icon(icon, big ? 64 : 40)).append("</span>");
        out.append("<div><div class=\"tb-title").append(big ? " big" : "").append("\">")
                .append(escape(title)).append("</div>");
        if (subtitleHtml != null && !subtitleHtml.isEmpty()) {
            out.append("<div class=\"tb-sub\">").append(subtitleHtml).append("</div>");
        }
        if (info != null && !info.isEmpty()) {
            out.append("<div class=\"tb-info\">").append(escape(info)).append("</div>");
        }
        out.append("</div></header>");
    }

    /** A card for a target, icon plus title plus one line of description. */
    private void card(String href, IconSpec icon, String title, String desc, boolean locked) {
        // href is written without escaping; every caller passes # plus an idOf value, which holds
        // only characters that need none.
        out.append("<a class=\"card").append(locked ? " locked" : "").append("\" href=\"").append(href).append("\">")
                .append("<span class=\"card-icon\">").append(icon(icon, 32)).append("</span>")
                .append("<span class=\"card-text\"><b>").append(escape(title)).append("</b>");
        if (desc != null && !desc.isEmpty()) {
            out.append("<small>").append(escape(desc)).append("</small>");
        }
        out.append("</span></a>");
    }

    /**
     * Inline style carrying only the palette keys that differ from the book's own accent;
     * empty when the accent is the book's.
     */
    private String accentStyle(int accent) {
        // Keys equal to the book's own value are left out because they inherit from the root
        // variables; the leading space lets the result follow the id attribute directly.
        if (accent == book.accent()) return "";
        StringBuilder sb = new StringBuilder(" style=\"");
        for (String key : theme.colorKeys()) {
            int base = theme.color(key, book.accent());
            int mine = theme.color(key, accent);
            if (base != mine) sb.append("--k-").append(key).append(':').append(css(mine)).append(';');
        }
        return sb.append('"').toString();
    }

    // --- the page ---------------------------------------------------------------------

    /** Available entries in book order, then any remaining available entries. */
    private List<Entry> pages() {
        List<Entry> list = new ArrayList<>();
        for (Entry e : book.orderedEntries()) if (e.isAvailable()) list.add(e);
        // Catches available entries missing from orderedEntries and appends them at the end,
        // skipping those already listed.
        for (Entry e : book.entries().values()) if (e.isAvailable() && !list.contains(e)) list.add(e);
        return list;
    }

    private String build() {
        // Computed once; membership decides which entries get sections, and so which entry cards
        // and sidebar rows are written.
        List<Entry> pages = pages();
        StringBuilder body = new StringBuilder();

        // Each section gets a new builder in out because element callbacks write to out; the
        // finished builder is copied into body.
        out = new StringBuilder();
        // Per-page state is reset for the landing page, so href, anchorId, inline and color see no
        // current entry.
        pagePrefix = "home";
        entry = null;
        ctx.accent = book.accent();
        out.append("<section class=\"page\" id=\"home\">");
        StringBuilder info = new StringBuilder();
        // Author and version form the info line; the separator appears only when an author line
        // precedes it, so a version alone reads v plus the version.
        if (!book.author().isEmpty()) info.append(Component.m_237110_("bookwright.gui.by", book.author()).getString());
        if (!book.version().isEmpty()) info.append(info.length() > 0 ? "  ·  " : "").append('v').append(book.version());
        // Escaped here because titleBlock inserts subtitles as markup.
        titleBlock(book.icon(), book.name(), escape(book.subtitle()), info.toString(), true);
        // Landing elements render with no current entry, so their relative links resolve against
        // the book.
        elements(book.landing());
        if (book.showCategoriesOnLanding()) {
            List<Category> roots = book.rootCategories();
            if (!roots.isEmpty()) {
                out.append("<div class=\"grid\">");
                for (Category c : roots) if (c.isAvailable()) card("#" + idOf(c), c.icon(), c.title(), c.description(), false);
                out.append("</div>");
            }
            List<Entry> loose = book.uncategorized();
            if (!loose.isEmpty()) {
                out.append("<div class=\"cards\">");
                // Cards are marked locked only for entries recorded when export began; unavailable
                // categories and entries get no card.
                for (Entry e : loose) if (e.isAvailable())
                    card("#" + idOf(e), e.icon(), e.displayTitle(), e.description(), lockedHints.containsKey(e.id));
                out.append("</div>");
            }
        }
        out.append("</section>");
        body.append(out);
        exported.add("home");

        // Every available category gets a section, even one hidden from the sidebar.
        for (Category c : book.categories().values()) {
            if (!c.isAvailable()) continue;
            out = new StringBuilder();
            pagePrefix = idOf(c);
            entry = null;
            ctx.accent = c.accent();
            out.append("<section class=\"page\" id=\"").append(idOf(c)).append('"')
                    .append(accentStyle(c.accent())).append('>');
            // The breadcrumb stops at the parent, since the category's own title follows in the
            // header.
            out.append("<div class=\"crumb\">").append(escape(crumb(c.parent()))).append("</div>");
            // Category descriptions go through the inline parser, while descriptions on cards are
            // plain escaped text.
            titleBlock(c.icon(), c.title(), inline(c.description(), c.file),
                    BookwrightConfig.showIds() ? c.id.toString() : null, false);
            if (!c.children().isEmpty()) {
                out.append("<div class=\"grid\">");
                for (Category k : c.children()) if (k.isAvailable()) card("#" + idOf(k), k.icon(), k.title(), k.description(), false);
                out.append("</div>");
            }
            List<Entry> list = new ArrayList<>(c.entries());
            // Sorted on a copy with the book's entry comparator, leaving the category's own list
            // untouched.
            list.sort(book.entryOrder());
            out.append("<div class=\"cards\">");
            // Only entries that have a section get a card, so no card points at a missing id.
            for (Entry e : list) if (e.isAvailable() && pages.contains(e))
                card("#" + idOf(e), e.icon(), e.displayTitle(), e.description(), lockedHints.containsKey(e.id));
            out.append("</div></section>");
            body.append(out);
            exported.add(idOf(c));
        }

        for (int i = 0; i < pages.size(); i++) {
            Entry e = pages.get(i);
            out = new StringBuilder();
            // entry, pagePrefix and accent are set before any element renders, so relative links
            // and anchors resolve to this entry.
            entry = e;
            pagePrefix = idOf(e);
            ctx.accent = e.accent();
            out.append("<section class=\"page\" id=\"").append(idOf(e)).append('"')
                    .append(accentStyle(e.accent())).append('>');
            out.append("<div class=\"crumb\">").append(escape(crumb(e.category()))).append("</div>");
            // An entry that reports locked shows only its lock hint and the footer; its header,
            // elements and related cards are left out.
            if (!e.isUnlocked()) {
                out.append("<div class=\"locknote\">🔒 ").append(escape(e.lockHint())).append("</div>");
            } else {
                // A recorded hint means the entry was locked when export began; the note shows the
                // locked label, then the hint after a dot unless the hint is empty.
                String hint = lockedHints.get(e.id);
                if (hint != null) out.append("<div class=\"locknote\">🔒 ").append(escape(Component.m_237115_("bookwright.locked").getString()))
                        .append(hint.isEmpty() ? "" : " · " + escape(hint)).append("</div>");
                // The header is optional per entry; with showIds on, the entry id fills the info
                // line.
                if (e.showTitle()) titleBlock(e.icon(), e.displayTitle(), escape(e.description()),
                        BookwrightConfig.showIds() ? e.id.toString() : null, false);
                elements(e.elements());
                if (!e.related().isEmpty()) {
                    out.append("<h3 class=\"related-title\">").append(escape(Component.m_237115_("bookwright.gui.related").getString()))
                            .append("</h3><div class=\"cards\">");
                    for (String r : e.related()) {
                        // Related ids are looked up with the entry id's first part; unknown ids
                        // and entries without a section are skipped.
                        Entry t = book.findEntry(r, e.id.m_135827_());
                        if (t != null && pages.contains(t)) card("#" + idOf(t), t.icon(), t.displayTitle(),
                                t.description(), lockedHints.containsKey(t.id));
                    }
                    out.append("</div>");
                }
            }
            if (e.showFooter()) {
                out.append("<nav class=\"footer\">");
                // Neighbours skip unlisted entries in the full page list, e.g. for pages A, B, C
                // with B unlisted, A's next button goes to C.
                Entry prev = neighbour(pages, i, -1), next = neighbour(pages, i, 1);
                // An empty span keeps the flex spacing, so a lone next button stays on the right.
                out.append(prev == null ? "<span></span>" : "<a class=\"btn\" href=\"#" + idOf(prev) + "\">‹ " + escape(prev.displayTitle()) + "</a>");
                out.append(next == null ? "<span></span>" : "<a class=\"btn\" href=\"#" + idOf(next) + "\">" + escape(next.displayTitle()) + " ›</a>");
                out.append("</nav>");
            }
            out.append("</section>");
            body.append(out);
            exported.add(idOf(e));
        }

        // Built after all sections, so document can embed an iconCss that already holds every
        // class used by sections and sidebar.
        String sidebar = sidebar(pages);
        return document(sidebar, body.toString());
    }

    private static Entry neighbour(List<Entry> pages, int i, int dir) {
        // Walks from i in the given direction and returns null past either end.
        for (int j = i + dir; j >= 0 && j < pages.size(); j += dir) {
            Entry e = pages.get(j);
            if (e.isListed()) return e;
        }
        return null;
    }

    /**
     * Each ancestor is prepended while walking up, giving root-first order, e.g. Guide › Tools ›
     * Mining for Mining under Tools; a null category yields just the book name.
     */
    private String crumb(Category c) {
        List<String> parts = new ArrayList<>();
        parts.add(book.name());
        List<String> cats = new ArrayList<>();
        for (Category p = c; p != null; p = p.parent()) cats.add(0, p.title());
        parts.addAll(cats);
        return String.join(" › ", parts);
    }

    // --- sidebar ----------------------------------------------------------------------

    private String sidebar(List<Entry> pages) {
        // The tree goes into a new builder because sideCategory and sideEntry append to out; the
        // previous builder is put back afterwards.
        StringBuilder saved = out;
        out = new StringBuilder();
        out.append("<div class=\"tree\">");
        out.append("<a class=\"row home\" href=\"#home\">").append(icon(book.icon(), 20))
                .append("<span>").append(escape(book.name())).append("</span></a>");
        for (Category c : book.rootCategories()) sideCategory(c, pages, 0);
        // Entries appear only when they have a section and are listed.
        for (Entry e : book.uncategorized()) if (pages.contains(e) && e.isListed()) sideEntry(e, 0);
        out.append("</div>");
        String html = out.toString();
        out = saved;
        return html;
    }

    private void sideCategory(Category c, List<Entry> pages, int depth) {
        // An unavailable or unlisted category hides its whole subtree, children and entries alike,
        // though their sections still exist and stay reachable through links.
        if (!c.isAvailable() || !c.isListed()) return;
        // Open unless collapsedByDefault; the script also opens the details around the selected
        // row, and all of them while searching. Indent is 4 plus 12 per level, so depth 2 gives
        // 28.
        out.append("<details class=\"cat\"").append(c.collapsedByDefault() ? "" : " open")
                .append("><summary style=\"padding-left:").append(4 + depth * 12).append("px\">")
                .append("<a class=\"cat-row\" href=\"#").append(idOf(c)).append("\">")
                .append(icon(c.icon(), 20)).append("<span>").append(escape(c.title())).append("</span></a>")
                .append("</summary>");
        for (Category k : c.children()) sideCategory(k, pages, depth + 1);
        List<Entry> list = new ArrayList<>(c.entries());
        list.sort(book.entryOrder());
        for (Entry e : list) if (pages.contains(e) && e.isListed()) sideEntry(e, depth + 1);
        out.append("</details>");
    }

    /**
     * One entry row carrying what the sidebar search matches against: the lowercased title,
     * aliases and search text ({@code data-s}), the keywords ({@code data-k}, matched by
     * {@code #} queries) and the titles and paths of the whole category chain
     * ({@code data-c}, matched by {@code @} queries).
     */
    private void sideEntry(Entry e, int depth) {
        // Walks from the entry's category up to the root, so the nearest category comes first.
        StringBuilder cats = new StringBuilder();
        for (Category p = e.category(); p != null; p = p.parent()) {
            cats.append(p.title().toLowerCase(Locale.ROOT)).append(' ').append(p.id.m_135815_()).append(' ');
        }
        // Lowercased with Locale.ROOT to match the script, which lowercases the query before its
        // substring tests.
        String search = (e.displayTitle() + " " + String.join(" ", e.aliases()) + " " + e.searchText())
                .toLowerCase(Locale.ROOT);
        // Rows indent 8 plus 12 per level, e.g. 32 at depth 2, while search mode forces 10. The
        // script prefixes both keyword text and query with a space, so #ore matches any keyword
        // starting with ore.
        out.append("<a class=\"row").append(lockedHints.containsKey(e.id) ? " locked" : "")
                .append("\" style=\"padding-left:").append(8 + depth * 12).append("px\" href=\"#").append(idOf(e))
                .append("\" data-s=\"").append(escape(search))
                .append("\" data-k=\"").append(escape(String.join(" ", e.keywords()).toLowerCase(Locale.ROOT)))
                .append("\" data-c=\"").append(escape(cats.toString())).append("\">")
                .append(icon(e.icon(), 20)).append("<span>").append(escape(e.displayTitle())).append("</span></a>");
    }

    // --- document ---------------------------------------------------------------------

    private String document(String sidebar, String body) {
        // Root variables hold each palette key at the book's accent; sections with another accent
        // override only differing keys through accentStyle, and the rest inherit.
        StringBuilder vars = new StringBuilder(":root{");
        for (String key : theme.colorKeys()) {
            vars.append("--k-").append(key).append(':').append(css(theme.color(key, book.accent()))).append(';');
        }
        vars.append('}');
        StringBuilder doc = new StringBuilder();
        // Underscores become hyphens for the lang attribute, so a code like en_us is written as
        // en-us.
        String lang = Minecraft.m_91087_().m_91102_().m_264236_().replace('_', '-');
        // iconCss is copied into the style block before the brand icon below is rendered; a brand
        // item icon still has its rule because the same stack was rendered for the landing header
        // and sidebar, and item caches by stack, not size.
        doc.append("<!doctype html><html lang=\"").append(escape(lang)).append("\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<title>").append(escape(book.name())).append("</title>")
                .append("<style>").append(vars).append(STYLE).append(iconCss).append("</style></head><body>")
                .append("<div class=\"book\"><header class=\"top\"><a href=\"#home\" class=\"brand\">")
                .append(icon(book.icon(), 32)).append("<span><b>").append(escape(book.name())).append("</b>");
        // The subtitle line is left out when empty.
        if (!book.subtitle().isEmpty()) doc.append("<small>").append(escape(book.subtitle())).append("</small>");
        // The search box shows the translated placeholder; the closing stamp names the book id,
        // the game version and the day of export.
        doc.append("</span></a><input id=\"q\" type=\"search\" placeholder=\"")
                .append(escape(Component.m_237115_("bookwright.gui.search").getString()))
                .append("\" autocomplete=\"off\">")
                .append("</header><aside class=\"side\">").append(sidebar).append("</aside><main>")
                .append(body)
                .append("<p class=\"stamp\">").append(escape(book.id().toString()))
                .append(" · Bookwright · Minecraft ").append(escape(SharedConstants.m_183709_().m_132493_()))
                .append(" · ").append(LocalDate.now()).append("</p>")
                .append("</main></div><script>").append(SCRIPT).append("</script></body></html>");
        return doc.toString();
    }

    // --- assets -----------------------------------------------------------------------

    /** Layout stylesheet; colours come from the {@code --k-*} variables emitted per theme. */
    private static final String STYLE = """
            *{box-sizing:border-box}
            html{scroll-padding-top:16px}
            body{margin:0;background:#06080c;color:var(--k-text);font:15px/1.6 system-ui,-apple-system,"Segoe UI",sans-serif}
            a{color:var(--k-link);text-decoration:none}a:hover{color:var(--k-link_hover);text-decoration:underline}
            .book{max-width:1180px;margin:20px auto;border:2px solid var(--k-frame);outline:1px solid var(--k-frame_outer);
              background:linear-gradient(var(--k-background_top),var(--k-background_bottom));display:grid;grid-template-columns:270px 1fr;
              grid-template-rows:auto 1fr;min-height:calc(100vh - 40px)}
            .top{grid-column:1/3;display:flex;align-items:center;gap:16px;padding:8px 14px;background:var(--k-header);border-bottom:1px solid var(--k-header_line)}
            .brand{display:flex;align-items:center;gap:10px;color:var(--k-title);flex:1;min-width:0}
            .brand:hover{text-decoration:none;color:var(--k-title)}
            .brand span{display:flex;flex-direction:column;line-height:1.2}.brand b{font-size:18px}.brand small{color:var(--k-subtitle)}
            #q{width:260px;max-width:40vw;padding:6px 10px;background:var(--k-search_background);color:var(--k-search_text);
              border:1px solid var(--k-search_border);font:inherit}
            #q::placeholder{color:var(--k-search_hint)}
            .side{background:var(--k-sidebar);border-right:1px solid var(--k-sidebar_line);padding:6px 0;position:sticky;top:0;
              max-height:100vh;overflow:auto;align-self:start}
            .tree a{display:flex;align-items:center;gap:8px;padding:3px 8px;color:var(--k-entry);font-size:14px}
            .tree a span{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
            .tree a:hover{background:var(--k-entry_hover_background);color:var(--k-entry_hover);text-decoration:none}
            .tree a.sel{background:var(--k-entry_selected_background);color:var(--k-entry_selected);box-shadow:inset 2px 0 var(--k-accent)}
            .tree a.locked span::after{content:" 🔒";font-size:11px}
            .tree .home{font-weight:600;color:var(--k-title)}
            details.cat>summary{list-style:none;cursor:pointer;display:flex;align-items:center;background:var(--k-category_background)}
            details.cat>summary::-webkit-details-marker{display:none}
            details.cat>summary::before{content:"▸";color:var(--k-category);width:12px;flex:none;font-size:12px}
            details.cat[open]>summary::before{content:"▾"}
            .tree .cat-row{color:var(--k-category);font-weight:600;flex:1;padding-left:2px}
            .tree.searching .cat>summary,.tree.searching .home,.tree.searching .miss{display:none}
            .tree.searching a.row{padding-left:10px!important}
            main{padding:18px 28px 28px;min-width:0;max-width:700px}
            .js .page{display:none}.js .page.active{display:block}
            .page{animation:in .18s ease-out}@keyframes in{from{opacity:0;transform:translateX(12px)}to{opacity:1;transform:none}}
            .crumb{color:var(--k-breadcrumb);font-size:13px;margin-bottom:6px}
            .tb{display:flex;align-items:center;gap:14px;margin:4px 0 14px;padding-bottom:10px;border-bottom:1px solid var(--k-rule)}
            .tb-icon{display:flex;padding:4px;border:1px solid var(--k-accent);background:color-mix(in srgb,var(--k-accent) 18%,transparent)}
            .tb-title{font-size:26px;font-weight:700;color:var(--k-entry_title);line-height:1.2}.tb-title.big{font-size:32px}
            .tb-sub{color:var(--k-subtitle)}.tb-info{color:var(--k-text_muted);font-size:13px}
            .locknote{padding:8px 12px;margin:8px 0 14px;border:1px solid var(--k-lock);color:var(--k-lock);
              background:color-mix(in srgb,var(--k-lock) 12%,transparent)}
            .p{margin:0 0 8px}
            .h{margin:18px 0 8px;line-height:1.25}
            .h1{font-size:26px;color:var(--k-heading1);border-bottom:1px solid var(--k-heading1_line);padding-bottom:4px}
            .h2{font-size:21px;color:var(--k-heading2);border-bottom:1px solid var(--k-heading2_line);padding-bottom:3px}
            .h3,.h4,.h5,.h6{font-size:17px;color:var(--k-heading3)}
            .chip{padding:0 4px;border-radius:2px}
            .chip code,.chip{font-family:ui-monospace,Consolas,monospace;font-size:.92em}
            .obf{filter:blur(3px);user-select:none}.runes{font-family:"Segoe UI Symbol",serif;letter-spacing:2px;font-style:italic}
            .cmd{border-bottom:1px dotted var(--k-link);color:var(--k-link);cursor:help}.copy-link{border-bottom:1px dotted var(--k-link);cursor:copy}
            .tip{border-bottom:1px dotted var(--k-text_muted);cursor:help}
            .ic{display:inline-block;background-size:100% 100%;image-rendering:pixelated;vertical-align:-0.25em}
            img.inl,img.tex{image-rendering:pixelated;vertical-align:middle}
            .pic{display:block;max-width:100%;height:auto;image-rendering:pixelated;margin:4px 0 8px}
            .li{display:flex;gap:8px;margin:2px 0}.li .mk{color:var(--k-bullet);flex:none;min-width:12px}.li .num{color:var(--k-number)}
            .li.done{color:var(--k-text_muted)}.lst{margin:0 0 10px}
            .quote{margin:6px 0 12px;padding:8px 12px;background:var(--k-quote_background);border-left:3px solid var(--k-quote_bar);color:var(--k-quote_text)}
            .callout{margin:6px 0 12px;padding:8px 12px;border-left:3px solid var(--c);background:color-mix(in srgb,var(--c) 14%,transparent)}
            .callout>summary,.callout>.ct{color:var(--c);font-weight:600;display:flex;align-items:center;gap:6px;cursor:pointer;list-style:none;margin-bottom:4px}
            .callout>summary::-webkit-details-marker{display:none}.callout>summary::after{content:"▾";margin-left:auto}
            .callout:not([open])>summary::after{content:"▸"}.callout>.ct{cursor:default}
            .code{margin:6px 0 12px;background:var(--k-code_background);border-left:3px solid var(--k-code_border)}
            .code .lbl{display:flex;justify-content:space-between;padding:3px 10px;color:var(--k-code_label);font-size:12px}
            .code button{background:none;border:0;color:var(--k-code_label);cursor:pointer;font-size:14px}
            .code pre{margin:0;padding:6px 12px 10px;overflow:auto;color:var(--k-code_text);font:13px/1.45 ui-monospace,Consolas,monospace}
            table.tbl{border-collapse:collapse;margin:6px 0 12px;width:100%}
            .tbl td,.tbl th{border:1px solid var(--k-table_border);padding:4px 8px;vertical-align:top}
            .tbl th{background:var(--k-table_header);color:var(--k-table_header_text)}.tbl tr:nth-child(even) td{background:var(--k-table_row_alt)}
            hr.rule{border:0;border-top:1px solid var(--k-rule);margin:12px 0}
            .sep{display:flex;align-items:center;gap:10px;color:var(--k-text_muted);margin:10px 0}.sep::before,.sep::after{content:"";flex:1;border-top:1px solid var(--k-rule)}
            .error{color:var(--k-error);border-left:2px solid var(--k-error);padding:4px 8px;background:color-mix(in srgb,var(--k-error) 15%,transparent);margin:6px 0}
            .cols{display:flex;flex-wrap:wrap;margin:4px 0 8px}.cols>.col{min-width:0}
            .tabs{margin:6px 0 12px}.tabbar{display:flex;gap:2px;flex-wrap:wrap}
            .tabbar .tab{display:flex;align-items:center;gap:6px;padding:4px 12px;background:var(--k-tab);color:var(--k-tab_text);border:0;font:inherit;cursor:pointer}
            .tabbar .tab.on{background:var(--k-tab_active);box-shadow:inset 0 2px var(--k-accent)}
            .tabpanel{padding:10px 12px;background:var(--k-card);border:1px solid var(--k-card_border)}
            .box{margin:6px 0 12px;border:1px solid var(--c,var(--k-card_border));background:var(--bg,var(--k-card))}
            .box>.bh,.box>summary{display:flex;align-items:center;gap:6px;padding:5px 10px;color:var(--c,var(--k-accent));font-weight:600;
              border-bottom:1px solid var(--c,var(--k-card_border));list-style:none;cursor:pointer}
            .box>summary::-webkit-details-marker{display:none}.box>summary::after{content:"▾";margin-left:auto}
            .box:not([open])>summary{border-bottom:0}.box:not([open])>summary::after{content:"▸"}.box>.bh{cursor:default}
            .box>.bb{padding:8px 10px}
            .spot{display:flex;gap:14px;padding:10px;margin:6px 0 12px;background:var(--k-card);border:1px solid var(--k-card_border)}
            .spot-icon{flex:none;padding:4px;height:fit-content;border:1px solid color-mix(in srgb,var(--k-accent) 60%,transparent);
              background:color-mix(in srgb,var(--k-accent) 22%,transparent)}
            .spot-title{font-weight:700;color:var(--k-card_title);font-size:17px}.spot-sub{color:var(--k-card_text);margin-bottom:4px}
            .items{display:flex;flex-wrap:wrap;gap:8px;margin:6px 0}.items.left{justify-content:flex-start}.items.center{justify-content:center}.items.right{justify-content:flex-end}
            .slot{display:inline-flex;padding:2px;background:var(--k-slot);outline:2px solid var(--k-slot_border)}
            .caption{color:var(--k-text_muted);font-size:13px;margin:2px 0 10px}
            figure{margin:6px 0 12px}figure img{max-width:100%;height:auto;image-rendering:pixelated}figure.border img,figure.border .anim{outline:4px solid var(--k-panel);border:1px solid var(--k-panel_border)}
            .anim{display:inline-block;image-rendering:pixelated;background-repeat:no-repeat;max-width:100%}
            .gallery{display:flex;gap:10px;overflow-x:auto;scroll-snap-type:x mandatory;padding-bottom:6px}.gallery figure{scroll-snap-align:center;flex:none;margin:0}
            .carousel>.pic{margin-bottom:2px}.js .carousel>.pic:not(.on){display:none}
            .cnav{display:flex;align-items:center;gap:8px;margin:0 0 10px;font-size:13px;color:var(--k-text_muted)}
            .cnav button{background:var(--k-button);color:var(--k-button_text);border:1px solid var(--k-button_border);cursor:pointer;padding:0 10px;font:inherit}
            .cnav button:hover{border-color:var(--k-button_hover_border);background:var(--k-button_hover)}
            .toc{padding:8px 12px;margin:6px 0 12px;background:var(--k-card);border-left:2px solid var(--k-accent)}
            .toc b{color:var(--k-heading3)}.toc a{display:block}
            .grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(150px,1fr));gap:8px;margin:10px 0}
            .cards{display:grid;grid-template-columns:repeat(auto-fill,minmax(250px,1fr));gap:8px;margin:10px 0}
            .cards.list{grid-template-columns:1fr;gap:2px}
            .card{display:flex;align-items:center;gap:10px;padding:8px 10px;background:var(--k-card);border:1px solid var(--k-card_border);
              border-left:2px solid var(--k-accent);color:var(--k-card_title)}
            .card:hover{background:var(--k-card_hover);text-decoration:none;color:var(--k-entry_hover)}
            .card-text{display:flex;flex-direction:column;min-width:0}.card small{color:var(--k-card_text);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
            .card.locked{opacity:.75}.card.locked b::after{content:" 🔒";font-size:11px}
            .card{min-width:0;overflow:hidden}
            .grid .card{flex-direction:column;text-align:center;border-left-width:1px}.grid .card-text{width:100%}
            .grid .card small{white-space:normal;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical}
            main{overflow-wrap:anywhere}
            .btn{display:inline-flex;align-items:center;gap:6px;padding:5px 14px;background:var(--k-button);color:var(--k-button_text);
              border:1px solid var(--k-button_border)}
            .btn:hover{background:var(--k-button_hover);border-color:var(--k-button_hover_border);color:var(--k-button_text);text-decoration:none}
            .btn.off{color:var(--k-button_disabled);pointer-events:none}
            .btnrow{margin:6px 0 10px}
            .progress{margin:6px 0 12px}.progress .pl{display:flex;justify-content:space-between;font-size:14px}
            .progress .pl span:last-child{color:var(--k-text_muted)}
            .bar{background:var(--k-progress_background);height:var(--hh,10px)}.bar>div{height:100%;background:var(--fill,var(--k-progress))}
            .anno{font-size:13px;color:var(--k-text_muted);margin:-4px 0 12px;padding-left:18px}
            .footer{display:flex;justify-content:space-between;gap:8px;margin-top:22px;padding-top:12px;border-top:1px solid var(--k-rule)}
            .related-title{color:var(--k-heading3);margin:20px 0 4px}
            .stamp{color:var(--k-text_muted);font-size:12px;margin-top:40px;opacity:.7}
            @media(max-width:820px){.book{grid-template-columns:1fr;margin:0;border:0}.top{grid-column:1}.side{position:static;max-height:40vh;border-right:0;
              border-bottom:1px solid var(--k-sidebar_line)}main{padding:14px}#q{width:140px}}
            @media print{.side,.top input{display:none}.book{display:block}.js .page{display:block}}
            """;

    /**
     * Page switching, tabs, carousels, copy buttons and sidebar search. Without scripting
     * every page stays visible and the sidebar links still navigate.
     */
    private static final String SCRIPT = """
            document.documentElement.classList.add('js');
            function show(){var h=decodeURIComponent(location.hash.slice(1))||'home',el=document.getElementById(h);
              if(!el)el=document.getElementById('home');var page=el.closest('.page')||document.getElementById('home');
              document.querySelectorAll('.page').forEach(function(p){p.classList.toggle('active',p===page)});
              document.querySelectorAll('.tree a').forEach(function(a){var s=a.getAttribute('href')==='#'+page.id;a.classList.toggle('sel',s);
                if(s){var d=a.parentElement;while(d&&d.tagName==='DETAILS'){d.open=true;d=d.parentElement;}}});
              if(el!==page){el.scrollIntoView()}else{window.scrollTo(0,0)}}
            addEventListener('hashchange',show);
            document.querySelectorAll('.tabs').forEach(function(t){var b=t.querySelectorAll(':scope>.tabbar>.tab'),p=t.querySelectorAll(':scope>.tabpanel');
              function sel(i){b.forEach(function(x,j){x.classList.toggle('on',i===j)});p.forEach(function(x,j){x.hidden=i!==j})}
              b.forEach(function(x,i){x.addEventListener('click',function(){sel(i)})});sel(Math.max(0,Array.prototype.findIndex.call(b,function(x){return x.classList.contains('on')})));});
            document.querySelectorAll('.carousel').forEach(function(c){var p=c.querySelectorAll(':scope>.pic');if(p.length<2)return;var i=0,
              n=document.createElement('div');n.className='cnav';n.innerHTML='<button type="button">‹</button><span></span><button type="button">›</button>';
              c.after(n);var b=n.querySelectorAll('button'),s=n.querySelector('span');function go(k){i=(k+p.length)%p.length;
              p.forEach(function(x,j){x.classList.toggle('on',j===i)});s.textContent=(i+1)+' / '+p.length}
              b[0].onclick=function(){go(i-1)};b[1].onclick=function(){go(i+1)};c.addEventListener('click',function(){go(i+1)});go(0)});
            document.querySelectorAll('[data-copy]').forEach(function(x){x.addEventListener('click',function(){navigator.clipboard&&navigator.clipboard.writeText(x.dataset.copy)})});
            document.querySelectorAll('.code button').forEach(function(b){b.addEventListener('click',function(){
              navigator.clipboard&&navigator.clipboard.writeText(b.closest('.code').querySelector('code').innerText);b.textContent='✔';
              setTimeout(function(){b.textContent='⧉'},1200)})});
            var q=document.getElementById('q'),tree=document.querySelector('.tree');
            q.addEventListener('input',function(){var v=q.value.trim().toLowerCase();tree.classList.toggle('searching',!!v);
              var w=[],tg=[],ct=[];v.split(/\\s+/).forEach(function(x){if(!x)return;if(x[0]==='#'&&x.length>1)tg.push(x.slice(1));
                else if(x[0]==='@'&&x.length>1)ct.push(x.slice(1));else w.push(x)});
              if(v)tree.querySelectorAll('details').forEach(function(d){d.open=true});
              tree.querySelectorAll('a.row').forEach(function(a){if(a.classList.contains('home'))return;
                var ok=w.every(function(x){return a.dataset.s.indexOf(x)>=0})&&tg.every(function(x){return (' '+a.dataset.k).indexOf(' '+x)>=0})
                  &&ct.every(function(x){return a.dataset.c.indexOf(x)>=0});a.classList.toggle('miss',!!v&&!ok)})});
            q.addEventListener('keydown',function(e){if(e.key==='Enter'){var a=tree.querySelector('a.row:not(.miss):not(.home)');if(a)location.hash=a.getAttribute('href')}});
            show();
            """;
}
