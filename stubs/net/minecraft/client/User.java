// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String m_92546_() { return name; }
}
