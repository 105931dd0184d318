package unnamed;

/** Implementation of a double linked list. */
public final class ChainList {
	/**
	 * Circular list around one head node. When empty, head links to itself.
	 */
	private final ListCursor sentinel; // end marker
	private ListNode head; // end list node, not an actual item
	private int size; // number of items in the collection

	public ChainList() {
		head = new ListNode(this);
		sentinel = new ListCursor(this, head);
		clear();
	}

	/** Clears the list. */
	public final void clear() {
		head.next = head;
		head.prev = head;
		head.item = null;
		size = 0;
	}

	/** Adds an item to the back of the list. */
	public final void addLast(Object obj) {
		ListNode node;
		(node = new ListNode(this)).item = obj;
		// Inserted right before head, so iterator() and get(0) yield the oldest item first.
		node.prev = head.prev;
		node.next = head;
		head.prev.next = node;
		head.prev = node;
		size++;
	}

	/** Adds an item to the front of the list. */
	public final void addFirst(Object obj) {
		ListNode node;
		(node = new ListNode(this)).item = obj;
		node.prev = head;
		node.next = head.next;
		head.next.prev = node;
		head.next = node;
		size++;
	}

	/** Removes and returns the last item. */
	public final Object removeLast() {
		// Also returns null when the stored item is null.
		if (size == 0) {
			return null;
		}
		ListNode node;
		(node = head.prev).unlink();
		--size;
		return node.item;
	}
	
	/** Removes and returns the first item. */
	public final Object removeFirst() {
		if (size == 0) {
			return null;
		}
		ListNode node;
		(node = head.next).unlink();
		--size;
		return node.item;
	}

	/** Returns the last item. */
	public final Object getLast() {
		return head.prev.item;
	}

	/** Returns a forward item iterator. */
	public final ListCursor iterator() {
		// An empty list returns the shared end cursor itself, not a copy.
		if (size == 0)
			return sentinel;
		ListCursor cursor;
		(cursor = ListCursor.copy(sentinel)).moveNext();
		return cursor;
	}
	
	/** Returns a reverse item iterator. */
	public final ListCursor reverseIterator() {
		if (size == 0)
			return sentinel;
		ListCursor cursor;
		(cursor = ListCursor.copy(sentinel)).movePrevious();
		return cursor;
	}
	
	/** Returns the end of an iterator. */
	public final ListCursor endIterator() {
		return sentinel;
	}

	/** Gets number of items in the list. */
	public final int size() {
		return size;
	}

	/** Fetches an item by its index in the collection. */
	public final Object get(int index) {
		// Out-of-range indices return null. Lookup walks from the front.
		if (index >= 0 && index < size) {
			ListCursor cursor = iterator();
			while (index-- != 0) {
				cursor.moveNext();
			}
			return cursor.value();
		}
		return null;
	}

	/** Locates the position of an item. */
	public final int indexOf(Object obj) {
		ListCursor cursor = iterator();
		int index = 0;
		while (!cursor.sharesNode(sentinel)) {
			// Compares identity with ==, not equals.
			if (obj == cursor.value()) {
				return index;
			}
			++index;
			cursor.moveNext();
		}
		return -1;
	}

	/** Unlinks an item via its specific index. */
	public final void removeAt(int index) {
		// No bounds check: index must be below size().
		ListCursor cursor = iterator();
		while (index-- != 0) {
			cursor.moveNext();
		}
		ListCursor.getNode(cursor).unlink();
		size--;
	}

	/**
	 * Removes the first instance of an item from the list.
	 * @param obj Item to be removed.
	 */
	public final void remove(Object obj) {
		ListCursor cursor = iterator();
		while (!cursor.sharesNode(sentinel)) {
			// Only the first identical item is removed.
			if (cursor.value() == obj) {
				ListCursor.getNode(cursor).unlink();
				--size;
				return;
			}
			cursor.moveNext();
		}
	}
}
