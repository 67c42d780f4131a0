// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Only a type argument for recipes here (no container logic).
package net.minecraft.world;

public interface Container {
}
