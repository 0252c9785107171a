/*
 * Walks the MIDlet from a fresh start through the trial text, the splash and the board, then
 * checks that a bad unlock code leaves it unregistered. Help text is checked against the game
 * state it is opened from, and About must lead back to the canvas. Every test begins from a Phone
 * start call, so no state carries over between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start, the trial's unlock check, Help and About. */
public class StartTest {

    @Test
    public void startShowsTrialThenSplashThenBoardAndRollsTheOpening() throws Exception {
        Phone.startFresh();
        // (?s) lets .* run across line breaks; the text must hold the days-left phrase followed
        // somewhere by a code of digit groups shaped 6-2-6-1.
        assertTrue(Phone.text(), Phone.text().matches("(?s).*demo\\.  14 days left in trial\\..*\\d{6}-\\d\\d-\\d{6}-\\d.*"));

        Phone.press("Done");
        assertTrue(Phone.text(), Phone.text().contains("Version 1.10"));

        Phone.press("Game");
        Phone.settle();
        assertEquals(Phone.canvas, Phone.screen());
        // The board waits in state 11 until the first key, which the FIRE press below leaves.
        assertEquals(11, Phone.canvas.gameState);

        Phone.key(Canvas.FIRE);
        int[] dice = Phone.canvas.board.dice;
        assertNotEquals(11, Phone.canvas.gameState);
        assertTrue(dice[0] != 0 && dice[1] != 0);
        // An opening roll is never a double, so the two dice must differ.
        assertNotEquals(dice[0], dice[1]);
    }

    @Test
    public void unlockRefusesAnEmptyOrWrongCodeAndStaysInTheDemo() throws Exception {
        Phone.startFresh();
        Phone.press("Unlock");
        assertEquals("No unlock code entered.", Phone.text());
        Phone.press("OK");

        // above any key the hash can give (16 bits), and not the fixed code
        Phone.set("Unlock code", "99999");
        Phone.press("Unlock");
        assertEquals("Unlock failed.", Phone.text());
        Phone.press("OK");
        // After the failure dialog, OK returns to the trial text and the MIDlet stays
        // unregistered.
        assertTrue(Phone.text().contains("days left in trial"));
        assertFalse(Phone.midlet.isRegistered());
    }

    /**
     * Shows the board first so Help is always opened from the canvas, then checks the title before
     * returning the help body.
     */
    private static String help() throws Exception {
        Phone.showBoard();
        Phone.press("Help");
        assertEquals("Help", Phone.title());
        return Phone.text();
    }

    @Test
    public void helpDescribesTheStateShownAndAboutShowsTheSplash() throws Exception {
        Phone.startGame();
        // Before the first touch, Help only says how to start.
        assertEquals("Touch the screen to start the game.", help());

        Phone.position(1, 6, 5, GameTest.START);
        assertTrue(help().startsWith("User is moving.\nTouch a piece to move it."));
        // 1/7 with the 6 leaves no legal 5: 7/12 is blocked and nothing may bear off
        Phone.position(1, 6, 5, 1, -1, 20, -14, 8, 2, 12, 2, 13, 11);
        // Tapping point 1 plays the 6, landing the checker on 7; with no legal 5 left, Help must
        // ask for a touch to finish.
        Phone.tap(1);
        assertEquals(-1, Phone.canvas.board.points[7]);
        assertEquals("User is moving.\nTouch the screen to continue.", help());

        // About shows the splash again, and Done must return to the same canvas.
        Phone.press("About");
        assertTrue(Phone.text(), Phone.text().contains("Version 1.10"));
        Phone.press("Done");
        assertEquals(Phone.canvas, Phone.screen());
    }
}
