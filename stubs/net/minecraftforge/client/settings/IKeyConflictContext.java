// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
}
