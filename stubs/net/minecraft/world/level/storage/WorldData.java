// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();
}
