// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** Host-only: the key mappings registered, in order. */
    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
