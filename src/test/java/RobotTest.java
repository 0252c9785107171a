import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The robot's evaluation: Evaluate, the robot's play, its skill noise and its race clamps. */
public class RobotTest {

    // A race that FoxBG (side 0) leads by 43 pips, 62 against 105
    private static final int[] RACE = {6, 4, 5, 3, 4, 3, 3, 2, 2, 2, 1, 1, 20, -3, 19, -3, 18, -3, 17, -3, 16, -3};
    // The same race with User 60 pips further back
    private static final int[] LONG_RACE = {6, 4, 5, 3, 4, 3, 3, 2, 2, 2, 1, 1, 16, -3, 15, -3, 14, -3, 13, -3, 12, -3};

    private static float evaluatedWin() throws Exception {
        Phone.menu("Game", "Evaluate");
        assertEquals("Evaluation", Phone.title());
        Matcher win = Pattern.compile("Win: +([0-9.]+)%").matcher(Phone.text());
        assertTrue(Phone.text(), win.find());
        return Float.parseFloat(win.group(1));
    }

    @Test
    public void evaluateFavoursTheLeaderOfARace() throws Exception {
        Phone.startGame();
        Phone.save("Players", "P2 robot", Boolean.FALSE);

        Phone.position(0, 2, 1, RACE);
        float leader = evaluatedWin();
        Phone.position(1, 2, 1, RACE);
        float trailer = evaluatedWin();
        assertTrue(leader + "% for the leader", leader >= 90);
        assertTrue(trailer + "% for the trailer", trailer <= 20);
    }

    @Test
    public void robotHitsALoneBlotWithTwoCheckers() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        // FoxBG rolls 3-1 with User's blot on its 5 point: 8/5*, 6/5 hits and makes the point.
        Phone.position(0, 3, 1, 6, 5, 8, 3, 13, 5, 24, 2, 1, -2, 5, -1, 12, -5, 17, -3, 19, -4);
        Phone.waitForState(4);
        assertEquals(2, Phone.canvas.board.points[5]);
        assertEquals(-1, Phone.canvas.board.points[0]);
        assertEquals(2, Phone.canvas.board.points[8]);
    }

    @Test
    public void robotResignsARaceItCannotWin() throws Exception {
        Phone.startGame();
        Phone.fastRobot();
        Phone.save("Speed-Ups", "Robot resigns", Boolean.TRUE);
        // FoxBG on roll with 5 off and 5 each on its 3 and 2 points; User has one checker left
        Phone.position(0, 0, 0, 3, 5, 2, 5, 24, -1);
        Phone.waitUntil(() -> "Game over".equals(Phone.title()));
        assertTrue(Phone.text(), Phone.text().startsWith("FoxBG resigns.\nUser wins 1 point.\nUser: 1  FoxBG: 0"));
    }

    private static int noise() throws Exception {
        return ((BackgammonEvaluator) Phone.field(Phone.canvas, "evaluator")).noiseRange;
    }

    @Test
    public void skillShownIsPlayedFromTheStart() throws Exception {
        Phone.startGame();
        assertEquals(20, noise()); // skill 5 on a first start
        Phone.save("Players", "Robot skill", "0");

        Phone.start();
        assertEquals(0, Phone.canvas.skillLevel);
        assertEquals(45, noise());
    }

    private static double noisyMean(BackgammonEvaluator evaluator, BackgammonBoard board, boolean flip) {
        double sum = 0;
        for (int i = 0; i < 100000; i++) {
            sum += evaluator.evaluate(board, flip);
        }
        return sum / 100000;
    }

    @Test
    public void skillNoiseKeepsEquitiesInOrderAndOutsideZeroToOne() {
        BackgammonEvaluator evaluator = new BackgammonEvaluator();
        BackgammonBoard ahead = Phone.board(RACE);
        BackgammonBoard furtherAhead = Phone.board(LONG_RACE);
        double[] exact = {evaluator.evaluate(ahead, false), evaluator.evaluate(furtherAhead, false),
            evaluator.evaluate(ahead, true), evaluator.evaluate(furtherAhead, true)};
        evaluator.noiseRange = 45;
        double[] noisy = {noisyMean(evaluator, ahead, false), noisyMean(evaluator, furtherAhead, false),
            noisyMean(evaluator, ahead, true), noisyMean(evaluator, furtherAhead, true)};
        for (int i = 0; i < 4; i++) {
            assertEquals(exact[i], noisy[i], 0.002); // the noise is centred
        }
        assertTrue(noisy[0] > 1 && noisy[1] > noisy[0] + 0.3);
        assertTrue(noisy[2] < 0 && noisy[3] < noisy[2] - 0.3);
    }

    /** Evaluates from the side's view; true when it may win a backgammon and not lose one. */
    private static boolean onlyWinsBackgammons(BackgammonBoard race, boolean flip) {
        BackgammonEvaluator evaluator = new BackgammonEvaluator();
        evaluator.evaluate(race, flip);
        assertTrue(evaluator.outputs[2] == 0 ^ evaluator.outputs[4] == 0);
        return evaluator.outputs[4] == 0;
    }

    @Test
    public void raceClampsOnlyTheBackgammonThatCannotHappen() {
        // FoxBG all on points 1-3, User with one checker left on point 6 and none borne off
        BackgammonBoard race = Phone.board(1, 5, 2, 5, 3, 5, 6, -1, 7, -3, 8, -3, 9, -3, 10, -3, 11, -2);
        assertTrue(onlyWinsBackgammons(race, false));
        assertFalse(onlyWinsBackgammons(race, true));
        // the same with the sides' roles swapped
        race = Phone.board(24, -5, 23, -5, 22, -5, 19, 1, 18, 3, 17, 3, 16, 3, 15, 3, 14, 2);
        assertFalse(onlyWinsBackgammons(race, false));
        assertTrue(onlyWinsBackgammons(race, true));
    }
}
