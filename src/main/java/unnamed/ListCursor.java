/*
 * Moves a cursor along a ChainList's ListNode next and prev links and reads the current node's
 * item, with no checks at either end.
 */
package unnamed;

public final class ListCursor
{
	private final ChainList list;
	private ListNode node;

	ListCursor(ChainList list, ListNode node)
	{
		this.list = list;
		this.node = node;
	}

	public final void moveNext()
	{
		this.node = this.node.next;
	}

	public final void movePrevious()
	{
		this.node = this.node.prev;
	}

	public final Object value()
	{
		return this.node.item;
	}

	/**
	 * Compares the items by reference, so two different nodes holding one object also count as a
	 * match.
	 */
	public final boolean sharesNode(ListCursor other)
	{
		if (this.node.item == other.node.item)
			return true;
		else
			return false;
	}

	static ListCursor copy(ListCursor source)
	{
		return new ListCursor(source.list, source.node);
	}

	static ListNode getNode(ListCursor cursor)
	{
		return cursor.node;
	}
}
