package unnamed;

public final class PositionedEntry extends GameEvent
{
	public Pet target;
	public Player2 position;
	public int speed;
	public int priority;
	private byte kind;

	/**
	 * alternate gives type 6, otherwise 43; it is fixed at construction.
	 */
	public PositionedEntry(Object eventData, Pet target, Player2 position, int speed, int priority, boolean alternate)
	{
		super(eventData);
		this.target = target;
		this.position = position;
		this.speed = speed;
		this.priority = priority;
		this.kind = alternate ? (byte) 6 : (byte) 43;
	}

	public final byte getType()
	{
		return this.kind;
	}
}
