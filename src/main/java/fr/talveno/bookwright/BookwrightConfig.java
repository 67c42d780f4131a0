/*
 * Declares two Forge config specs, each built once in the static initializer: a client spec with
 * general, display and authoring sections, and a common spec with one server section. Every public
 * accessor reads its value through get, which substitutes a fixed default when the read fails or
 * yields null, so callers may query before the files are loaded. The two setters change and save a
 * client value and do nothing visible on failure. ignoreLocks also honours the in-memory
 * temporaryUnlock flag.
 */
package fr.talveno.bookwright;

import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client options (display, navigation, dev tooling) and a small common config
 * (server gameplay). Values are read defensively: if a config value cannot be
 * read (e.g. not yet loaded during early mod construction), safe defaults are returned.
 */
public final class BookwrightConfig {

    // ── client ───────────────
    public static final ForgeConfigSpec CLIENT_SPEC;
    /**
     * Registered as the COMMON type; it holds the server-section values read by startingBooks(),
     * startingBooksOnce(), lecterns() and syncAdvancements().
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    // general
    private static final ForgeConfigSpec.ConfigValue<String> DEFAULT_BOOK;
    private static final ForgeConfigSpec.ConfigValue<String> FORCED_THEME;
    /**
     * Held as a wildcard list type because that is what defineListAllowEmpty returns;
     * hiddenBooks() casts it to List<String>.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> HIDDEN_BOOKS;
    // display and navigation
    private static final ForgeConfigSpec.BooleanValue REDUCED_MOTION;
    private static final ForgeConfigSpec.BooleanValue SMOOTH_SCROLL;
    /**
     * Stored as a double in the file; scrollSpeed() narrows it to float.
     */
    private static final ForgeConfigSpec.DoubleValue SCROLL_SPEED;
    private static final ForgeConfigSpec.BooleanValue UNLOCK_TOASTS;
    private static final ForgeConfigSpec.BooleanValue TOOLTIP_HINT;
    private static final ForgeConfigSpec.BooleanValue KEY_OPENS_BOOK;
    private static final ForgeConfigSpec.BooleanValue LOOK_AT_BLOCK;
    private static final ForgeConfigSpec.BooleanValue REMEMBER_POSITION;
    private static final ForgeConfigSpec.BooleanValue JEI;
    // authoring
    private static final ForgeConfigSpec.BooleanValue DEV_MODE;
    private static final ForgeConfigSpec.BooleanValue IGNORE_LOCKS;
    private static final ForgeConfigSpec.BooleanValue WATCH_PACK;
    private static final ForgeConfigSpec.BooleanValue SHOW_IDS;

    // ── common (server) ──────
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> STARTING_BOOKS;
    private static final ForgeConfigSpec.BooleanValue STARTING_BOOKS_ONCE;
    private static final ForgeConfigSpec.BooleanValue LECTERNS;
    private static final ForgeConfigSpec.BooleanValue SYNC_ADVANCEMENTS;

    /** Transient unlock of every entry, not saved to the config file. */
    public static volatile boolean temporaryUnlock;

    private BookwrightConfig() {}

    static {
        // This builder produces the client spec. push and pop nest each key under a section, so
        // the first value is stored as general.defaultBook.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("general");
        DEFAULT_BOOK = b.comment("Book opened by the guide key when no book was opened before (e.g. \"bookwright:guide\"). Empty = library of all books.")
                .define("defaultBook", "");
        FORCED_THEME = b.comment("Force every book to use this theme id (e.g. \"bookwright:parchment\"). Empty = each book decides.")
                .define("forcedTheme", "");
        HIDDEN_BOOKS = b.comment("Book ids that are never shown (modpacks can hide the built-in documentation here).")
                .defineListAllowEmpty("hiddenBooks", List.of(), o -> o instanceof String);
        KEY_OPENS_BOOK = b.comment("Pressing the guide key in the world opens the last / default book.")
                .define("keyOpensBook", true);
        LOOK_AT_BLOCK = b.comment("When the guide key is pressed while looking at a documented block, open its entry.")
                .define("lookAtBlock", true);
        REMEMBER_POSITION = b.comment("Reopen books on the last page you read.").define("rememberPosition", true);
        b.pop();

        b.push("display");
        REDUCED_MOTION = b.comment("Disable decorative animations (background effects, page slide).")
                .define("reducedMotion", false);
        SMOOTH_SCROLL = b.define("smoothScroll", true);
        // Default 1.0, allowed range 0.1 to 5.0.
        SCROLL_SPEED = b.defineInRange("scrollSpeed", 1.0, 0.1, 5.0);
        UNLOCK_TOASTS = b.comment("Show a toast when a locked guide entry becomes available.")
                .define("unlockToasts", true);
        TOOLTIP_HINT = b.comment("Add a \"press [key] to open guide\" line to tooltips of documented items.")
                .define("itemTooltipHint", true);
        JEI = b.comment("Hover an item in a book and press the JEI recipe/usage keys to look it up (requires JEI).")
                .define("jeiIntegration", true);
        b.pop();

        b.push("authoring");
        DEV_MODE = b.comment("Author mode: reload button, problem list, entry ids in tooltips, live reload of config/bookwright/pack.")
                .define("devMode", false);
        IGNORE_LOCKS = b.comment("Treat every entry as unlocked (preview locked content while writing).")
                .define("ignoreLocks", false);
        WATCH_PACK = b.comment("In dev mode, reload books automatically when files in config/bookwright/pack change.")
                .define("watchConfigPack", true);
        SHOW_IDS = b.comment("Show entry and category ids in navigation tooltips.").define("showIds", false);
        b.pop();

        // Building here fixes the client spec, so every client value has to be defined before this
        // call.
        CLIENT_SPEC = b.build();

        // A fresh builder, so the server section belongs only to COMMON_SPEC.
        b = new ForgeConfigSpec.Builder();
        b.push("server");
        STARTING_BOOKS = b.comment("Books given to players when they first join (e.g. [\"bookwright:guide\", \"mymod:manual\"]).")
                .defineListAllowEmpty("startingBooks", List.of(), o -> o instanceof String);
        STARTING_BOOKS_ONCE = b.comment("Give each starting book only once per player (otherwise on every join when missing from the inventory).")
                .define("startingBooksOnce", true);
        LECTERNS = b.comment("Guide books can be placed on lecterns and read by anyone (sneak + empty hand to take it back).")
                .define("lecterns", true);
        SYNC_ADVANCEMENTS = b.comment("Send completed advancements to clients so books can unlock entries with them.")
                .define("syncAdvancements", true);
        b.pop();
        COMMON_SPEC = b.build();
    }

