/*
 * Parses condition strings with Condition.parse and either evaluates them against the
 * servertest:field book in the running test game or reads their parse errors. The tests cover the
 * different spellings of each operator, precedence, the messages for malformed or unknown
 * conditions, a condition type added through the client API, and each family of atoms. For the
 * atoms, game state is changed through host commands before each check. Some of that state, such
 * as a flag, the held item and dev mode, is put back in finally blocks.
 */
package fr.talveno.bookwright;

import static fr.talveno.bookwright.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.talveno.bookwright.api.client.BookwrightClientApi;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Condition;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The condition language behind requires/unlock, evaluated against the field book in the running game. */
class ConditionRulesTest {
    private static boolean holds(String text) {
        TestHost.get();
        // Starts the host, then tests the parsed condition against the field book; text that has
        // errors still gives a result, which is false in every case checked below.
        return Condition.parse(text).test(BookRegistry.book(new ResourceLocation("servertest", "field")));
    }

    private static List<String> errors(String text) {
        // Parsing collects errors into a list instead of throwing, so an empty list means the text
        // is valid.
        return Condition.parse(text).errors();
    }

    @Test
    void operatorsAndPrecedence() {
        // Four spellings of and, the comma among them, must behave the same; yes and always are
        // read as true.
        for (String and : List.of("&&", "&", ",", "and")) {
            assertFalse(holds("true " + and + " false"), and);
            assertTrue(holds("yes " + and + " always"), and);
        }
        // Three spellings of or; no and never are read as false.
        for (String or : List.of("||", "|", "or")) {
            assertTrue(holds("false " + or + " true"), or);
            assertFalse(holds("no " + or + " never"), or);
        }
        assertTrue(holds("!false") && holds("not false") && holds("not(false)") && holds("!!true"));
        // And binds tighter than or: this reads as true || (false && false), which holds, while
        // the bracketed form below does not.
        assertTrue(holds("true || false && false"));
        assertFalse(holds("(true || false) && false"));
        // Not binds tighter than or: (!true) || true holds, but !(true || true) does not.
        assertTrue(holds("!true || true"));
        assertFalse(holds("!(true || true)"));
    }

    @Test
    void malformedConditionsReportTheirError() {
        // Mixed operators and known bare words parse without any error.
        assertEquals(List.of(), errors("day && night || creative, survival and dev | singleplayer"));
        assertEquals(List.of("Unknown condition 'sunny' (did you mean flag:sunny?) in 'sunny'"), errors("sunny"));
        // notify begins with not, yet it is read as one unknown word and not as a negation.
        assertEquals(List.of("Unknown condition 'notify' (did you mean flag:notify?) in 'notify'"), errors("notify"));
        assertEquals(List.of("Unknown condition type 'season'"), errors("season:summer"));
        assertEquals(List.of("Condition 'flag:' needs a value"), errors("true && flag:"));
        assertTrue(errors("day &&").get(0).startsWith("Expected a condition"), errors("day &&").toString());
        assertTrue(errors("(day").get(0).startsWith("Missing ')'"), errors("(day").toString());
        assertTrue(errors("day night").get(0).startsWith("Unexpected 'night'"), errors("day night").toString());
        assertFalse(holds("(true") || holds("sunny") || holds("season:summer"));
        // a type added through the API is known and evaluated by it
        BookwrightClientApi.registerCondition("servertest_season", (value, book) -> value.equals("summer"));
        // Type names are matched whatever their case, so the upper-case spelling is known too.
        assertEquals(List.of(), errors("SERVERTEST_SEASON:summer"));
        assertTrue(holds("servertest_season:summer") && !holds("servertest_season:winter"));
    }

    @Test
    void eachAtomFamilyReadsItsState() {
        // flags (value keeps its case), advancements (split at the first colon only)
        run("/bookwright flag @s set rules");
        try {
            // The type prefix ignores case but the flag value keeps it: FLAG:rules holds, while
            // flag:Rules does not.
            assertTrue(holds("FLAG:rules") && !holds("flag:Rules") && !holds("flag:other"));
        } finally {
            run("/bookwright flag @s unset rules");
        }
        // The advancement id keeps its own colon, because only the first colon separates the type
        // from its value.
        assertFalse(holds("adv:servertest:rules/first"));
        run("advancement servertest:rules/first");
        assertTrue(holds("adv:servertest:rules/first") && holds("advancement:servertest:rules/first"));

        // reading: read, unlocked, progress
        run("/bwc progress reset servertest:field");
        assertFalse(holds("read:camp") || holds("progress:1%") || holds("unlocked:debrief"));
        // Reading the single entry camp makes all three of these hold, while progress:100 stays
        // false.
        run("/bookwright open @s servertest:field camp");
        run("key escape");
        assertTrue(holds("read:camp") && holds("progress:1%") && holds("unlocked:debrief"));
        assertFalse(holds("progress:100") || holds("read:nowhere") || holds("unlocked:door"));

        // what the player holds
        run("slot 0");
        // Puts three dirt in slot 0; has: with *3 holds for these three, and *4 does not.
        run("hold minecraft:dirt 3");
        try {
            assertTrue(holds("item:minecraft:dirt") && holds("has:minecraft:dirt*3"));
            assertFalse(holds("has:minecraft:dirt*4") || holds("item:minecraft:stone"));
        } finally {
            run("hold minecraft:air");
        }

        // time, world and player
        run("time 14000");
        assertTrue(holds("night") && !holds("day"));
        run("time 1000");
        assertTrue(holds("day") && !holds("night"));
        assertTrue(holds("dim:minecraft:overworld") && !holds("dimension:minecraft:the_nether"));
        assertTrue(holds("biome:minecraft:plains") && !holds("biome:minecraft:desert"));
        // The player is at level 0; a value that is not a number, such as many, is simply false
        // here.
        assertTrue(holds("level:0") && !holds("xp:1") && !holds("level:many"));
        assertTrue(holds("survival") && !holds("creative") && !holds("spectator"));
        assertTrue(holds("singleplayer") && !holds("multiplayer"));
        assertTrue(holds("mod:minecraft") && holds("mod:bookwright") && !holds("mod:nosuchmod"));
        assertTrue(holds("lang:en") && !holds("lang:fr"));
        // var: compares a variable with = or !=; an unset variable counts as unequal to x, so
        // var:nothing!=x holds.
        assertTrue(holds("var:player=player") && !holds("var:player!=Player") && holds("var:nothing!=x"));
        // With no operator, var: holds for book_name but not for nothing.
        assertTrue(holds("var:book_name") && !holds("var:nothing"));
        assertFalse(holds("dev"));
        run("/bwc dev on");
        try {
            // dev follows the client dev mode setting, and debug is read the same way.
            assertTrue(holds("dev") && holds("debug"));
        } finally {
            run("/bwc dev off");
        }
    }
}
