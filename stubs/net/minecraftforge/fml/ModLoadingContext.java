// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.fml;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeModId = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Host-only: constructs a @Mod class (no-arg ctor) with its mod id active, as Forge does at start. */
    public static Object constructMod(Class<?> modClass) throws ReflectiveOperationException {
        INSTANCE.activeModId = modClass.getAnnotation(Mod.class).value();
        try {
            return modClass.getDeclaredConstructor().newInstance();
        } finally {
            INSTANCE.activeModId = "minecraft";
        }
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        new ModConfig(type, spec, activeModId);
    }
}
