package unnamed;

/**
 * The map state of one unit (Unit.status), made by GameMap.placeUnit.
 */
public final class ActorState {
	/** Id of the unit on the map, the value of its cell in GameMap.tileUnitIds. */
	public byte id;
	/** Cell of the unit. */
	public byte x;
	public byte y;
	/** The side (team) the unit is placed on. */
	public byte side;
	/** 0 flying, 1 on the ground. */
	public byte movementMode;
	/** The map node at the unit's cell, its shadow, its icon and the status icon on it. */
	public Node root;
	public Node shadow;
	public PingPongSprite body;
	public PingPongSprite statusIcon;
	/** Timed status bits, from bit 24 on. */
	public int conditionFlags;
	/** Bits of the pilot skills in force. */
	public int skillFlags;
	/** Moved, and acted, this turn. */
	public boolean moved;
	public boolean acted;
	/** Supports the unit can still give this turn: 1 to 4 from its pilot's support skill. */
	public byte supports;
	/** Turns left of each timed status. */
	public byte[] stateTimers = new byte[5];
	/** The UnitPlanner that moves an AI unit. */
	public Object planner;
	/** Equipment dropped when the unit is destroyed, -1 for none. */
	public byte dropItem;
	/** Not selectable. */
	public boolean inactive;

	/** 2 holds frame 2, the unit in water; any other value loops frames 0 and 1. */
	public final void setAnimation(int animation) {
		if (animation == 2) {
			body.setPlayMode(0, 2, 2, -1, 0);
			body.setPosition(2);
		} else {
			body.setPlayMode(1, 0, 1, 400, 0);
		}
	}

	/** Shows the unit on its terrain class (0x10 water); a unit that is done stands still. */
	public final void updateAnimation(int terrain, boolean done) {
		setAnimation(terrain == 0x10 && movementMode != 0 ? 2 : 0);
		if (done) {
			body.setPlayMode(0, 0, 1, -1, 0);
		}
	}
}
