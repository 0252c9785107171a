/*
 * Plays a money game against the robot through Phone, which places a made position from a side on
 * roll, two dice and point/count pairs. Each test then sends keys, taps, soft-key commands or menu
 * entries on the event thread and checks the canvas's points, dice, movesUsed, gameState or status
 * text. Counts are signed, positive for FoxBG and negative for User, and User's dice are held
 * negated. Tests that wait on the robot first save fast animation and the top skill, then poll
 * with waitForState or waitUntil. pixelAt paints the canvas into an offscreen image so that drawn
 * pixels can be compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A money game against the robot: keys, touch, Switch and Undo, Hint and the Game menu. */
public class GameTest {

    // The opening position: FoxBG (side 0) positive, User (side 1) negative
    static final int[] START = {1, -2, 6, 5, 8, 3, 12, -5, 13, 5, 17, -3, 19, -5, 24, 2};

    /**
     * Returns the board's own array, so later reads see moves made after this call.
     */
    private static short[] points() {
        return Phone.canvas.board.points;
    }

    private static int[] dice() {
        return Phone.canvas.board.dice;
    }

    /**
     * The cache is cleared before percentage() runs, so positivePips is counted from the current
     * points and not from an earlier position.
     */
    private static int foxPips() {
        Phone.canvas.board.resetCache();
        Phone.canvas.board.percentage();
        return Phone.canvas.board.positivePips;
    }

    @Test
    public void keysMoveCheckersThenTheRobotAnswers() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.position(1, 3, 1, START);
        // The cursor starts on point 1, where User's two back checkers sit in this position.
        assertEquals(1, Phone.field(Phone.canvas, "selectedPoint"));

        // RIGHT moves the cursor to some other point holding User checkers (a negative count), and
        // LEFT brings it back to point 1.
        Phone.key(Canvas.RIGHT);
        int selected = ((Integer) Phone.field(Phone.canvas, "selectedPoint")).intValue();
        assertNotEquals(1, selected);
        assertTrue(points()[selected] < 0);
        Phone.key(Canvas.LEFT);
        assertEquals(1, Phone.field(Phone.canvas, "selectedPoint"));

        Phone.key(Canvas.GAME_C); // the other die first: 1/2
        assertEquals(-1, points()[2]);
        Phone.key(Canvas.FIRE); // then the 3: 1/4, the cursor follows
        assertEquals(-1, points()[4]);
        assertEquals(0, points()[1]);
        assertEquals(19, Phone.canvas.movesUsed);

