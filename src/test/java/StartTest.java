import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTrialThenSplashThenBoardAndRollsTheOpening() throws Exception {
        Phone.start();
        assertTrue(Phone.text(), Phone.text().matches("(?s).*demo\\.  1[45] days left in trial\\..*\\d{6}-\\d\\d-\\d{6}-\\d.*"));

        Phone.press("Done");
        assertTrue(Phone.text(), Phone.text().contains("Version 1.10"));

        Phone.press("Game");
        Phone.settle();
        assertEquals(Phone.canvas, Phone.screen());
        assertEquals(11, Phone.canvas.gameState);

        Phone.key(Canvas.FIRE);
        int[] dice = Phone.canvas.board.borneOff;
        assertNotEquals(11, Phone.canvas.gameState);
        assertTrue(dice[0] != 0 && dice[1] != 0);
        assertNotEquals(dice[0], dice[1]);
    }
}
