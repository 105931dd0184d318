/*
 * Moves a Node's offset in a straight line toward a target point at a set speed, after an optional
 * delay. start captures the node's current offset and derives per-axis velocities; each advance
 * call then steps the position by the elapsed time, clamps overshoot per axis and writes the
 * result back to the node. isRunning stays true until the target is reached, so callers can keep
 * calling advance until it turns false.
 */
package unnamed;

// Positions and velocities are kept in 16.16 fixed point.
public final class Interpolator implements Motion {
    private Node target;
    private int currentX;
    private int currentY;
    private int velocityX;
    private int velocityY;
    private int targetX;
    private int targetY;
    private int delay;

    public Interpolator() {
        super();
    }

    public void advance(int elapsed) {
        if(this.target == null) {
            return;
        }

        // The delay is used up first; in the frame where it runs out, only the time past the delay
        // moves the node, e.g. delay 10 and elapsed 16 move it for 6.
        if(this.delay > 0) {
            this.delay -= elapsed;
            if(this.delay <= 0) {
                elapsed = -this.delay;
            }
            else {
                return;
            }
        }

        this.currentX += GameUtil.multiplyFixed(this.velocityX, elapsed);
        this.currentY += GameUtil.multiplyFixed(this.velocityY, elapsed);
        // Each axis is clamped on its own once it passes the target, so both land on it exactly
        // and isRunning turns false.
        if(this.velocityX > 0) {
            if(this.currentX > this.targetX) {
                this.currentX = this.targetX;
            }
        }
        else if(this.currentX < this.targetX) {
            this.currentX = this.targetX;
        }

        if(this.velocityY > 0) {
            if(this.currentY > this.targetY) {
                this.currentY = this.targetY;
            }
        }
        else if(this.currentY < this.targetY) {
            this.currentY = this.targetY;
        }

        this.target.offsetX = GameUtil.fixedToShort(this.currentX);
        this.target.offsetY = GameUtil.fixedToShort(this.currentY);
    }

    public void start(Node target, int speed, int delay, int toX, int toY) {
        this.target = target;
        // A null target leaves the other fields as they were; advance then does nothing and
        // isRunning reports false.
        if(this.target == null) {
            return;
        }

        this.delay = delay;
        // Shifted left by 16 so that fractional steps add up across frames.
        this.currentX = target.offsetX << 16;
        this.currentY = target.offsetY << 16;
        this.targetX = toX << 16;
        this.targetY = toY << 16;
        int dx = this.targetX - this.currentX;
        int dy = this.targetY - this.currentY;
        // With no distance the velocities are zeroed and isRunning is false at once.
        if(dx == 0 && dy == 0) {
            this.velocityY = 0;
            this.velocityX = 0;
            return;
        }

        // The speed is divided by the Manhattan distance |dx| + |dy| and both dx and dy are scaled
        // by that one step, so the motion heads straight at the target and |velocityX| +
        // |velocityY| comes out near speed.
        int step = GameUtil.divideFixed(speed, Math.abs(dx) + Math.abs(dy));
        // Forced positive so each velocity keeps the sign of its own distance.
        if(step < 0) {
            step = -step;
        }

        this.velocityX = GameUtil.multiplyFixed(dx, step);
        this.velocityY = GameUtil.multiplyFixed(dy, step);
    }

    public boolean isRunning() {
        if(this.target == null) {
            return false;
        }

        if(this.currentX == this.targetX && this.currentY == this.targetY) {
            return false;
        }

        return true;
    }
}
