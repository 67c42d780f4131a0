// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    // Host-only: position and current state.
    public final BlockPos pos;
    public BlockState state;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }
}
