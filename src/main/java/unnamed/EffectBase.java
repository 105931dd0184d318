package unnamed;

/**
 * Every effect reports type 4; subclasses supply frame, speed and frame counts.
 */
public abstract class EffectBase extends NamedEntity
{
	protected EffectBase(String name)
	{
		super(name);
	}

	public final byte getType()
	{
		return 4;
	}

	public abstract void setFrame(int frame);

	public abstract void setSpeed(int speed);

	public abstract int getFrameCount(byte type);
}
