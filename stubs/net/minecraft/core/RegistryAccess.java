// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen f_243945_ = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}
