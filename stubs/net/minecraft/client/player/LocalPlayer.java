// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
