/*
 * Forge server-side handlers that keep per-player flags synced, hand out configured starting guide
 * books at login, and take over right-clicks on lecterns that hold a guide book. Advancement
 * progress only marks a player in the shared DIRTY set; the end-of-tick handler drains that set
 * under its lock and resyncs each player still online. This batches many advancement updates into
 * one sync per player per tick. Client-side lectern clicks go through the lecternOpener hook,
 * which does nothing until other code assigns it.
 */
package fr.talveno.bookwright.common;

import fr.talveno.bookwright.BookwrightConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerEvents {

    // Players whose flags must be resynced at the end of the next server tick.
    private static final Set<UUID> DIRTY = new HashSet<>();

    /**
     * Hook that opens the reader for a lectern's book on the client; the default ignores its
     * argument, and volatile lets an assignment from another thread be seen here.
     */
    public static volatile Consumer<ResourceLocation> lecternOpener = b -> { };

    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FlagStore.sync(player);
        for (String id : BookwrightConfig.startingBooks()) {
            // Each configured id is trimmed first, and an id that yields null is skipped rather
            // than stopping the loop.
            ResourceLocation book = ResourceLocation.m_135820_(id.trim());
            if (book == null) continue;
            // When once-only is on, a false result from markGiven skips the book, so that call
            // decides whether it is handed out; otherwise a book already in the inventory is skipped.
            if (BookwrightConfig.startingBooksOnce() ? !FlagStore.markGiven(player, book.toString()) : hasBook(player, book)) continue;
            ItemStack guide = GuideBookItem.forBook(book);
            // If the inventory cannot take the book, it is dropped into the world instead, so it
            // is never lost.
            if (!player.m_150109_().m_36054_(guide)) player.m_36176_(guide, false);
        }
    }

    /**
     * Scans only these two inventory lists, so a copy held anywhere else does not count as already
     * owned.
     */
    private static boolean hasBook(ServerPlayer player, ResourceLocation book) {
        for (ItemStack s : player.m_150109_().f_35974_) if (book.equals(GuideBookItem.getBook(s))) return true;
        for (ItemStack s : player.m_150109_().f_35976_) if (book.equals(GuideBookItem.getBook(s))) return true;
        return false;
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) FlagStore.sync(player);
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementProgressEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Recipe-unlock advancements are ignored, so they never mark the player for a resync.
        if (event.getAdvancement().m_138327_().m_135815_().startsWith("recipes/")) return;
        synchronized (DIRTY) {
            DIRTY.add(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each tick drains the set at most once.
        if (event.phase != TickEvent.Phase.END || DIRTY.isEmpty()) return;
        Set<UUID> copy;
        synchronized (DIRTY) {
            // The set is copied and cleared under the lock so syncing runs outside it, and players
            // marked during the sync wait for the next tick.
            copy = new HashSet<>(DIRTY);
            DIRTY.clear();
        }
        for (UUID id : copy) {
            ServerPlayer p = event.getServer().m_6846_().m_11259_(id);
            // A player who left before the tick ended is not found and is simply dropped.
            if (p != null) FlagStore.sync(p);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!BookwrightConfig.lecterns()) return;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        // Only lecterns that report holding a book are handled; anything else keeps its normal
        // behaviour.
        if (!state.m_60713_(Blocks.f_50624_) || !state.m_61143_(LecternBlock.f_54467_)) return;
        if (!(level.m_7702_(pos) instanceof LecternBlockEntity lectern)) return;
        if (!(lectern.m_59566_().m_41720_() instanceof GuideBookItem)) return;

        // The click is cancelled for both hands, so the off-hand event cannot fall through to the
        // normal lectern handling.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        // Only the main-hand event acts, so one click never runs the action twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();

        // Sneaking with an empty hand takes the guide book back off the lectern.
        if (player.m_6144_() && player.m_21205_().m_41619_()) {
            // The server copies the book, empties the lectern, updates its block state, and then
            // gives the copy to the player.
            if (!level.f_46443_) {
                ItemStack book = lectern.m_59566_().m_41777_();
                lectern.m_59536_(ItemStack.f_41583_);
                LecternBlock.m_269306_(player, level, pos, state, false);
                if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
            }
        } else if (level.f_46443_) {
            // A plain click opens the book only on the client, through the hook.
            lecternOpener.accept(GuideBookItem.getBook(lectern.m_59566_()));
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        BookwrightCommands.register(event.getDispatcher());
    }
}
