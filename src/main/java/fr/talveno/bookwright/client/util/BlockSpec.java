/*
 * Turns a text block specifier into block states for display. parse splits a bracket list into
 * alternatives and resolves each to a concrete state or a block tag key, keeping the last error.
 * states expands tags lazily and caches the list against the shared ItemSpec epoch, leaving it
 * unstamped while any tag is still unresolved. cycle and isAir both read through states.
 */
package fr.talveno.bookwright.client.util;

import fr.talveno.bookwright.api.client.TagArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A parsed block specifier (mirrors {@link ItemSpec} for blocks). Supports block states without NBT:
 * {@code minecraft:stone}, {@code minecraft:oak_stairs[facing=north]},
 * {@code #minecraft:logs} (tag), bracket lists {@code [a, b, #c]} that cycle through the options.
 * See {@link #of(BlockState)} for wrapping an already-parsed state.
 */
public final class BlockSpec {
    private final String raw;
    /**
     * Entries keep input order, so the cycle order in states() follows the written list.
     */
    private final List<Object> parts; // BlockState or TagKey<Block>
    private final String error;
    private List<BlockState> cache;
    /**
     * -1 marks the cache stale, so the next states() call rebuilds it.
     */
    private int cacheEpoch = -1;

    /** Wraps a concrete state. */
    public static BlockSpec of(BlockState state) {
        return new BlockSpec(state.toString(), List.of(state), null);
    }

    private BlockSpec(String raw, List<Object> parts, String error) {
        this.raw = raw;
        this.parts = parts;
        this.error = error;
    }

    public static BlockSpec parse(String text) {
        String s = text == null ? "" : text.trim();
        List<String> alts = new ArrayList<>();
        // The "=" check keeps a property suffix such as "[facing=north]" from being split as a
        // list, so "[stone, #logs]" gives two alternatives while bracketed text with "=" is parsed
        // as one block.
        if (s.startsWith("[") && s.endsWith("]") && !s.contains("=")) {
            for (String a : TagArgs.split(s.substring(1, s.length() - 1), ',')) {
                if (!a.isBlank()) alts.add(a.trim());
            }
        } else {
            alts.add(s);
        }
        List<Object> parts = new ArrayList<>();
        String error = null;
        for (String a : alts) {
            if (a.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.m_135820_(a.substring(1));
                // An unparsable tag location records the error and adds no part, so it contributes
                // nothing to the cycle.
                if (rl == null) {
                    error = "Bad block tag: " + a;
                    continue;
                }
                parts.add(TagKey.m_203882_(Registries.f_256747_, rl));
                continue;
            }
            try {
                parts.add(BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), a, false).f_234748_());
            } catch (Exception e) {
                error = "Unknown block: " + a;
                parts.add(Blocks.f_50375_.m_49966_());
            }
        }
        return new BlockSpec(s, parts, error);
    }

    public String raw() { return raw; }
    public String error() { return error; }

    /** All concrete states this spec can be (every block for a tag, the cycle for a bracket list). */
    public List<BlockState> states() {
        if (cache == null || cacheEpoch != ItemSpec.epoch()) {
            List<BlockState> out = new ArrayList<>();
            boolean pending = false;
            for (Object p : parts) {
                if (p instanceof BlockState bs) out.add(bs);
                else if (p instanceof TagKey<?> key) {
                    Optional<HolderSet.Named<Block>> tag = BuiltInRegistries.f_256975_.m_203431_((TagKey<Block>) key);
                    // A missing or empty tag sets pending, so the list is not stamped with the
                    // epoch and each later call retries until the tag has members.
                    if (tag.isPresent() && tag.get().m_203632_() > 0) {
                        for (Holder<Block> h : tag.get()) out.add(h.m_203334_().m_49966_());
                    } else pending = true;
                }
            }
            cache = out;
            cacheEpoch = pending ? -1 : ItemSpec.epoch();
        }
        return cache;
    }

    public BlockState cycle(float time) {
        List<BlockState> s = states();
        if (s.isEmpty()) return Blocks.f_50016_.m_49966_();
        // Each state shows for 20 time units: time 45 with three states gives 45/20 = 2.25,
        // truncated to 2, and 2 % 3 picks the third state; negative time counts as 0.
        return s.get(((int) (Math.max(0, time) / 20f)) % s.size());
    }

    public boolean isAir() {
        List<BlockState> s = states();
        // An empty state list is not treated as air.
        return !s.isEmpty() && s.stream().allMatch(BlockBehaviour.BlockStateBase::m_60795_);
    }
}
