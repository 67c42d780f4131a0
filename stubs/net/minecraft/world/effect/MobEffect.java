// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.effect;

public class MobEffect {
}
