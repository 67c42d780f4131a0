// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
}
