// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RecipesUpdatedEvent extends Event {
}
