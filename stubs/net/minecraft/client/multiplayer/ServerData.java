// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105363_;
    // Host-only: the server list name.
    public String name;

    public ServerData(String name, String ip) {
        this.name = name;
        this.f_105363_ = ip;
    }
}
