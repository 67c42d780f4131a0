/*
 * Answers the guide book item's info queries and the network client callbacks by looking books up
 * in BookRegistry, and holds the open-key logic plus a queue of deferred tasks. later locks the
 * queue, so it can be called from other threads; runLater drains it from the client tick in
 * ClientEvents, so queued work runs in submission order there. Books open through BookScreen.open
 * with a view such as "entry:" plus an entry id and optional "#" anchor. handleOpenKey tries the
 * targeted block or entity, a recent unlock, held items and finally openDefault, which falls back
 * from last book to configured book to the only book or the library screen.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.screen.BookScreen;
import fr.talveno.bookwright.client.screen.LibraryScreen;
import fr.talveno.bookwright.common.GuideBookItem;
import fr.talveno.bookwright.common.Network;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client side of the {@link GuideBookItem.Info} / {@link Network.ClientHandler} hooks.
 */
public final class ClientHooks implements GuideBookItem.Info, Network.ClientHandler {
    /**
     * Shared by later and runLater; each access locks on the queue itself since ArrayDeque has no
     * synchronization of its own.
     */
    private static final Queue<Runnable> LATER = new ArrayDeque<>();

    /** Queues something to run on the next client tick. */
    public static void later(Runnable r) {
        synchronized (LATER) {
            LATER.add(r);
        }
    }

    static void runLater() {
        // The lock is released before r.run(), so a task may queue another through later; that new
        // task is polled by this same loop and runs in the same tick.
        while (true) {
            Runnable r;
            synchronized (LATER) {
                r = LATER.poll();
            }
            if (r == null) {
                return;
            }
            r.run();
        }
    }

    // ---- GuideBookItem.Info --------------------------------------------------------------

    @Override
    public Component name(ResourceLocation id) {
        Book b = BookRegistry.book(id);
        if (b == null) {
            return null;
        }
        // An unknown id gives null here; a known book uses its itemName and falls back to its name
        // when that is null.
        return Component.m_237113_(b.itemName() != null ? b.itemName() : b.name());
    }

    @Override
    public Rarity rarity(ResourceLocation id) {
        Book b = BookRegistry.book(id);
        // Unknown ids give a null rarity, and glint below is false for them.
        return b == null ? null : b.rarity();
    }

    @Override
    public boolean glint(ResourceLocation id) {
        Book b = BookRegistry.book(id);
        return b != null && b.itemGlint();
    }

