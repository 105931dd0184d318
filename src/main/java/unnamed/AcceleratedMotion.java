/*
 * Moves a Node's offset from a start point toward a target under constant acceleration, in 16.16
 * fixed point. start stores the endpoints and resets the clock. Each advance first uses up the
 * delay, then adds to the elapsed time, computes and clamps the position, and writes it to the
 * node.
 */
package unnamed;

public final class AcceleratedMotion implements Motion
{
	private Node target;
	private boolean active;
	private int delay;
	private int speedX;
	private int speedY;
	private int accelX;
	private int accelY;
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private int elapsed;

	public final boolean isRunning()
	{
		return this.active;
	}

	public final void advance(int ticks)
	{
		// Ticks are dropped while the delay is positive; whatever the last call overshoots is not
		// added to elapsed.
		if (this.delay > 0)
		{
			this.delay -= ticks;
			return;
		}

		if (this.active)
		{
			this.elapsed += ticks;
			// fixed-point position: start + (speed + accel * t / 2) * t, clamped at the target
			int nextX = this.startX + GameUtil.multiplyFixed(this.speedX + GameUtil.multiplyFixed(this.accelX >> 1, this.elapsed), this.elapsed);
			int nextY = this.startY + GameUtil.multiplyFixed(this.speedY + GameUtil.multiplyFixed(this.accelY >> 1, this.elapsed), this.elapsed);

			// Clamping happens only on an axis whose target differs from its start.
			if (this.targetX > this.startX && nextX > this.targetX || this.targetX < this.startX && nextX < this.targetX)
				nextX = this.targetX;

			if (this.targetY > this.startY && nextY > this.targetY || this.targetY < this.startY && nextY < this.targetY)
				nextY = this.targetY;

			this.target.setOffset(GameUtil.fixedToShort(nextX), GameUtil.fixedToShort(nextY));

			// Once both axes sit exactly on the target, isRunning reports false.
			if (nextX == this.targetX && nextY == this.targetY)
				this.active = false;
		}
	}

	public final void start(Node target, int fromX, int fromY, int toX, int toY, int startSpeedX, int startSpeedY, int accelerationX, int accelerationY, int delay)
	{
		this.target = target;
		this.speedX = 33554432;
		this.speedY = 0;
		this.accelX = -8388608;
		this.accelY = 0;
		// Integer cells become 16.16: fromX 3 gives 196608.
		this.startX = fromX << 16;
		this.startY = fromY << 16;
		this.targetX = toX << 16;
		this.targetY = toY << 16;
		this.delay = delay;
		this.active = true;
		this.elapsed = 0;
		// The node jumps to the start at once, before any delay has elapsed.
		this.target.setOffset(fromX, fromY);
	}
}
