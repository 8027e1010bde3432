/*
 * Starts a one-player round once and keeps the game's current Round and ShotController as round
 * and ball. Most tests set fields on these directly and call rule methods of CourseView,
 * GameCanvas, Round, ShotController and the sprites, without playing a shot. Values a test sets on
 * round, ball or a course sprite stay for later tests. Tests that move a ball therefore build
 * their own ShotController for round. The lock test runs GameCanvas.waitReady on a second thread
 * against signalReady.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a round rests on, on the first hole as the game loads it. */
public class RulesTest {
    static Round round;
    static ShotController ball;

    @BeforeClass
    public static void startRound() throws Exception {
        Game.start();
        Game.startRound(0);
        round = GameCanvas.currentPlayer;
        ball = GameCanvas.currentShot;
    }

    static Vec3 at(int x, int z) {
        Vec3 v = new Vec3();
        // The point lies on the ground, y = 0, with whole x and z turned into fixed point.
        v.set(MathUtil.toFixed(x), 0, MathUtil.toFixed(z));
        return v;
    }

    @Test
    public void terrainIsFoundByTheZoneThatHoldsThePoint() {
        // The tee and the hole are found at the course's own start point and hole sprite position.
        assertEquals(CourseView.typeTee, CourseView.findTerrainType(CourseView.startPoint));
        assertEquals(CourseView.typeHole, CourseView.findTerrainType(CourseView.holeSprite.pos));
        // Hole 1 of the first course is straight down x = 150: fairway, then rough beside it.
        assertEquals(CourseView.typeSand, CourseView.findTerrainType(at(152, 200)));
        assertEquals(CourseView.typeRough, CourseView.findTerrainType(at(185, 200)));
        // At x = 230 no zone holds the point, so the default type comes back.
        assertEquals(CourseView.defaultType, CourseView.findTerrainType(at(230, 200)));
        // A point on a triangle's edge is outside it.
        Quad q = CourseView.terrainZones[0];
        Vec3 corner = Quad.polyPoints[q.index0];
        assertFalse(q.containsPoint(corner.x, corner.z));
    }

    @Test
    public void scoreMessagesAndBonusesFollowStrokesAgainstPar() {
        int par = CourseView.holePar;
        // values[8] is the stroke count the round tests read; here it is set to par, with bunker
        // as the previous terrain and no bonus pending.
        ball.state = 0;
        ball.prevTerrain = CourseView.typeSand;
        round.pendingBonus = 0;
        round.values[8] = par;
        int[] tallies = new int[11];
        // Par scores 50. One under par scores 150 and adds one to scoreBuckets[9].
        assertEquals(50, GameCanvas.tallyScore(tallies, round));
        round.values[8] = par - 1;
        int buckets = round.scoreBuckets[9];
        assertEquals(150, GameCanvas.tallyScore(tallies, round));
        assertEquals(buckets + 1, round.scoreBuckets[9]);
        // A hole in one on this par 4 is three under (1500) and pays 1000 more.
        assertEquals(4, par);
        round.values[8] = 1;
        // The hole in one gets fresh tallies, so earlier counts do not carry over.
        tallies = new int[11];
        ball.terrain = CourseView.typeRough;
        assertEquals(1500 + 1000, GameCanvas.tallyScore(tallies, round));
        // Holing out from a bunker at par or better is a sand save.
        round.values[8] = par;
        ball.prevTerrain = CourseView.typeGreen;
        // At par, the bonus is 75 from a green and 0 from a bunker.
        assertEquals(75, GameCanvas.calcRetreatBonus(round, false));
        ball.prevTerrain = CourseView.typeSand;
        assertEquals(0, GameCanvas.calcRetreatBonus(round, false));
    }

