package unnamed;

/**
 * Callback with a single method that receives an int index.
 */
interface SelectListener
{
	void onSelect(int index);
}
