/**
 * The play field: the map is drawn from viewOffsetY down over height pixels of the 240x320 screen.
 */
public final class Viewport {

	public static int height = 320;
}
