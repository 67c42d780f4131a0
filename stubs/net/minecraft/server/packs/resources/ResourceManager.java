// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Files under <ns>/<path>/ of every pack, keyed ns:path/...; the last pack wins. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    // Host-only: every pack's copy of a file, lowest pack first.
    default List<Resource> getResourceStack(ResourceLocation location) {
        return m_213713_(location).stream().toList();
    }
}
