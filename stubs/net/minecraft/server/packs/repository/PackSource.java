// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10528_ = new PackSource() {
        public String toString() {
            return "built-in";
        }
    };
}
