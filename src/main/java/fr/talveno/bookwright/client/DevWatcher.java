/*
 * Polls a fingerprint of the config pack's assets folder from tick(), which runs every client
 * tick. Once a change is seen, it reloads BookRegistry after a short delay and reports the
 * diagnostic count. The two static fields carry state between ticks: lastStamp holds the previous
 * fingerprint and changedAt marks a pending reload.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.common.ConfigPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Dev-only pack hot reload.
 *
 * <p>Checks the config pack's file timestamps and total size every 20 ticks (1 second). When
 * anything changes, it waits 10 ticks then reloads {@link BookRegistry} and shows an action bar
 * message with the diagnostic count. Only active while dev mode and pack watching are enabled.
 */
public final class DevWatcher {
    private DevWatcher() {}

    /**
     * -1 means there is no baseline yet, so the first poll only records the fingerprint and never
     * triggers a reload.
     */
    private static long lastStamp = -1;
    /**
     * Tick at which a change was detected; -1 means no reload is pending.
     */
    private static int changedAt = -1;

    public static void tick() {
        if (!BookwrightConfig.devMode() || !BookwrightConfig.watchPack()) {
            lastStamp = -1;
            return;
        }
        int now = ClientState.ticks();
        // A change seen at tick 40 reloads at tick 50. Polls happen only every 20 ticks, so the
        // wait always ends before the next poll.
        if (changedAt >= 0 && now - changedAt >= 10) {
            changedAt = -1;
            BookRegistry.reload();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                int problems = Diagnostics.all().size();
                mc.f_91074_.m_5661_(
                        Component.m_237110_("bookwright.message.live_reload", problems)
                                .m_130940_(problems == 0 ? ChatFormatting.GREEN : ChatFormatting.GOLD),
                        true);
            }
        }
        if (now % 20 != 0) {
            return;
        }
        long stamp = stamp(ConfigPack.root().resolve("assets"));
        if (lastStamp >= 0 && stamp != lastStamp) {
            changedAt = now;
        }
        lastStamp = stamp;
    }

    /**
     * Combines the newest modification time with the total size plus 31 per file. For sizes 100
     * and 200 with newest time 5000, the result is 5000*31 + 300 + 62 = 155362. A missing folder
     * or a failed walk yields 0.
     */
    private static long stamp(Path root) {
        if (!Files.isDirectory(root)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(root)) {
            long[] acc = {0L, 0L};
            files.filter(Files::isRegularFile).forEach(p -> {
                try {
                    acc[0] = Math.max(acc[0], Files.getLastModifiedTime(p).toMillis());
                    acc[1] += Files.size(p);
                } catch (Exception ignored) {
                }
                // Counted even when reading the time or size failed, so adding or removing a file
                // still changes the result.
                acc[1] += 31L;
            });
            return acc[0] * 31 + acc[1];
        } catch (Exception e) {
            return 0;
        }
    }
}
