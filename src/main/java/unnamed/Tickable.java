/*
 * Contract for objects that advance one step per call and report completion.
 */
package unnamed;

public interface Tickable
{
	void step();

	boolean isFinished();
}
