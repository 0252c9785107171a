import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Matches, the Crawford game, the doubling cube and the end of a game. */
public class MatchTest {

    // A race that FoxBG leads by 13 pips, 62 against 75: the robot doubles
    private static final int[] FOX_AHEAD = {6, 4, 5, 3, 4, 3, 3, 2, 2, 2, 1, 1, 22, -3, 21, -3, 20, -3, 19, -3, 18, -3};
    // A race that User leads by 36 pips, 54 against 90: the robot passes
    private static final int[] USER_AHEAD = {8, 3, 7, 3, 6, 3, 5, 3, 4, 3, 24, -2, 23, -2, 22, -3, 21, -3, 20, -3, 19, -2};

    /** User bears off its last checker from point 24 against FoxBG's checkers. */
    private static String userBearsOff(int... fox) throws Exception {
        int[] points = new int[fox.length + 2];
        System.arraycopy(fox, 0, points, 2, fox.length);
        points[0] = 24;
        points[1] = -1;
        Phone.position(1, 6, 5, points);
        Phone.tap(24);
        Phone.tapCentre();
        assertEquals("Game over", Phone.title());
        return Phone.text();
    }

    /** FoxBG, the robot, bears off its last checker from point 1. */
    private static String foxBearsOff() throws Exception {
        Phone.position(0, 6, 5, 1, 1, 24, -14);
        Phone.waitUntil(() -> "Game over".equals(Phone.title()));
        return Phone.text();
    }

    @Test
    public void matchToThreeCountsGamesAndPlaysOneCrawfordGame() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.save("Rules", "Doubling cube", Boolean.TRUE);
        Phone.menu("File", "New Match");
        ((TextBox) Phone.screen()).setString("");
        Phone.press("Begin");
        assertEquals("No match length entered.", Phone.text());
        Phone.press("OK");
        ((TextBox) Phone.screen()).setString("3");
        Phone.press("Begin");
        assertEquals(3, Phone.canvas.matchLength);
        Phone.menu("Game", "Scores");
        assertEquals("User: 0  FoxBG: 0\nMatch to 3 points.\nDoubling cube in use.\nCrawford Rule in use.", Phone.text());

        assertEquals("User wins 2 points.\nUser: 2  FoxBG: 0\nMatch to 3 points.\nCrawford Game.\nNo doubling for 1 game.",
                userBearsOff(6, 15)); // a gammon
        assertTrue(Phone.canvas.crawfordActive);
        Phone.position(1, 0, 0, GameTest.START);
        assertFalse(Phone.canvas.canDouble());

        assertEquals("FoxBG wins 1 point.\nUser: 2  FoxBG: 1\nMatch to 3 points.", foxBearsOff());
        assertFalse(Phone.canvas.crawfordActive);
        assertEquals("FoxBG wins 1 point.\nUser: 2  FoxBG: 2\nMatch to 3 points.", foxBearsOff());
        assertFalse(Phone.canvas.crawfordActive);

        assertEquals("User wins 1 point and the match.\nUser: 3  FoxBG: 2", userBearsOff(6, 10));
        assertEquals(0, Phone.canvas.matchScore[1]);
    }

    @Test
    public void robotTakesOrPassesADoubleAndItsOwnDoubleIsTakenOrPassed() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.save("Rules", "Doubling cube", Boolean.TRUE);

        Phone.position(1, 0, 0, GameTest.START);
        Phone.press("Double"); // an even game: the robot takes
        Phone.waitForState(5);
        assertEquals(2, Phone.canvas.board.cube);

        Phone.canvas.board.cube = 0;
        Phone.position(1, 0, 0, USER_AHEAD);
        Phone.tap(25); // a tap on the bar doubles; the robot passes
        assertEquals("Game over", Phone.title());
        assertTrue(Phone.text(), Phone.text().startsWith("User wins 1 point.\nUser: 1  FoxBG: 0"));

        Phone.position(0, 0, 0, FOX_AHEAD);
        Phone.waitForState(3); // the robot doubles
        Phone.press("Pass");
        assertTrue(Phone.text(), Phone.text().startsWith("FoxBG wins 1 point.\nUser: 1  FoxBG: 1"));

        Phone.position(0, 0, 0, FOX_AHEAD);
        Phone.waitForState(3);
        Phone.key(Canvas.FIRE); // take: User owns the cube at 2
        assertEquals(-2, Phone.canvas.board.cube);
        Phone.waitForState(4);
        assertTrue(Phone.canvas.canDouble()); // and may redouble
    }

    @Test
    public void resigningWhileFacingADoubleConcedesItToTheDoubler() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.save("Rules", "Doubling cube", Boolean.TRUE);
        Phone.position(0, 0, 0, FOX_AHEAD);
        Phone.waitForState(3);
        Phone.menu("Game", "Resign");
        assertEquals("Concede 1 point?", Phone.text());
        Phone.press("Yes");
        assertEquals("Game over", Phone.title());
        assertTrue(Phone.text(), Phone.text().startsWith("FoxBG wins 1 point.\nUser: 0  FoxBG: 1"));
    }

    @Test
    public void lastCheckerOffEndsTheGameCountingGammonsCubeAndJacoby() throws Exception {
        Phone.startGame();
        Phone.save("Rules", "Doubling cube", Boolean.TRUE);
        Phone.canvas.board.cube = 2;
        // FoxBG has borne off none and has a checker in User's home: a backgammon at 2
        assertTrue(userBearsOff(6, 14, 20, 1).startsWith("User wins 6 points.\nUser: 6  FoxBG: 0\nMoney game."));
        assertEquals(11, Phone.canvas.gameState); // the next game waits for its opening roll

        Phone.save("Rules", "Jacoby Rule", Boolean.TRUE);
        assertTrue(userBearsOff(6, 15).startsWith("User wins 1 point.")); // a gammon with the cube centred
    }
}
