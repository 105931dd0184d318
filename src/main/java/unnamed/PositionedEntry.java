package unnamed;

public final class PositionedEntry extends GameEvent
{
	public Pilot pilot;
	public Unit unit;
	public int skill;
	public int slot;
	private byte kind;

	/**
	 * skill is one skill or item bit; slot is the inventory slot the item came from, or -1.
	 * alternate gives type 6, otherwise 43; it is fixed at construction.
	 */
	public PositionedEntry(Object sender, Pilot pilot, Unit unit, int skill, int slot, boolean alternate)
	{
		super(sender);
		this.pilot = pilot;
		this.unit = unit;
		this.skill = skill;
		this.slot = slot;
		this.kind = alternate ? (byte) 6 : (byte) 43;
	}

	public final byte getType()
	{
		return this.kind;
	}
}
