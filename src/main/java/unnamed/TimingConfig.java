package unnamed;

/**
 * Delay bounds with defaults 50 and 100, plus whether each frame is drawn.
 */
public final class TimingConfig
{
	public long minDelay = 50L;
	public long maxDelay = 100L;
	public boolean drawFrames = true;
}
