// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A pack read from a folder holding assets/, data/ and pack.mcmeta.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the game's class, whose listResources takes one namespace and whose lookups return stream
 * suppliers, this stub walks every namespace folder under assets/ or data/ in sorted order and
 * wraps files in Resource; an I/O error stops the listing with a warning.
 */
public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;
    private final boolean isBuiltin;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        this.name = name;
        this.root = root;
        this.isBuiltin = isBuiltin;
    }

    @Override
    public String packId() {
        return name;
    }

    @Override
    @Nullable
    public Resource getRootResource(String fileName) {
        return file(root.resolve(fileName));
    }

    @Override
    @Nullable
    public Resource getResource(PackType type, ResourceLocation id) {
        return file(root.resolve(type.directory()).resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    @Nullable
    private Resource file(Path p) {
        return Files.isRegularFile(p) ? new Resource(name, () -> Files.newInputStream(p)) : null;
    }

    @Override
    public void listResources(PackType type, String dir, BiConsumer<ResourceLocation, Resource> out) {
        Path base = root.resolve(type.directory());
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path nsDir : namespaces.sorted().toList()) {
                String ns = nsDir.getFileName().toString();
                Path start = dir.isEmpty() ? nsDir : nsDir.resolve(dir);
                if (!Files.isDirectory(start)) continue;
                List<Path> files;
                try (Stream<Path> walk = Files.walk(start)) {
                    files = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path f : files) {
                    String path = nsDir.relativize(f).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.m_135820_(ns + ":" + path);
                    if (id != null) out.accept(id, new Resource(name, () -> Files.newInputStream(f)));
                }
            }
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(PathPackResources.class).warn("Cannot list pack {}: {}", name, e.toString());
        }
    }

    @Override
    public String toString() {
        return "PathPackResources[" + name + " at " + root + (isBuiltin ? ", built-in" : "") + "]";
    }
}
