/*
 * Stays empty so that TrialTest can name it as the launched MIDlet and get a running emulator
 * without any game state being set up.
 */
import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it gives a test the emulator's context without starting the game. */
public class TrialHost extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
