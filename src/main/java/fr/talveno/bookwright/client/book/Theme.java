/*
 * Builds and holds a book's visual settings: layout sizes, text flags and fonts, color tokens,
 * callout styles, textures, sounds and animated-effect switches. Every instance starts from the
 * built-in defaults set by the private constructor. fromJson then overlays one JSON object on
 * those defaults; merge can first fold a child theme JSON into its parent's so that inheritance is
 * settled before parsing. Colors stay as raw token strings until color() turns them into ARGB,
 * following accent and $reference tokens and remembering each result in per-instance mutable
 * state.
 */
package fr.talveno.bookwright.client.book;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.J;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolved book theme: layout metrics, text options, colors, callout styles, textures, sounds and effects.
 * Color values are '#AARRGGBB' literals, 'accent[@percent]' or '$other_key[@percent]' references;
 * resolved colors are cached until the accent changes.
 */
public final class Theme {

    /**
     * Id given to the theme built by defaults().
     */
    public static final ResourceLocation DEFAULT_ID = Bookwright.id("hologram");

    // Base color tokens, used when a theme does not set that token.
    private static final Map<String, String> DEFAULT_COLORS = new LinkedHashMap<>();
    /**
     * Filled in the static block in insertion order, and each theme's callouts map starts as a
     * copy of it. fromJson only adds or replaces entries, so "note" is still present for the
     * fallback in callout().
     */
    private static final Map<String, Callout> DEFAULT_CALLOUTS;

