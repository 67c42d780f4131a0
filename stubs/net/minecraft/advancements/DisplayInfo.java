// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;

    // Host-only: display info with a title.
    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component m_14977_() {
        return title;
    }
}
