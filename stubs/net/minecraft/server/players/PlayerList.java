// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    // Host-only: the logged-in players (the launcher adds and removes them).
    public final List<ServerPlayer> players = new ArrayList<>();

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
}
