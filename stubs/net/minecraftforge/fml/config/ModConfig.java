// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.fml.config;

import java.util.Locale;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    public final Type type;
    public final IConfigSpec<?> spec;
    public final String modId;

    /**
     * Takes a mod id, not the ModContainer of Forge's constructor.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        ConfigTracker.track(this);
    }

    /** Host-only: "<modid>-<client|common|server>.toml". */
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
