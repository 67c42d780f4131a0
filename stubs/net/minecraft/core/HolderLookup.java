// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
