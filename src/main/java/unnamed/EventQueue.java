package unnamed;

/**
 * First-in first-out buffer: onEvent appends to the tail and poll takes from the head.
 */
class EventQueue implements EventListener
{
	private ChainList queue = new ChainList();

	public GameEvent poll()
	{
		return (GameEvent) queue.removeFirst();
	}

	public void onEvent(GameEvent event)
	{
		queue.addLast(event);
	}
}