    static {
        // Rows of key and raw token. Tokens such as "accent@55" follow the accent argument passed
        // to color(), not the "accent" row at the end, which defaultAccent() reads instead.
        String[][] pairs = {
                {"overlay", "#A0000000"}, {"frame_outer", "#FF03060A"}, {"frame", "accent@55"},
                {"background_top", "#FF0E1826"}, {"background_bottom", "#FF070C14"},
                {"header", "#E0121C2C"}, {"header_line", "accent@80"},
                {"title", "#FFE8F8FF"}, {"subtitle", "#FF8FA3B8"},
                {"sidebar", "#B0060A12"}, {"sidebar_line", "accent@35"},
                {"text", "#FFD6E2EE"}, {"text_muted", "#FF8FA3B8"}, {"entry_title", "#FFFFFFFF"}, {"breadcrumb", "accent"},
                {"heading1", "#FFFFE08A"}, {"heading2", "#FF8FE8FF"}, {"heading3", "#FFCFE0F0"},
                {"heading1_line", "#AAFFE08A"}, {"heading2_line", "#886FE8FF"},
                {"link", "#FF6FE8FF"}, {"link_hover", "#FFFFFFFF"}, {"link_broken", "#FFFF6060"},
                {"bullet", "accent"}, {"number", "#FFFFD84A"}, {"rule", "accent@33"}, {"rule_glow", "#CC8FF8FF"},
                {"code_background", "#FF05080E"}, {"code_border", "accent"}, {"code_text", "#FF9FE8B0"}, {"code_label", "#FF5F7890"},
                {"inline_code", "#FFFFC66B"}, {"inline_code_background", "#50000000"},
                {"keybind", "#FFFFFFFF"}, {"keybind_background", "#FF2A3A52"},
                {"quote_background", "accent@25"}, {"quote_bar", "#FF6FE8FF"}, {"quote_text", "#FFFFFFFF"},
                {"category", "#FFFFD84A"}, {"category_background", "#22FFFFFF"}, {"category_hover", "#40FFFFFF"},
                {"entry", "#FFA8BCD0"}, {"entry_hover", "#FFE0F0FF"}, {"entry_selected", "#FFFFFFFF"},
                {"entry_hover_background", "#30FFFFFF"}, {"entry_selected_background", "accent@28"}, {"entry_locked", "#FF5A6878"},
                {"unread", "#FF6FE8FF"}, {"bookmark", "#FFFFD84A"},
                {"search_background", "#FF05080E"}, {"search_border", "accent@60"}, {"search_text", "#FFE0F0FF"}, {"search_hint", "#FF4A5A6A"},
                {"button", "#FF141E2C"}, {"button_border", "#FF2A3A52"}, {"button_hover", "#FF1F3446"},
                {"button_hover_border", "accent"}, {"button_text", "#FFE8F8FF"}, {"button_disabled", "#FF4A5A6A"}, {"button_active", "accent@45"},
                {"scrollbar", "accent@60"}, {"scrollbar_track", "#40203040"},
                {"slot", "#FF1E2A3C"}, {"slot_border", "#FF0A1018"}, {"slot_hover", "#40FFFFFF"},
                {"panel", "#FF131C2A"}, {"panel_border", "#FF0A1018"}, {"panel_header", "#FF1C2838"}, {"panel_title", "#FFE8F8FF"},
                {"card", "#40101A28"}, {"card_hover", "#70203048"}, {"card_border", "accent@40"},
                {"card_title", "#FFFFFFFF"}, {"card_text", "#FF8FA3B8"},
                {"table_border", "accent@40"}, {"table_header", "accent@25"}, {"table_header_text", "#FFFFFFFF"}, {"table_row_alt", "#14FFFFFF"},
                {"grid", "#0E4FB8E0"}, {"stars", "#FFB8E8FF"}, {"sweep", "accent"}, {"scanline", "#FFFFFFFF"},
                {"progress", "accent"}, {"progress_background", "#FF1A2433"}, {"progress_text", "#FFFFFFFF"},
                {"lock", "#FFFFB040"}, {"error", "#FFFF6060"}, {"success", "#FF5AE07A"},
                {"tab", "#FF141E2C"}, {"tab_active", "accent@45"}, {"tab_text", "#FFE8F8FF"},
                {"structure_background", "#FF0D1522"}, {"structure_grid", "#1438A0D0"},
                {"accent", "#FF3FB6C8"}
        };
        // A key repeated in the table would keep its last value.
        for (String[] kv : pairs) DEFAULT_COLORS.put(kv[0], kv[1]);

        DEFAULT_CALLOUTS = new LinkedHashMap<>();
        // Default callouts carry only a glyph and no icon; a theme can supply one through the
        // callout's "icon" field.
        DEFAULT_CALLOUTS.put("note", new Callout(0xFF4F8DFF, "✎", null, "bookwright.callout.note"));
        DEFAULT_CALLOUTS.put("info", new Callout(0xFF4FC3FF, "ℹ", null, "bookwright.callout.info"));
        DEFAULT_CALLOUTS.put("tip", new Callout(0xFF4FD18B, "✦", null, "bookwright.callout.tip"));
        DEFAULT_CALLOUTS.put("success", new Callout(0xFF5AE07A, "✔", null, "bookwright.callout.success"));
        DEFAULT_CALLOUTS.put("important", new Callout(0xFFB57BFF, "!", null, "bookwright.callout.important"));
        DEFAULT_CALLOUTS.put("warning", new Callout(0xFFFFB040, "⚠", null, "bookwright.callout.warning"));
        DEFAULT_CALLOUTS.put("caution", new Callout(0xFFFF7A45, "⚠", null, "bookwright.callout.caution"));
        DEFAULT_CALLOUTS.put("danger", new Callout(0xFFFF5A5A, "✖", null, "bookwright.callout.danger"));
        DEFAULT_CALLOUTS.put("question", new Callout(0xFFE0C04A, "?", null, "bookwright.callout.question"));
        DEFAULT_CALLOUTS.put("example", new Callout(0xFFA0A0FF, "»", null, "bookwright.callout.example"));
        DEFAULT_CALLOUTS.put("quote", new Callout(0xFF9AA8B8, "❝", null, "bookwright.callout.quote"));
        DEFAULT_CALLOUTS.put("lore", new Callout(0xFFC89A5A, "✧", null, "bookwright.callout.lore"));
    }

    /** A callout style: a tinted icon + localized title. */
    public record Callout(int color, String glyph, IconSpec icon, String title) {
    }

    // SECTION: STRUCTURE
    public final ResourceLocation id;
    /**
     * Holds every default key plus the theme's overrides, with JSON keys lower-cased. color()
     * looks keys up exactly as given, so callers must pass lower-case keys.
     */
    private final Map<String, String> colorSource = new HashMap<>(); // key -> raw token string
    private final Map<String, Integer> colorCache = new HashMap<>(); // key -> ARGB, cleared when the accent changes
    /**
     * The cache starts empty, so the initial value of 0 cannot return a stale color.
     */
    private int cachedAccent = 0;

    /**
     * Each theme gets its own copy, so fromJson overrides never leak into DEFAULT_CALLOUTS.
     */
    public final Map<String, Callout> callouts = new LinkedHashMap<>(DEFAULT_CALLOUTS);

