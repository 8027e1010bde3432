/*
 * Plays one single-player round with the player's keys and soft keys. JUnit runs the tests in name
 * order, so the first test's stroke is already on the round when the second saves it. toAiming
 * waits for GameCanvas.state 0, 1 or 2, then presses FIRE every 200 ms until state 2, where the
 * club and swing keys act. The second test also loads the save, checks that the hole, stage and
 * stage statistics come back, and ends the game on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 5 and 6: a single-player round, its in-game menu, save and load; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {
    @BeforeClass
    public static void startRound() throws Exception {
        Game.start();
        Game.startRound(0);
    }

    static void toAiming() throws Exception {
        Game.waitFor("the hole info", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 1 || GameCanvas.state == 0 || GameCanvas.state == 2;
            }
        }, 60000);
        while (GameCanvas.state != 2) {
            Game.action(Canvas.FIRE);
            Thread.sleep(200);
        }
    }

    @Test
    public void aSwingSendsTheBallDownTheHoleForOneStroke() throws Exception {
        toAiming();
        assertEquals(1, GameCanvas.currentHole);
        assertEquals(CourseView.parTable[0], CourseView.holePar);
        Round round = GameCanvas.currentPlayer;
        ShotController ball = GameCanvas.currentShot;
        assertEquals(CourseView.typeTee, ball.terrain);
        // The distance to the hole is taken before the swing, so the drive's gain can be measured
        // after it.
        int before = GameCanvas.distance(ball.pos, CourseView.holeSprite.pos);
        Vec3 tee = new Vec3();
        tee.copyFrom(ball.pos);
        // Club down and up again (1 and 3) comes back to the chosen club.
        int club = round.level;
        // Key 1 changes the club and key 3 changes it back.
        Game.key(Canvas.KEY_NUM1);
        assertTrue(club != round.level);
        Game.key(Canvas.KEY_NUM3);
        assertEquals(club, round.level);

        // The first 5 starts the backswing; the second comes only once tick has reached stepCount.
        Game.key(Canvas.KEY_NUM5);
        Game.waitFor("the backswing", new Game.Check() {
            public boolean ok() {
                return GameCanvas.currentPlayer.tick >= GameCanvas.currentPlayer.stepCount;
            }
        }, 10000);
        Game.key(Canvas.KEY_NUM5);
        Game.waitFor("the flight", new Game.Check() {
            public boolean ok() {
                return GameCanvas.currentShot.launched;
            }
        }, 10000);
        Game.waitFor("the ball to stop", new Game.Check() {
            public boolean ok() {
                // The ball has stopped once it is no longer launched and GameCanvas.state is no
                // longer 3.
                return !GameCanvas.currentShot.launched && GameCanvas.state != 3;
            }
        }, 60000);
        assertEquals(1, round.values[8]);
        // The shot is measured, and replayed after out of bounds, from where it was hit.
        assertEquals(tee.x, round.targetPoint.x);
        assertEquals(tee.z, round.targetPoint.z);
        int after = GameCanvas.distance(ball.pos, CourseView.holeSprite.pos);
        // The drive must cover more than 150 units toward the hole.
        assertTrue("the drive went " + MathUtil.fromFixed(before - after) + " yards",
                before - after > MathUtil.toFixed(150));
    }

    @Test
    public void theInGameMenuSavesAndLoadsTheRound() throws Exception {
        toAiming();
        Game.command(GameScreen.backCommand);
        MenuScreen menu = Game.waitForMenu(7);
        // The menu is stored at both index 7 and index 13 of MenuScreen.screens.
        assertSame(MenuScreen.screens[13], menu);
        // Save game asks first, then saves.
        Game.choose(1);
        // Row 1 only sets pendingAction 4; the save happens on continue.
        assertEquals(4, menu.pendingAction);
        Game.command(GameScreen.continueCommand);
        assertEquals(1, GameCanvas.saveData.stats[0]);
        assertEquals(1, GameCanvas.saveData.stats[2]);
        // FIRE clears the message shown after saving.
        Game.action(Canvas.FIRE);

        // Hole, stage and one stage statistic are changed before loading so the load can be seen
        // to restore them. The hole goes back to 1, the stage to 0, and scoreBuckets[2] comes from
        // stageStats[0][2], set to 7.
        GameCanvas.currentHole = 5;
        // The round was saved on normal: its best values come from that difficulty.
        GameCanvas.currentStage = 2;
        GameCanvas.stageStats[0][2] = 7;
        Game.choose(2);
        Game.waitFor("the saved hole", new Game.Check() {
            public boolean ok() {
                return GameCanvas.currentHole == 1 && GameCanvas.state != 9
                        && Game.current() == GameScreen.gameCanvas;
            }
        }, 60000);
        assertEquals(1, GameCanvas.players.length);
        assertNotNull(CourseView.holeSprite);
        assertEquals(0, GameCanvas.currentStage);
        assertEquals(7, GameCanvas.players[0].scoreBuckets[2]);

        // End game: confirm, then back on the main menu with the statistics kept.
        toAiming();
        Game.command(GameScreen.backCommand);
        Game.waitForMenu(7);
        // Row 4 ends the game after confirmation. The state then becomes 8 and the main menu is
        // shown, while finished stays false.
        Game.choose(4);
        Game.command(GameScreen.continueCommand);
        Game.waitForMenu(17);
        assertEquals(8, GameCanvas.state);
        assertFalse(GameCanvas.players[0].finished);
    }
}
