// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void m_120367_(SoundInstance sound) {}
}
