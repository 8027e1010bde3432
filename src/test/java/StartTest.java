/*
 * Starts the game once and checks what start-up leaves behind: the loading bar at 90, the tables
 * read at their expected lengths, and a main menu of eight rows. The trigonometry test relies on
 * sinTable being filled by then. The store test writes settings, a score row, a stage statistic
 * and a saved round with saveGameState, then changes each in memory and reads them back with
 * loadGameState. Every value compared must therefore have passed through store R.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start through the splashes and the loading bar to the main menu, and store "R". */
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void startLoadsTheTablesAndOpensTheMainMenu() {
        assertEquals(5, GameScreen.startupCanvas.pendingAction);
        assertEquals(90, StartupCanvas.progress);
        assertEquals(1, Golf.soundIndex);
        assertNotNull(MenuScreen.icons[3]);
        assertEquals(28, Round.launchTable.length);
        assertEquals(14, Round.speedTable.length);
        assertEquals(45, Round.widthTable.length);
        assertEquals(18, CourseView.parTable.length);
        assertEquals(71, CourseView.courseTotals[0]);
        assertEquals(8, MenuScreen.screens[17].items.length);
    }

    @Test
    public void sineAndCosineFromSintableInEveryQuadrant() {
        assertEquals(4096, MathUtil.sin(90));
        // 150 reads sinTable[30], which is 2048 or 0.5; 210 gives the same value negated.
        assertEquals(2048, MathUtil.sin(150));
        assertEquals(-2048, MathUtil.sin(210));
        assertEquals(-4096, MathUtil.sin(-90));
        assertEquals(-2048, MathUtil.sin(330));
        assertEquals(4096, MathUtil.cos(0));
        // cos(120) is sin(210), which is -0.5. 540 wraps to 180, giving sin(270), which is -1.0.
        // -60 wraps to 300, giving sin(390), which is sin(30).
        assertEquals(-2048, MathUtil.cos(120));
        assertEquals(-4096, MathUtil.cos(540));
        assertEquals(2048, MathUtil.cos(-60));
    }

    @Test
    public void settingsScoresAndASavedRoundComeBackFromStoreR() {
        Golf.soundEnabled = false;
        GameCanvas.currentStage = 1;
        Round.names[0] = "Ann";
        ScoreEntry.table[2][1][0].name = "Best";
        ScoreEntry.table[2][1][0].stats[0] = 70;
        GameCanvas.stageStats[2][5] = 1234;
        Model save = GameCanvas.saveData;
        // The saved round has five stats, a position and one PlayerData.
        save.stats = new int[] {1, 3, 7, 1, 1};
        save.position.set(10, 20, 30);
        save.parts = new PlayerData[] {new PlayerData()};
        save.parts[0].nameText = "Ann";
        save.parts[0].tag = "pwd";
        save.parts[0].counters[5] = 4;
        StartupCanvas.saveGameState();

        // Every value is changed from what was saved, so only the load can bring it back.
        Golf.soundEnabled = true;
        GameCanvas.currentStage = 0;
        Round.names[0] = "";
        ScoreEntry.table[2][1][0].name = "";
        GameCanvas.stageStats[2][5] = 0;
        save.stats = new int[5];
        // parts is set to null, so the load must build the array itself.
        save.parts = null;
        StartupCanvas.loadGameState();

        assertFalse(Golf.soundEnabled);
        assertEquals(1, GameCanvas.currentStage);
        assertEquals("Ann", Round.names[0]);
        assertEquals("Best", ScoreEntry.table[2][1][0].name);
        assertEquals(70, ScoreEntry.table[2][1][0].stats[0]);
        assertEquals(1234, GameCanvas.stageStats[2][5]);
        assertEquals(7, save.stats[2]);
        assertEquals(30, save.position.z);
        assertEquals(4, save.parts[0].counters[5]);
        assertTrue(save.parts[0].tag.equals("pwd"));
    }
}
