// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    // Host-only: what leaving the world does (the launcher logs the player out and saves the world).
    public Runnable onDisconnect = () -> { };

    public ClientLevel(boolean clientSide, @Nullable Level sharedWith) {
        super(clientSide, sharedWith);
    }

    public void m_7462_() {
        onDisconnect.run();
    }
}
