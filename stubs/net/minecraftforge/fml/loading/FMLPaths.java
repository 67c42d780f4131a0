// Stand-in for the game (Forge), for running Bookwright outside it.
// The game folder (system property bookwright.gamedir, default "run") and its config folder, created on use.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of(System.getProperty("bookwright.gamedir", "run")).toAbsolutePath();

    /** Host-only: sets the game folder (CONFIGDIR follows as gameDir/config). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        Path p = this == GAMEDIR ? gameDir : gameDir.resolve("config");
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
