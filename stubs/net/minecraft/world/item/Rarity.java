// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
