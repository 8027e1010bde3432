/*
 * Starts the game as a MIDlet and routes its soft-key commands. On the first startApp a
 * launch-count trial check runs once; if it does not report expiry, startGame opens the record
 * stores, loads the newest course record, installs the display and starts the StartupCanvas on its
 * own thread. The static fields are shared with the other game classes: loaded strings, the
 * settings record store, the sound player and the sound and vibration switches. Sounds come from
 * sound.dat, which loadSounds splits into six WAV blocks; playSound plays one of them, and
 * stopSound releases the previous player first so only one is held at a time. commandAction picks
 * its action from the screen that raised the command.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Golf extends MIDlet implements CommandListener {
    /**
     * Static, so the trial check runs only on the first startApp of the process; a resume after
     * pauseApp skips it.
     */
    private static boolean trialStarted = false;
    static String[] strings;
    static RecordStore recordStore;
    static Player player;
    static int soundIndex;
    static boolean vibrateEnabled = true;
    static String savedName;
    static boolean resumed;
    static Golf instance;
    Form setupForm;
    TextField nameField;
    TextField numberField;
    String defaultName = "玩家1";
    String numberText = "";
    static boolean soundEnabled = true;
    static byte[][] soundData;

    protected void startApp() throws MIDletStateChangeException {
        if (!trialStarted) {
            // When the check reports expiry, the method returns without starting the game.
            if (TrialOnLaunches.expirationOnLaunches(this))
                return;
            trialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }

    /**
     * Any failure, including a display that is not yet set, is swallowed, so vibration is best
     * effort.
     */
    static final void vibrate(int duration) {
        if (vibrateEnabled) {
            try {
                GameScreen.display.vibrate(duration);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The index argument plays no part; whatever player is current gets deallocated, closed and
     * dropped.
     */
    static final void stopSound(int index) {
        try {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The previous player is released before a new one is built. A slot left null by loadSounds
     * makes the stream constructor throw, and that is caught, so nothing plays.
     */
    static final void playSound(int index) {
        try {
            if (soundEnabled) {
                stopSound(index);
                player = Manager.createPlayer(
                        new ByteArrayInputStream(soundData[index]),
                        "audio/x-wav");
                player.start();
            }
        } catch (Exception e) {
        }
    }

    static final void loadSounds() {
        try {
            byte[] packed = StartupCanvas.loadFile("sound.dat", false);
            // There are always six slots. A block that fails to extract stays null without
            // stopping the others. If loadFile itself throws, soundData keeps its old value.
            soundData = new byte[6][];
            for (int i = 0; i < 6; i++) {
                try {
                    soundData[i] = StartupCanvas.extractBlock(packed, i);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Commands are ignored while the game is paused.
     */
    public final void commandAction(Command c, Displayable s) {
        if (GameScreen.paused)
            return;
        if (s != null) {
            if (s == GameScreen.messageScreen) {
                instance.notifyDestroyed();
                return;
            }
            if (s == setupForm) {
                // Confirm goes ahead only when both fields hold text. It queues action 6 on the
                // startup canvas, shows that canvas and restarts its loop.
                if (c == GameScreen.confirmCommand && nameField.getString().length() > 0
                        && numberField.getString().length() > 0) {
                    GameScreen.startupCanvas.pendingAction = 6;
                    GameScreen.switchTo(GameScreen.startupCanvas);
                    GameScreen.startupCanvas.startRunning();
                }
                if (c == GameScreen.selectCommand) {
                    instance.notifyDestroyed();
                }
                return;
            }
            if (s == GameScreen.startupCanvas) {
                if (c == GameScreen.selectCommand) {
                    GameScreen.exitGame();
                }
                if (c == GameScreen.confirmCommand) {
                    GameScreen.startupCanvas.keyPressed(0);
                }
                return;
            }
            // Any other game screen gets the command as a pseudo key code: -10000 for its left
            // command and -20000 for anything else.
            if (s instanceof GameScreen)
                ((GameScreen) s).keyPressed(c == ((GameScreen) s).leftCommand ? -10000 : -20000);
        }
    }

    protected final void pauseApp() {
        // The startup canvas is signalled until startup has finished. After that, the game canvas
        // is hidden through hideNotify and any other current screen stops its loop.
        if (GameScreen.startupCanvas != null && !StartupCanvas.started) {
            GameScreen.startupCanvas.signal(false);
        } else if (GameScreen.screenManager != null
                && GameScreen.screenManager.current != null) {
            if (GameScreen.screenManager.current == GameScreen.gameCanvas) {
                GameScreen.gameCanvas.hideNotify();
            } else {
                GameScreen.screenManager.current.stopRunning();
            }
        }
    }

    protected final void destroyApp(boolean unconditional) {
        GameScreen.exitGame();
    }

    protected final void startGame() {
        // Later calls, such as a resume, leave the running game alone.
        if (instance == null) {
            try {
                recordStore = RecordStore.openRecordStore("R", true);
                RecordStore store = RecordStore.openRecordStore("course", true);

                // The newest record is taken to be the one with the highest ID. On an empty store
                // getRecord throws and courseData keeps its value; the store is closed either way.
                try {
                    StartupCanvas.courseData = store.getRecord(store.getNextRecordID() - 1);
                } finally {
                    if (store != null)
                        store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }

            instance = this;
            GameScreen.display = Display.getDisplay(this);
            GameScreen.display.setCurrent(GameScreen.screenManager);
            GameScreen.startupCanvas = new StartupCanvas();
            new Thread(GameScreen.startupCanvas).start();
        }
    }

    /**
     * strings must already be loaded. The name field allows 14 characters of any kind (constraint
     * 0), and the number field allows 10 in phone-number mode (constraint 3).
     */
    final void buildForm() {
        setupForm = new Form(strings[15]);
        setupForm.append(strings[14]);
        nameField = new TextField(strings[16], defaultName, 14, 0);
        numberField = new TextField(strings[17], numberText,
                10, 3);
        setupForm.append(nameField);
        setupForm.append(numberField);
        setupForm.append(strings[12]);
        setupForm.addCommand(GameScreen.confirmCommand);
        setupForm.addCommand(GameScreen.selectCommand);
        setupForm.setCommandListener(this);
    }
}
