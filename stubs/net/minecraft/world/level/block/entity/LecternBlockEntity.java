// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.f_41583_;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void m_59536_(ItemStack stack) {
        // Only stores the stack; Minecraft also resets the page.
        book = stack;
    }

    public ItemStack m_59566_() {
        return book;
    }
}
