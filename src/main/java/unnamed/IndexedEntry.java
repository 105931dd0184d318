/*
 * Event carrying a unit and an index, with a type fixed by the caller at construction.
 */
package unnamed;

final class IndexedEntry extends GameEvent
{
	public Unit unit;
	public int index;
	private byte type;

	public IndexedEntry(Object sender, Unit unit, int index, byte type)
	{
		super(sender);
		this.unit = unit;
		this.index = index;
		this.type = type;
	}

	public final byte getType()
	{
		return this.type;
	}
}
