// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The one mod bus of the host (the launcher posts the mod-bus events on it). */
    public IEventBus getModEventBus() {
        return modBus;
    }
}
