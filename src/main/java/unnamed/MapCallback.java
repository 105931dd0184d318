package unnamed;

/**
 * Cells are passed as ints. The meaning of handleEvent's result is left to implementations.
 */
public interface MapCallback {

	boolean canEnter(int cell);

	void select(int cell);

	int handleEvent(StreamRecord action);

}
