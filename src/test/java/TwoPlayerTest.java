import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: hot seat for two; the player farthest from the hole plays, drawn with red.dat. */
public class TwoPlayerTest {
    @BeforeClass
    public static void startRound() throws Exception {
        Game.start();
        Game.startRound(1);
    }

    @Test
    public void theFarthestPlayerPlaysNextAndTheSecondWearsRed() throws Exception {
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
        GameScreen.optionsScreen.selectNextUnit();
        assertSame(GameCanvas.units[1], GameCanvas.selectedUnit);
        assertSame(GameCanvas.units[1].player, CourseView.playerBall);
    }
}
