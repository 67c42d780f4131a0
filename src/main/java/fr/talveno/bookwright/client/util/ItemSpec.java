package fr.talveno.bookwright.client.util;

import fr.talveno.bookwright.api.client.TagArgs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * A parsed item specifier: optional *count suffix, optional ~chance suffix, tag (#ns:path),
 * a single item with optional {nbt}, or a comma list in brackets [a, b, #c]
 * (cycles through the variants every 20 ticks).
 */
public final class ItemSpec {
    private final String raw;
    private final int count;
    private final float chance;
    private final List<Part> parts; // a part with a tag delays resolution until the tag exists
    /** Cache generation: bumping it makes every spec rebuild its stacks. */
    private static int epoch;

    public static void bumpEpoch() { epoch++; }
    public static int epoch() { return epoch; }
    private List<ItemStack> cache;
    private int cacheEpoch = -1;

    private record Part(Item item, CompoundTag nbt, TagKey<Item> tag, String unknown) {
    }

    /** Wraps a concrete stack. */
    public static ItemSpec of(ItemStack stack) {
        return new ItemSpec(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(),
                stack.m_41613_(), 1f,
                List.of(new Part(stack.m_41720_(), stack.m_41783_(), null, null)));
    }

    private ItemSpec(String raw, int count, float chance, List<Part> parts) {
        this.raw = raw;
        this.count = count;
        this.chance = chance;
        this.parts = parts;
    }

    public static ItemSpec parse(String text) {
        String s = text == null ? "" : text.trim();
        float chance = 1f;
        // ~chance suffix
        int tilde = lastTopLevel(s, '~');
        // Only a '~' after position 0 counts as a suffix. An unparsable chance keeps 1, but the
        // suffix is still stripped.
        if (tilde > 0) {
            String c = s.substring(tilde + 1).trim();
            s = s.substring(0, tilde).trim();
            try {
                // "50%" gives 0.5, and a plain "0.25" gives 0.25.
                chance = c.endsWith("%") ? Float.parseFloat(c.substring(0, c.length() - 1)) / 100f
                        : Float.parseFloat(c);
            } catch (NumberFormatException ignored) {
            }
        }
        // *count suffix (only when it's at the top level, not inside {nbt} or [..])
        int count = 1;
        int star = lastTopLevel(s, '*');
        // The text is cut only when the count parses. Otherwise the '*' stays in the id and later
        // fails as an unknown item.
        if (star > 0) {
            try {
                count = Integer.parseInt(s.substring(star + 1).trim());
                s = s.substring(0, star).trim();
            } catch (NumberFormatException ignored) {
            }
        }
        List<Part> parts = new ArrayList<>();
        if (s.startsWith("[") && s.endsWith("]")) {
            for (String alt : TagArgs.split(s.substring(1, s.length() - 1), ',')) {
                if (!alt.isBlank()) parts.add(part(alt.trim()));
            }
        } else if (!s.isEmpty()) {
            parts.add(part(s));
        }
        // raw keeps the suffixes. Count is at least 1 ("stone*0" gives 1), and chance is clamped
        // to 0..1.
        return new ItemSpec(text == null ? "" : text.trim(), Math.max(1, count),
                Math.max(0, Math.min(1, chance)), parts);
    }

    /** Lenient parse of a comma alternative list. */
    public static List<ItemSpec> parseList(String text) {
        List<ItemSpec> out = new ArrayList<>();
        if (text == null) return out;
        for (String p : TagArgs.split(text, ',')) {
            if (!p.isBlank()) out.add(parse(p));
        }
        return out;
    }

    /**
     * Returns the last index of c at bracket depth 0, or -1. Stray closers drive the depth
     * negative, and matches after them are ignored.
     */
    private static int lastTopLevel(String s, char c) {
        int depth = 0;
        int found = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[' || ch == '{' || ch == '(') depth++;
            else if (ch == ']' || ch == '}' || ch == ')') depth--;
            else if (ch == c && depth == 0) found = i;
        }
        return found;
    }

    private static Part part(String s) {
        if (s.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.m_135820_(s.substring(1).trim());
            if (rl == null) return new Part(null, null, null, s);
            return new Part(null, null, TagKey.m_203882_(Registries.f_256913_, rl), null);
        }
        CompoundTag nbt = null;
        int brace = s.indexOf('{');
        String id = s;
        // NBT is split off only when text precedes the brace. A leading '{' leaves the whole
        // string as the id, which then fails as unknown.
        if (brace > 0) {
            id = s.substring(0, brace).trim();
            try {
                nbt = TagParser.m_129359_(s.substring(brace));
            } catch (Exception e) {
                return new Part(null, null, null, s + " (bad NBT: " + e.getMessage() + ")");
            }
        }
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return new Part(null, null, null, s);
        Item item = BuiltInRegistries.f_257033_.m_7804_(rl) ? BuiltInRegistries.f_257033_.m_7745_(rl) : null;
        // A lookup yielding Items.f_41852_ counts as unknown unless the path is literally "air".
        if (item == null || (item == Items.f_41852_ && !rl.m_135815_().equals("air"))) {
            return new Part(null, null, null, id);
        }
        return new Part(item, nbt, null, null);
    }

    public String raw() { return raw; }

    public int count() { return count; }

    /** Drop chance in 0..1 from a ~chance suffix. */
    public float chance() { return chance; }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public boolean isTag() {
        // True only for a spec made of exactly one tag part.
        return parts.size() == 1 && parts.get(0).tag != null;
    }

    /** Non-null when any part names a missing item (renderers show a barrier + this). */
    public String error() {
        // Reports only the first unknown part.
        for (Part p : parts) if (p.unknown != null) return "Unknown item: " + p.unknown;
        return null;
    }

    /** Every alternative as a stack (tags expand to all their items). */
    public List<ItemStack> stacks() {
        if (cache == null || cacheEpoch != epoch) {
            List<ItemStack> list = new ArrayList<>();
            // Tags may not be loaded yet: partial results are NOT cached so the tag expands once it loads.
            boolean pendingTag = false;
            for (Part p : parts) {
                if (p.unknown != null) {
                    ItemStack barrier = new ItemStack(Items.f_42127_);
                    barrier.m_41714_(Component.m_237113_("Unknown item: " + p.unknown));
                    list.add(barrier);
                } else if (p.tag != null) {
                    var tag = BuiltInRegistries.f_257033_.m_203431_(p.tag);
                    if (tag.isPresent()) {
                        for (Holder<Item> h : tag.get()) {
                            // Tag members get the count but no NBT.
                            list.add(new ItemStack(h.m_203334_(), count));
                        }
                    }
                    // A missing or empty tag leaves the result uncached, so it resolves once tags
                    // load.
                    if (tag.isEmpty() || tag.get().m_203632_() == 0) pendingTag = true;
                } else {
                    ItemStack stack = new ItemStack(p.item, count);
                    if (p.nbt != null) stack.m_41751_(p.nbt.m_6426_());
                    list.add(stack);
                }
            }
            cache = list;
            cacheEpoch = pendingTag ? -1 : epoch;
        }
        return cache;
    }

    public ItemStack first() {
        List<ItemStack> s = stacks();
        return s.isEmpty() ? ItemStack.f_41583_ : s.get(0);
    }

    /** The stack to display at a given time (cycles tags/lists every 20 ticks). */
    public ItemStack cycle(float time) {
        List<ItemStack> s = stacks();
        if (s.isEmpty()) return ItemStack.f_41583_;
        // Same stepping as BlockSpec.cycle: one entry per 20 time units, with negative time
        // clamped to 0.
        return s.get(((int) (Math.max(0, time) / 20f)) % s.size());
    }

    /** Does this spec contain the stack's item (ingredient matching: tag -> contains). */
    public boolean matches(ItemStack stack) {
        for (Part p : parts) {
            // Unknown parts never match.
            if (p.item != null && stack.m_150930_(p.item)) return true;
            if (p.tag != null && stack.m_204117_(p.tag)) return true;
        }
        return false;
    }

    /** Concrete items that satisfy this spec (tags expand to all members). */
    public List<Item> items() {
        List<Item> out = new ArrayList<>();
        for (ItemStack s : stacks()) {
            // Placeholder stacks for unknown parts are skipped only while an error exists. A valid
            // spec naming that same item still lists it.
            if (s.m_150930_(Items.f_42127_) && error() != null) continue;
            out.add(s.m_41720_());
        }
        return out;
    }

    /** A vanilla ingredient accepting every alternative of this spec. */
    public Ingredient toIngredient() {
        return Ingredient.m_43921_(stacks().stream());
    }

    @Override
    public String toString() {
        return raw;
    }
}
