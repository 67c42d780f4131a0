// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Host-only: reads the file (writing it with defaults and comments when absent or corrected). */
    void load(Path file);
}
