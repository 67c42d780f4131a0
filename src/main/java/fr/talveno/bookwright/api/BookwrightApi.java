package fr.talveno.bookwright.api;

import fr.talveno.bookwright.common.FlagStore;
import fr.talveno.bookwright.common.GuideBookItem;
import fr.talveno.bookwright.common.Network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Public API for other mods: guide items, opening books for players and
 * player flags.
 */
public final class BookwrightApi {
    /**
     * Only static helpers, so there are no instances.
     */
    private BookwrightApi() {}

    /** A guide item bound to {@code book}. */
    public static ItemStack bookItem(ResourceLocation book) {
        return GuideBookItem.forBook(book);
    }

    public static ResourceLocation bookOf(ItemStack stack) {
        return GuideBookItem.getBook(stack);
    }

    /** Asks the player's client to open {@code book}, optionally at {@code view}. */
    public static void openBook(ServerPlayer player, ResourceLocation book, String view) {
        // A null view is sent as an empty string, so the packet never carries null.
        Network.send(player, new Network.OpenBook(book, view == null ? "" : view));
    }

    /** Sets or clears a player flag. */
    public static boolean setFlag(ServerPlayer player, String flag, boolean on) {
        return FlagStore.set(player, flag, on);
    }

    public static boolean hasFlag(Player player, String flag) {
        return FlagStore.has(player, flag);
    }

    public static Set<String> flags(Player player) {
        return FlagStore.flags(player);
    }

    /** Resends the player's flags to their client. */
    public static void resync(ServerPlayer player) {
        FlagStore.sync(player);
    }
}
