/*
 * Registers the built-in placeholder variables with BookwrightClientApi, each as a supplier that
 * reads the client state whenever it is evaluated. The level-based and player-based suppliers
 * return a fixed fallback such as "0", "--:--" or an empty string when there is no level or
 * player, rather than failing.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.api.client.BookwrightClientApi;
import fr.talveno.bookwright.client.compat.JeiBridge;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Built-in client placeholder variables. */
final class BookwrightClientDefaults
{
    private BookwrightClientDefaults()
    {
    }

    private static Player player()
    {
        return Minecraft.m_91087_().f_91074_;
    }

    static void register()
    {
        BookwrightClientApi.registerVariable("day", () ->
        {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Day numbering starts at 1: a time value of 30000 gives 30000 / 24000 + 1 = 2.
            return level == null ? "0" : String.valueOf(level.m_46468_() / 24000L + 1L);
        });

        BookwrightClientApi.registerVariable("time", () ->
        {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return "--:--";
            // Offsetting by 6000 makes time 0 read as 06:00. For 500, (500 + 6000) % 24000 = 6500
            // gives hour 6 and minutes 500 * 60 / 1000 = 30, so the result is "06:30".
            long t = (level.m_46468_() + 6000L) % 24000L;
            return String.format(Locale.ROOT, "%02d:%02d", t / 1000, (t % 1000) * 60 / 1000);
        });

        BookwrightClientApi.registerVariable("health", () ->
                player() == null ? "0" : String.valueOf(Math.round(player().m_21223_())));

        BookwrightClientApi.registerVariable("xp_level", () ->
                player() == null ? "0" : String.valueOf(player().f_36078_));

        BookwrightClientApi.registerVariable("dimension", () ->
                player() == null ? "" : player().m_9236_().m_46472_().m_135782_().toString());

        BookwrightClientApi.registerVariable("biome", () ->
        {
            Player p = player();
            if (p == null) return "";
            BlockPos pos = p.m_20183_();
            // The biome key may be absent, in which case an empty string is returned.
            return p.m_9236_().m_204166_(pos).m_203543_()
                    .map(k -> k.m_135782_().toString()).orElse("");
        });

        BookwrightClientApi.registerVariable("x", () -> player() == null ? "0" : String.valueOf(player().m_146903_()));
        BookwrightClientApi.registerVariable("y", () -> player() == null ? "0" : String.valueOf(player().m_146904_()));
        BookwrightClientApi.registerVariable("z", () -> player() == null ? "0" : String.valueOf(player().m_146907_()));

        // Renders as "true" or "false", depending on JeiBridge.available() at the time of
        // evaluation.
        BookwrightClientApi.registerVariable("jei", () -> String.valueOf(
                JeiBridge.available()));
    }
}
