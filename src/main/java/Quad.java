/*
 * Clips, projects and draws one triangle of a 3D mesh, given as three indices into shared static
 * point arrays. For each frame, clipToBounds copies the points from sourcePoints and clips them
 * against the plane z = 4096, which leaves 0, 3 or 4 vertices. emitSorted then projects them
 * through the Camera and orders a four-vertex result so it splits into triangles 0-1-2 and 0-2-3.
 * drawFaces culls each triangle by its screen bounding box and scan-fills it with fillRect.
 * containsPoint is a separate 2D test in the x/z plane of polyPoints.
 */
import javax.microedition.lcdui.Graphics;

public final class Quad {
	/**
	 * A single shared temporary used by clipToBounds for swaps.
	 */
	static Vec3 scratch = new Vec3();
	int minX, minY, maxX, maxY;

	/**
	 * These are working copies of the points. Only the first vertexCount entries are valid after
	 * clipToBounds.
	 */
	Vec3[] vertices = new Vec3[4];
	int vertexCount;
	int depth;

	// Indices into the static point arrays.
	int index0, index1, index2;

	static Vec3[] polyPoints;
	static Vec3[] sourcePoints;

	Quad() {
		for (int i = 0; i < 4; i++) {
			vertices[i] = new Vec3();
		}
	}

	/**
	 * Projects each vertex in place. For a quad, vertex 0 becomes the left one of slots 0 and 3,
	 * and the sign of the cross product of vertices 2, 0 and 1 decides whether slots 1 and 2 swap.
	 * Ties fall back to comparing x, then y.
	 */
	final void emitSorted(Camera camera) {
		Vec3[] dest = this.vertices;
		for (int i = 0; i < vertexCount; i++) {
			camera.project(dest[i]);
		}
		if (vertexCount == 4) {
			if (dest[0].x > dest[3].x) {
				Vec3 t = dest[0];
				dest[0] = dest[3];
				dest[3] = t;
			}
			int cp;
			boolean control;
			if (dest[0].x != dest[1].x && dest[0].x != dest[2].x) {
				cp = cross(
						dest[2].x,
						dest[2].y,
						dest[0].x,
						dest[0].y,
						dest[1].x,
						dest[1].y);
				if (cp < 0)
					control = dest[0].x > dest[1].x;
				else if (cp > 0)
					control = dest[0].x < dest[1].x;
				else
					control = dest[2].y > dest[1].y;
			} else if (dest[2].x != dest[1].x)
				control = dest[2].x < dest[1].x;
			else
				control = dest[2].y > dest[1].y;
			if (control) {
				Vec3 t = dest[1];
				dest[1] = dest[2];
				dest[2] = t;
			}
		}
	}

