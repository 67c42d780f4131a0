// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final List<ItemStack> items;
    private final int index;

    // Host-only: a slot showing items.get(index).
    public Slot(List<ItemStack> items, int index) {
        this.items = items;
        this.index = index;
    }

    public ItemStack m_7993_() {
        return items.get(index);
    }
}
