// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    // Host-only: the host runs every registered listener through this once the packs are loaded.
    void reload(ResourceManager resourceManager);
}
