/*
 * Starts Golf in the headless emulator and feeds it input through GameScreen.screenManager, the
 * object the phone's keys and soft keys reach. Every wait polls static game state every 50 ms
 * until a Check holds, and fails the test with a message naming what was awaited once its time
 * runs out. key and command end in settle, which waits until the screen that took the input has no
 * pending key and is not in its update. That way the next step sees the effect of the last input.
 * choose assumes the current screen is a MenuScreen.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Test helper: starts the MIDlet Golf in the headless emulator, as the player's phone does, and
 * drives it with key presses and soft keys. Each test class runs in a JVM of its own.
 */
final class Game {
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Golf"});
        waitFor("the main menu", new Check() {
            public boolean ok() {
                // The started flag alone is not enough; the main menu must also be the screen on
                // show.
                return StartupCanvas.started && current() == MenuScreen.screens[17];
            }
        }, 60000);
    }

    /** From the main menu, row 0 (one player) or 1 (two), "start game", to the first hole. */
    static void startRound(int mainMenuRow) throws Exception {
        choose(mainMenuRow);
        waitForMenu(15);
        choose(0);
        if (current() == GameScreen.keypadScreen) {
            // The controls screen of the first starts: the first key clears its hint.
            command(GameScreen.confirmCommand);
            command(GameScreen.confirmCommand);
        }
        waitFor("the hole", new Check() {
            public boolean ok() {
                // The hole counts as reached only when the game canvas is shown and
                // GameCanvas.state is neither 9 nor 8.
                return current() == GameScreen.gameCanvas && GameCanvas.state != 9
                        && GameCanvas.state != 8;
            }
        }, 60000);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline test, so a condition already true passes even with ms
        // 0.
        while (!check.ok()) {
            // Once the deadline passes, the AssertionError ends both the loop and the test.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static GameScreen current() {
        return GameScreen.screenManager.current;
    }

    static void waitForScreen(final Object screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() {
                return current() == screen;
            }
        }, 10000);
    }

    /** Waits for MenuScreen.screens[n], which the game may build only on the way. */
    static MenuScreen waitForMenu(final int n) throws Exception {
        waitFor("menu screen " + n, new Check() {
            public boolean ok() {
                // The null check matters: while the screen is still unbuilt and nothing is
                // current, null == null would pass.
                return MenuScreen.screens[n] != null && current() == MenuScreen.screens[n];
            }
        }, 10000);
        return MenuScreen.screens[n];
    }

    /** Presses and releases a key, then lets the screen's input thread run. */
    static void key(int code) throws Exception {
        // The Canvas handlers are called directly, and settle between press and release lets the
        // press be handled first.
        GameScreen.screenManager.keyPressed(code);
        settle();
        GameScreen.screenManager.keyReleased(code);
    }

    static void action(int gameAction) throws Exception {
        // getKeyCode maps a game action such as Canvas.DOWN to this device's key, so the tests do
        // not depend on a keypad layout.
        key(GameScreen.screenManager.getKeyCode(gameAction));
    }

    /** Chooses row n (0-based) of the current list with DOWN presses from the top and FIRE. */
    static void choose(int row) throws Exception {
        MenuScreen menu = (MenuScreen) current();
        // Resetting the highlight to row 0 makes the DOWN count start from the top, whatever row
        // was chosen last. A screen that is not a MenuScreen throws ClassCastException one line
        // earlier.
        menu.selectItem(0);
        for (int i = 0; i < row; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    static void command(Command c) throws Exception {
        // The manager is passed as the displayable, as the soft-key menu would pass it.
        GameScreen.screenManager.commandAction(c, GameScreen.screenManager);
        settle();
    }

    static void settle() throws Exception {
        // The screen is taken before the sleep, so settle waits on the screen that got the input
        // even if it switches away.
        final GameScreen s = current();
        // The sleep gives the input thread time to pick the key up before pendingKey is polled.
        Thread.sleep(100);
        waitFor("input handled", new Check() {
            public boolean ok() {
                return s.pendingKey == 0 && !s.inUpdate;
            }
        }, 10000);
    }
}
