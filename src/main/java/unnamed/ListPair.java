/*
 * Holds two KeyedLists made with the pair, reached through static accessors that take the pair.
 */
package unnamed;

final class ListPair {

	private KeyedList first = new KeyedList();
	private KeyedList second = new KeyedList();

	ListPair(CutsceneController owner) {
	}

	static KeyedList getSecond(ListPair target) {
		return target.second;
	}

	static KeyedList getFirst(ListPair target) {
		return target.first;
	}
}
