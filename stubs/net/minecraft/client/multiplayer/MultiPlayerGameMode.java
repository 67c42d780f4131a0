// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Player player;

    // Host-only ctor: reports the game mode of this player (Player.gameType).
    public MultiPlayerGameMode(Player player) {
        this.player = player;
    }

    public GameType m_105295_() {
        return player.gameType;
    }
}
