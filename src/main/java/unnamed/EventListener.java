/*
 * Callback that receives each GameEvent passed to onEvent.
 */
package unnamed;

interface EventListener {

	void onEvent(GameEvent event);
}
