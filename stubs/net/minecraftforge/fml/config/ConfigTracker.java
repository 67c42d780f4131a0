// Stand-in for the game (Forge), for running Bookwright outside it.
// Host-only: the registered mod configs, loaded from and saved to the config folder.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ConfigTracker {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    static synchronized void track(ModConfig config) {
        CONFIGS.add(config);
    }

    /** Host-only: loads every registered config from configDir/<modid>-<type>.toml. */
    public static synchronized void loadAll(Path configDir) {
        for (ModConfig c : CONFIGS) {
            c.spec.load(configDir.resolve(c.getFileName()));
        }
    }
}