    @Override
    public void appendLore(ResourceLocation id, List<Component> tooltip, boolean advanced) {
        Book b = BookRegistry.book(id);
        if (b == null) {
            // An unknown id still gets a red line naming the id, and no other lore is added.
            tooltip.add(Component.m_237110_("bookwright.item.unknown_book", id.toString())
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!b.subtitle().isEmpty()) {
            tooltip.add(Component.m_237113_(b.subtitle()).m_130940_(ChatFormatting.GRAY));
        }
        for (String line : b.itemLore()) {
            tooltip.add(Component.m_237115_(line).m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Shown only when enabled, tracked and at least one entry is listed. The percent is
        // rounded, e.g. 45.6 gives 46.
        if (b.showProgress() && b.trackReading() && b.listedCount() > 0) {
            tooltip.add(Component.m_237110_("bookwright.item.progress",
                    Math.round(b.readPercent()), b.readCount(), b.listedCount())
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        if (advanced) {
            // raw id of the book, only shown with advanced tooltips
            tooltip.add(Component.m_237113_(id.toString()).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public void open(ResourceLocation id) {
        // A null id means no particular book, so the default resolution of openDefault applies.
        if (id == null) {
            openDefault();
        } else {
            BookScreen.open(id, null);
        }
    }

    // ---- Network.ClientHandler -----------------------------------------------------------

    @Override
    public void sync(Network.SyncState msg) {
        ClientState.apply(msg.flags(), msg.advancements());
    }

    @Override
    public void open(Network.OpenBook msg) {
        // A null or empty view both become null, so the book opens with no view.
        BookScreen.open(msg.book(), msg.view() == null || msg.view().isEmpty() ? null : msg.view());
    }

    // ---- Open key ------------------------------------------------------------------------

    /** Opens a book on the entry linked to this exact item. */
    public static boolean openEntryFor(ItemStack stack) {
        // Null and empty stacks return false without touching the registry.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        BookRegistry.ItemLink link = BookRegistry.linkFor(stack);
        if (link == null) {
            return false;
        }
        // The view is "entry:" plus the entry id, with "#" and the anchor appended only when an
        // anchor exists; the return value is whatever BookScreen.open reports.
        return BookScreen.open(link.book().id(),
                "entry:" + link.entry().id + (link.anchor() == null ? "" : "#" + link.anchor()));
    }

    /** Rules of resolution, in order: targeted block or entity → recently unlocked page → held item → default book. */
    public static void handleOpenKey() {
        Minecraft mc = Minecraft.m_91087_();
        // Both mc.f_91074_ and mc.f_91073_ are read by the steps below, so the key does nothing
        // until both exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // 1. Block or entity under the crosshair.
        if (BookwrightConfig.lookAtBlock()) {
            HitResult hit = mc.f_91077_;
            // Only a BLOCK-type hit takes the block branch; other hits that are not entity hits
            // skip step 1 entirely.
            if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
                BlockState state = mc.f_91073_.m_8055_(bhr.m_82425_());
                // The block's clone stack stands in for the block; if it has no linked entry the
                // search continues to step 2.
                ItemStack stack = state.getCloneItemStack(hit, mc.f_91073_, bhr.m_82425_(), mc.f_91074_);
                if (openEntryFor(stack)) {
                    return;
                }
            } else if (hit instanceof EntityHitResult ehr) {
                ItemStack stack = ehr.m_82443_().getPickedResult(hit);
                if (stack != null && openEntryFor(stack)) {
                    return;
                }
            }
        }
        // 2. Recently unlocked page.
        String[] recent = UnlockTracker.recent();
        // recent() gives a book id at index 0 and an entry id at index 1; a null result or a
        // failed open moves on to held items.
        if (recent != null && BookScreen.open(new ResourceLocation(recent[0]), "entry:" + recent[1])) {
            return;
        }
        // 3. Item in the main hand, then in the off hand.
        for (ItemStack held : List.of(mc.f_91074_.m_21205_(), mc.f_91074_.m_21206_())) {
            if (held.m_41720_() instanceof GuideBookItem) {
                ResourceLocation id = GuideBookItem.getBook(held);
                if (id != null && BookScreen.open(id, null)) {
                    return;
                }
                // A held guide book that cannot open is skipped rather than looked up as an
                // ordinary item.
                continue;
            }
            // While sneaking, a held item opens its entry and the search stops here.
            if (mc.f_91074_.m_6144_() && openEntryFor(held)) {
                return;
            }
        }
        // 4. Default book.
        if (BookwrightConfig.keyOpensBook()) {
            openDefault();
        }
    }

    /** Last book used if still known, otherwise settings, otherwise the single
     *  available book or the shelf if there are several. */
    public static void openDefault() {
        Minecraft mc = Minecraft.m_91087_();
        // The last book actually opened wins.
        String last = Progress.get().lastBook();
        // The last book is kept as a string and is used only if it still resolves to a registered
        // book that isAvailable.
        if (last != null) {
            Book b = BookRegistry.book(ResourceLocation.m_135820_(last));
            if (b != null && b.isAvailable()) {
                BookScreen.open(b.id(), null);
                return;
            }
        }
        String def = BookwrightConfig.defaultBook();
        // The configured id is trimmed, and rl is null-checked before the lookup; an unavailable
        // or unknown book falls through to the next rule.
        if (def != null && !def.isBlank()) {
            ResourceLocation rl = ResourceLocation.m_135820_(def.trim());
            Book b = rl == null ? null : BookRegistry.book(rl);
            if (b != null && b.isAvailable()) {
                BookScreen.open(rl, null);
                return;
            }
        }
        List<Book> books = BookRegistry.available();
        // Exactly one available book opens directly; zero or several show LibraryScreen, so an
        // empty registry still opens the library.
        if (books.size() == 1) {
            BookScreen.open(books.get(0).id(), null);
        } else {
            mc.m_91152_(new LibraryScreen());
        }
    }
}
