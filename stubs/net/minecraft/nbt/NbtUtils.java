// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** {Name:"ns:id",Properties:{k:"v"}} -> state; unknown blocks give air, unknown properties are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        ResourceLocation id = tag.m_128425_("Name", 8) ? ResourceLocation.m_135820_(tag.m_128461_("Name")) : null;
        BlockState state = id == null ? null : blocks.get(id).map(h -> h.m_203334_().m_49966_()).orElse(null);
        if (state == null) return Blocks.f_50016_.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String k : props.keySet()) {
            try {
                state = state.with(k, props.m_128461_(k));
            } catch (IllegalArgumentException e) {
                // unknown property or value: keep the state as it is
            }
        }
        return state;
    }
}
