/*
 * Parses condition text into a tree of Const, Invalid, Not, And, Or and Atom nodes and evaluates
 * that tree against the client's current game state for a given book. parse trims the text, runs a
 * recursive-descent Parser (or, then and, then unary, then atom) and memoises the tree in a shared
 * map keyed by the trimmed text, so identical strings share one node instance until clearCache.
 * Evaluation goes through test, which caches each node's result for one book and one tick, bounds
 * nesting with a thread-local counter and turns any runtime failure into false. describe builds
 * reader-facing lock text, and errors gathers parse-time problems up the tree.
 */
package fr.talveno.bookwright.client.book;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.ClientState;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.ModList;

/**
 * Text conditions that decide whether book content is available or unlocked.
 *
 * <p>Grammar (precedence: {@code ||} &lt; {@code &&} &lt; {@code !} &lt; atom):
 * <pre>
 *   atom  := name | name ':' value
 *   unary := ('!' | 'not') unary | '(' or ')' | atom
 *   and   := unary (('&&' | '&' | ',' | 'and') unary)*
 *   or    := and   (('||' | '|' | 'or') and)*
 * </pre>
 *
 * <p>Only a fixed set of bare words is accepted; any other bare word is an invalid condition. Typed atoms
 * not known here are looked up in {@link Extensions}. Results are cached per book per client tick.
 */
public abstract class Condition {
    /**
     * Shared constants: parse returns TRUE for null or blank text, and atom returns them for the
     * bare words true/always/yes and false/never/no, which makes isConstant recognise those texts.
     */
    public static final Condition TRUE = new Const(true);
    public static final Condition FALSE = new Const(false);

    /**
     * Maps trimmed source text to its parsed tree. It is only touched inside the synchronized
     * parse and clearCache, and keeps every distinct string parsed until cleared.
     */
    private static final Map<String, Condition> PARSED = new HashMap<>();
    /**
     * Per-thread count of nested test calls, so recursion through read or unlocked atoms is
     * bounded separately on each thread.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * One-slot result cache: cachedValue is reused only while both the tick and the book match.
     * Because tree nodes are shared through PARSED, every entry using the same text shares this
     * slot.
     */
    private int cachedTick = Integer.MIN_VALUE;
    private Book cachedBook;
    private boolean cachedValue;

    /**
     * A repeat call in the same tick for the same book (compared by identity) returns the cached
     * value, so a condition asked many times per frame is evaluated once; a call for another book
     * replaces the cached pair.
     */
    public final boolean test(Book book) {
        int tick = ClientState.ticks();
        if (tick == cachedTick && book == cachedBook) return cachedValue;
        // Conditions can evaluate other entries' conditions; too deep a nesting counts as not satisfied.
        int depth = DEPTH.get();
        // The check runs before the counter is raised, so 17 nested levels evaluate and the next
        // one returns false without touching the cache.
        if (depth > 16) return false;
        DEPTH.set(depth + 1);
        try {
            cachedValue = eval(book);
        } catch (RuntimeException e) {
            cachedValue = false;
        } finally {
            // Restoring the earlier depth in finally keeps the counter balanced even when eval
            // throws.
            DEPTH.set(depth);
        }
        cachedTick = tick;
        cachedBook = book;
        return cachedValue;
    }

    /**
     * Does the real evaluation; callers go through test so caching, the depth limit and exception
     * handling apply.
     */
    protected abstract boolean eval(Book book);

    /** Human explanation of why this condition is (not) satisfied, shown to the reader where relevant. */
    public abstract String describe(Book book);

    /** Parse-time problems (unknown atoms, broken syntax). */
    public List<String> errors() {
        return List.of();
    }

    public boolean isConstant() {
        // Only Const nodes count, so text like 'true && true' parses to an And and is not
        // constant.
        return this instanceof Const;
    }

    /**
     * Drops every memoised tree, so the next parse of any text builds fresh nodes with empty
     * result caches.
     */
    public static synchronized void clearCache() {
        PARSED.clear();
    }

    /**
     * The trimmed text is the cache key, so ' day' and 'day' share a node. Leftover text after the
     * descent, such as the ')' in 'day)', becomes an Invalid node rather than being ignored, and
     * parser exceptions become Invalid with their message; failures are cached like successes.
     */
    public static synchronized Condition parse(String text) {
        if (text == null || text.isBlank()) return TRUE;
        String key = text.trim();
        Condition cached = PARSED.get(key);
        if (cached != null) return cached;
        Condition result;
        Parser p = new Parser(key);
        try {
            result = p.or();
            p.skip();
            if (p.pos < p.s.length()) {
                result = new Invalid(key, "Unexpected '" + p.s.substring(p.pos) + "'");
            }
        } catch (RuntimeException e) {
            result = new Invalid(key, e.getMessage());
        }
        PARSED.put(key, result);
        return result;
    }

