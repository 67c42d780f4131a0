// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server;

import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerAdvancements {
    private final ServerAdvancementManager manager;
    private final Map<ResourceLocation, AdvancementProgress> progress;

    public PlayerAdvancements(ServerAdvancementManager manager, ServerPlayer player) {
        this.manager = manager;
        this.progress = manager.progress(player.m_20148_());
    }

    public AdvancementProgress m_135996_(Advancement adv) {
        return progress.computeIfAbsent(adv.m_138327_(), k -> new AdvancementProgress());
    }

    // Host-only: completes the advancement (made if unknown); returns it when newly done, null if it already was.
    @Nullable
    public Advancement award(ResourceLocation id) {
        Advancement adv = manager.getOrCreate(id);
        AdvancementProgress p = m_135996_(adv);
        if (p.done) return null;
        p.done = true;
        return adv;
    }
}
