package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Global templates and structures (assets/exporttest/bookwright/templates, structures) are known during the very first load. */
class GlobalTemplateTest {
    // A game of its own, so that this is the first load whatever other tests reloaded.
    private static final Path GAME = TestHost.GAME_DIR.resolveSibling("template-game");

    @Test
    void entryUsingAGlobalTemplateIsExpandedAfterTheFirstLoad() throws Exception {
        List<String> out = TestHost.process(GAME, Map.of(), "/bwc open exporttest:manual exporttest:first", "render");
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" Stamped Badge: iron")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("Unknown template")), out.toString());
    }

    @Test
    void entryUsingAGlobalStructureShowsItAfterTheFirstLoad() throws Exception {
        List<String> out = TestHost.process(GAME, Map.of(), "/bwc open exporttest:manual exporttest:first", "render");
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" 2×2×3")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("Unknown structure")), out.toString());
    }
}