	/**
	 * A vertex with z >= 4096 counts as in front. With all three in front or none, vertexCount is
	 * 3 or 0 and nothing is clipped. With one in front, the other two are moved onto the plane,
	 * leaving a triangle. With two in front, the vertex behind is replaced by two plane points,
	 * stored in its slot and in v3, giving a quad.
	 */
	final void clipToBounds(Camera camera) {
		Vec3[] source = sourcePoints;
		Vec3[] dest = this.vertices;
		Vec3 v0 = dest[0];
		Vec3 v1 = dest[1];
		Vec3 v2 = dest[2];
		Vec3 v3 = dest[3];
		v0.copyFrom(source[index0]);
		v1.copyFrom(source[index1]);
		v2.copyFrom(source[index2]);

		int z0 = v0.z;
		int z1 = v1.z;
		int z2 = v2.z;
		int inCount = 0;
		if (z0 >= 4096)
			inCount++;
		if (z1 >= 4096)
			inCount++;
		if (z2 >= 4096)
			inCount++;
		if (inCount == 3
				|| inCount == 0) {
			vertexCount = inCount;
			return;
		}
		Vec3 pivot, other0, other1, out0, out1;

		int idx = 0;
		if (inCount == 1) {
			// pivot is the only vertex in front of the clip plane
			if (z0 >= 4096) {
				pivot = v0;
				other0 = v1;
				other1 = v2;
			} else if (z1 >= 4096) {
				pivot = v1;
				other0 = v0;
				other1 = v2;
			} else {
				pivot = v2;
				other0 = v1;
				other1 = v0;
			}
			vertexCount = 3;
			out0 = other0;
			out1 = other1;
		} else {
			// pivot is the only vertex behind the clip plane
			if (z0 < 4096) {
				idx = 0;
				pivot = v0;
				other0 = v1;
				other1 = v2;
			} else if (z1 < 4096) {
				idx = 1;
				pivot = v1;
				other0 = v0;
				other1 = v2;
			} else {
				idx = 2;
				pivot = v2;
				other0 = v1;
				other1 = v0;
			}
			vertexCount = 4;
			out0 = pivot;
			out1 = v3;
		}
		int dz = (pivot.z - other0.z);
		// Interpolates x along the edge to where it meets z = 4096. Both factors are shifted right
		// by 6 before multiplying to keep the product within int range.
		int clipX0 = other0.x
				- MathUtil.divide(
						((pivot.x - other0.x >> 6) * (other0.z - 4096 >> 6)),
						dz);
		int clipY0 = other0.y;

		dz = (pivot.z - other1.z);
		int clipX1 = other1.x
				- MathUtil.divide(
						((pivot.x - other1.x >> 6) * (other1.z - 4096 >> 6)),
						dz);
		int clipY1 = other1.y;

		out0.x = clipX0;
		out0.y = clipY0;
		out0.z = 4096;
		out1.x = clipX1;
		out1.y = clipY1;
		out1.z = 4096;

		// Swaps the slot that held the clipped vertex into slot 0.
		if (idx != 0) {
			Vec3 t = scratch;
			t.copyFrom(dest[idx]);
			dest[idx].copyFrom(dest[0]);
			dest[0].copyFrom(t);
		}
	}

	/**
	 * Computes the screen bounding box, which drawFaces and fillTriangle also rely on. With a
	 * count of 4 it skips vertex 1, so the box covers the second triangle, 0-2-3. Returns false
	 * only when the box lies wholly off the camera's width by height area.
	 */
	final boolean isVisible(Camera camera, int count) {
		this.minY = Integer.MAX_VALUE;
		this.minX = Integer.MAX_VALUE;
		this.maxY = Integer.MIN_VALUE;
		this.maxX = Integer.MIN_VALUE;

		for (int i = 0; i < count; i++) {
			if (count == 4 && (i == 1))
				continue;
			Vec3 v = vertices[i];
			if (v.x < this.minX)
				this.minX = v.x;
			if (v.x > this.maxX)
				this.maxX = v.x;
			if (v.y < this.minY)
				this.minY = v.y;
			if (v.y > this.maxY)
				this.maxY = v.y;
		}
		if (this.maxX <= 0 || minX >= camera.width || maxY <= 0 || minY >= camera.height)
			return false;

		return true;
	}

	/**
	 * Treats each point's x and z as 2D coordinates. The point is inside when all three edge cross
	 * products have the same sign. A zero means the point lies on an edge line and gives false.
	 */
	final boolean containsPoint(int pointX, int pointY) {
		Vec3 v0 = polyPoints[index0];
		int x0 = v0.x;
		int y0 = v0.z;

		Vec3 v1 = polyPoints[index1];
		int x1 = v1.x;
		int y1 = v1.z;

		int cross1 = ((pointY - y0) >> 6) * ((x1 - x0) >> 6)
				- ((pointX - x0) >> 6) * ((y1 - y0) >> 6);
		if (cross1 == 0) {
			return false;
		}
		Vec3 v2 = polyPoints[index2];
		int x2 = v2.x;
		int y2 = v2.z;

		int cross2 = ((pointY - y1) >> 6) * ((x2 - x1) >> 6)
				- ((pointX - x1) >> 6) * ((y2 - y1) >> 6);
		if (cross2 == 0) {
			return false;
		}
		if ((cross1 < 0 && cross2 < 0) || (cross1 > 0 && cross2 > 0)) {
			int cross3 = ((pointY - y2) >> 6) * ((x0 - x2) >> 6)
					- ((pointX - x2) >> 6) * ((y0 - y2) >> 6);
			if (cross3 == 0) {
				return false;
			}
			return (cross2 < 0 && cross3 < 0)
					|| (cross2 > 0 && cross3 > 0);
		}

		return false;
	}

