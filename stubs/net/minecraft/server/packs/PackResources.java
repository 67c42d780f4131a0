// Stand-in for the game (Minecraft), for running Bookwright outside it.
// One pack's files; the host-only methods below are what the resource manager reads through.
package net.minecraft.server.packs;

import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

public interface PackResources extends AutoCloseable {
    String packId();

    /** A file at the pack's root, e.g. "pack.mcmeta". */
    @Nullable
    Resource getRootResource(String fileName);

    /** The file at <type dir>/<ns>/<path>, or null. */
    @Nullable
    Resource getResource(PackType type, ResourceLocation id);

    /** Every file under <type dir>/<ns>/<dir>/, any namespace, as ns:dir/... ids. */
    void listResources(PackType type, String dir, BiConsumer<ResourceLocation, Resource> out);

    @Override
    default void close() {
    }
}
