// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.advancements;

public class AdvancementProgress {
    // Host-only: whether the advancement is complete (the host sets it).
    public boolean done;

    public AdvancementProgress() {
    }

    public AdvancementProgress(boolean done) {
        this.done = done;
    }

    public boolean m_8193_() {
        return done;
    }
}
