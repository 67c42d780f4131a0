// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class LanguageManager {
    private final String code;

    /** Host-only: the language of the game folder's options.txt (its line lang:<code>), en_us without one. */
    public LanguageManager(Path gameDir) throws IOException {
        Path options = gameDir.resolve("options.txt");
        List<String> lines = Files.exists(options) ? Files.readAllLines(options) : List.of();
        code = lines.stream().filter(l -> l.startsWith("lang:")).map(l -> l.substring(5)).findFirst().orElse("en_us");
    }

    public String m_264236_() { return code; }
}
