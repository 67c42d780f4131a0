// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
