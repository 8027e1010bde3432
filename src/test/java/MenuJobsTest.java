/*
 * Starts the game once for the class and, before each test, puts the main menu,
 * MenuScreen.screens[17], back on screen, so every test starts from the same place. Each test
 * walks the menus by row number with Game.choose, waits for the screen index it expects, and then
 * checks static game state and the fields of the MenuScreen shown. All tests share one running
 * game, so a course, difficulty or statistic one test sets stays for the next. The sound tests
 * therefore turn sound back on before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 to 13 and 16: the menus reached from the main menu, as the player reaches them. */
public class MenuJobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Before
    public void backToMainMenu() throws Exception {
        // Switching straight to the main menu works from whatever screen the last test ended on.
        GameScreen.switchTo(MenuScreen.screens[17]);
        Game.waitForMenu(17);
    }

    @Test
    public void difficultyChangesTheStageAndTheHeader() throws Exception {
        Game.choose(0);
        MenuScreen single = MenuScreen.screens[15];
        Game.waitForScreen(single);
        // Row 2 of the single-player menu opens screen 9. The row chosen there, 2, ends up in both
        // GameCanvas.currentStage and the header's iconVariant.
        Game.choose(2);
        Game.waitForMenu(9);
        Game.choose(2);
        Game.waitForScreen(single);
        assertEquals(2, GameCanvas.currentStage);
        assertEquals(2, single.iconVariant);
    }

    @Test
    public void changingCourseReadsItsParTable() throws Exception {
        Game.choose(0);
        MenuScreen single = MenuScreen.screens[15];
        Game.waitForScreen(single);
        // Row 3 opens the course list, screen 4. Course 2's par table has 18 holes totalling 72,
        // shown as iconValue and with the terrain name as the first text line.
        Game.choose(3);
        Game.waitForMenu(4);
        Game.choose(2);
        Game.waitForScreen(single);
        assertEquals(2, CourseView.courseIndex);
        assertEquals(18, CourseView.parTable.length);
        assertEquals(72, CourseView.courseTotals[2]);
        assertEquals(72, single.iconValue);
        assertEquals(CourseView.terrainNames[2], single.textLines[0]);
    }

    @Test
    public void highScoreTableHasTenDefaultRows() throws Exception {
        // Screens 4 and 9 are also reached here, by a different path: row 2, then row 1, then row
        // 0 of the list, which shows the table in mode 4.
        Game.choose(2);
        Game.waitForMenu(4);
        Game.choose(1);
        Game.waitForMenu(9);
        Game.choose(0);
        MenuScreen table = (MenuScreen) Game.current();
        assertEquals(4, table.mode);
        assertEquals(10, table.items.length);
        // The first column header comes from string 148.
        assertEquals(Golf.strings[148], table.table[0][0]);
        // 78 strokes against the course's par of 72.
        assertEquals("+6", table.table[1][0]);
    }

    @Test
    public void recordsListElevenStatistics() throws Exception {
        // Row 3, then row 1 of screen 9, opens the records in mode 3 with 11 rows; the first line
        // joins strings 64 and 53.
        Game.choose(3);
        Game.waitForMenu(9);
        Game.choose(1);
        MenuScreen records = (MenuScreen) Game.current();
        assertEquals(3, records.mode);
        assertEquals(11, records.items.length);
        assertEquals(Golf.strings[64] + Golf.strings[53], records.textLines[0]);
    }

    @Test
    public void soundCanBeSwitchedOffAndBackOn() throws Exception {
        // Row 4 opens options (screen 10) and row 0 the sound list (screen 5), where row 1 turns
        // sound off and returns. Choosing row 0 twice turns it back on, so later tests have sound.
        Game.choose(4);
        Game.waitForMenu(10);
        Game.choose(0);
        Game.waitForMenu(5);
        Game.choose(1);
        Game.waitForMenu(10);
        assertFalse(Golf.soundEnabled);
        Game.choose(0);
        Game.choose(0);
        Game.waitForMenu(10);
        assertTrue(Golf.soundEnabled);
    }

    @Test
    public void resetRecordsAsksFirstThenClearsThem() throws Exception {
        // A nonzero stat is set first so the reset can be seen. After row 1 only pendingAction
        // changes, to 3; the stat is cleared by the continue command.
        GameCanvas.stageStats[1][1] = 5;
        Game.choose(4);
        MenuScreen options = MenuScreen.screens[10];
        Game.waitForScreen(options);
        Game.choose(1);
        assertEquals(3, options.pendingAction);
        assertEquals(5, GameCanvas.stageStats[1][1]);
        Game.command(GameScreen.continueCommand);
        assertEquals(0, GameCanvas.stageStats[1][1]);
        assertEquals(0, options.pendingAction);
        // The done message goes with the next key.
        assertTrue(options.contentReady);
        Game.action(Canvas.FIRE);
        assertFalse(options.contentReady);
    }

    @Test
    public void helpShowsControlsTipsAndRules() throws Exception {
        // The star key opens help, screen 14, straight from the main menu.
        Game.key(Canvas.KEY_STAR);
        MenuScreen help = MenuScreen.screens[14];
        Game.waitForScreen(help);
        Game.choose(0);
        Game.waitForScreen(GameScreen.keypadScreen);
        // The first key only clears the hint; the next one shows its function.
        Game.key(Canvas.KEY_NUM7);
        Game.key(Canvas.KEY_NUM7);
        // The second 7 press selects index 13, whose label id must name string 183.
        assertEquals(13, KeypadScreen.selected);
        assertEquals(Golf.strings[KeypadScreen.labelIds[13]], Golf.strings[183]);
        Game.command(GameScreen.cancelCommand);
        Game.waitForScreen(help);

        Game.choose(1);
        Game.waitForMenu(0);
        // The tips list has eight rows; the last, row 7, opens text mode 5 with string 75.
        assertEquals(8, MenuScreen.screens[0].items.length);
        Game.choose(7);
        MenuScreen tip = (MenuScreen) Game.current();
        assertEquals(5, tip.mode);
        assertEquals(Golf.strings[75], tip.textLines[0]);

        // The tip text is still on show, so help is switched to directly.
        GameScreen.switchTo(help);
        Game.waitForScreen(help);
        Game.choose(2);
        MenuScreen rules = (MenuScreen) Game.current();
        assertEquals(5, rules.mode);
        // The rules text has more rows than fit, so it needs scrolling.
        assertTrue(rules.items.length > rules.visibleRows);
    }

    @Test
    public void creditsScrollByThemselves() throws Exception {
        Game.choose(6);
        Game.waitForMenu(18);
        Game.choose(0);
        final MenuScreen credits = (MenuScreen) Game.current();
        assertEquals(6, credits.mode);
        // The credits move without any input; this waits up to 20 seconds for scrollOffset to
        // leave 0.
        Game.waitFor("the credits to scroll", new Game.Check() {
            public boolean ok() {
                return credits.scrollOffset > 0;
            }
        }, 20000);
        // Press and release are called separately, not through Game.key, so scrollStep can be read
        // while DOWN is held (4) and after release (1).
        int down = GameScreen.screenManager.getKeyCode(Canvas.DOWN);
        GameScreen.screenManager.keyPressed(down);
        Game.settle();
        assertEquals(4, credits.scrollStep);
        GameScreen.screenManager.keyReleased(down);
        assertEquals(1, credits.scrollStep);
    }

    @Test
    public void soundsAreSixWavesFromSoundDat() throws Exception {
        // Each of the six sounds begins with the RIFF header of a WAV file.
        assertEquals(6, Golf.soundData.length);
        for (int i = 0; i < 6; i++)
            assertEquals("RIFF", new String(Golf.soundData[i], 0, 4, "ISO-8859-1"));
        // With sound off nothing is played.
        Golf.soundEnabled = false;
        Golf.playSound(4);
        assertNull(Golf.player);
        // Sound is turned back on for the tests that follow in the same game.
        Golf.soundEnabled = true;
    }
}
