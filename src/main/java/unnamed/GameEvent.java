package unnamed;

/** Base class for events and instructions in battles. */
abstract class GameEvent {
	/**
	 * The object that sent the event, fixed at construction.
	 */
	private Object sender;

	protected GameEvent(Object sender) {
		this.sender = sender;
	}

	/** Gets event type. */
	abstract byte getType();
	
	/** Gets the object that sent the event. */
	final Object getSender() {
		return sender;
	}
}
