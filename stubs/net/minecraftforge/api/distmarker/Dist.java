// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
