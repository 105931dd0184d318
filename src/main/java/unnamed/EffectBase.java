package unnamed;

/**
 * Every effect reports type 4; subclasses set loops and volume and run the play commands.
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

	public abstract void setLoopCount(int loops);

	public abstract void setVolume(int volume);

	public abstract int command(byte operation);
}
