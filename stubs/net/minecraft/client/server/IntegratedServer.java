// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    private final String levelName;

    public IntegratedServer(String levelName) {
        this.levelName = levelName;
    }

    public WorldData m_129910_() {
        return () -> levelName;
    }
}
