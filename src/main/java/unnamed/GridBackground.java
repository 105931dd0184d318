/*
 * Paints a fixed 217 by 79 panel clipped to its own area, then restores the previous clip. It
 * draws alternating stripes, a static grid with 23-pixel spacing, some fixed lines and a circle
 * that blinks, then a second grid shifted by a fixed-point scroll offset. Each paint advances the
 * scroll offset and blink timer by the frame delta, so the animation depends on how often paint is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridBackground extends Node
{
	private int blinkTimer;
	private int scrollOffset = 0;
	
	public final void paint(GameHost host)
	{
		Graphics g = (Graphics) host.getService("midp_graphics");
		Point pos = host.getPosition();
		// Kept so the same four packed values can be passed back to setClip once drawing is done.
		long clip = host.getClip();
		int xPos = pos.x, yPos = pos.y, lineX = pos.x;
		// The clip matches getWidth and getHeight.
		host.setClip(xPos, yPos, 217, 79);
		g.setColor(-13877197);

		int i;
		// Forty even rows and thirty-nine odd rows, in two colours, fill rows 0 to 78.
		for (i = 0; i != 40; ++i)
		{
			g.drawLine(xPos, yPos, xPos + 217, yPos);
			yPos += 2;
		}

		int lineOffset = pos.y + 1;
		g.setColor(-12955070);

		for (i = 0; i != 39; ++i)
		{
			g.drawLine(xPos, lineOffset, xPos + 217, lineOffset);
			lineOffset += 2;
		}

		int lineY = pos.y;
		g.setColor(-11833000);

		for (i = 0; i != 3; ++i)
		{
			lineY += 23;
			g.drawLine(lineX, lineY, lineX + 217 - 1, lineY);
		}

		lineY = pos.y;
		short height = 79;

		for (i = 0; i != 8; ++i)
		{
			lineX += 23;
			g.drawLine(lineX, lineY, lineX, lineY + height - 1);
		}

		lineX = pos.x;
		lineY = pos.y;
		g.drawLine(lineX + 37, lineY + 18, lineX + 46, lineY + 8);
		g.drawLine(lineX + 47, lineY + 8, lineX + 90, lineY + 8);

		// The circle shows while the integer quotient of blinkTimer by 40960 is even, so it
		// toggles every 40960 units of delta.
		if ((this.blinkTimer / 40960 & 1) == 0)
		{
			g.drawArc(lineX + 13, lineY + 5, 30, 30, 0, 360);
		}

		// scrolling grid, offset by the integer part of the fixed-point scroll value
		lineOffset = GameUtil.fixedToShort(this.scrollOffset);
		lineX = pos.x;
		lineY = pos.y + lineOffset;
		g.setColor(-11833000);

		// Drawing one line more than the static grid in each direction keeps the area covered when
		// the grid shifts by up to one cell; the clip trims the overflow.
		for (i = 0; i != 4; ++i)
		{
			g.drawLine(lineX, lineY, lineX + 217 - 1, lineY);
			lineY += 23;
		}

		lineY = pos.y;
		lineX = pos.x + lineOffset;
		height = 79;

		for (i = 0; i != 9; ++i)
		{
			g.drawLine(lineX, lineY, lineX, lineY + height - 1);
			lineX += 23;
		}

		this.scrollOffset += GameUtil.multiplyFixed(589824, pos.delta);

		// 1507328 is 23 << 16, one grid spacing. Subtracting it rather than zeroing keeps the
		// remainder, for example 1600000 becomes 92672.
		if (this.scrollOffset > 1507328)
		{
			this.scrollOffset = 0 + this.scrollOffset - 1507328;
		}

		this.blinkTimer += pos.delta;
		// restore the four packed 16-bit values read at the start
		host.setClip((short) (clip >>> 48), (short) (clip >> 32 & 65535L), (short) (clip >> 16 & 65535L), (short) (clip & 65535L));
	}

	public final short getOffsetX()
	{
		return 0;
	}

	public final short getOffsetY()
	{
		return 0;
	}

	public final short getWidth()
	{
		return (short) 217;
	}

	public final short getHeight()
	{
		return (short) 79;
	}
}
