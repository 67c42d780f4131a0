// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementList;

public class ClientAdvancements {
    private final AdvancementList advancements;

    // Host-only ctor: the advancements the client knows (the integrated server's list).
    public ClientAdvancements(AdvancementList advancements) {
        this.advancements = advancements;
    }

    public AdvancementList m_104396_() {
        return advancements;
    }
}
