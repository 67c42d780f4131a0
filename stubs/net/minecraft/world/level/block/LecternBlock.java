// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import org.jetbrains.annotations.Nullable;

public class LecternBlock extends Block {
    public static final BooleanProperty f_54467_ = new BooleanProperty("has_book");

    public LecternBlock() {
        // Only has_book is defined here; Minecraft's lectern also has facing and powered
        // properties.
        super(f_54467_);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }

    // Places one item of the stack on an empty lectern; the world changes on the server side only.
    public static boolean m_269125_(@Nullable Entity entity, Level level, BlockPos pos, BlockState state, ItemStack stack) {
        if (state.m_61143_(f_54467_)) return false;
        if (!level.f_46443_ && level.m_7702_(pos) instanceof LecternBlockEntity lectern) {
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);
            stack.m_41764_(stack.m_41613_() - 1);
            lectern.m_59536_(one);
            m_269306_(entity, level, pos, state, true);
        }
        return true;
    }

    public static void m_269306_(@Nullable Entity entity, Level level, BlockPos pos, BlockState state, boolean hasBook) {
        // Only has_book changes here; Minecraft also resets powered and updates the block below.
        level.setBlock(pos, state.with(f_54467_, hasBook));
    }
}
