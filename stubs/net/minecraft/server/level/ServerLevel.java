// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    public ServerLevel(boolean clientSide, @Nullable Level sharedWith) {
        super(clientSide, sharedWith);
    }
}
