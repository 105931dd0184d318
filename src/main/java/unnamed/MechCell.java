package unnamed;

/**
 * Event for a mech cell. The int arguments are narrowed to byte.
 */
public final class MechCell extends GameEvent {

	public Player2 state;
	public Object tag;
	public byte width;
	public byte height;
	public byte slot;
	public byte priority;
	private byte kind;

	public MechCell(Object source, Player2 state, int slot, int width, int height, Object tag, int priority, int action) {
		super(source);
		this.state = state;
		this.width = (byte)width;
		this.height = (byte)height;
		this.slot = (byte)slot;
		this.priority = (byte)priority;
		this.tag = tag;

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
