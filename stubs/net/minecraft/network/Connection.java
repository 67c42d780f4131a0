// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.network;

public class Connection {
}
