/*
 * Scrolling viewport that moves a 16.16 fixed-point position so a target node, or a fixed target
 * point, stays inside a focus rectangle. Each paint measures how far the target lies outside that
 * rectangle. It then moves toward it by snapping or easing, clamps the position to the map, and
 * passes the integer position to the child ClippedView. configure sets the sizes and turns
 * following on. setPosition jumps straight to a clamped position.
 */
package unnamed;

public final class ViewportFollower extends NodeContainer
{
	private ClippedView scroller = new ClippedView();

	private Node target;
	/**
	 * Used as the numerator of a factor divided by the total overflow distance.
	 */
	private int easingStrength;
	// 16.16 fixed-point scroll position
	private int posX, posY;
	private short viewWidth, viewHeight;
	private short minX, minY;
	private short mapWidth, mapHeight;
	/**
	 * The focus rectangle is in view coordinates; the target's left and top are kept from focusX
	 * up to, but not including, focusX + focusWidth.
	 */
	private short focusX, focusY;
	private short focusWidth, focusHeight;
	private short targetX, targetY;
	private boolean active;
	/**
	 * 0 means no following and 3 means snap. 1 and 2 ease; any other nonzero value gives a zero
	 * step, because the switch has no default.
	 */
	private byte easingMode;

	public ViewportFollower()
	{
		this.addChild(this.scroller);
		this.posY = 0;
		this.posX = 0;
		this.visible = true;
	}

	public final void paint(GameHost gameContext)
	{
		if (this.active)
		{
			int delta = gameContext.getPosition().delta;

			if (this.easingMode != 0)
			{
				if (this.target != null)
				{
					this.targetX = this.target.offsetX;
					this.targetY = this.target.offsetY;
				}

				// left and top are the target's position relative to the viewport's current
				// integer position.
				int left = this.targetX - GameUtil.fixedToShort(this.posX);
				int top = this.targetY - GameUtil.fixedToShort(this.posY);
				int right;
				int bottom;

				if (this.target == null)
				{
					right = left;
					bottom = top;
				}
				else
				{
					right = left + this.target.getWidth();
					bottom = top + this.target.getHeight();
				}

				int overflowX;
				int overflowY;

				// For example, with focusX 20, focusWidth 100, left 130 and a target width of 10,
				// right is 140, so overflowX is 140 - 20 - 100 + 1 = 21. A left of 10 gives -10.
				if (left < this.focusX)
				{
					overflowX = left - this.focusX;
				}
				else if (right >= this.focusX + this.focusWidth)
				{
					overflowX = right - this.focusX - this.focusWidth + 1;
				}
				else
				{
					overflowX = 0;
				}

				if (top < this.focusY)
				{
					overflowY = top - this.focusY;
				}
				else if (bottom >= this.focusY + this.focusHeight)
				{
					overflowY = bottom - this.focusY - this.focusHeight + 1;
				}
				else
				{
					overflowY = 0;
				}

				if (overflowX != 0 || overflowY != 0)
				{
					int stepX = 0;
					int stepY = 0;
					int fixedX = overflowX << 16;
					int fixedY = overflowY << 16;

					if (this.easingMode == 3)
					{
						stepX = fixedX;
						stepY = fixedY;
					}
					else
					{
						// Dividing by the combined overflow splits the speed between the axes. In
						// mode 1 the step scales with strength times delta, whatever the distance.
						// Mode 2 also multiplies by the overflow on that axis, so farther targets
						// move faster.
						int factor = GameUtil.divideFixed(this.easingStrength, Math.abs(fixedX) + Math.abs(fixedY));

						switch (this.easingMode)
						{
							case 1:
								stepX = GameUtil.multiplyFixed(GameUtil.multiplyFixed(factor, fixedX), delta);
								stepY = GameUtil.multiplyFixed(GameUtil.multiplyFixed(factor, fixedY), delta);
								break;
							case 2:
								stepX = GameUtil.multiplyFixed(GameUtil.multiplyFixed(GameUtil.multiplyFixed(factor, Math.abs(fixedX)), delta), fixedX);
								stepY = GameUtil.multiplyFixed(GameUtil.multiplyFixed(GameUtil.multiplyFixed(factor, Math.abs(fixedY)), delta), fixedY);
						}
					}

					this.posX += stepX;
					this.posY += stepY;

					// Shift binds looser than + and -, so the whole bound minX + mapWidth -
					// viewWidth is shifted into fixed point.
					if (this.posX > this.minX + this.mapWidth - this.viewWidth << 16)
					{
						this.posX = this.minX + this.mapWidth - this.viewWidth << 16;
					}

					if (this.posX < this.minX << 16)
					{
						this.posX = this.minX << 16;
					}

					if (this.posY > this.minY + this.mapHeight - this.viewHeight << 16)
					{
						this.posY = this.minY + this.mapHeight - this.viewHeight << 16;
					}

					if (this.posY < this.minY << 16)
					{
						this.posY = this.minY << 16;
					}
				}
			}
		}

		// Runs on every paint, even when inactive, so the child always reflects the current
		// position.
		this.scroller.setBounds(GameUtil.fixedToShort(this.posX), GameUtil.fixedToShort(this.posY), this.viewWidth, this.viewHeight);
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
		return this.viewWidth;
	}

	public final short getHeight()
	{
		return this.viewHeight;
	}

	public final void configure(short viewWidth, short viewHeight, short minX, short minY, short mapWidth, short mapHeight, short focusX, short focusY, short focusWidth, short focusHeight, int easingStrength, byte easingMode, Node target, boolean active)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.minX = minX = (short) 0;
		this.minY = minY = (short) 0;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.focusX = focusX;
		this.focusY = focusY;
		this.focusWidth = focusWidth;
		this.focusHeight = focusHeight;
		this.easingStrength = easingStrength;
		this.easingMode = easingMode;
		this.target = target;
		this.active = true;
		this.scroller.setBounds(GameUtil.fixedToShort(this.posX), GameUtil.fixedToShort(this.posY), viewWidth, viewHeight);
	}

	/**
	 * Clamps in whole pixels before converting to 16.16. For example, with minX 0, mapWidth 320
	 * and viewWidth 176, x 200 becomes 144.
	 */
	public final void setPosition(int x, int y)
	{
		if (x > this.minX + this.mapWidth - this.viewWidth)
		{
			x = this.minX + this.mapWidth - this.viewWidth;
		}

		if (x < this.minX)
		{
			x = this.minX;
		}

		if (y > this.minY + this.mapHeight - this.viewHeight)
		{
			y = this.minY + this.mapHeight - this.viewHeight;
		}

		if (y < this.minY)
		{
			y = this.minY;
		}

		this.posX = x << 16;
		this.posY = y << 16;
		this.scroller.setBounds(x, y, this.viewWidth, this.viewHeight);
	}

	/**
	 * Only applies without a target node; with one, paint overwrites targetX and targetY from the
	 * node every frame.
	 */
	public final void setTargetPosition(short x, short y)
	{
		if (this.target == null)
		{
			targetX = x;
			targetY = y;
		}
	}

	public final Node getChild()
	{
		return this.scroller.getChild();
	}
}
