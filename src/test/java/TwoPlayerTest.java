/*
 * Checks two-player hot seat against one round started once for the whole class. NAME_ASCENDING
 * makes the "farthest" test run before the "roundEnd" test, and both read and change the same
 * static GameCanvas, CourseView and ScoreEntry state. The first test moves player one's ball near
 * the hole so that selectNextPlayer must pick player two. The second test fills both score entries
 * and then drives the round end through the score card.
 */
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
    /**
     * Runs once, so both tests share one round and the second one sees what the first left behind.
     */
    @BeforeClass
    public static void startRound() throws Exception {
        Game.start();
        Game.startRound(1);
    }

    @Test
    public void farthestPlayerPlaysNextAndTheSecondWearsRed() throws Exception {
        assertEquals(2, GameCanvas.players.length);
        assertSame(GameCanvas.players[0], GameCanvas.currentPlayer);
        assertEquals(11337728, GameCanvas.players[1].values[4]);
        assertNotNull(Round.idleShadow);
        assertNotNull(Round.ballShadow);

        // Player one's ball now lies near the hole: player two, farther away, plays next.
        GameCanvas.players[0].values[8] = 1;
        // Player one's ball is put 20 units short of the hole along z, so it is nearer the hole
        // than player two's ball.
        GameCanvas.players[0].shot.pos.copyFrom(CourseView.holeSprite.pos);
        GameCanvas.players[0].shot.pos.z -= MathUtil.toFixed(20);
        GameCanvas.players[1].values[8] = 1;
        // Player two is farther away, so the choice must fall on him, and the ball the view
        // follows must change with him.
        GameScreen.gameCanvas.selectNextPlayer();
        assertSame(GameCanvas.players[1], GameCanvas.currentPlayer);
        assertSame(GameCanvas.players[1].shot, CourseView.playerBall);
    }

    @Test
    public void roundEndPutsBothResultsIntoTheHighScoreTable() throws Exception {
        GameCanvas.players[0].counters[0] = 3;
        GameCanvas.players[1].counters[0] = 5;
        for (int i = 0; i < 2; i++)
            GameCanvas.players[i].fillScoreEntry();
        // Builds one row for each of the two players.
        MenuScreen compare = ScoreEntry.buildCompareTable(GameCanvas.players, 3);
        assertEquals(2, compare.items.length);

        // With hole 18 set, continueAfterScoreCard takes the end-of-round path that writes the
        // results into the table and opens a menu.
        GameCanvas.currentHole = 18;
        GameScreen.gameCanvas.continueAfterScoreCard();
        // The table and the menu are filled only after this wait, so the asserts below must come
        // after it.
        Game.waitForScreen(GameCanvas.activeMenu);
        ScoreEntry[] rows = ScoreEntry.table[CourseView.courseIndex][GameCanvas.currentStage];
        assertEquals(GameCanvas.players[0].nameText, rows[0].name);
        assertEquals(GameCanvas.players[1].nameText, rows[1].name);
        assertEquals(10, GameCanvas.activeMenu.items.length);
    }
}
