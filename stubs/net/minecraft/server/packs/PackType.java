// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    // Host-only: the pack folder this type reads ("assets" or "data").
    public String directory() {
        return directory;
    }
}
