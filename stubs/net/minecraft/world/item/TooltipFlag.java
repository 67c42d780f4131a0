// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
