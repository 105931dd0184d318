/*
 * Plays a range of tile frames forward or backward, wrapping within that range, and keeps the
 * position in 16.16 fixed point. setPlayMode sets the range, the speed and the flags. paint then
 * moves the position on by the elapsed time, can stop on a precomputed frame and unlink the node,
 * and draws the current tile.
 */
package unnamed;

public final class PingPongSprite extends Node {

    private Tile[] frames;
    /**
     * The high 16 bits hold the frame index, so setPosition(3) stores 3 << 16.
     */
    private int position;
    private int timer;
    /**
     * Frame time as a 16.16 fraction of a second. For example, 60 ms gives (60 << 16) / 1000 =
     * 3932.
     */
    private int speed;
    private int minFrame;
    private int maxFrame;
    private int stopFrame;
    private boolean forward;
    private boolean playing;
    private boolean useTimer;
    private boolean unlinkOnEnd;

    public PingPongSprite(Tile[] tiles) {
      frames = tiles;
    }

    public final void paint(GameHost gameHost) {
        if (frames == null)
            return;
        if (playing) {
            int dt = gameHost.getPosition().delta;
            // Scales the elapsed delta by speed into a 16.16 step. The timer below counts down by
            // this same step.
            dt = GameUtil.divideFixed(dt, speed);
            if (forward)
                position += dt;
            else
                position -= dt;
            if (useTimer) {
                timer -= dt;
                // When the timer runs out, the position snaps to stopFrame whatever the wrap below
                // would give.
                if (timer <= 0) {
                    playing = false;
                    position = stopFrame << 16;
                    if (unlinkOnEnd)
                        unlink();
                }
            }
            // Span of the range. Frames 0 to 4 give 5 << 16, so a position at frame 6 wraps to
            // frame 1.
            int k = maxFrame - minFrame + 1 << 16;
            while (GameUtil.fixedToShort(position) < minFrame)
                position += k;
            while (GameUtil.fixedToShort(position) > maxFrame)
                position -= k;
        }
        Tile tile;
        if ((tile = frames[GameUtil.fixedToShort(position)]) != null)
            tile.draw(gameHost);
    }

    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return 0;
    }

    public final short getWidth() {
        if (frames == null)
            return 0;
        else
            return frames[0].getWidth();
    }

    public final short getHeight() {
        if (frames == null)
            return 0;
        else
            return frames[0].getHeight();
    }

    public final int getFrameIndex() {
        return GameUtil.fixedToShort(position);
    }

    public final void setPosition(int i) {
        position = i << 16;
    }

    public final Tile[] getFrames() {
        return frames;
    }

    /**
     * Flags: bit 0 plays, bit 1 reverses, bit 2 stops after frameCount frames, and bit 4 unlinks
     * the node at that stop.
     */
    public final void setPlayMode(int flags, int min, int max, int speedMs, int frameCount) {
        playing = (flags & 0x1) != 0;
        forward = (flags & 0x2) == 0;
        useTimer = (flags & 0x4) != 0;
        unlinkOnEnd = (flags & 0x10) != 0;
        // Passing -1 keeps the previous speed.
        if (speedMs != -1)
            speed = (speedMs << 16) / 1000;
        minFrame = min;
        maxFrame = max;
        // stopFrame reads the current position, so setPosition must come before this call. Forward
        // from frame 0 over frames 0 to 4 with a count of 4 gives (0 + 4) % 5 + 0 = 4. Backward
        // from frame 4 with a count of 2 gives 4 - (0 + 2) % 5 = 2. The timer adds 32767, so it
        // runs out half a frame past the counted frames.
        if (useTimer) {
            timer = (frameCount << 16) + 32767;
            if (forward)
                stopFrame = ((GameUtil.fixedToShort(position) - min) + frameCount) % (max - min + 1) + min;
            else
                stopFrame = max - (max - GameUtil.fixedToShort(position) + frameCount) % (max - min + 1);
        }
    }

    public final void setFrames(Tile[] tiles) {
      frames = tiles;
    }

    public final boolean isPlaying() {
        return playing;
    }
}
