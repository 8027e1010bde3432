/**
 * Integer 3D vector whose methods change it in place; dot, length, normalize and multiplyFixed go
 * through MathUtil, while scale and divide use plain int arithmetic.
 */
public final class Vec3 {
	int x;
	int y;
	int z;

	Vec3() {
	}

	final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	final void copyFrom(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	static final int dot(Vec3 a, Vec3 b) {
		return MathUtil.multiply(a.x, b.x) + MathUtil.multiply(a.y, b.y)
				+ MathUtil.multiply(a.z, b.z);
	}

	final int length() {
		return MathUtil.sqrt(dot(this, this));
	}

	final int lengthSquared() {
		return dot(this, this);
	}

	final void normalize() {
		int len;
		try {
			// If length throws, 4096 is used as the divisor instead.
			len = length();
		} catch (Exception ex) {
			len = 4096;
		}
		x = MathUtil.divide(x, len);
		y = MathUtil.divide(y, len);
		z = MathUtil.divide(z, len);
	}

	final void subtract(Vec3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	final void scale(int factor) {
		x *= factor;
		y *= factor;
		z *= factor;
	}

	final void transform(int[][] m) {
		// Both sides drop 6 bits, so each product is about m*v/4096: an entry of 4096 passes a
		// coordinate through, less its low 6 bits. nx and ny wait in locals so z is computed from
		// the original x and y.
		x >>= 6;
		y >>= 6;
		z >>= 6;
		int nx = (m[0][0] >> 6) * x + (m[0][1] >> 6) * y
				+ (m[0][2] >> 6) * z;
		int ny = (m[1][0] >> 6) * x + (m[1][1] >> 6) * y
				+ (m[1][2] >> 6) * z;
		z = (m[2][0] >> 6) * x + (m[2][1] >> 6) * y
				+ (m[2][2] >> 6) * z;
		x = nx;
		y = ny;
	}

	final void divide(int divisor) {
		x /= divisor;
		y /= divisor;
		z /= divisor;
	}

	final void multiplyFixed(int factor) {
		x = MathUtil.multiply(x, factor);
		y = MathUtil.multiply(y, factor);
		z = MathUtil.multiply(z, factor);
	}
}
