package fr.talveno.bookwright;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** #18: a global template (assets/exporttest/bookwright/templates/badge.md) is known during the very first load. */
class GlobalTemplateTest {
    @Test
    void entryUsingAGlobalTemplateIsExpandedAfterTheFirstLoad() throws Exception {
        // A game of its own, so that this is the first load whatever other tests reloaded.
        Path game = TestHost.GAME_DIR.resolveSibling("template-game");
        List<String> out = TestHost.process(game, Map.of(), "/bwc open exporttest:manual exporttest:first", "render");
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" Stamped Badge: iron")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("Unknown template")), out.toString());
    }
}
