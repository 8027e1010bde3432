import javax.microedition.lcdui.Image;

/**
 * A named set of frame images with hit boxes per frame, plus speed, energy and delay values.
 */
final class Frames {
	String name;
	Image[] frames;
	int[][][] frameHitBoxes;
	int speed;
	int energy;
	int delay;
}
