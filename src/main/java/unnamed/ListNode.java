/*
 * Doubly linked node; unlink needs both neighbours non-null and then clears its own links.
 */
package unnamed;

final class ListNode
{
	public Object item;
	public ListNode prev;
	public ListNode next;

	public ListNode(ChainList chainList)
	{
	}

	public final void unlink()
	{
		this.prev.next = this.next;
		this.next.prev = this.prev;
		this.prev = null;
		this.next = null;
	}
}
