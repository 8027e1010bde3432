/*
 * Runs one scenario against Golf started directly in the emulator. As soon as store R is open, a
 * record with a first player's name is added. The MIDlet is then paused and resumed twice, during
 * loading and at the main menu, and finally exit is chosen. The test checks that loading stops
 * while paused, that the name reaches Round.names, that resume keeps the shown menu, and that exit
 * writes a record whose first byte is the sound setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 15, 1 and 14: pause and resume, during the start and after it, with a name saved in store R,
 * then exit from the menu.
 */
public class LifecycleTest {
    @Test
    public void pauseHoldsTheLoaderResumeGoesOnAndExitSaves() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Golf"});
        // A first player's name saved by an earlier run, in store R before the loader reads it.
        Game.waitFor("store R", new Game.Check() {
            public boolean ok() {
                return Golf.recordStore != null;
            }
        }, 30000);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // writeBoolean writes one byte, so this first field takes byte 0, the byte checked after
        // exit.
        out.writeBoolean(true);
        out.writeBoolean(false);
        for (int i = 0; i < 4; i++)
            out.writeInt(0);
        for (int i = 0; i < 4; i++)
            StartupCanvas.writeString(i == 0 ? "Ann" : "pwd", out);
        Golf.recordStore.addRecord(record.toByteArray(), 0, record.size());
        Game.waitFor("the loading bar", new Game.Check() {
            public boolean ok() {
                return StartupCanvas.progress >= 10;
            }
        }, 30000);
        Golf.instance.pauseApp();
        // Progress is noted right after pauseApp and must not change over the next three seconds.
        int held = StartupCanvas.progress;
        Thread.sleep(3000);
        assertEquals(held, StartupCanvas.progress);
        assertFalse(StartupCanvas.started);

        // On resume the host shows the canvas again.
        Golf.instance.startApp();
        GameScreen.screenManager.showNotify();
        Game.waitForMenu(17);
        assertEquals("Ann", Round.names[0]);

        MenuScreen menu = MenuScreen.screens[17];
        // A second pause and resume at the main menu must leave the same MenuScreen object
        // current.
        Golf.instance.pauseApp();
        Golf.instance.startApp();
        assertSame(menu, Game.current());

        // Sound is switched off so the saved byte reads 0. Row 7 of the main menu is the exit.
        Golf.soundEnabled = false;
        Game.choose(7);
        Game.waitFor("the exit", new Game.Check() {
            public boolean ok() {
                // Exit is detected by Golf.recordStore becoming null.
                return Golf.recordStore == null;
            }
        }, 10000);
        RecordStore r = RecordStore.openRecordStore("R", false);
        // Record IDs are handed out in sequence, so one less than the next ID is the record
        // written last.
        byte[] saved = r.getRecord(r.getNextRecordID() - 1);
        // The first field is the sound setting.
        assertEquals(0, saved[0]);
        assertNull(GameScreen.gameCanvas);
    }
}
