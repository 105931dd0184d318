package unnamed;

/** Base class for events and instructions in battles. */
abstract class GameEvent {
	/**
	 * Fixed at construction, and getPayload returns it as given.
	 */
	private Object payload;

	protected GameEvent(Object obj) {
		payload = obj;
	}

	/** Gets event type. */
	abstract byte getType();
	
	/** Gets object held by the event. */
	final Object getPayload() {
		return payload;
	}
}
