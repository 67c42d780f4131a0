// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.Advancement;
import net.minecraft.world.entity.player.Player;

public class AdvancementEvent extends PlayerEvent {
    private final Advancement advancement;

    public AdvancementEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /**
     * Lacks the progress, criterion name and progress type of Forge's event.
     */
    public static class AdvancementProgressEvent extends AdvancementEvent {
        public AdvancementProgressEvent(Player player, Advancement advancement) {
            super(player, advancement);
        }
    }
}
