package unnamed;

/**
 * Utility class for moving an object along a path and listening for events.
 */
public final class Timeline {
	/**
	 * Each step calls advance on every listener. Records go only to listeners whose acceptsTag
	 * accepts the tag.
	 */
	private ChainList listeners = new ChainList();
	private ListCursor current;
	private ListCursor end;
	/**
	 * Records are consumed while budget <= 0. Each handled record adds the handler's return value,
	 * and speed is subtracted per step.
	 */
	private int budget;
	private boolean continuous;


	/**
	 * Starts walking a new path.
	 * @param scenario A scenario loader containing all the path data.
	 * @param continuous False if walking stops once the end of the path has been reached.
	 */
	public final void start(ScenarioLoader scenario, boolean continuous) {
		current = scenario.getTiles().iterator();
		end = scenario.getTiles().endIterator();
		budget = 0;
		this.continuous = continuous;

		// A zero-length step applies every record due at time zero.
		step(0);

		ListCursor cursor = listeners.iterator();
		ListCursor last = listeners.endIterator();
		while (!cursor.sharesNode(last)) {
			TimelineListener listener = (TimelineListener) cursor.value();
			listener.advance(0);
			cursor.moveNext();
		}
	}


	/** Adds a listener to receive move events. */
	public final void addListener(TimelineListener listener) {
		// Listeners are called in the order they were added.
		listeners.addLast(listener);
	}


	/**
	 * Executes a simulation step.
	 *
	 * @param speed The number of Z units to advance.
	 * @return False until the end of the path is reached.
	 */
	public final boolean step(int speed) {
		ListCursor iter = listeners.iterator();
		ListCursor last = listeners.endIterator();
		boolean done = false;
		while (!iter.sharesNode(last)) {
			TimelineListener listener = (TimelineListener) iter.value();
			listener.advance(speed);
			iter.moveNext();
		}

		while (budget <= 0) {
			if (current.sharesNode(end)) {
				if (continuous) {
					// Stepping past the end node wraps to the first record, because the list is
					// circular.
					current.moveNext();
				} else {
					done = true;
					break;
				}
			}
			StreamRecord record = (StreamRecord) current.value();
			ListCursor cursor = listeners.iterator();
			while (!cursor.sharesNode(last)) {
				TimelineListener listener;
				if ((listener = (TimelineListener) cursor.value()).acceptsTag(record.getTag())) {
					budget += listener.handleEvent(record);
				}
				cursor.moveNext();
			}
			current.moveNext();
		}

		// Once the path is done, budget stays as it is.
		if (!done) {
			budget -= speed;
		}

		return done;
	}
}
