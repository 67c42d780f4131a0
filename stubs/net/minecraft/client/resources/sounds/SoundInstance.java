// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
