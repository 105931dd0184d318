/*
 * Base of the scene tree. Each node's children form a circular doubly linked list closed by an
 * EmptyWidget sentinel kept in firstChild, so firstChild is never a real child. addChild appends
 * before the sentinel, and unlink removes a node and drops the sentinel when the last child
 * leaves. sumOffsetTo and getBounds walk this structure to turn per-node offsets into positions
 * relative to an ancestor or to this node.
 */
package unnamed;

public abstract class Node {
    public Node prev;
    public Node next;
    public Node firstChild;
    private Node parent;
    public short offsetX;
    public short offsetY;
    public boolean visible = true;
    public boolean enabled = true;

    protected Node() {
    }

    public abstract void paint(GameHost renderer);

    public abstract short getOffsetX();

    public abstract short getOffsetY();

    public abstract short getWidth();

    public abstract short getHeight();

    /**
     * node must not be in another list, since its old links are overwritten without unlinking; add
     * and show behave the same way.
     */
    public final void addChild(Node node) {
        Node body;
        if (firstChild == null) {
            firstChild = body = new EmptyWidget();
            body.parent = this;
            body.next = body;
            body.prev = body;
        } else {
            body = firstChild;
        }

        node.prev = body.prev;
        node.next = body;
        body.prev.next = node;
        body.prev = node;
        node.parent = this;
    }

    public final void add(Node node) {
        addChild(node);
    }

    public final void show(Node node) {
        addChild(node);
    }

    public final void release() {
        unlink();
    }

    public final void unlink() {
        if (this.prev == null || this.next == null || this.parent == null) {
            return;
        }

        this.prev.next = this.next;
        this.next.prev = this.prev;
        // After the splice, prev and next are both the sentinel only when this was the last child.
        if (this.prev == this.next) {
            // Only the sentinel is left, so the parent has no children any more
            Node sentinel = this.next;
            if (this.parent != null) {
                this.parent.firstChild = null;
            }

            sentinel.parent = null;
            sentinel.prev = null;
            sentinel.next = null;
        }

        this.parent = null;
        this.prev = null;
        this.next = null;
    }

    public final void removeChildren() {
        if (this.firstChild == null) {
            return;
        }

        Node sentinel;
        Node current = (sentinel = this.firstChild).next;

        // current moves on before the node behind it is unlinked, because unlink clears that
        // node's next.
        while (current != sentinel) {
            (current = current.next).prev.unlink();
        }

    }

    public final void setOffset(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    public final int sumOffsetTo(Node ancestor) {
        short x = 0;
        short y = 0;

        // ancestor must be on the parent chain or be null, and null sums all the way to the root.
        // Offsets (5, 3) then (10, -2) give 0x000F0001.
        for (Node node = this; node != ancestor; node = node.parent) {
            x += node.offsetX;
            y += node.offsetY;
        }

        return (int) x << 16 | y & 65535;
    }

    /**
     * Walks the subtree without recursion: pending holds the nodes to visit, ends holds the
     * sentinel that closes each open child list, and baseX/baseY hold the origin of the current
     * level. The box starts at (0, 0) in this node's coordinates, so it always contains that
     * point, and visible and enabled are not checked. With this node empty, a child at (-4, 2)
     * sized 10x8 gives x -4, y 0, width 10, height 10.
     */
    public long getBounds() {
        ChainList pending = new ChainList();
        ChainList ends = new ChainList();
        short minX = 0;
        short minY = 0;
        short maxX = 0;
        short maxY = 0;
        short baseX = (short) (-this.offsetX);
        short baseY = (short) (-this.offsetY);
        pending.addLast(this);
        // this.next marks the end of the walk: when popped it matches this entry, so this node's
        // siblings are never measured.
        ends.addLast(this.next);

        while (pending.size() != 0) {
            Node node;
            // Popping a level's sentinel closes that level, and the base moves back out to the
            // parent's level.
            if ((node = (Node) pending.removeLast()) == ends.getLast()) {
                ends.removeLast();
                if (pending.size() != 0) {
                    node = node.parent;
                    baseX -= node.offsetX;
                    baseY -= node.offsetY;
                }
            } else {
                short right;
                short left = (short) (baseX + node.offsetX + node.getOffsetX());
                short top = (short) (baseY + node.offsetY + node.getOffsetY());
                right = (short) (left + node.getWidth() - 1);
                short bottom = (short) (top + node.getHeight() - 1);
                if (minX > left) {
                    minX = left;
                }

                if (minY > top) {
                    minY = top;
                }

                if (maxX < right) {
                    maxX = right;
                }

                if (maxY < bottom) {
                    maxY = bottom;
                }

                pending.addLast(node.next);
                if (node.firstChild != null) {
                    baseX += node.offsetX;
                    baseY += node.offsetY;
                    node = node.firstChild;
                    pending.addLast(node.next);
                    ends.addLast(node);
                }
            }
        }

        // Packs x, y, width and height into 16 bits each, x highest.
        return (long) minX << 48 | (long) (minY & '\uffff') << 32 | (long) (maxX - minX + 1 & '\uffff') << 16
                | maxY - minY + 1 & '\uffff';
    }
}
