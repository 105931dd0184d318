package unnamed;

/**
 * The pen that NodeTree.traverse moves over the screen, and the frame time in 16.16 seconds.
 */
public final class Point {
	public int x;
	public int y;
	public int delta;
}
