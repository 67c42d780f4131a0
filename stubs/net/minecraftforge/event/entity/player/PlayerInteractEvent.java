// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Holds no face or logical side, unlike Forge's event.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public PlayerInteractEvent(Player player, Level level, InteractionHand hand, BlockPos pos) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    /** Host-only: the result to use when the event was cancelled. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    /**
     * Lacks the hit result and the use-block and use-item settings of Forge's RightClickBlock.
     */
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, BlockPos pos) {
            super(player, level, hand, pos);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
