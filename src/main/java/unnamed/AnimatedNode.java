/*
 * Holds a node's size and packed 32-bit color, and tweens that color over time. tweenTo loads the
 * start color through setColor, then stores a target and a per-unit step for each channel. Each
 * advance call moves the four 16.16 channels, pins any overshoot and packs them back through
 * setColor, which always ends in the subclass's applyColor hook. tweenTime is the shared state:
 * nonzero means a tween is running, and both reset and reaching zero stop it.
 */
package unnamed;

/**
 * The color packs four 8-bit channels. Each channel is kept as 16.16 fixed point with an integer
 * part of 0 to 255, so tweening interpolates each channel separately.
 */
public abstract class AnimatedNode extends Node {
    protected short width;
    protected short height;
    protected int color;
    private int channel0;
    private int channel1;
    private int channel2;
    private int channel3;
    /**
     * Time left in the tween, in the same units as advance's elapsed; zero means idle.
     */
    private int tweenTime;
    private int tweenTarget;
    /**
     * Per-unit-of-time change for each channel, in 16.16.
     */
    private int step0;
    private int step1;
    private int step2;
    private int step3;
    private int target0;
    private int target1;
    private int target2;
    private int target3;

    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return 0;
    }

    public final short getWidth() {
        return this.width;
    }

    public final short getHeight() {
        return this.height;
    }

    public final void setSize(short w, short h) {
        this.width = w;
        this.height = h;
    }

    /**
     * setColor runs first so the channels hold the start color that the steps are measured from;
     * with duration 0 the node just shows start and advance reports done at once.
     */
    public final void tweenTo(int start, int target, int duration) {
        this.tweenTarget = target;
        this.tweenTime = duration;
        this.setColor(start);
        if (this.tweenTime != 0) {
            this.target0 = target >> 8 & 16711680;
            this.step0 = GameUtil.divideFixed(this.target0 - this.channel0, this.tweenTime);
            this.target1 = target & 16711680;
            this.step1 = GameUtil.divideFixed(this.target1 - this.channel1, this.tweenTime);
            this.target2 = target << 8 & 16711680;
            this.step2 = GameUtil.divideFixed(this.target2 - this.channel2, this.tweenTime);
            this.target3 = target << 16 & 16711680;
            this.step3 = GameUtil.divideFixed(this.target3 - this.channel3, this.tweenTime);
        }

    }

    public final boolean advance(int elapsed) {
        if (this.tweenTime != 0) {
            // An elapsed larger than the time left is clamped to zero, so a long frame finishes
            // the tween rather than running past it.
            this.tweenTime -= elapsed;
            if (this.tweenTime < 0) {
                this.tweenTime = 0;
            }

            if (this.tweenTime == 0) {
                // On the final frame the exact packed target is set, so rounding in the steps
                // never leaves the color short of it.
                this.setColor(this.tweenTarget);
            } else {
                this.channel0 += GameUtil.multiplyFixed(this.step0, elapsed);
                this.channel1 += GameUtil.multiplyFixed(this.step1, elapsed);
                this.channel2 += GameUtil.multiplyFixed(this.step2, elapsed);
                this.channel3 += GameUtil.multiplyFixed(this.step3, elapsed);
                // A step can push a channel past its target before time runs out; the sign of the
                // step tells which side is overshoot, and the channel is pinned to the target.
                if (this.step0 < 0 && this.channel0 < this.target0 || this.step0 > 0 && this.channel0 > this.target0) {
                    this.channel0 = this.target0;
                }

                if (this.step1 < 0 && this.channel1 < this.target1 || this.step1 > 0 && this.channel1 > this.target1) {
                    this.channel1 = this.target1;
                }

                if (this.step2 < 0 && this.channel2 < this.target2 || this.step2 > 0 && this.channel2 > this.target2) {
                    this.channel2 = this.target2;
                }

                if (this.step3 < 0 && this.channel3 < this.target3 || this.step3 > 0 && this.channel3 > this.target3) {
                    this.channel3 = this.target3;
                }

                this.setColor(GameUtil.fixedToShort(this.channel0) << 24 | GameUtil.fixedToShort(this.channel1) << 16 | GameUtil.fixedToShort(this.channel2) << 8 | GameUtil.fixedToShort(this.channel3));
            }
        }

        // True when no tween is running, including when none was ever started.
        return this.tweenTime == 0;
    }

    /**
     * Takes the node out of its parent and stops any tween, so it can be added again elsewhere.
     */
    public final void reset() {
        this.unlink();
        this.tweenTime = 0;
    }

    public final void setColor(int color) {
        // The shifts move each byte into bits 16-23, the integer part of a 16.16 value: 0x80FF4020
        // gives 0x800000 (128.0), 0xFF0000 (255.0), 0x400000 and 0x200000, and the mask drops the
        // sign bits that >> copies in for negative colors.
        this.channel0 = color >> 8 & 16711680;
        this.channel1 = color & 16711680;
        this.channel2 = color << 8 & 16711680;
        this.channel3 = color << 16 & 16711680;
        this.color = color;
        // Called on every color change, including each tween frame, so subclasses see every
        // intermediate color.
        this.applyColor(color);
    }

    public final boolean isAnimating() {
        // True unless the first channel is exactly 255.0; tweenTime is not consulted.
        return this.channel0 != 16711680;
    }

    protected abstract void applyColor(int color);
}
