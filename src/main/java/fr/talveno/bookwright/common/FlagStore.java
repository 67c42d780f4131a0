/*
 * Stores per-player string flags and a record of books already given inside the player's persisted
 * NBT, under a "bookwright" compound. Reads go through flags, which copies the stored list into a
 * set; set and clearAll rewrite the whole list and then call sync. sync sends the flags, plus
 * completed advancements when the config enables it, to the client in one SyncState packet.
 */
package fr.talveno.bookwright.common;

import fr.talveno.bookwright.BookwrightConfig;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Persisted per-player flags with a client sync (flags + completed advancements). */
public final class FlagStore {

    private static final String ROOT = "bookwright";

    private FlagStore() {}

    private static CompoundTag data(Player player) {
        // Putting both compounds back into their parents ensures the tag returned is the one
        // actually held in the player's data, so writes made through it persist.
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag root = persisted.m_128469_(ROOT);
        persisted.m_128365_(ROOT, root);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        return root;
    }

    public static Set<String> flags(Player player) {
        // 8 is the NBT string tag type
        ListTag list = data(player).m_128437_("flags", 8);
        // LinkedHashSet keeps the stored order and drops duplicates. The set is a copy, so changes
        // to it persist only after write.
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            out.add(list.m_128778_(i));
        }
        return out;
    }

    private static void write(Player player, Set<String> flags) {
        // The list is rebuilt from scratch and replaces the old one, so the stored list always
        // mirrors the given set exactly.
        ListTag list = new ListTag();
        for (String f : flags) {
            list.add(StringTag.m_129297_(f));
        }
        data(player).m_128365_("flags", list);
    }

    public static boolean has(Player player, String flag) {
        return flags(player).contains(flag);
    }

    public static boolean set(ServerPlayer player, String flag, boolean on) {
        Set<String> flags = flags(player);
        // add and remove report whether the set changed, so an unchanged flag costs no write and
        // no packet.
        boolean changed = on ? flags.add(flag) : flags.remove(flag);
        if (changed) {
            write(player, flags);
            sync(player);
        }
        return changed;
    }

    public static int clearAll(ServerPlayer player) {
        // The count is taken before wiping; clearing a player with no flags returns 0 but still
        // writes and syncs.
        int n = flags(player).size();
        write(player, new HashSet<>());
        sync(player);
        return n;
    }

    /**
     * Adds book to the "given" list and returns true the first time; a second call with the same
     * id finds it and returns false. It neither syncs nor updates the client.
     */
    public static boolean markGiven(Player player, String book) {
        CompoundTag d = data(player);
        ListTag list = d.m_128437_("given", 8);
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(book)) {
                return false;
            }
        }
        list.add(StringTag.m_129297_(book));
        d.m_128365_("given", list);
        return true;
    }

    /** Completed advancements, excluding vanilla {@code recipes/} unlocks. */
    public static Set<ResourceLocation> completedAdvancements(ServerPlayer player) {
        Set<ResourceLocation> out = new HashSet<>();
        // Without a server to consult, the result is empty instead of failing.
        if (player.m_20194_() == null) return out;
        for (Advancement adv : player.m_20194_().m_129889_().m_136028_()) {
            // Paths starting with "recipes/" are skipped, so recipe unlocks never reach the
            // client.
            if (adv.m_138327_().m_135815_().startsWith("recipes/")) continue;
            if (player.m_8960_().m_135996_(adv).m_8193_()) {
                out.add(adv.m_138327_());
            }
        }
        return out;
    }

    public static void sync(ServerPlayer player) {
        // When the config option is off, an empty set is sent, so the client sees no advancements
        // at all.
        Set<ResourceLocation> adv = BookwrightConfig.syncAdvancements() ? completedAdvancements(player) : Set.of();
        Network.send(player, new Network.SyncState(flags(player), adv));
    }
}
