// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.HitResult;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        super(block, values);
    }

    public ItemStack getCloneItemStack(HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return new ItemStack(m_60734_());
    }

    // Host-only: a copy with one property changed; by name for the parsers (IllegalArgumentException if unknown).
    public <T extends Comparable<T>> BlockState with(Property<T> property, T value) {
        if (!values().containsKey(property) || !property.values().contains(value))
            throw new IllegalArgumentException("Bad property " + property + "=" + value + " for " + this);
        // A new object is made on each call, even when the value is unchanged; Minecraft returns
        // the one cached instance of each state.
        Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>(values());
        map.put(property, value);
        return new BlockState(m_60734_(), map);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState with(String property, String value) {
        for (Property<?> p : values().keySet()) {
            if (!p.name().equals(property)) continue;
            Comparable v = p.parse(value);
            if (v == null) break;
            return with((Property) p, v);
        }
        throw new IllegalArgumentException("Unknown property " + property + "=" + value + " for " + this);
    }
}
