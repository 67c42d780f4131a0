/*
 * Holds the server-synced flags and advancements as immutable snapshots, replaced whole by apply
 * and cleared by reset, plus a tick counter that ClientEvents advances once per client tick.
 */
package fr.talveno.bookwright.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Flags and advancements of the player, as last synced by the server, plus a client tick counter.
 */
public final class ClientState {
    /**
     * Whole-set replacement of a volatile field lets readers on any thread see either the old or
     * the new snapshot, never a partly updated one.
     */
    private static volatile Set<String> flags = Set.of();
    private static volatile Set<ResourceLocation> advancements = Set.of();
    private static volatile boolean synced;
    private static int ticks;

    private ClientState() {
    }

    public static void apply(Set<String> newFlags, Set<ResourceLocation> newAdvancements) {
        // Set.copyOf makes immutable copies and throws on a null set or null element.
        flags = Set.copyOf(newFlags);
        advancements = Set.copyOf(newAdvancements);
        synced = true;
    }

    public static void reset() {
        // ticks is left untouched, so the counter keeps running across connections.
        flags = Set.of();
        advancements = Set.of();
        synced = false;
    }

    public static boolean isSynced() {
        return synced;
    }

    public static boolean hasFlag(String flag) {
        return flags.contains(flag);
    }

    public static Set<String> flags() {
        // A mutable copy is returned, so callers cannot change the stored snapshot.
        return new HashSet<>(flags);
    }

    public static boolean hasAdvancement(ResourceLocation id) {
        return advancements.contains(id);
    }

    public static int ticks() {
        return ticks;
    }

    public static void tick() {
        ticks++;
    }
}
