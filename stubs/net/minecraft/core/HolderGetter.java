// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface HolderGetter<T> {
    // Host-only lookups by id and by tag.
    Optional<Holder<T>> get(ResourceLocation id);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> key);
}
