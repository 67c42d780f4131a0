// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
