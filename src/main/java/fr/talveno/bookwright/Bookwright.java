/*
 * Bootstraps the mod when Forge constructs it. It registers a client and a common config spec,
 * registers items and two listeners on the mod event bus, and attaches ServerEvents to the global
 * Forge bus. Client setup runs only on a physical client, and network registration waits for the
 * common setup event.
 */
package fr.talveno.bookwright;

import com.mojang.logging.LogUtils;

import fr.talveno.bookwright.client.ClientInit;
import fr.talveno.bookwright.common.BookwrightItems;
import fr.talveno.bookwright.common.ConfigPack;
import fr.talveno.bookwright.common.Network;
import fr.talveno.bookwright.common.ServerEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/** Entry point: wires configs, registries, packets and client-side setup. */
@Mod(Bookwright.MODID)
public final class Bookwright {
    public static final String MODID = "bookwright";
    public static final Logger LOG = LogUtils.getLogger();

    public Bookwright() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, BookwrightConfig.CLIENT_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BookwrightConfig.COMMON_SPEC);

        BookwrightItems.register(modBus);
        modBus.addListener(this::commonSetup);
        modBus.addListener(ConfigPack::onAddPackFinders);

        MinecraftForge.EVENT_BUS.register(ServerEvents.class);

        // FMLEnvironment.dist is the physical side, so a dedicated server never calls
        // ClientInit.init.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientInit.init(modBus);
        }
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers Network::register to the main thread after the parallel setup phase,
        // so it does not run on a worker thread.
        event.enqueueWork(Network::register);
    }

    /**
     * Namespaces a path under the mod id; for example, id("guide") gives bookwright:guide.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }
}
