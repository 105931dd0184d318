package unnamed;

/**
 * Moves a node along a series of points, one segment at a time, driving
 * an {@link Interpolator} for each segment.
 *
 * @see Motion
 */
public final class LoopPlayer implements Motion {



    /**
     * The node being moved.
     */
    private Node target;

    /**
     * Interpolates each segment.
     */
    private Interpolator segment;
    private int[] steps;
    private int[] pauses;
    private int[] durations;
    private short[] points;

    /**
     * Time left, or {@code -2} to run until the repeat count runs out.
     */
    private int remaining;

    /**
     * Flags; {@code 0x10000} starts the movement from the last point.
     */
    private int mode;

    private int index;
    private int maxIndex;
    private int repeats;
    private int pending;

    private boolean forward;
    private boolean wrap;

    private boolean playing;



    //
    // Constructor.
    //

    /**
     * Builds a blank player.
     */
    public LoopPlayer() {

        segment = new Interpolator();

    }



    //
    // Motion.
    //

    /**
     * Advances the movement by the given time.
     */
    public void advance(int elapsed) {

        int step;
        int pause;
        boolean ended;

        if (!playing) {

            return;

        }

        // One call can finish several segments, because leftover time carries into the next
        // segment.
        while (elapsed > 0) {

            // pending reaches 0 when the current segment is done, so the next one starts here.
            if (pending == 0) {

                // The player stops once total time has run out, or, in repeat mode (-2), once the
                // segment count has reached zero.
                ended =
                    ((remaining == -2) && (repeats == 0))
                    || (remaining == 0);

                if (ended) {

                    stop();

                    return;

                }

                // Step, pause and duration come from the point being left, before index moves.
                step = steps[index];
                pause = pauses[index];
                pending = durations[index];
                // The target snaps to the segment's start point before each segment.
                target.setOffset(points[index << 1]
                    , points[(index << 1) + 1]);

                if (forward) {

                    index = index + 1;

                } else {

                    index = index - 1;

                }

                // Mode 2 bounces at the ends; else mode 1 wraps around.
                if ((mode & 2) != 0) {

                    // Reaching either end reverses direction. With maxIndex 3 the order is
                    // 0,1,2,3,2,1,0,1. At least two usable points are needed so that index 1 and
                    // maxIndex - 1 stay in range.
                    if (index < 0) {

                        index = 1;
                        forward = true;

                    } else if (index > maxIndex) {

                        index = maxIndex - 1;
                        forward = false;

                    }

                } else if ((mode & 1) != 0) {

                    if (index < 0) {

                        index = maxIndex;

                    } else if (index > maxIndex) {

                        index = 0;

                    }

                }

                // The interpolator moves toward the point at the new index.
                segment.start(target, step, pause, points[index << 1]
                    , points[(index << 1) + 1]);

                // In repeat mode this counts segments, not full cycles.
                repeats = repeats - 1;

            }

            // Each step is the smallest of segment time left, elapsed time, and positive total time
            // left. For example, pending 300, elapsed 100 and remaining 50 give a step of 50, and
            // the player stops.
            step = Math.min(pending, elapsed);

            if (remaining > 0) {

                step = Math.min(step, remaining);

            }

            pending = pending - step;
            elapsed = elapsed - step;

            if (remaining > 0) {

                remaining = remaining - step;

            }

            segment.advance(step);

            // With remaining at -2 this never fires; only the repeat count ends that mode.
            if (remaining == 0) {

                stop();

                break;

            }

        }

    }



    //
    // Methods.
    //

    /**
     * Prepares a movement cycle.
     *
     * @param target node to move
     * @param points packed pairs of {@code (abscissa, ordinate)}
     * @param steps per-point divisors of the travelled distance
     * @param pauses per-point extra time, or {@code null} for none
     * @param remaining total time, or {@code -2} to stop on the repeat
     * count
     * @param mode flags
     * @param repeats number of segments to run when {@code remaining}
     * is {@code -2}
     * @param wrap whether the last point is only used as the end
     * position
     */
    public final void start(Node target, short[] points, int[] steps
            , int[] pauses, int remaining, int mode, int repeats
            , boolean wrap) {

        this.target = target;
        this.points = points;
        this.steps = steps;
        this.remaining = remaining;

        this.mode = mode;
        this.repeats = repeats;
        this.wrap = wrap;

        // With wrap, the last pair is left out of the cycle and kept for stop. Ten shorts, which
        // is 5 points, give maxIndex 4, or 3 with wrap.
        maxIndex = wrap ? (points.length >> 1) - 2 :
            (points.length >> 1) - 1;
        // When pauses is null, zeros are used, sized to cover every cycled index.
        this.pauses = (pauses == null) ? new int[maxIndex + 1] : pauses;

        if ((this.mode & 0x10000) != 0) {

            index = maxIndex;
            forward = false;

        } else {

            index = 0;
            forward = true;

        }

        durations = new int[maxIndex + 1];

        int dx;
        int dy;

        // Each duration is the Manhattan distance from point i to the point after it (for the last
        // point, the one before it when bouncing, else point 0), in 16.16 fixed point, divided by
        // steps[i], plus pauses[i]. |dx| + |dy| must stay below 32768 to fit an int after the
        // shift.
        for (int i = 0; i <= maxIndex; i++) {

            int j = i < maxIndex ? i + 1 : (this.mode & 2) != 0 ? i - 1 : 0;
            dx = (this.points[i << 1] - this.points[j << 1]) << 16;
            dy = (this.points[(i << 1) + 1] - this.points[(j << 1) + 1]) << 16;
            durations[i] = GameUtil.divideFixed(Math.abs(dx) + Math.abs(dy)
                , steps[i]) + this.pauses[i];

        }

        // Zero forces the first advance call to start a segment.
        pending = 0;

        this.target.setOffset(this.points[index << 1]
            , this.points[(index << 1) + 1]);

        segment.start(null, 0, 0, 0, 0);

        playing = (this.target != null);

    }



    /**
     * Checks whether the movement is running.
     */
    public final boolean isRunning() {

        return playing;

    }



    /**
     * Disables the player.
     */
    private void stop() {

        playing = false;

        if (wrap) {

            // The point after maxIndex, held back by wrap, is the resting position.
            target.setOffset(points[(maxIndex + 1) << 1]
                , points[((maxIndex + 1) << 1) + 1]);

        }

    }



} // LoopPlayer
