package unnamed;

/** Indicates the bounds of a trackable area. */
public final class ViewBox {
	public Node node; // target node
	public short startX; // start area corner
	public short startY;
	public short endX; // end area corner
	public short endY;
	/**
	 * Every new box starts with mode 7 unless it is reassigned.
	 */
	public byte mode = 7;
}
