// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    public Slot getSlotUnderMouse() { return null; }
}
