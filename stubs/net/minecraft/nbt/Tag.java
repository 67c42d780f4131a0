// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.nbt;

public interface Tag {
    // Host-only: the binary type id (1 byte .. 12 long array) and the plain text value.
    byte getId();

    default String getAsString() {
        return toString();
    }

    Tag m_6426_();
}
