package unnamed;

final class ShortValue { // short utility class
	/**
	 * Mutable holder, so a short can be changed through a shared reference.
	 */
	public short value;
}
