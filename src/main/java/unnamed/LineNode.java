/*
 * Draws a line from the node position by signed offsets. Negative offsets move the bounds origin
 * and abs() gives the size, so a width of -10 gives offsetX -10 and width 10, still covering the
 * line.
 */
package unnamed;

public final class LineNode extends Node
{
	private int color;
	private short width;
	public short height;

	public final void paint(GameHost renderer)
	{
		Point offset = renderer.getPosition();
		renderer.drawLine(offset.x, offset.y, offset.x + width, offset.y + height, color);
	}

	public final short getOffsetX()
	{
		if (this.width < 0)
			return this.width;
		else
			return 0;
	}

	public final short getOffsetY()
	{
		if (this.height < 0)
			return this.height;
		else
			return 0;
	}

	public final short getWidth()
	{
		return (short)Math.abs(this.width);
	}

	public final short getHeight()
	{
		return (short)Math.abs(this.height);
	}

	public final void setBounds(short dx, short dy, int color)
	{
		this.width = dx;
		this.height = dy;
		this.color = color;
	}
}
