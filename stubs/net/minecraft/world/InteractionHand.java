// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
