import javax.microedition.lcdui.Image;

/**
 * A named set of frame images with hit boxes per frame, plus the marker colour, range and
 * maxRange read from the sprite file.
 */
final class Frames {
	String name;
	Image[] frames;
	int[][][] frameHitBoxes;
	int markerColor;
	int range;
	int maxRange;
}
