// Stand-in for the game (Minecraft), for running Bookwright outside it.
// An item dropped in the world: only remembers its stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.item.ItemStack;

public class ItemEntity {
    public final ItemStack stack;

    public ItemEntity(ItemStack stack) {
        this.stack = stack;
    }
}
