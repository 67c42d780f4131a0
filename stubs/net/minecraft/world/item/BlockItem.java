// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    // Host-only: block -> its item (Block.m_5456_), and the block.
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public String descriptionId() {
        return super.descriptionId().replaceFirst("^item\\.", "block.");
    }
}
