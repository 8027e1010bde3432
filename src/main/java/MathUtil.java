/**
 * 12-bit fixed-point maths: 4096 is 1.0. Angles are whole degrees; sinTable holds the quarter
 * wave, sin 0..90 degrees in fixed point, and is filled from sintable.bin at start-up.
 */
final class MathUtil {
	/**
	 * sin reads sinTable only at indexes 0 to 90, so the table needs at least 91 entries. Until it
	 * is assigned, the field is null and sin and cos throw NullPointerException.
	 */
	static int[] sinTable;

	static final int toFixed(int n) {
		// Shifting left by 12 multiplies by 4096, so 3 gives 12288. Whole numbers of 524288 or
		// more, or below -524288, overflow an int.
		return n << 12;
	}

	/**
	 * The whole part, rounded toward minus infinity: 5.9 gives 5.
	 */
	static final int fromFixed(int v) {
		// The arithmetic shift floors negative values too, so -0.5 (-2048) gives -1, not 0.
		return v >> 12;
	}

	/**
	 * The nearest whole number, as shown to the player: 5.5 gives 6.
	 */
	static final int toDisplayScore(int v) {
		// Adding half of 4096 before flooring rounds halves upward. 5.5 (22528) becomes 24576 and
		// gives 6, while -5.5 (-22528) becomes -20480 and gives -5.
		return (v + 2048) >> 12;
	}

	/**
	 * Products go through a long, so 100.0 times 100.0 does not overflow.
	 */
	static final int multiply(int a, int b) {
		// The raw product carries 24 fraction bits and the shift drops 12 of them, flooring. 3.0
		// times 0.5 is 12288 * 2048 = 25165824, which gives 6144, or 1.5.
		return (int) (((long) a * b) >> 12);
	}

	/**
	 * A zero divisor gives 0 instead of throwing.
	 */
	static final int divide(int a, int b) {
		if (b == 0)
			return 0;
		// The dividend is shifted first so the quotient keeps 12 fraction bits, and long division
		// truncates toward zero. -3.0 / 2.0 is -50331648 / 8192 = -6144.
		return (int) (((long) a << 12) / b);
	}

	/**
	 * The fixed-point root of v equals the whole root of v * 4096. The double estimate is nudged
	 * by the two loops to the largest r with r * r <= n. For 2.0, n is 33554432, and 5792 squared
	 * (33547264) fits while 5793 squared does not, so the result is 5792.
	 */
	static final int sqrt(int v) {
		if (v <= 0)
			return 0;
		long n = (long) v << 12;
		long r = (long) Math.sqrt(n);
		while (r * r > n)
			r--;
		while ((r + 1) * (r + 1) <= n)
			r++;
		return (int) r;
	}

	static final int abs(int v) {
		return v < 0 ? -v : v;
	}

	static final int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Wraps any whole degree into 0..359: -30 gives 330, 400 gives 40.
	 */
	static final int toAngle(int degrees) {
		// Java's % keeps the dividend's sign, so -30 % 360 is -30 and needs the add. -720 gives 0.
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	static final int sin(int degrees) {
		// The angle is folded into the first quadrant by symmetry. 150 reads sinTable[30], 210
		// reads -sinTable[30], and 330 reads -sinTable[30].
		int a = toAngle(degrees);
		if (a <= 90)
			return sinTable[a];
		if (a <= 180)
			return sinTable[180 - a];
		if (a <= 270)
			return -sinTable[a - 180];
		return -sinTable[360 - a];
	}

	static final int cos(int degrees) {
		// Wrapping before adding 90 keeps the sum from overflowing near Integer.MAX_VALUE. For
		// example, cos(540) becomes sin(270), which is -sinTable[90].
		return sin(toAngle(degrees) + 90);
	}

	/**
	 * One decimal, rounded to the nearest tenth: 5.5 in fixed point gives "5.5", -0.25 gives
	 * "-0.3". Only one decimal is written, whatever decimals asks for.
	 */
	static final String formatFixed(int v, int decimals) {
		// Rounding is done on the magnitude, so halves round away from zero on both sides. 5.5
		// gives (225280 + 2048) >> 12 = 55 tenths, and -0.25 gives 3 tenths with the sign added
		// back.
		long tenths = ((long) abs(v) * 10 + 2048) >> 12;
		String s = (tenths / 10) + "." + (tenths % 10);
		// The sign is dropped when the rounded value is zero, so tiny negatives print "0.0" rather
		// than "-0.0".
		return v < 0 && tenths != 0 ? "-" + s : s;
	}

	/**
	 * Squared distance, in fixed point, from point p to the segment a-b, all on the x/z plane.
	 */
	static final int segmentDistance(int px, int pz, int ax, int az, int bx, int bz) {
		// The differences are longs so that their squares, which carry 24 fraction bits, cannot
		// overflow.
		long dx = bx - ax;
		long dz = bz - az;
		long len = dx * dx + dz * dz;
		long cx = ax;
		long cz = az;
		// When a and b coincide, len is 0 and the nearest point stays at a. A t of 0 or less also
		// leaves it at a.
		if (len > 0) {
			// The projection's fraction along the segment is taken in double, since its
			// numerator and len are both squares of fixed-point lengths.
			double t = ((double) (px - ax) * dx + (double) (pz - az) * dz) / len;
			if (t >= 1) {
				cx = bx;
				cz = bz;
			} else if (t > 0) {
				cx = ax + (long) (dx * t);
				cz = az + (long) (dz * t);
			}
		}
		long ex = px - cx;
		long ez = pz - cz;
		// The shift brings the 24-bit square back to fixed point, and values too large are clamped
		// to Integer.MAX_VALUE. For p (13, 4) and segment (0, 0)-(10, 0), t is 1.3, so c is b;
		// then 3.0 and 4.0 give 419430400 >> 12 = 102400, which is 25.0.
		return (int) Math.min((ex * ex + ez * ez) >> 12, Integer.MAX_VALUE);
	}
}