    /** Builds an all-of condition from raw clause strings, each parenthesised so any syntax is safe inside. */
    public static Condition all(String... parts) {
        // Example: all("day", null, "a || b") parses "(day) && (a || b)"; null and blank parts are
        // dropped, and when none remain TRUE is returned without parsing.
        List<String> list = new ArrayList<>();
        for (String p : parts) {
            if (p != null && !p.isBlank()) list.add("(" + p.trim() + ")");
        }
        return list.isEmpty() ? TRUE : parse(String.join(" && ", list));
    }

    // ---- parser ----

    private static final class Parser {
        /**
         * s is the whole trimmed text and pos the index of the next unread character; each method
         * moves pos past what it consumed.
         */
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        /**
         * Word tokens (first character a letter, such as or, and, not) match only when followed by
         * whitespace, '(' or the end, so 'order' or 'notify' stay atom text; symbols have no such
         * check. On a failed match pos stays after the skipped whitespace.
         */
        boolean eat(String token) {
            skip();
            if (s.startsWith(token, pos)) {
                boolean word = Character.isLetter(token.charAt(0));
                int end = pos + token.length();
                if (word && end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '(') {
                    return false;
                }
                pos = end;
                return true;
            }
            return false;
        }

        Condition or() {
            Condition left = and();
            while (eat("||") || eat("|") || eat("or")) left = new Or(left, and());
            return left;
        }

        Condition and() {
            Condition left = unary();
            while (eat("&&") || eat("&") || eat(",") || eat("and")) left = new And(left, unary());
            return left;
        }

