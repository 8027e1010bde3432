/**
 * Holds five stats, a position and an array of PlayerData parts.
 */
public final class Model {
	int[] stats = new int[5];
	Vec3 position = new Vec3();
	PlayerData[] parts;
}
