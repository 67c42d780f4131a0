package fr.talveno.bookwright.client;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.screen.UnlockToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Watches entries with an explicit lock and raises a toast on the locked-to-unlocked
 * transition.
 *
 * <p>Runs once per second for books that opt in: an entry must first be <em>observed</em> locked
 * before unlocking counts, so entries already unlocked when first checked never raise toasts.
 * One toast per book per pass covers the newly unlocked pages.
 */
public final class UnlockTracker {
    private UnlockTracker() {}

    /**
     * Keys are "bookId|entryId". They live only in memory, so after a restart an entry must be
     * seen locked again before its unlock can raise a toast.
     */
    private static final Set<String> observedLocked = new HashSet<>();
    private static ResourceLocation recentBook;
    private static ResourceLocation recentEntry;
    private static int recentTick = -10_000;
    private static int waitChecks;

    /** Clears all tracked state. */
    public static void reset() {
        observedLocked.clear();
        recentBook = null;
        recentEntry = null;
        waitChecks = 0;
    }

    /** The most recent unlock ({bookId, entryId}), if still fresh. */
    public static String[] recent() {
        // An unlock stays "recent" for 200 ticks (10 seconds).
        if (recentEntry == null || ClientState.ticks() - recentTick > 200) {
            return null;
        }
        return new String[] {recentBook.toString(), recentEntry.toString()};
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || ClientState.ticks() % 20 != 0) {
            return;
        }
        // Waits up to ten checks for the first sync, then goes on without it.
        if (!ClientState.isSynced() && ++waitChecks < 10) {
            return;
        }
        Progress progress = Progress.get();
        for (Book book : BookRegistry.available()) {
            if (!book.notifyUnlocks()) {
                continue;
            }
            Set<String> seen = progress.seenUnlocks(book.id());
            List<Entry> fresh = new ArrayList<>();
            for (Entry e : book.entries().values()) {
                // Entries skipped here are neither tracked as locked nor recorded as seen.
                if (!e.hasExplicitLock() || !e.isAvailable()) {
                    continue;
                }
                String key = book.id() + "|" + e.id;
                if (!e.isUnlocked()) {
                    observedLocked.add(key);
                    continue;
                }
                if (seen.contains(e.id.toString())) {
                    continue;
                }
                // Every unlocked entry is recorded as seen here, even one found already unlocked
                // on first check. It is recorded silently and never raises a toast later.
                progress.markSeen(book.id(), e.id);
                // Only entries observed locked earlier are notified.
                if (observedLocked.remove(key) && e.notifyOnUnlock()) {
                    fresh.add(e);
                }
            }
            if (fresh.isEmpty()) {
                continue;
            }
            // The toast names the first fresh entry in the entries() iteration order plus the
            // count. If several books have fresh entries in one pass, the last of them sets
            // recent. Recent is updated even when toasts are turned off.
            Entry first = fresh.get(0);
            recentBook = book.id();
            recentEntry = first.id;
            recentTick = ClientState.ticks();
            if (BookwrightConfig.unlockToasts()) {
                mc.m_91300_().m_94922_(new UnlockToast(book, first, fresh.size()));
            }
        }
    }
}
