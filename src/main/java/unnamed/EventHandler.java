package unnamed;

/**
 * Base for handlers that declare the event types they take, read events from an EventQueue and
 * emit them to an EventListener. attach must be called before send or receive, which otherwise use
 * null fields; subclasses implement process.
 */
abstract class EventHandler
{
    private EventQueue queue;
    private EventListener sink;
    private byte[] acceptedTypes;
    
    protected EventHandler(byte[] events)
    {
        super();
        acceptedTypes = events;
    }
    
    final void attach(EventQueue queue, EventListener eventSink)
    {
        this.queue = queue;
        this.sink = eventSink;
    }
    
    final boolean accepts(int eventType)
    {
        // Linear scan; an empty type array accepts nothing.
        for (int index = 0; index != acceptedTypes.length; index++)
        {
            if (eventType == acceptedTypes[index])
                return true;
        }

        return false;
    }

    abstract void process();
    
    protected final void send(GameEvent event)
    {
        sink.onEvent(event);
    }
    
    protected final GameEvent receive()
    {
        return queue.poll();
    }
}
