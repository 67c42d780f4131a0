package fr.talveno.bookwright;

import host.Console;
import host.Launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The stand-in game, started once per test JVM with every pack under src/test/resources/packs. */
public final class TestHost {
    /** Beside the build's classes, so that builds in separate folders do not share a game. */
    public static final Path GAME_DIR = buildDir().resolve("testgame");
    private static Launcher host;

    private TestHost() {
    }

    private static Path buildDir() {
        try {
            return Path.of(TestHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Launcher get() {
        if (host == null) {
            try {
                Console.echo = false;
                Files.deleteIfExists(GAME_DIR.resolve(Launcher.WORLD_FILE)); // each test JVM plays a new world
                host = Launcher.start(GAME_DIR, packs());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static List<Path> packs() throws IOException {
        try (Stream<Path> s = Files.list(Path.of("src", "test", "resources", "packs"))) {
            return s.filter(Files::isDirectory).sorted().toList();
        }
    }

    /** One input line as a player types it; returns the lines it printed. */
    public static List<String> run(String line) {
        try {
            return get().exec(line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the launcher in a JVM of its own on the given game folder, feeding it the lines. */
    public static List<String> process(Path gameDir, Map<String, String> properties, String... lines)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dbookwright.gamedir=" + gameDir));
        properties.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        cmd.add("host.Launcher");
        for (Path p : packs()) cmd.add(p.toString());
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        for (String line : lines) p.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return List.of(out.split("\\R"));
    }
}
