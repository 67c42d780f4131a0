// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/**
 * The game sets the packet listener when the player joins; this stub makes one at construction.
 */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(new Connection());
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.advancements = new PlayerAdvancements(server.m_129889_(), this);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }
}