    @Test
    public void aDriveIsMeasuredFromWhereItWasHitToWhereItLies() {
        ball.state = 2;
        ball.terrain = CourseView.typeSand;
        ball.pos.copyFrom(at(152, 200));
        round.values[8] = 1;
        round.targetPoint.copyFrom(CourseView.startPoint);
        // With the ball at (152, 200) after one stroke, values[0] must be the distance from
        // targetPoint, the tee, to the ball.
        round.checkScoreGain();
        assertEquals(GameCanvas.distance(CourseView.startPoint, ball.pos), round.values[0]);
    }

    @Test
    public void theGameThreadWakesWhenTheCanvasIsShownBeforeItWaits() throws Exception {
        final GameCanvas game = GameScreen.gameCanvas;
        // Clearing readyFlag makes waitReady wait.
        GameCanvas.readyFlag = false;
        Thread waiter = new Thread() {
            public void run() {
                game.waitReady();
            }
        };
        // While this thread holds pauseLock, the loop waits until the waiter is BLOCKED.
        // signalReady then runs before the waiter can check the flag, and the waiter must still
        // return within three seconds.
        synchronized (GameCanvas.pauseLock) {
            waiter.start();
            while (waiter.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            // Shown while the waiting thread is held at the lock.
            game.signalReady(true);
        }
        waiter.join(3000);
        // A waiter still alive after the join timeout means the signal was lost.
        assertFalse(waiter.isAlive());
    }

    @Test
    public void penaltiesAddAStrokeUpToTheTenStrokeLimit() {
        Round r = new Round();
        r.values[8] = 8;
        // From 8 strokes the first penalty reaches 9 and returns false. Reaching 10 returns true,
        // and at 10 the count stays 10 and still returns true.
        assertFalse(r.advanceCount());
        assertEquals(9, r.values[8]);
        assertTrue(r.advanceCount());
        assertTrue(r.advanceCount());
        assertEquals(10, r.values[8]);
    }

    @Test
    public void aSlowBallOnTheHoleDropsAndAFastOneRunsOver() {
        ShotController b = new ShotController(round);
        b.pos.copyFrom(CourseView.holeSprite.pos);
        b.savedPos.copyFrom(b.pos);
        // The ball comes from half a unit (2048) before the hole along z at 1.0 per step, and
        // afterwards its state must be 4.
        b.savedPos.z -= 2048;
        b.startPos.copyFrom(b.savedPos);
        b.velocity.set(0, 0, 4096);
        assertTrue(CourseView.holeSprite.isHitBy(b));
        assertEquals(4, b.state);
        // State and target are reset so the same ball can try again at 20.0 per step.
        b.state = 2;
        b.target = null;
        b.velocity.set(0, 0, MathUtil.toFixed(20));
        assertFalse(CourseView.holeSprite.isHitBy(b));
    }

    @Test
    public void anObjectInTheWayStopsTheBall() {
        Tower tree = CourseView.sprites[0];
        ShotController b = new ShotController(round);
        b.pos.copyFrom(tree.pos);
        b.savedPos.copyFrom(tree.pos);
        b.savedPos.z -= 4096;
        // hitBoxes is cleared on the course's own first sprite, so the change lasts for the rest
        // of the class.
        tree.hitBoxes = null;
        assertTrue(tree.isHitBy(b));
        // A ball over the object's height passes.
        b.target = null;
        // Both positions sit one unit above maxRange.
        b.pos.y = tree.maxRange + 1;
        b.savedPos.y = tree.maxRange + 1;
        assertFalse(tree.isHitBy(b));
    }

    @Test
    public void theClubIsChosenByDistanceAndThePutterOnTheGreen() {
        ball.terrain = CourseView.typeTee;
        // From the tee, 287 gives level 12 and 135 gives level 0. On typeHole terrain, level 13
        // comes back whatever the distance.
        round.chooseLevel(287);
        assertEquals(12, round.level);
        round.chooseLevel(135);
        assertEquals(0, round.level);
        // The putter's own distance is never picked off the green.
        round.chooseLevel(20);
        assertEquals(9, round.level);
        ball.terrain = CourseView.typeHole;
        round.chooseLevel(150);
        assertEquals(13, round.level);
    }
}
