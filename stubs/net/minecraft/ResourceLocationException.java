// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
