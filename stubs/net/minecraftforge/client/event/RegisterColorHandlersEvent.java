// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item, itemColor);
            }
        }

        /** Host-only: the tint of each item registered. */
        public Map<ItemLike, ItemColor> getColors() {
            return colors;
        }
    }
}
