// Stand-in for the game (Forge), for running Bookwright outside it.
// The loaded mods: the host's minecraft and forge, plus every [[mods]] of META-INF/mods.toml on the classpath.
package net.minecraftforge.fml;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Built on first get() from fixed minecraft and forge entries and the classpath's mods.toml files,
 * not from loaded mods as in Forge.
 */
public class ModList {
    private static ModList instance;
    private final List<IModInfo> mods = new ArrayList<>();

    private record Info(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
    }

    private ModList() {
        add("minecraft", "Minecraft", "1.20.1");
        add("forge", "Forge", "47.3.0");
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> entries = new TomlParser().parse(r).getOrElse("mods", List.of());
                    for (Config m : entries) {
                        String id = m.get("modId");
                        String version = m.getOrElse("version", "1");
                        add(id, m.getOrElse("displayName", id), version.startsWith("${") ? "0.0NONE" : version);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read META-INF/mods.toml", e);
        }
    }

    private void add(String id, String name, String version) {
        mods.removeIf(m -> m.getModId().equals(id));
        mods.add(new Info(id, name, new DefaultArtifactVersion(version)));
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        // Makes a new container on each call, where Forge returns the mod's one container.
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }

    public List<IModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }
}