    // SECTION: ASSETS
    public final Map<String, TextureSpec> textures = new HashMap<>();
    /**
     * Keys coming from JSON are used as written, while texture and color keys are lower-cased.
     */
    public final Map<String, ResourceLocation> sounds = new HashMap<>(); // default keys: 'open','flip','click','bookmark','unlock'

    // SECTION: LAYOUT - NUMERIC UI METRICS
    public int width = 470, height = 290, sidebarWidth = 128, headerHeight = 24, padding = 10;
    public int lineHeight = 10, frameThickness = 2, margin = 8;
    public float titleScale = 1.4F;
    /**
     * One slot per heading level 1 to 6. The initializer runs per instance, so each theme owns its
     * own array.
     */
    public float[] headingScale = {1.5F, 1.2F, 1.0F, 1.0F, 1.0F, 1.0F};
    public boolean textShadow = false, headingShadow = true, titleShadow = true;
    public boolean showSidebar = true, showSearch = true, showBreadcrumb = true, showHeaderIcon = true, sidebarIcons = true;
    public ResourceLocation font;                        // null = default font
    /**
     * Stays null unless the text settings give a non-blank heading_font.
     */
    public ResourceLocation headingFont;

    // SECTION: MOTION - ANIMATED DECORATIVE EFFECTS
    public boolean fxGrid = true, fxStars = true, fxSweep = true, fxScanline = true;
    public boolean fxSlide = true, fxRuleGlow = true, fxAccentFrame = true;
    public float fxSpeed = 1.0F;
    public int starCount = 40, gridSize = 16;
    public boolean dimBackground = true;
    /**
     * Read from the top level of the theme JSON, not from the effects or layout objects.
     */
    public boolean pauseGame = false;

    /**
     * Seeds all default colors and the five default sounds before fromJson overlays anything.
     */
    private Theme(ResourceLocation id) {
        this.id = id;
        colorSource.putAll(DEFAULT_COLORS);
        sounds.put("open", new ResourceLocation("minecraft", "item.book.page_turn"));
        sounds.put("flip", new ResourceLocation("minecraft", "item.book.page_turn"));
        sounds.put("click", new ResourceLocation("minecraft", "ui.button.click"));
        sounds.put("bookmark", new ResourceLocation("minecraft", "entity.experience_orb.pickup"));
        sounds.put("unlock", new ResourceLocation("minecraft", "ui.toast.challenge_complete"));
    }

    public static Theme defaults() {
        return new Theme(DEFAULT_ID);
    }

