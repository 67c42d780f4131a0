// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final RecipeManager recipes;
    private final ClientAdvancements advancements;
    private final FeatureFlagSet features = new FeatureFlagSet();
    // Host-only: where sendCommand goes (the launcher routes it like typed chat: client commands, then server).
    public Consumer<String> commandSink = command -> { };

    public ClientPacketListener(RecipeManager recipes, ClientAdvancements advancements) {
        this.recipes = recipes;
        this.advancements = advancements;
    }

    public RecipeManager m_105141_() {
        return recipes;
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }

    public void m_246623_(String command) {
        commandSink.accept(command);
    }

    public FeatureFlagSet m_247016_() {
        return features;
    }
}
