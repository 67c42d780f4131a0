// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * Only these few lookups exist here; the game's interface declares many more.
 */
public interface Registry<T> extends Iterable<T> {
    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> key);

    HolderLookup.RegistryLookup<T> m_255303_();

    @Nullable
    T m_7745_(@Nullable ResourceLocation name);

    boolean m_7804_(ResourceLocation name);

    @Nullable
    ResourceLocation m_7981_(T value);
}