        Condition unary() {
            // Negation recurses and binds tighter than both operators: '!!x' is Not(Not(x)) and
            // '!a && b' is And(Not(a), b).
            if (eat("!") || eat("not")) return new Not(unary());
            if (eat("(")) {
                Condition inner = or();
                // The thrown message reaches parse, which wraps it in an Invalid node.
                if (!eat(")")) throw new IllegalArgumentException("Missing ')'");
                return inner;
            }
            skip();
            int start = pos;
            // Atom text runs until whitespace, a parenthesis, '&', '|', ',' or a '!' not followed
            // by '='. Colons, '=', '%' and '!=' stay inside, so 'var:mode!=easy' and
            // 'progress:50%' are single tokens, while a value can never contain spaces.
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '&' || c == '|' || c == ','
                        || (c == '!' && (pos + 1 >= s.length() || s.charAt(pos + 1) != '='))) break;
                pos++;
            }
            // Reached when an operand is expected but an operator, ')' or the end comes next, e.g.
            // 'a &&' or '()'.
            if (start == pos) throw new IllegalArgumentException("Expected a condition at position " + pos);
            return atom(s.substring(start, pos));
        }
    }

    /**
     * The type before the first colon is lower-cased with Locale.ROOT while the value keeps its
     * case. Without a colon only the listed bare words pass, so a word like 'daytime' becomes
     * Invalid with a hint to write it as a flag; with a colon any type is accepted here, and
     * unknown ones are reported later by Atom.errors.
     */
    private static Condition atom(String token) {
        int colon = token.indexOf(':');
        String type = (colon < 0 ? token : token.substring(0, colon)).toLowerCase(Locale.ROOT);
        String value = colon < 0 ? "" : token.substring(colon + 1);
        if (colon < 0) {
            switch (type) {
                case "true", "always", "yes" -> { return TRUE; }
                case "false", "never", "no" -> { return FALSE; }
                case "creative", "survival", "adventure", "spectator", "debug", "dev",
                        "day", "night", "raining", "thundering", "multiplayer", "singleplayer" -> { return new Atom(type, ""); }
                default -> { return new Invalid(token, "Unknown condition '" + token + "' (did you mean flag:" + token + "?)"); }
            }
        }
        return new Atom(type, value);
    }

    // ---- node types ----

    private static final class Const extends Condition {
        final boolean value;

        Const(boolean value) {
            this.value = value;
        }

        @Override
        protected boolean eval(Book book) {
            return value;
        }

        @Override
        public String describe(Book book) {
            // A satisfied constant has no description; FALSE uses the bookwright.lock.never
            // message.
            return value ? "" : Component.m_237115_("bookwright.lock.never").getString();
        }
    }

    /**
     * Represents text that failed to parse: never satisfied, and carries a single error joining
     * the parser message with the offending text.
     */
    private static final class Invalid extends Condition {
        final String text;
        final String error;

        Invalid(String text, String error) {
            this.text = text;
            this.error = error;
        }

        @Override
        protected boolean eval(Book book) {
            return false;
        }

        @Override
        public String describe(Book book) {
            return "Invalid condition: " + text;
        }

        @Override
        public List<String> errors() {
            // Examples: "Unexpected ')' in 'day)'" for a parse failure, or the unknown-word
            // message followed by " in 'foo'" for a bare word foo.
            return List.of(error + " in '" + text + "'");
        }
    }

    private static final class Not extends Condition {
        final Condition inner;

        Not(Condition inner) {
            this.inner = inner;
        }

        @Override
        protected boolean eval(Book book) {
            // Goes through test, so the inner node's per-tick cache and the depth limit apply.
            return !inner.test(book);
        }

        @Override
        public String describe(Book book) {
            return Component.m_237110_("bookwright.lock.not", inner.describe(book)).getString();
        }

        @Override
        public List<String> errors() {
            return inner.errors();
        }
    }

    private static final class And extends Condition {
        final Condition a;
        final Condition b;

        And(Condition a, Condition b) {
            this.a = a;
            this.b = b;
        }

        @Override
        protected boolean eval(Book book) {
            // Short-circuits: b is not evaluated when a is false.
            return a.test(book) && b.test(book);
        }

        @Override
        public String describe(Book book) {
            List<String> parts = new ArrayList<>();
            // Only failing sides are listed: for 'day && flag:x' at night with flag x set, only
            // the day part appears; when both hold, both descriptions are joined with ' + '.
            if (!a.test(book)) parts.add(a.describe(book));
            if (!b.test(book)) parts.add(b.describe(book));
            return parts.isEmpty() ? a.describe(book) + " + " + b.describe(book) : String.join(" + ", parts);
        }

        @Override
        public List<String> errors() {
            // Errors from both sides, left side first, so a chain reports problems in source
            // order.
            List<String> l = new ArrayList<>(a.errors());
            l.addAll(b.errors());
            return l;
        }
    }

    private static final class Or extends Condition {
        final Condition a;
        final Condition b;

        Or(Condition a, Condition b) {
            this.a = a;
            this.b = b;
        }

        @Override
        protected boolean eval(Book book) {
            // Short-circuits: b is not evaluated when a holds.
            return a.test(book) || b.test(book);
        }

        @Override
        public String describe(Book book) {
            // Always shows both sides, joined by the bookwright.lock.or message, whichever of them
            // holds.
            return a.describe(book) + " " + Component.m_237115_("bookwright.lock.or").getString() + " " + b.describe(book);
        }

        @Override
        public List<String> errors() {
            List<String> l = new ArrayList<>(a.errors());
            l.addAll(b.errors());
            return l;
        }
    }

    /**
     * A leaf holding a lower-cased type and a trimmed value. rl is built once from the value in
     * the constructor and null-checked before each use; itemSpec is parsed on first need and then
     * reused, shared by every user of this cached node.
     */
    private static final class Atom extends Condition {
        final String type;
        final String value;
        ItemSpec itemSpec;
        ResourceLocation rl;

        Atom(String type, String value) {
            this.type = type;
            this.value = value.trim();
            this.rl = ResourceLocation.m_135820_(this.value);
        }

        @Override
        public List<String> errors() {
            // Value-needing types report an empty value, e.g. 'flag:' or 'flag:  ' after trimming;
            // bare-word types never report; any other type passes only if Extensions registers it
            // at the moment errors is called.
            return switch (type) {
                case "mod", "advancement", "adv", "flag", "read", "unlocked", "category_read", "category_complete",
                        "progress", "item", "has", "dimension", "dim", "biome", "level", "xp", "var", "lang", "effect" -> value.isEmpty()
                                ? List.of("Condition '" + type + ":' needs a value") : List.of();
                case "creative", "survival", "adventure", "spectator", "debug", "dev",
                        "day", "night", "raining", "thundering", "multiplayer", "singleplayer" -> List.of();
                default -> Extensions.conditions().containsKey(type) ? List.of() : List.of("Unknown condition type '" + type + "'");
            };
        }

        @Override
        protected boolean eval(Book book) {
            // Client state is read fresh on each evaluation; several branches null-check the
            // fields they read and yield false rather than throwing.
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc.f_91074_;
            return switch (type) {
                case "mod" -> ModList.get().isLoaded(value);
                case "advancement", "adv" -> rl != null && ClientState.hasAdvancement(rl);
                case "flag" -> ClientState.hasFlag(value);
                // Checks recorded progress directly, not Entry.isRead, so an entry marked
                // readByDefault does not satisfy it; a null book or unknown entry gives false.
                case "read" -> {
                    Entry e = book == null ? null : book.findEntry(value, null);
                    yield e != null && Progress.get().isRead(book.id(), e.id);
                }
                // Calls the target's isUnlocked, which tests that entry's conditions through test;
                // entries that unlock each other in a loop are cut off by the depth limit and read
                // as false.
                case "unlocked" -> {
                    Entry e = book == null ? null : book.findEntry(value, null);
                    yield e != null && e.isUnlocked();
                }
                case "category_read", "category_complete" -> {
                    Category c = book == null ? null : book.findCategory(value, null);
                    yield c != null && c.isComplete();
                }
                // Example: 'progress:75%' strips the percent sign and needs readPercent() of at
                // least 75; a value that does not parse falls back to 100.
                case "progress" -> book != null && book.readPercent() >= Numbers.parseFloat(value.replace("%", ""), 100f);
                case "item", "has" -> {
                    if (player == null) yield false;
                    if (itemSpec == null) itemSpec = ItemSpec.parse(value);
                    // The needed count is a total: sizes of matching stacks from the three
                    // inventory lists are summed, so a need of 10 is met by stacks of 6 and 4 in
                    // different slots.
                    int needed = itemSpec.count();
                    int found = 0;
                    for (ItemStack s : player.m_150109_().f_35974_) {
                        if (!s.m_41619_() && itemSpec.matches(s)) found += s.m_41613_();
                    }
                    for (ItemStack s : player.m_150109_().f_35975_) {
                        if (!s.m_41619_() && itemSpec.matches(s)) found += s.m_41613_();
                    }
                    for (ItemStack s : player.m_150109_().f_35976_) {
                        if (!s.m_41619_() && itemSpec.matches(s)) found += s.m_41613_();
                    }
                    yield found >= needed;
                }
                case "dimension", "dim" -> mc.f_91073_ != null && rl != null && mc.f_91073_.m_46472_().m_135782_().equals(rl);
                case "biome" -> mc.f_91073_ != null && player != null && rl != null
                        && mc.f_91073_.m_204166_(player.m_20183_()).m_203543_().map(k -> k.m_135782_().equals(rl)).orElse(false);
                // An unparsable value falls back to Float.MAX_VALUE, so the comparison can only
                // fail.
                case "level", "xp" -> player != null && player.f_36078_ >= Numbers.parseFloat(value, Float.MAX_VALUE);
                case "effect" -> {
                    if (player == null || rl == null) yield false;
                    MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(rl);
                    yield effect != null && player.m_21023_(effect);
                }
                case "var" -> testVar(book);
                // Case-insensitive prefix test, so 'lang:EN' and 'lang:en' behave the same and
                // match any longer code starting that way.
                case "lang" -> mc.m_91102_().m_264236_().toLowerCase(Locale.ROOT).startsWith(value.toLowerCase(Locale.ROOT));
                // When gameType() returns null, none of the four game-mode atoms holds.
                case "creative" -> gameType() == GameType.CREATIVE;
                case "survival" -> gameType() == GameType.SURVIVAL;
                case "adventure" -> gameType() == GameType.ADVENTURE;
                case "spectator" -> gameType() == GameType.SPECTATOR;
                case "debug", "dev" -> BookwrightConfig.devMode();
                case "day" -> mc.f_91073_ != null && mc.f_91073_.m_46461_();
                case "night" -> mc.f_91073_ != null && !mc.f_91073_.m_46461_();
                case "raining" -> mc.f_91073_ != null && mc.f_91073_.m_46471_();
                case "thundering" -> mc.f_91073_ != null && mc.f_91073_.m_46470_();
                // Not exact opposites: multiplayer also needs the world field to be non-null, so
                // both can be false at once.
                case "multiplayer" -> mc.m_91092_() == null && mc.f_91073_ != null;
                case "singleplayer" -> mc.m_91092_() != null;
                // Any other type goes to the extension registered under that name, which receives
                // the value and the book id (null without a book); with none registered the atom
                // is false.
                default -> {
                    BiPredicate<String, ResourceLocation> custom = Extensions.conditions().get(type);
                    yield custom != null && custom.test(value, book == null ? null : book.id());
                }
            };
        }

        /**
         * 'var:name' holds unless the variable is missing, blank, 'false' in any case, or '0';
         * 'var:name=x' compares trimmed text case-insensitively and 'var:name!=x' negates it, so a
         * missing variable counts as not equal. '!=' is checked first because its '=' would
         * otherwise split 'a!=b' into name 'a!' and value 'b'. A separator at index 0 is not
         * treated as one, so '=x' is looked up as a name.
         */
        private boolean testVar(Book book) {
            String name = value;
            String expected = null;
            boolean negate = false;
            int ne = value.indexOf("!=");
            int eq = value.indexOf('=');
            if (ne > 0) {
                name = value.substring(0, ne);
                expected = value.substring(ne + 2);
                negate = true;
            } else if (eq > 0) {
                name = value.substring(0, eq);
                expected = value.substring(eq + 1);
            }
            String actual = Variables.lookup(book, name.trim());
            if (expected == null) return actual != null && !actual.isBlank() && !actual.equalsIgnoreCase("false") && !actual.equals("0");
            boolean match = actual != null && actual.trim().equalsIgnoreCase(expected.trim());
            return negate != match;
        }

        private static GameType gameType() {
            Minecraft mc = Minecraft.m_91087_();
            // Null when that field is null, which the game-mode cases treat as a mismatch.
            return mc.f_91072_ == null ? null : mc.f_91072_.m_105295_();
        }

        @Override
        public String describe(Book book) {
            // Where the value names something resolvable (advancement, entry, category, item, mod)
            // its display name is used, else the raw value; types without a case get the generic
            // message with 'type: value', e.g. just 'day'.
            Minecraft mc = Minecraft.m_91087_();
            return switch (type) {
                case "advancement", "adv" -> {
                    String title = value;
                    // Falls back to the raw value when any step of the advancement lookup yields
                    // nothing.
                    if (mc.m_91403_() != null && rl != null) {
                        Advancement adv = mc.m_91403_().m_105145_().m_104396_().m_139337_(rl);
                        if (adv != null && adv.m_138320_() != null) title = adv.m_138320_().m_14977_().getString();
                    }
                    yield Component.m_237110_("bookwright.lock.advancement", title).getString();
                }
                case "read" -> {
                    Entry e = book == null ? null : book.findEntry(value, null);
                    yield Component.m_237110_("bookwright.lock.read", e == null ? value : e.title()).getString();
                }
                case "unlocked" -> {
                    Entry e = book == null ? null : book.findEntry(value, null);
                    yield Component.m_237110_("bookwright.lock.unlocked", e == null ? value : e.title()).getString();
                }
                case "category_read", "category_complete" -> {
                    Category c = book == null ? null : book.findCategory(value, null);
                    yield Component.m_237110_("bookwright.lock.category", c == null ? value : c.title()).getString();
                }
                case "item", "has" -> {
                    if (itemSpec == null) itemSpec = ItemSpec.parse(value);
                    ItemStack s = itemSpec.first();
                    // Names the requirement by the spec's first stack, using the raw value text
                    // when that stack fails the same emptiness check eval uses to skip stacks.
                    yield Component.m_237110_("bookwright.lock.item", itemSpec.count(), s.m_41619_() ? value : s.m_41786_().getString()).getString();
                }
                case "mod" -> Component.m_237110_("bookwright.lock.mod", ModList.get().getModContainerById(value)
                        .map(m -> m.getModInfo().getDisplayName()).orElse(value)).getString();
                case "level", "xp" -> Component.m_237110_("bookwright.lock.level", value).getString();
                // The percent sign is removed from the value passed to the message.
                case "progress" -> Component.m_237110_("bookwright.lock.progress", value.replace("%", "")).getString();
                case "dimension", "dim" -> Component.m_237110_("bookwright.lock.dimension", value).getString();
                case "flag" -> Component.m_237110_("bookwright.lock.flag", value).getString();
                default -> Component.m_237110_("bookwright.lock.generic", type + (value.isEmpty() ? "" : ": " + value)).getString();
            };
        }
    }

    private static final class Numbers {
        /**
         * Trims then parses; any RuntimeException, including a malformed number, returns fallback.
         */
        static float parseFloat(String s, float fallback) {
            try {
                return Float.parseFloat(s.trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }
}
