/*
 * Calls MathUtil's arithmetic directly and checks results as raw fixed-point ints, where 4096 is
 * 1.0. sin and cos are left out because they read sinTable. The clipping test instead builds a
 * Quad from three points made by RulesTest.at and reads the cut vertices.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fixed-point rules the game rests on: 4096 is 1.0, angles are whole degrees. */
public class MathUtilTest {
    @Test
    public void anglesWrapIntoOneTurn() {
        assertEquals(330, MathUtil.toAngle(-30));
        assertEquals(40, MathUtil.toAngle(400));
        assertEquals(0, MathUtil.toAngle(-720));
    }

    @Test
    public void productsAndQuotientsKeepTwelveFractionBits() {
        // 3.0 times 0.5 is 1.5, which is 6144.
        assertEquals(6144, MathUtil.multiply(4096 * 3, 2048));
        // 200.0 squared does not overflow an int on the way.
        assertEquals(MathUtil.toFixed(40000), MathUtil.multiply(MathUtil.toFixed(200), MathUtil.toFixed(200)));
        // -3.0 divided by 2.0 is -1.5.
        assertEquals(-6144, MathUtil.divide(-4096 * 3, 8192));
        // 30000.0 is 122880000, and shifted by 12 it needs a long.
        assertEquals(MathUtil.toFixed(300), MathUtil.divide(MathUtil.toFixed(30000), MathUtil.toFixed(100)));
        assertEquals(0, MathUtil.divide(4096, 0));
    }

    @Test
    public void squareRootTakesAndGivesFixedPoint() {
        assertEquals(MathUtil.toFixed(3), MathUtil.sqrt(MathUtil.toFixed(9)));
        // The square root of 2 is about 1.41421; times 4096 that is about 5792.6, floored to 5792.
        assertEquals(5792, MathUtil.sqrt(MathUtil.toFixed(2)));
        assertEquals(0, MathUtil.sqrt(-4096));
    }

    @Test
    public void oneDecimalText() {
        assertEquals("5.5", MathUtil.formatFixed(5 * 4096 + 2048, 1));
        // 100 is about 0.024, which rounds to 0.0.
        assertEquals("0.0", MathUtil.formatFixed(100, 1));
        // The magnitude gives (61440 + 2048) >> 12 = 15 tenths, and the sign is then put back.
        assertEquals("-1.5", MathUtil.formatFixed(-(4096 + 2048), 1));
        assertEquals("270.0", MathUtil.formatFixed(270 * 4096, 1));
    }

    @Test
    public void aTriangleIsCutWhereItsEdgesCrossTheNearPlane() {
        // One corner behind the plane z = 1.0, two at z = 2.0: the cut is halfway along each edge.
        Quad.sourcePoints = new Vec3[] {RulesTest.at(0, 0), RulesTest.at(2, 2), RulesTest.at(-2, 2)};
        // Quad.sourcePoints is static, so anything else reading it sees these three points.
        Quad q = new Quad();
        q.index0 = 0;
        q.index1 = 1;
        q.index2 = 2;
        q.clipToBounds(null);
        // Cutting off one corner leaves four vertices. The first lies on edge 0-1 at (1.0, 1.0)
        // and the last on edge 2-0 at x = -1.0.
        assertEquals(4, q.vertexCount);
        assertEquals(4096, q.vertices[0].x);
        assertEquals(4096, q.vertices[0].z);
        assertEquals(-4096, q.vertices[3].x);
    }

    @Test
    public void segmentDistanceIsSquaredInFixedPoint() {
        int one = 4096;
        // Beside the middle of the segment, 2.0 away: 4.0 squared.
        assertEquals(4 * one, MathUtil.segmentDistance(5 * one, 2 * one, 0, 0, 10 * one, 0));
        // Past its end the nearer end point counts: (3, 4) away gives 25.0.
        assertEquals(25 * one, MathUtil.segmentDistance(13 * one, 4 * one, 0, 0, 10 * one, 0));
    }
}