        Phone.key(Canvas.FIRE); // the turn passes
        Phone.waitForState(4);
        // Both sides start at 167 pips, so the drop in FoxBG's count is the length of the robot's
        // roll: between 3 for 1-2 and 24 for 6-6.
        int moved = 167 - foxPips();
        assertTrue(moved + " pips", moved >= 3 && moved <= 24);
    }

    @Test
    public void tapsMoveCheckersSwapDiceAndExplainAnUnfinishedMove() throws Exception {
        Phone.startGame();
        // With the form saved, the canvas takes the whole 640x360 screen and not the 176x176 it
        // gets otherwise.
        Phone.save("Look & Feel", "Full screen", Boolean.TRUE); // the phone's whole 640x360
        Phone.position(1, 6, 5, START);
        // Stored as -6 and -5 for User, the dice read -5 and -6 after the swap.
        Phone.tapCentre(); // before any move the dice swap
        assertEquals(-5, dice()[0]);
        assertEquals(-6, dice()[1]);

        Phone.tap(19); // neither 19/24 nor bearing off is legal
        assertEquals("No", Phone.status());
        Phone.tap(12); // 12/17 with the 5
        assertEquals(-4, points()[12]);
        assertEquals(-4, points()[17]);

        // Once a checker has moved, the same centre tap no longer swaps the dice and the status
        // reports the unplayed die instead.
        Phone.tapCentre(); // the 6 is still to play
        assertEquals("Incomplete move.", Phone.status());
        assertEquals(1, Phone.canvas.movesUsed);

        // The tap keeps the checker's y but uses the screen edge nearest to it: with a width of
        // 640, a spot at x below 320 is tapped at x 0, and any other at 639.
        int[] xy = Phone.spot(1, 1); // a tap in the wide margin beside point 1 moves it: 1/7
        int edge = xy[0] < Phone.canvas.getWidth() / 2 ? 0 : Phone.canvas.getWidth() - 1;
        Phone.onEventThread(() -> Phone.canvas.pointerPressed(edge, xy[1]));
        assertEquals(-1, points()[1]);
        assertEquals(-1, points()[7]);
    }

    @Test
    public void switchSwapsTheDiceAndUndoTakesBackTheMove() throws Exception {
        Phone.startGame();
        Phone.position(1, 6, 5, START);
        // Switch reorders the dice, so the FIRE below plays the 6 as the note beside it says.
        Phone.press("Switch");
        assertEquals(-5, dice()[0]);
        Phone.key(Canvas.FIRE); // 1/6 is blocked, so the back checker moves 1/7 with the 6
        assertEquals(-1, points()[7]);

        Phone.press("Undo");
        assertEquals(-2, points()[1]);
        assertEquals(0, points()[7]);
        assertEquals(0, Phone.canvas.movesUsed);
        assertEquals(-6, dice()[0]); // in the order rolled
    }

    @Test
    public void hintAdvisesOnTheCubeAndPlaysTheSuggestedMove() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.save("Rules", "Doubling cube", Boolean.TRUE);

        // Dice of 0 put User before the roll, so Hint gives cube advice, which it does here
        // because the cube was switched on just above.
        Phone.position(1, 0, 0, START);
        Phone.press("Hint");
        assertEquals("Hint", Phone.title());
        assertTrue(Phone.text(), Phone.text().matches("No double\\.\\n\\nCubeless equity: -?0\\.\\d+\\nDouble point: 0\\.36\\nToo good: 1\\.0"));

        // With dice rolled, Hint plays the robot's move instead, so the test waits for the state
        // and move count that follow it.
        Phone.position(1, 3, 1, START);
        Phone.press("Hint");
        Phone.waitUntil(() -> Phone.canvas.gameState == 5 && Phone.canvas.movesUsed == 19);
        assertEquals(-2, points()[20]); // 17/20 19/20, the robot's own choice
    }

    @Test
    public void gameMenuShowsScoresAndPipsAndResigns() throws Exception {
        Phone.startGame();
        Phone.position(1, 3, 1, START);
        Phone.menu("Game", "Scores");
        assertEquals("User: 0  FoxBG: 0\nMoney game.", Phone.text());
        // In the opening position both sides count 167 pips.
        Phone.menu("Game", "Pip Count");
        assertEquals("User: 167  FoxBG: 167\nThe race is even.", Phone.text());

        // User's 3 checkers on point 20 are 5 pips from home each, 15 in all, and FoxBG has 2 x 6
        // + 2 x 5 = 22.
        Phone.position(1, 3, 1, 6, 2, 5, 2, 20, -3);
        Phone.menu("Game", "Pip Count");
        assertEquals("User: 15  FoxBG: 22\nFoxBG trails by 46.6%.", Phone.text());
        Phone.menu("Game", "Resign");
        assertEquals("Concede 1 point?", Phone.text());
        Phone.press("Yes");
        assertEquals("Game over", Phone.title());
        assertTrue(Phone.text(), Phone.text().startsWith("User resigns.\nFoxBG wins 1 point.\nUser: 0  FoxBG: 1"));
    }

    @Test
    public void playOutLetsTheRobotPlayBothSidesForOneGameOnly() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.position(1, 0, 0, START);
        Phone.menu("Game", "Play out");
        assertTrue(Phone.canvas.computerPlays[1]);
        // The wait ends once any of User's starting points changes, which means the robot has
        // moved a User checker.
        Phone.waitUntil(() -> points()[1] != -2 || points()[12] != -5 || points()[17] != -3 || points()[19] != -5);

        // Saving a setting while Play out is on must not store it: after the restart only side 0
        // is played by the robot.
        Phone.save("Speed-Ups"); // any saved setting
        Phone.start();
        assertFalse(Phone.canvas.computerPlays[1]);
        assertTrue(Phone.canvas.computerPlays[0]);
    }

    /** The board as painted, read at the centre of a checker's place. */
    private static int pixelAt(int point, int count) throws Exception {
        // The image matches the canvas in size, so the coordinates from spot address the same
        // pixel that the real screen would show.
        Image image = Image.createImage(Phone.canvas.getWidth(), Phone.canvas.getHeight());
        Phone.onEventThread(() -> Phone.canvas.paint(image.getGraphics()));
        int[] xy = Phone.spot(point, count);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, xy[0], xy[1], 1, 1);
        return pixel[0];
    }

    @Test
    public void barCheckersAreDrawnOnceAndThreeHigh() throws Exception {
        Phone.startGame();
        // FoxBG has 3 on the bar at point 25 and 12 on point 6, 15 in all, so places 4 and 5 on
        // the bar show no checker.
        Phone.position(1, 6, 5, 25, 3, 6, 12, 19, -15);
        int[] empty = {pixelAt(25, 4), pixelAt(25, 5)};
        // With 5 on the bar, those two places must still show the empty pixels, so the bar stack
        // is drawn no more than three checkers high.
        Phone.position(1, 6, 5, 25, 5, 6, 10, 19, -15);
        assertEquals(empty[0], pixelAt(25, 4));
        assertEquals(empty[1], pixelAt(25, 5));
    }
}
