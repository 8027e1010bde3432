import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: hot seat for two; the player farthest from the hole plays, drawn with red.dat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {
    @BeforeClass
    public static void startRound() throws Exception {
        Game.start();
        Game.startRound(1);
    }

    @Test
    public void farthestPlayerPlaysNextAndTheSecondWearsRed() throws Exception {
        assertEquals(2, GameCanvas.units.length);
        assertSame(GameCanvas.units[0], GameCanvas.selectedUnit);
        assertEquals(11337728, GameCanvas.units[1].values[4]);
        assertNotNull(Round.idleShadow);
        assertNotNull(Round.ballShadow);

        // Player one's ball now lies near the hole: player two, farther away, plays next.
        GameCanvas.units[0].values[8] = 1;
        GameCanvas.units[0].player.pos.copyFrom(CourseView.holeSprite.pos);
        GameCanvas.units[0].player.pos.z -= MathUtil.toFixed(20);
        GameCanvas.units[1].values[8] = 1;
        GameScreen.gameCanvas.selectNextUnit();
        assertSame(GameCanvas.units[1], GameCanvas.selectedUnit);
        assertSame(GameCanvas.units[1].player, CourseView.playerBall);
    }

    @Test
    public void roundEndPutsBothResultsIntoTheHighScoreTable() throws Exception {
        GameCanvas.units[0].counters[0] = 3;
        GameCanvas.units[1].counters[0] = 5;
        for (int i = 0; i < 2; i++)
            GameCanvas.units[i].syncLabels();
        MenuScreen compare = ScoreEntry.buildCompareTable(GameCanvas.units, 3);
        assertEquals(2, compare.items.length);

        GameCanvas.currentHole = 18;
        GameScreen.gameCanvas.showRoundEnd();
        Game.waitForScreen(GameCanvas.activeMenu);
        ScoreEntry[] rows = ScoreEntry.table[CourseView.courseIndex][GameCanvas.currentStage];
        assertEquals(GameCanvas.units[0].nameText, rows[0].name);
        assertEquals(GameCanvas.units[1].nameText, rows[1].name);
        assertEquals(10, GameCanvas.activeMenu.items.length);
    }
}
