package unnamed;

/**
 * A node placed in a LayoutGroup: the group's offsets plus this box's, on the axes that the bits
 * of mode pick (1 x, 2 y, 4 z; z is added to y).
 */
public final class ViewBox {
	public Node node;
	public short lastX;
	public short offsetX;
	public short offsetY;
	public short offsetZ;
	/**
	 * Every new box starts with mode 7 unless it is reassigned.
	 */
	public byte mode = 7;
}
