/*
 * Fills each settings form through the Phone helpers and checks that the canvas fields hold the
 * saved values, that a new game is laid out from the saved rules, and that the same values are
 * still there after Phone.start() runs again. assertSaved is the one check used both before and
 * after the restart, so a field that is saved but not reloaded fails the second call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each settings form's Save, kept in RMS when the MIDlet is destroyed and started again. */
public class SettingsTest {

    private static void assertSaved() {
        BackgammonCanvas c = Phone.canvas;
        // The expected order follows the field list, not the form: Clockwise saved false gives
        // forwardDirection false, Vertical gives portrait and Lefthanded gives rotated.
        assertArrayEquals("look & feel", new boolean[]{false, true, true, true, false, true, false, true},
                new boolean[]{c.forwardDirection, c.portrait, c.rotated, c.diceSpots, c.overlap,
                    c.fullScreen, c.showCaret, c.soundOn});
        // P1's name goes to playerNames[1] and P2's to playerNames[0], and the skill typed as "3"
        // must come back as a Short.
        assertArrayEquals("players", new Object[]{"Ann", "Bob", Boolean.FALSE, Boolean.FALSE, Short.valueOf((short) 3)},
                new Object[]{c.playerNames[1], c.playerNames[0], c.computerPlays[1], c.computerPlays[0], c.skillLevel});
        // The Wood choice is checked as the two raw colour ints the canvas holds afterwards.
        assertEquals("Wood", -1781600, c.backgroundColor);
        assertEquals(-2310506, c.boardColor);
        assertArrayEquals("speed-ups", new boolean[]{true, true, true},
                new boolean[]{c.fastAnimation, c.autoRoll, c.robotResigns});
        // The Crawford Rule box was saved unchecked, so it is the one false here.
        assertArrayEquals("rules", new boolean[]{true, false, true, true},
                new boolean[]{c.cubeEnabled, c.crawfordRule, c.jacobyRule, c.nackgammon});
    }

    @Test
    public void eachFormSavesWhatItNamesAndItIsKeptAfterARestart() throws Exception {
        Phone.startGame();
        Phone.save("Look & Feel", "Clockwise", Boolean.FALSE, "Vertical", Boolean.TRUE, "Lefthanded", Boolean.TRUE,
                "Dice spots", Boolean.TRUE, "Overlap", Boolean.FALSE, "Full screen", Boolean.TRUE,
                "Show caret", Boolean.FALSE, "Sound on", Boolean.TRUE);
        Phone.save("Players", "P1 robot", Boolean.FALSE, "P2 robot", Boolean.FALSE, "P1 name", "Ann", "P2 name", "Bob",
                "Robot skill", "3");
        Phone.settings("Colours");
        Phone.choose("Wood", "Save");
        Phone.save("Speed-Ups", "Fast animation", Boolean.TRUE, "Auto-roll", Boolean.TRUE, "Robot resigns", Boolean.TRUE);
        Phone.save("Rules", "Doubling cube", Boolean.TRUE, "Crawford Rule", Boolean.FALSE, "Jacoby Rule", Boolean.TRUE,
                "Nackgammon", Boolean.TRUE);
        assertSaved();

        // A new game is set up from the saved rules, so with Nackgammon on, points 2 and 23 carry
        // the checkers it adds.
        Phone.menu("File", "New Game");
        assertEquals(-2, Phone.canvas.board.points[2]); // the Nackgammon start
        assertEquals(2, Phone.canvas.board.points[23]);

        // Runs start again, and the second assertSaved shows that every value outlasted it.
        Phone.start();
        assertSaved();
    }
}
