// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host-only: the listeners registered, in order (the host runs them on each resource reload). */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
