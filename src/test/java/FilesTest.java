/*
 * Tests the File menu and the saved-game records that Phone drives in the running MIDlet, always
 * on its event thread. Saves go through the menu, where the demo refuses them, or straight through
 * the canvas's saveGame. The record helper then reads the raw bytes of the "FoxPos101" store to
 * check field order, and later steps check load and delete. Other tests exit and relaunch the
 * MIDlet, or empty the store between the two, to check what a start restores. Each test begins
 * with Phone.startGame, which deletes every record store, so no save carries over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The File menu behind the trial check, saved game records, and Save & Exit. */
public class FilesTest {

    /**
     * Needs a List to be the current screen, or the cast fails; the names are sorted so the
     * assertions do not depend on the order in which the list shows them.
     */
    private static String[] savedGames() {
        List list = (List) Phone.screen();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void saveAndLoadAreDisabledInTheDemoAndDeleteRemovesAGame() throws Exception {
        Phone.startGame();
        Phone.menu("File", "Save Game");
        ((TextBox) Phone.screen()).setString("Mine");
        Phone.press("Save");
        assertEquals("This option is disabled in the demo version.", Phone.text());

        // Calling saveGame directly writes the records even though the menu path above refused,
        // which gives the load list something to show.
        Phone.onEventThread(() -> {
            Phone.canvas.saveGame("Mine");
            Phone.canvas.saveGame("Other");
        });
        Phone.menu("File", "Load Game");
        assertArrayEquals(new String[]{"Mine", "Other"}, savedGames()); // not "Current"
        Phone.choose("Mine", "Load");
        assertEquals("This option is disabled in the demo version.", Phone.text());
        // Dismissing the message must lead back to the load list, because choose below casts the
        // current screen to a List.
        Phone.press("OK");

        Phone.choose("Other", "Delete");
        assertArrayEquals(new String[]{"Mine"}, savedGames());
        // Reopening the menu rebuilds the list from the store, so this checks that the delete
        // reached the records and not only the list shown.
        Phone.menu("File", "Load Game");
        assertArrayEquals(new String[]{"Mine"}, savedGames());
    }

    /** The saved record of this name, with the name read off. */
    private static DataInputStream record(String name) throws Exception {
        // Opening with false does not create the store, so this throws if the store is missing
        // rather than returning null; every record is enumerated, in no guaranteed order.
        RecordStore store = RecordStore.openRecordStore("FoxPos101", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                // The stream reads a byte array that has already been fetched, so it stays
                // readable after the finally block closes the store; the caller continues at the
                // field after the name.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                if (in.readUTF().equals(name)) {
                    return in;
                }
            }
            return null;
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void savedGameRecordsKeepTheirFieldOrderAndLoadAndDelete() throws Exception {
        Phone.startGame();
        // These are set before the save so the record can be checked against known numbers: User
        // on roll with 6-5 is stored as dice -6 and -5.
        Phone.canvas.board.cube = -4;
        Phone.position(1, 6, 5, 24, -1, 6, 13, 20, 2);
        Phone.canvas.matchLength = 7;
        Phone.canvas.matchScore[0] = 3;
        Phone.onEventThread(() -> Phone.canvas.saveGame("Rec"));

        DataInputStream in = record("Rec");
        short[] points = new short[26];
        for (int i = 0; i < 26; i++) {
            points[i] = in.readShort();
        }
        // FoxBG has 13 + 2 = 15 checkers on the board and so 0 borne off, while User has 1 left
        // and so 14 off, which are the two shorts read next.
        assertArrayEquals(Phone.board(24, -1, 6, 13, 20, 2).points, points);
        assertEquals(0, in.readShort()); // borne off
        assertEquals(14, in.readShort());
        assertEquals(-4, in.readInt()); // cube
        assertEquals(1, in.readInt()); // side
        assertEquals(-6, in.readInt()); // dice
        assertEquals(-5, in.readInt());
        assertFalse(in.readBoolean()); // opening roll
        assertEquals(0.36f, in.readFloat(), 0f);
        assertEquals(5, in.readInt()); // state
        assertEquals(3, in.readShort()); // match score
        assertEquals(0, in.readShort());
        assertFalse(in.readBoolean()); // Crawford game
        assertEquals(7, in.readShort()); // match length

        // A new game comes first so that the values checked after loadGame can only have come from
        // the record.
        Phone.menu("File", "New Game");
        Phone.onEventThread(() -> Phone.canvas.loadGame("Rec"));
        assertArrayEquals(points, Phone.canvas.board.points);
        assertEquals(-4, Phone.canvas.board.cube);
        assertEquals(5, Phone.canvas.gameState);
        assertEquals(-6, Phone.canvas.board.dice[0]);
        assertEquals(7, Phone.canvas.matchLength);

        Phone.onEventThread(() -> Phone.canvas.deleteGame("Rec"));
        // The store still exists after the delete, so record opens it and returns null because no
        // record starts with this name.
        assertEquals(null, record("Rec"));
    }

    @Test
    public void aStartWithAnEmptyGameStoreBeginsANewGame() throws Exception {
        Phone.startGame();
        // Exit saves first; the store is then deleted and recreated empty, so the next start finds
        // the store but no record in it.
        Phone.stop();
        RecordStore.deleteRecordStore("FoxPos101");
        RecordStore.openRecordStore("FoxPos101", true).closeRecordStore();
        // This is launch and not start, since the MIDlet has already been stopped and start would
        // try to press Exit again.
        Phone.launch();
        assertNotEquals(10, Phone.canvas.gameState); // not left loading
        assertNotEquals(null, record("Current"));
    }

    @Test
    public void exitSavesTheGameAndTheNextStartRestoresIt() throws Exception {
        Phone.startGame();
        Phone.position(1, 4, 2, GameTest.START);
        Phone.tap(12); // a move in progress comes back as the start of the turn
        // The start leaves with Save & Exit and relaunches with the same record store, so the
        // relaunch opens on the trial screen checked next.
        Phone.start();
        assertTrue(Phone.text().contains("days left in trial"));
        assertArrayEquals(Phone.board(GameTest.START).points, Phone.canvas.board.points);
        assertEquals(5, Phone.canvas.gameState);
        assertEquals(-4, Phone.canvas.board.dice[0]);
        assertEquals(-2, Phone.canvas.board.dice[1]);
        assertEquals(0, Phone.canvas.movesUsed);
    }
}