	/**
	 * p2 and p3 are swapped so that p2 is the one with the smaller x. As a result, the sign does
	 * not depend on the order in which those two points are passed.
	 */
	static final int cross(
			int p1x, int p1y,
			int p2x, int p2y,
			int p3x, int p3y) {
		if (p2x > p3x) {
			int t = p2x;
			p2x = p3x;
			p3x = t;
			t = p2y;
			p2y = p3y;
			p3y = t;
		}
		return (p2y - p1y) * (p3x - p2x)
				- (p2x - p1x) * (p3y - p2y);
	}

	final void drawFaces(Graphics g, Camera cam) {
		if (vertexCount < 3)
			return;
		Vec3[] src = vertices;
		if (isVisible(cam, 3))
			fillTriangle(g, cam.width, cam.height, src[0], src[1], src[2]);
		if (vertexCount == 4 && isVisible(cam, 4))
			fillTriangle(g, cam.width, cam.height, src[0], src[2], src[3]);
	}

	private final void fillTriangle(Graphics g, int width, int height, Vec3 p0, Vec3 p1, Vec3 p2) {
		Vec3 v0, v1, v2;
		if (p0.y < p1.y) {
			v0 = p0;
			v1 = p1;
		} else {
			v0 = p1;
			v1 = p0;
		}
		if (p2.y < v0.y) {
			v2 = v1;
			v1 = v0;
			v0 = p2;
		} else if (p2.y < v1.y) {
			v2 = v1;
			v1 = p2;
		} else {
			v2 = p2;
		}

		// A flat triangle becomes one horizontal line across the box that isVisible computed.
		if (v0.y == v2.y) {
			g.drawLine(minX, v0.y, maxX, v0.y);
			return;
		}

		int runStart = 0;
		int runEnd = 0;
		int runY = 0;
		int runHeight = 0;

		int x0 = v0.x;
		int y0 = v0.y;
		int x1 = v1.x;
		int y1 = v1.y;
		int x2 = v2.x;
		int y2 = v2.y;

		int dy02 = y2 - y0;
		int dy12 = y2 - y1;
		int dy01 = y1 - y0;
		int dx02 = x2 - x0;
		int dx12 = x2 - x1;
		int dx01 = x1 - x0;

		// Each row gives a span between the long edge 0-2 and the short edges. Every divisor is
		// non-zero where it is used: dy02 because the triangle is not flat, dy01 only when y < y1,
		// and dy12 only when y2 != y1.
		for (
				int y = y0;
				y <= y2 && y < height;
				y++) {
			if (y < 0) {
				// Rows above the screen jump y to -1 so the loop resumes at row 0.
				y = -1;
				continue;
			}
			int lx = x0 + ((y - y0) * dx02) / dy02;

			int sx;
			if (y < y1)
				sx = x0 + ((y - y0) * dx01) / dy01;
			else if (y2 == y1)
				sx = x1;
			else
				sx = x1 + ((y - y1) * dx12) / dy12;
			if (lx > sx) {
				int t = lx;
				lx = sx;
				sx = t;
			}
			if (sx <= 0 || lx >= width)
				continue;
			if (lx < 0)
				lx = 0;
			if (sx >= width)
				sx = width - 1;
			// Merge identical spans on consecutive rows into one rectangle
			if (lx == runStart && sx == runEnd) {
				runHeight++;
				continue;
			}
			// Flushes the run that just ended. The first flush has runHeight 0 and draws nothing
			// visible.
			g.fillRect(runStart, runY, runEnd - runStart + 1, runHeight);
			runHeight = 1;
			runStart = lx;
			runEnd = sx;
			runY = y;
		}
		// Draws the run still open when the loop ends.
		g.fillRect(runStart, runY, runEnd - runStart + 1, runHeight);
		return;
	}
}
