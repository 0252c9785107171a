import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Test helper: starts FoxBG in MicroEmulator's Headless host (RMS in memory) and works its
 * screens as a user does, with the screens' own commands, keys and taps. The phone is the host's
 * resizable device at 640x360; a screen that is not full screen keeps its 176x176.
 */
final class Phone {

    static FoxBG midlet;
    static BackgammonCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Starts the MIDlet as the host does; it opens on the trial screen. When it already runs, it
     * is first left with Exit (Save & Exit) and then started again from the host's launcher, so
     * RMS keeps what it saved.
     */
    static void start() throws Exception {
        stop();
        launch();
    }

    static void stop() throws Exception {
        if (midlet != null) {
            showBoard();
            press("Exit");
        }
    }

    static void launch() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "640", "360", "FoxBG"});
        } else {
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitForStart();
    }

    private static void waitForStart() throws Exception {
        midlet = null;
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof FoxBG && screen() != null
                && "FoxBG".equals(screen().getTitle()));
        canvas = (BackgammonCanvas) field(midlet, "board");
    }

    /** The first start on a phone whose RMS is empty: the trial screen. */
    static void startFresh() throws Exception {
        stop();
        String[] stores = midlet == null ? null : RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        launch();
    }

    /** A first start, the trial screen's "Done", then the splash's "Game": a new money game. */
    static void startGame() throws Exception {
        startFresh();
        press("Done");
        press("Game");
        settle();
    }

    static Displayable screen() {
        if (midlet == null && MIDletBridge.getCurrentMIDlet() instanceof FoxBG) {
            midlet = (FoxBG) MIDletBridge.getCurrentMIDlet();
        }
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static String title() {
        return screen().getTitle();
    }

    /** What the screen shown says: an alert's text, or the text of a form's string items. */
    static String text() {
        Displayable d = screen();
        if (d instanceof Alert) {
            return ((Alert) d).getString();
        }
        String text = "";
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item instanceof StringItem) {
                    text += ((StringItem) item).getText();
                }
            }
        }
        return text;
    }

    /** Runs the soft-key command with this label on the screen shown, through its listener. */
    static void press(String label) throws Exception {
        Displayable d = screen();
        Vector commands = (Vector) call(d, "getCommands");
        CommandListener listener = (CommandListener) call(d, "getCommandListener");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                onEventThread(() -> listener.commandAction(c, d));
                return;
            }
        }
        fail("no \"" + label + "\" on " + d.getTitle());
    }

    private static Object call(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Picks an entry of the list shown, then runs the command with this label. */
    static void choose(String entry, String command) throws Exception {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                press(command);
                return;
            }
        }
        fail("no \"" + entry + "\" in " + list.getTitle());
    }

    /** Back on the board, one of its menus ("Game", "File", "Settings"), then an entry of it. */
    static void menu(String menu, String entry) throws Exception {
        showBoard();
        press(menu);
        choose(entry, "Select");
    }

    static void settings(String form) throws Exception {
        menu("Settings", form);
    }

    /** Sets an option of the form shown: a choice by its label, or a text field's value. */
    static void set(String label, Object value) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && item.getLabel().equals(label)) {
                ((TextField) item).setString((String) value);
                return;
            }
            if (item instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) item;
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(label)) {
                        group.setSelectedIndex(j, ((Boolean) value).booleanValue());
                        return;
                    }
                }
            }
        }
        fail("no \"" + label + "\" on " + form.getTitle());
    }

    /** Opens a settings form, sets its options (label, value pairs) and presses its Save. */
    static void save(String form, Object... options) throws Exception {
        settings(form);
        for (int i = 0; i < options.length; i += 2) {
            set((String) options[i], options[i + 1]);
        }
        press("Save");
    }

    /** Fast animation and the strongest robot, saved. */
    static void fastRobot() throws Exception {
        save("Speed-Ups", "Fast animation", Boolean.TRUE);
        save("Players", "Robot skill", "9");
    }

    /** Back to the board: a message is dismissed with its "Done", which also unlocks moves. */
    static void showBoard() throws Exception {
        if (screen() == field(midlet, "messageForm")) {
            press("Done");
        } else {
            Display.getDisplay(midlet).setCurrent(canvas);
            sync();
        }
    }

    /**
     * Runs the action on the host's event thread, as the phone delivers commands, keys and taps,
     * then waits until what it set current is shown.
     */
    static void onEventThread(Action action) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return; // left with Exit
        }
        Exception[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            fail("the event thread is stuck");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        if (action != NOTHING) {
            sync();
        }
    }

    private static final Action NOTHING = () -> { };

    static void sync() throws Exception {
        onEventThread(NOTHING);
    }

    static void key(int gameAction) throws Exception {
        onEventThread(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
    }

    /** Where the canvas draws a checker: point and place in its stack. */
    static int[] spot(int point, int count) throws Exception {
        Method pointToScreen = BackgammonCanvas.class.getDeclaredMethod("pointToScreen", int.class, int.class);
        pointToScreen.setAccessible(true);
        return (int[]) pointToScreen.invoke(canvas, point, count);
    }

    /** Taps the first checker of a point; 25 and 0 are on the bar. */
    static void tap(int point) throws Exception {
        int[] xy = spot(point, 1);
        onEventThread(() -> canvas.pointerPressed(xy[0], xy[1]));
    }

    /** Taps the centre of the left half of the board, between its two rows. */
    static void tapCentre() throws Exception {
        onEventThread(() -> canvas.pointerPressed(canvas.getWidth() / 4, canvas.getHeight() / 2));
    }

    static String status() throws Exception {
        return (String) field(canvas, "statusText");
    }

    /**
     * Back on the board, puts a made position on it through the canvas's restore path (state 10
     * keeps the dice) with the given side on roll and its dice, or before its roll when the dice
     * are 0. Points are point, count pairs; checkers not on the board are borne off. The cube
     * stays as it is.
     */
    static void position(int side, int die1, int die2, int... points) throws Exception {
        showBoard();
        onEventThread(() -> {
            canvas.stopWorkers();
            fill(canvas.board, points);
            canvas.board.setSide(side);
            canvas.board.dice[0] = die1 * canvas.board.direction;
            canvas.board.dice[1] = die2 * canvas.board.direction;
            canvas.forcedRoll = false;
            canvas.gameState = 10;
            canvas.setGameState(die1 == 0 ? 1 + 3 * side : 2 + 3 * side);
        });
    }

    /** A board with these point, count pairs; checkers not on it are borne off. */
    static BackgammonBoard board(int... points) {
        BackgammonBoard board = new BackgammonBoard();
        fill(board, points);
        return board;
    }

    private static void fill(BackgammonBoard board, int[] points) {
        for (int i = 0; i < 26; i++) {
            board.points[i] = 0;
        }
        int[] left = {15, 15};
        for (int i = 0; i < points.length; i += 2) {
            board.points[points[i]] = (short) points[i + 1];
            left[points[i + 1] > 0 ? 0 : 1] -= Math.abs(points[i + 1]);
        }
        board.borneOff[0] = (short) left[0];
        board.borneOff[1] = (short) left[1];
        board.resetCache();
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out" + (canvas == null ? "" : " in state " + canvas.gameState));
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the canvas settles in this state. */
    static void waitForState(int state) throws Exception {
        waitUntil(() -> canvas.gameState == state && settled());
    }

    /** Waits for the robot's workers to finish. */
    static void settle() throws Exception {
        waitUntil(Phone::settled);
    }

    private static boolean settled() throws Exception {
        Thread.sleep(30);
        return canvas.gameState != 7 && canvas.gameState != 9;
    }

    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }
}
