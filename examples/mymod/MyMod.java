package mymod;

import fr.talveno.bookwright.api.client.BookwrightClientApi;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Another mod: on client setup it adds an inline tag and a condition to Bookwright's books. */
@Mod("mymod")
public final class MyMod {
    /** The player's tier, as this mod's client would know it. */
    static int tier = 2;

    public MyMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::clientSetup);
    }

    private void clientSetup(FMLClientSetupEvent event) {
        // {mymod_energy:400} in a page shows "400 FE"
        BookwrightClientApi.registerInlineTag("mymod_energy",
                args -> Component.m_237113_(args.get(0, "0") + " FE"));
        // "requires: mymod_tier:2" in an entry's front matter
        BookwrightClientApi.registerCondition("mymod_tier",
                (value, book) -> tier >= Integer.parseInt(value));
    }
}
