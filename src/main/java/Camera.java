/**
 * Turns world points into screen points: toCamera subtracts cameraPos, rotates by rotMatrix and
 * pushes z forward by offsetZ, then project or projectTo scale x and y by 256/z around the screen
 * centre, flipping y so that larger values go up the screen. Angles are whole degrees, and each of
 * the three angle methods rebuilds both matrices, so a field such as roll changed directly takes
 * effect only after updateMatrices runs. Points at z of zero or less are left unprojected.
 */
final class Camera {
	Vec3 cameraPos;
	int yaw;
	int pitch;
	int roll;
	int offsetZ;
	int[][] rotMatrix;
	int[][] invMatrix;
	int width;
	int centerX;
	int height;
	int centerY;
	int fov;
	int distance;

	Camera(int width, int height, int offsetZ, int fov, int distance) {
		this.width = width;
		this.height = height;
		centerX = width / 2;
		centerY = height / 2;
		this.offsetZ = offsetZ;
		cameraPos = new Vec3();
		rotMatrix = new int[3][3];
		invMatrix = new int[3][3];
		this.fov = fov;
		this.distance = distance;
		updateMatrices();
	}

	final void setPitch(int pitch) {
		this.pitch = pitch;
		updateMatrices();
	}

	final void rotatePitch(int delta) {
		pitch += delta;
		// Adding 360 before the remainder keeps pitch in 0..359 for any delta down to -360, e.g.
		// 10 - 30 = -20 becomes 340.
		if (pitch < 0) {
			pitch += 360;
		}
		pitch %= 360;
		updateMatrices();
	}

	final void rotateYaw(int delta) {
		// With no negative correction yaw can end up negative, e.g. 0 - 30 stays -30, since Java's
		// % keeps the sign of the dividend.
		yaw += delta;
		yaw %= 360;
		updateMatrices();
	}

	final int scaleByDepth(Vec3 p, int v) {
		if (p.z > 0) {
			return MathUtil.divide(v * 256, p.z);
		}
		return 0;
	}

	final void toCamera(Vec3 world, Vec3 out) {
		out.copyFrom(world);
		out.subtract(cameraPos);
		out.transform(rotMatrix);
		out.z += offsetZ;
	}

	final void toCameraInPlace(Vec3 p) {
		p.subtract(cameraPos);
		p.transform(rotMatrix);
		p.z += offsetZ;
	}

	final void project(Vec3 p) {
		if (p.z > 0) {
			// Example: centerX 120, x 512, z 1024 gives 120 + 512*256/1024 = 248.
			p.x = centerX + p.x * 256 / p.z;
			p.y = centerY - p.y * 256 / p.z;
		}
	}

	final void projectTo(Vec3 src, Vec3 dst) {
		dst.copyFrom(src);
		if (dst.z > 0) {
			dst.x = centerX + dst.x * 256 / dst.z;
			dst.y = centerY - dst.y * 256 / dst.z;
		}
	}

	final void updateMatrices() {
		// rotMatrix uses the negated angles and invMatrix the plain ones; both come from the same
		// formula in buildMatrix.
		buildMatrix(rotMatrix, -1);
		buildMatrix(invMatrix, 1);
	}

	final void buildMatrix(int[][] m, int sign) {
		int yawAngle;
		int cosYaw = MathUtil.cos(yawAngle = MathUtil.toAngle(sign * yaw));
		int sinYaw = MathUtil.sin(yawAngle);
		int pitchAngle;
		int cosPitch = MathUtil.cos(pitchAngle = MathUtil.toAngle(sign * pitch));
		int sinPitch = MathUtil.sin(pitchAngle);
		int rollAngle;
		int cosRoll = MathUtil.cos(rollAngle = MathUtil.toAngle(sign * roll));
		int sinRoll = MathUtil.sin(rollAngle);
		int sinYawSinPitch = MathUtil.multiply(sinYaw, sinPitch);
		int cosYawSinPitch = MathUtil.multiply(cosYaw, sinPitch);
		m[0][0] = MathUtil.multiply(cosPitch, cosRoll);
		m[0][1] = MathUtil.multiply(cosPitch, sinRoll);
		m[0][2] = -sinPitch;
		m[1][0] = MathUtil.multiply(sinYawSinPitch, cosRoll)
				- MathUtil.multiply(cosYaw, sinRoll);
		m[1][1] = MathUtil.multiply(sinYawSinPitch, sinRoll)
				+ MathUtil.multiply(cosYaw, cosRoll);
		m[1][2] = MathUtil.multiply(sinYaw, cosPitch);
		m[2][0] = MathUtil.multiply(cosYawSinPitch, cosRoll)
				+ MathUtil.multiply(sinYaw, sinRoll);
		m[2][1] = MathUtil.multiply(cosYawSinPitch, sinRoll)
				- MathUtil.multiply(sinYaw, cosRoll);
		m[2][2] = MathUtil.multiply(cosYaw, cosPitch);
	}
}