    /**
     * Returns fallback when the supplier yields null or throws any RuntimeException. For example,
     * calling defaultBook() while the client config is still unloaded returns "" instead of
     * failing. Checked exceptions cannot arise, since Supplier.get declares none.
     */
    private static <T> T get(Supplier<T> value, T fallback) {
        try {
            T v = value.get();
            return v == null ? fallback : v;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ── client accessors ─────
    public static String defaultBook() { return get(DEFAULT_BOOK::get, ""); }
    public static String forcedTheme() { return get(FORCED_THEME::get, ""); }
    @SuppressWarnings("unchecked")
    public static List<String> hiddenBooks() { return get(() -> (List<String>) HIDDEN_BOOKS.get(), List.of()); }
    public static boolean reducedMotion() { return get(REDUCED_MOTION::get, false); }
    public static boolean smoothScroll() { return get(SMOOTH_SCROLL::get, true); }
    /**
     * floatValue() runs inside the supplier, so a null or unreadable value gives 1f rather than an
     * exception.
     */
    public static float scrollSpeed() { return get(() -> SCROLL_SPEED.get().floatValue(), 1f); }
    public static boolean unlockToasts() { return get(UNLOCK_TOASTS::get, true); }
    public static boolean tooltipHint() { return get(TOOLTIP_HINT::get, true); }
    public static boolean keyOpensBook() { return get(KEY_OPENS_BOOK::get, true); }
    public static boolean lookAtBlock() { return get(LOOK_AT_BLOCK::get, true); }
    public static boolean rememberPosition() { return get(REMEMBER_POSITION::get, true); }
    public static boolean jeiIntegration() { return get(JEI::get, true); }
    public static boolean devMode() { return get(DEV_MODE::get, false); }

    /**
     * Updates the in-memory value and writes the file. Any RuntimeException from either step is
     * swallowed, so a failure surfaces nowhere to the caller.
     */
    public static void setDevMode(boolean on) {
        try {
            DEV_MODE.set(on);
            DEV_MODE.save();
        } catch (RuntimeException ignored) {}
    }

    /**
     * True when either the transient flag or the saved ignoreLocks option is set. A true
     * temporaryUnlock short-circuits the config read, and because it is a plain static field it is
     * lost on restart.
     */
    public static boolean ignoreLocks() { return temporaryUnlock || get(IGNORE_LOCKS::get, false); }

    /**
     * Follows the same persist-and-swallow pattern as setDevMode. It does not touch
     * temporaryUnlock, so ignoreLocks() can stay true after setIgnoreLocks(false).
     */
    public static void setIgnoreLocks(boolean on) {
        try {
            IGNORE_LOCKS.set(on);
            IGNORE_LOCKS.save();
        } catch (RuntimeException ignored) {}
    }

    public static boolean watchPack() { return get(WATCH_PACK::get, true); }
    /**
     * Dev mode forces ids on even when showIds is false in the file.
     */
    public static boolean showIds() { return get(SHOW_IDS::get, false) || devMode(); }

    // ── common accessors ─────
    @SuppressWarnings("unchecked")
    public static List<String> startingBooks() { return get(() -> (List<String>) STARTING_BOOKS.get(), List.of()); }
    /**
     * Like the client accessors, these common reads fall back to their defaults, true for each of
     * the three, when the common config cannot be read.
     */
    public static boolean startingBooksOnce() { return get(STARTING_BOOKS_ONCE::get, true); }
    public static boolean lecterns() { return get(LECTERNS::get, true); }
    public static boolean syncAdvancements() { return get(SYNC_ADVANCEMENTS::get, true); }
}
