// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.biome;

public class Biome {
}
