/*
 * Starts its own emulator, changes the sound setting, puts three scores in the table and quits
 * through the main menu's last entry. It then reads the saved record straight from the record
 * store, starts the suite again and checks that both values came back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Save and quit writes the 13-byte record that the next start reads back. */
public class SaveTest {

    @Test
    public void saveAndQuitWritesTheRecordThatTheNextStartReads() throws Exception {
        GameDriver.start();
        GameDriver.openEntry(3);
        GameDriver.awaitState(BalletCanvas.STATE_SOUND_SETTINGS);
        // One press on the sound screen; the record and the restart below expect sound off.
        GameDriver.pressAction(Canvas.RIGHT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
        System.arraycopy(new int[] {999, 300, 45}, 0, GameDriver.ints("hiScores"), 0, 3);

        MIDlet first = GameDriver.midlet();
        // Left from entry 0 wraps to 5, the quit entry.
        GameDriver.pressAction(Canvas.LEFT);
        assertEquals(5, GameDriver.integer("menuCursor"));
        // pressKey, not press: press waits for a frame to read the key, but the MIDlet ends
        // instead.
        GameDriver.pressKey(GameDriver.canvas().getKeyCode(Canvas.FIRE));
        GameDriver.await("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != first);

        // With false, only an existing store is opened, and the call fails if the quit wrote none.
        RecordStore store = RecordStore.openRecordStore("BLT", false);
        assertEquals(1, store.getNumRecords());
        // Sound off, then each score in four bytes, lowest first: 999 = 0x3e7, 300 = 0x12c.
        assertArrayEquals(new byte[] {0, (byte) 0xe7, 3, 0, 0, 0x2c, 1, 0, 0, 45, 0, 0, 0},
                store.getRecord(1));
        store.closeRecordStore();

        // The next start loads the suite afresh.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.await("the next start", 3000, () -> GameDriver.midlet() != first);
        assertFalse(GameDriver.flag("soundOn"));
        assertArrayEquals(new int[] {999, 300, 45}, GameDriver.ints("hiScores"));
    }
}
