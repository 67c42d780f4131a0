// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface IForgeRegistry<V> {
    /** Host-only: the key of the game registry behind it. */
    ResourceKey<Registry<V>> getRegistryKey();
}
