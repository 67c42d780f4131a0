// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft;

public interface WorldVersion {
    String m_132493_();
}