    /**
     * Each setting is read with its current default passed as the default argument. A null object
     * therefore gives the same result as defaults(), apart from the id.
     */
    public static Theme fromJson(ResourceLocation id, JsonObject o) {
        Theme t = new Theme(id);
        if (o == null) return t;
        JsonObject layout = J.obj(o, "layout");
        // Layout keys may sit inside a "layout" object or at the top level. When a "layout" object
        // exists, top-level layout keys are ignored.
        JsonObject l = layout != null ? layout : o;
        t.width = J.integer(l, "width", t.width);
        t.height = J.integer(l, "height", t.height);
        t.sidebarWidth = J.integer(l, "sidebar_width", t.sidebarWidth);
        // Lower bound of 16. For example, header_height 10 becomes 16.
        t.headerHeight = Math.max(16, J.integer(l, "header_height", t.headerHeight));
        t.padding = J.integer(l, "padding", t.padding);
        // Lower bound of 8 on line_height.
        t.lineHeight = Math.max(8, J.integer(l, "line_height", t.lineHeight));
        t.frameThickness = J.integer(l, "frame_thickness", t.frameThickness);
        t.margin = J.integer(l, "margin", t.margin);
        t.titleScale = J.number(l, "title_scale", t.titleScale);
        t.showSidebar = J.bool(l, "show_sidebar", t.showSidebar);
        t.showSearch = J.bool(l, "show_search", t.showSearch);
        t.showBreadcrumb = J.bool(l, "show_breadcrumb", t.showBreadcrumb);
        t.showHeaderIcon = J.bool(l, "show_header_icon", t.showHeaderIcon);
        t.sidebarIcons = J.bool(l, "sidebar_icons", t.sidebarIcons);
        JsonArray hs = J.arr(l, "heading_scale");
        // Only the first six values are read; a shorter array leaves the later levels alone. For
        // example, [2.0, 1.6] changes levels 1 and 2 only. An element that getAsFloat rejects
        // keeps its slot's previous value.
        if (hs != null) for (int i = 0; i < Math.min(6, hs.size()); i++) {
            try {
                t.headingScale[i] = hs.get(i).getAsFloat();
            } catch (RuntimeException ignored) {
            }
        }

        JsonObject text = J.obj(o, "text");
        // Same fallback as layout: a "text" object replaces the top level as the source.
        JsonObject tx = text != null ? text : o;
        t.textShadow = J.bool(tx, "text_shadow", t.textShadow);
        t.headingShadow = J.bool(tx, "heading_shadow", t.headingShadow);
        t.titleShadow = J.bool(tx, "title_shadow", t.titleShadow);
        String font = J.str(tx, "font", null);
        // Blank strings are skipped, so font stays null.
        if (font != null && !font.isBlank()) t.font = ResourceLocation.m_135820_(font);
        String hfont = J.str(tx, "heading_font", null);
        if (hfont != null && !hfont.isBlank()) t.headingFont = ResourceLocation.m_135820_(hfont);

        JsonObject colors = J.obj(o, "colors");
        // Objects, arrays and JSON null are skipped. Primitive values are stored raw, so a token
        // that cannot be parsed only shows up later, inside resolve().
        if (colors != null) for (Map.Entry<String, JsonElement> e : colors.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            t.colorSource.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
        }

        JsonObject fx = J.obj(o, "effects");
        // Effect settings are read only from an "effects" object, with no top-level fallback.
        if (fx != null) {
            t.fxGrid = J.bool(fx, "grid", t.fxGrid);
            t.fxStars = J.bool(fx, "stars", t.fxStars);
            t.fxSweep = J.bool(fx, "sweep", t.fxSweep);
            t.fxScanline = J.bool(fx, "scanline", t.fxScanline);
            t.fxSlide = J.bool(fx, "slide", t.fxSlide);
            t.fxRuleGlow = J.bool(fx, "rule_glow", t.fxRuleGlow);
            t.fxAccentFrame = J.bool(fx, "accent_frame", t.fxAccentFrame);
            t.fxSpeed = J.number(fx, "speed", t.fxSpeed);
            t.starCount = J.integer(fx, "star_count", t.starCount);
            // Lower bound of 4 on grid_size.
            t.gridSize = Math.max(4, J.integer(fx, "grid_size", t.gridSize));
            t.dimBackground = J.bool(fx, "dim_background", t.dimBackground);
        }
        t.pauseGame = J.bool(o, "pause_game", t.pauseGame);

        JsonObject textures = J.obj(o, "textures");
        if (textures != null) for (Map.Entry<String, JsonElement> e : textures.entrySet()) {
            TextureSpec spec = TextureSpec.parse(e.getValue());
            // Entries for which TextureSpec.parse gives null are dropped.
            if (spec != null) t.textures.put(e.getKey().toLowerCase(Locale.ROOT), spec);
        }

        JsonObject sounds = J.obj(o, "sounds");
        if (sounds != null) for (Map.Entry<String, JsonElement> e : sounds.entrySet()) {
            // A non-primitive value becomes the empty string and is treated like "none". For
            // example, "open": "none" removes the open sound entirely.
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
            if (v.isBlank() || v.equals("none")) {
                t.sounds.remove(e.getKey());
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(v);
            // When m_135820_ gives null, the existing entry for that key is kept.
            if (rl != null) t.sounds.put(e.getKey(), rl);
        }

        JsonObject callouts = J.obj(o, "callouts");
        if (callouts != null) for (Map.Entry<String, JsonElement> e : callouts.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            String key = e.getKey().toLowerCase(Locale.ROOT);
            // The base is the existing style for the key, or a new one with color 0xFF9AA8B8, a
            // "•" glyph, no icon and the key itself as title. Fields missing from the JSON keep
            // the base value. For example, "warning": {"glyph": "!"} keeps warning's color and
            // title.
            Callout base = t.callouts.getOrDefault(key, new Callout(0xFF9AA8B8, "•", null, key));
            t.callouts.put(key, new Callout(
                    Colors.parse(J.str(c, "color", null), base.color()),
                    J.str(c, "glyph", base.glyph()),
                    IconSpec.parse(J.str(c, "icon", null), base.icon()),
                    J.str(c, "title", base.title())));
        }
        return t;
    }

    /** Deep merge of two theme JSON objects (child overrides parent); the child's "parent" key is skipped. */
    public static JsonObject merge(JsonObject parent, JsonObject child) {
        // Both inputs are deep-copied, so neither is changed. Recursion happens only when both
        // sides hold objects; arrays and primitives from the child replace the parent's value
        // wholesale. For example, a parent colors {text, link} merged with child colors {text}
        // keeps link and takes the child's text.
        JsonObject out = parent == null ? new JsonObject() : parent.deepCopy();
        if (child == null) return out;
        for (Map.Entry<String, JsonElement> e : child.entrySet()) {
            // merge recurses, so a key named "parent" is dropped at every nesting level, not only
            // at the top.
            if (e.getKey().equals("parent")) continue;
            JsonElement existing = out.get(e.getKey());
            if (existing != null && existing.isJsonObject() && e.getValue().isJsonObject())
                out.add(e.getKey(), merge(existing.getAsJsonObject(), e.getValue().getAsJsonObject()));
            else out.add(e.getKey(), e.getValue().deepCopy());
        }
        return out;
    }

    // SECTION: COLOR RESOLUTION

    /** Resolved ARGB for a color key. */
    public int color(String key, int accent) {
        // Any change of accent clears every cached color, so callers that alternate between two
        // accents recompute on each switch.
        if (accent != cachedAccent) {
            colorCache.clear();
            cachedAccent = accent;
        }
        Integer cached = colorCache.get(key);
        // Unknown keys cache their fallback result too, so repeated misses are cheap.
        if (cached != null) return cached;
        String src = colorSource.get(key);
        int value = resolve(src, accent, 0, key);
        colorCache.put(key, value);
        return value;
    }

    private int resolve(String src, int accent, int depth, String key) {
        // Reached for an unknown key or a $reference to a missing key.
        if (src == null) return 0xFFFF00FF;
        String s = src.trim().toLowerCase(Locale.ROOT);
        // Any token starting with "accent" lands here. For example, "accent@55" gives alpha 55 /
        // 100 = 0.55, and "accent@55%" gives the same because "%" is stripped. An unparsable
        // percentage leaves the alpha at 1.0.
        if (s.startsWith("accent")) {
            float alpha = 1.0F;
            int at = s.indexOf('@');
            if (at > 0) try {
                alpha = Float.parseFloat(s.substring(at + 1).replace("%", "")) / 100F;
            } catch (NumberFormatException ignored) {
            }
            return Colors.setAlpha(accent, alpha);
        }
        // The depth limit of 8 stops long chains and cycles such as a→$b, b→$a. At that depth the
        // "$" token falls through to the final Colors.parse call.
        if (s.startsWith("$") && depth < 8) {
            String ref = s.substring(1);
            // -1 marks "no @ given", which keeps the referenced color's own alpha. For example,
            // "$link@50" resolves link and then applies alpha 0.5.
            float alpha = -1F;
            int at = ref.indexOf('@');
            if (at > 0) {
                try {
                    alpha = Float.parseFloat(ref.substring(at + 1).replace("%", "")) / 100F;
                } catch (NumberFormatException ignored) {
                }
                ref = ref.substring(0, at);
            }
            int base = resolve(colorSource.get(ref), accent, depth + 1, ref);
            return alpha < 0 ? base : Colors.setAlpha(base, alpha);
        }
        // Plain literals are parsed lower-cased, with 0xFFFF00FF as the fallback argument.
        return Colors.parse(s, 0xFFFF00FF);
    }

    public Set<String> colorKeys() {
        // A read-only view, so it reflects the keys present when it is read.
        return Collections.unmodifiableSet(colorSource.keySet());
    }

    /** The theme's own accent color, parsed from its "accent" entry. */
    public int defaultAccent() {
        // Reads the raw "accent" entry without resolve() or lower-casing, so a "$" or "accent@"
        // token here goes to Colors.parse as written.
        return Colors.parse(colorSource.get("accent"), 0xFF3FB6C8);
    }

    public TextureSpec texture(String key) {
        return textures.get(key);
    }

    public Callout callout(String type) {
        // The type must be non-null. Lookup ignores case, and unknown types fall back to the
        // "note" style.
        Callout c = callouts.get(type.toLowerCase(Locale.ROOT));
        return c != null ? c : callouts.get("note");
    }

    public float headingScale(int level) {
        // Level is 1-based and clamped: level 2 reads index 1, while level 0 or below reads index
        // 0 and level 9 reads index 5.
        return headingScale[Math.max(0, Math.min(5, level - 1))];
    }
}
