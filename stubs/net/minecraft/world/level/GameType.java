// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
