// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A pack found by a repository source; open() gives its files.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

public class Pack {
    private final String id;
    private final Component title;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position position;

    private Pack(String id, Component title, ResourcesSupplier resources, PackType type, Position position) {
        this.id = id;
        this.title = title;
        this.resources = resources;
        this.type = type;
        this.position = position;
    }

    /** Null when the pack has no readable pack.mcmeta with a "pack" object. */
    @Nullable
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources pack = resources.open(id)) {
            Resource meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (Reader r = meta.m_215508_()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                if (!o.has("pack") || !o.get("pack").isJsonObject()) return null;
            }
        } catch (Exception e) {
            return null;
        }
        return new Pack(id, title, resources, type, position);
    }

    // Host-only: the pack's id, its files and where it asks to be in the list.
    public String id() {
        return id;
    }

    public Position position() {
        return position;
    }

    public PackResources open() {
        return resources.open(id);
    }

    @Override
    public String toString() {
        return "Pack[" + id + ", " + type + ", " + position + ", " + title.getString() + "]";
    }

    public enum Position {
        TOP, BOTTOM
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }
}
