package unnamed;

final class IndexedEntry extends GameEvent
{
	public Player2 tile;
	public int index;
	private byte flags;

	/**
	 * flags is returned unchanged as the event type.
	 */
	public IndexedEntry(Object eventData, Player2 tile, int index, byte flags)
	{
		super(eventData);
		this.tile = tile;
		this.index = index;
		this.flags = flags;
	}

	public final byte getType()
	{
		return this.flags;
	}
}
