import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on: moves, completing a move, and points won. */
public class RulesTest {

    @Test
    public void boardBlocksEntersFirstHitsBearsOffAndCountsPips() {
        BackgammonBoard board = Phone.board(GameTest.START);
        // percentage() runs before the pip fields are read. At the start both sides hold 167 pips,
        // so the share is 0.
        board.percentage();
        assertEquals(167, board.positivePips);
        assertEquals(-167, board.negativePips);
        assertEquals(0f, board.percentage(), 0f);

        // Side 1 is User, whose checkers are negative.
        board.setSide(1); // User moves up the board with negative dice
        assertFalse(board.canMove(1, -5)); // onto FoxBG's 6 point
        assertTrue(board.canMove(1, -6));

        // Index 0 is User's bar and index 25 is FoxBG's.
        board.points[0] = -1; // a User checker on the bar must enter first
        board.points[3] = 1; // onto a FoxBG blot
        // While a checker is on the bar no other checker may move, and entering onto the blocked 6
        // point fails too.
        assertFalse(board.canMove(12, -1));
        assertFalse(board.canMove(0, -6));
        assertTrue(board.canMove(0, -3));
        board.moveChecker(0, -3);
        assertEquals(-1, board.points[3]);
        assertEquals(1, board.points[25]); // the blot is on FoxBG's bar

        // The arguments come in pairs of point and count: User has 5 each on 20, 22 and 24, and
        // FoxBG has 15 on 6.
        BackgammonBoard home = Phone.board(20, -5, 22, -5, 24, -5, 6, 15);
        home.setSide(1);
        // From 20 a 5 lands exactly off the board.
        assertTrue(home.canMove(20, -5)); // exact
        assertFalse(home.canMove(22, -6)); // overshooting while a checker is further back
        assertTrue(home.canMove(20, -6)); // overshooting from the furthest point
        home.moveChecker(20, -6);
        assertEquals(1, home.borneOff[1]);
        board.setSide(1);
        assertFalse(board.canMove(19, -6)); // no bearing off before all are home
    }

    /** User plays from one point with the first die, then taps the centre to finish. */
    private static String unfinished(int from, int die1, int die2, boolean switchFirst, int... points) throws Exception {
        // Side 1 is on roll. Pressing Switch makes die2 the one played by the tap.
        Phone.position(1, die1, die2, points);
        if (switchFirst) {
            Phone.press("Switch");
        }
        Phone.tap(from);
        Phone.tapCentre();
        // One die has been played and the move is unfinished, so the status line gives the reason.
        assertEquals(1, Phone.canvas.movesUsed);
        assertFalse(Phone.canvas.isCurrentMoveComplete());
        return Phone.status();
    }

    @Test
    public void aMoveUsesBothDiceWherePossibleOtherwiseTheLarger() throws Exception {
        Phone.startGame();
        // 5/11 with the 6 leaves no 2, but 5/7 then 14/20 plays both
        assertEquals("There is a way to use both dice (use the other die first).",
                unfinished(5, 6, 2, false, 5, -1, 14, -1, 22, -13, 13, 2, 16, 2, 24, 2, 3, 9));
        // only one die can be played, and it must be the 6
        assertEquals("You must use the larger die.",
                unfinished(5, 6, 2, true, 5, -1, 22, -14, 13, 2, 24, 2, 3, 11));
        // two on the bar: the second must enter before anything else moves
        assertEquals("You must move from the bar.",
                unfinished(0, 4, 3, false, 0, -2, 12, -5, 17, -3, 19, -5, 6, 5, 8, 3, 13, 5, 24, 2));
    }

    @Test
    public void pointsCountGammonsBackgammonsTheCubeAndJacobyOnlyInMoney() throws Exception {
        Phone.startGame();
        BackgammonCanvas canvas = Phone.canvas;
        canvas.cubeEnabled = true;
        canvas.board.copyFrom(Phone.board(6, 10)); // FoxBG has borne off 5
        // Side 1 wins here. FoxBG with 5 borne off is a single game, with none off a gammon, and
        // with a checker left in User's home a backgammon.
        assertEquals(1, canvas.pointsAwarded(1, false, false));
        canvas.board.copyFrom(Phone.board(6, 15));
        assertEquals(2, canvas.pointsAwarded(1, false, false));
        canvas.board.copyFrom(Phone.board(6, 14, 20, 1));
        assertEquals(3, canvas.pointsAwarded(1, false, false));
        // The cube's size of 4 multiplies the backgammon's 3 into 12.
        canvas.board.cube = -4;
        assertEquals(12, canvas.pointsAwarded(1, false, false));
        assertEquals(4, canvas.pointsAwarded(1, true, false)); // a pass counts the cube alone
        // copyFrom also brings the cube back to 1, so FoxBG's gammon counts 2.
        canvas.board.copyFrom(Phone.board(19, -15)); // User has borne off none
        assertEquals(2, canvas.pointsAwarded(0, false, false));

        canvas.jacobyRule = true; // with the cube centred, gammons count only in a match
        assertEquals(1, canvas.pointsAwarded(0, false, false));
        canvas.matchLength = 5;
        assertEquals(2, canvas.pointsAwarded(0, false, false));
    }
}
