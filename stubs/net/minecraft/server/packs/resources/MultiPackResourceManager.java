// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Resources of an ordered list of packs; later packs override earlier ones.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Unlike the game's manager, this stub honours no pack.mcmeta filter section and keeps no
 * namespace index, so every lookup asks each pack in turn, top pack first for single files.
 */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    // Host-only: the packs, lowest first.
    public List<PackResources> packs() {
        return packs;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Resource r = packs.get(i).getResource(type, location);
            if (r != null) return Optional.of(r);
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            Resource r = p.getResource(type, location);
            if (r != null) out.add(r);
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources p : packs) {
            p.listResources(type, dir, (id, res) -> {
                if (filter.test(id)) out.put(id, res);
            });
        }
        return out;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
