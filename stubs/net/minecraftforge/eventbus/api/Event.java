// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** Host-only: overridden to true by the events that can be cancelled. */
    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Event " + getClass().getName() + " is not cancelable");
        }
        canceled = cancel;
    }
}
