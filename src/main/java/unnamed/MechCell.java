package unnamed;

/**
 * Event that brings a unit onto the map at a tile or takes it off. The int arguments are
 * narrowed to byte.
 */
public final class MechCell extends GameEvent {

	public Unit unit;
	public Object planner;
	public byte x;
	public byte y;
	public byte slot;
	public byte dropItem;
	private byte kind;

	public MechCell(Object sender, Unit unit, int slot, int x, int y, Object planner, int dropItem, int action) {
		super(sender);
		this.unit = unit;
		this.x = (byte)x;
		this.y = (byte)y;
		this.slot = (byte)slot;
		this.dropItem = (byte)dropItem;
		this.planner = planner;

		// Actions 0, 1 and 2 map to types 62, 27 and 63. Any other value gives 28.
		if (action == 0)
			kind = 62;
		else if (action == 1)
			kind = 27;
		else if (action == 2)
			kind = 63;
		else
			kind = 28;
	}

	final byte getType() {
		return kind;
	}
}
