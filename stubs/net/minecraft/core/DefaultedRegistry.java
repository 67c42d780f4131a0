// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
