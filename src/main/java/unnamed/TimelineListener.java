/*
 * Declares a tag test and an advance step on a cell value, and a record handler.
 */
package unnamed;

public interface TimelineListener {

	boolean acceptsTag(int cell);

	void advance(int cell);

	int handleEvent(StreamRecord action);

}
