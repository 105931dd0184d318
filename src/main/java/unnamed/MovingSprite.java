package unnamed;

public final class MovingSprite implements Switchable
{
	private Node target;
	private boolean active;
	private int delay;
	private int originX;
	private int originY;
	private int velocityX;
	private int velocityY;
	private int currentX;
	private int currentY;
	private int targetX;
	private int targetY;
	private int elapsed;

	public final boolean isReady()
	{
		return this.active;
	}

	public final void setLevel(int ticks)
	{
		if (this.delay > 0)
		{
			this.delay -= ticks;
			return;
		}

		if (this.active)
		{
			this.elapsed += ticks;
			// fixed-point position: start + (speed + accel * t / 2) * t, clamped at the target
			int nextX = this.currentX + GameUtil.multiplyFixed(this.originX + GameUtil.multiplyFixed(this.velocityX >> 1, this.elapsed), this.elapsed);
			int nextY = this.currentY + GameUtil.multiplyFixed(this.originY + GameUtil.multiplyFixed(this.velocityY >> 1, this.elapsed), this.elapsed);

			if (this.targetX > this.currentX && nextX > this.targetX || this.targetX < this.currentX && nextX < this.targetX)
				nextX = this.targetX;

			if (this.targetY > this.currentY && nextY > this.targetY || this.targetY < this.currentY && nextY < this.targetY)
				nextY = this.targetY;

			this.target.setOffset(GameUtil.fixedToShort(nextX), GameUtil.fixedToShort(nextY));

			if (nextX == this.targetX && nextY == this.targetY)
				this.active = false;
		}
	}

	public final void start(Node target, int u, int v, int w, int x, int projection, int y, int z, int test, int delay)
	{
		this.target = target;
		this.originX = 33554432;
		this.originY = 0;
		this.velocityX = -8388608;
		this.velocityY = 0;
		this.currentX = u << 16;
		this.currentY = v << 16;
		this.targetX = w << 16;
		this.targetY = x << 16;
		this.delay = delay;
		this.active = true;
		this.elapsed = 0;
		this.target.setOffset(u, v);
	}
}
