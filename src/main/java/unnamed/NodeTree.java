package unnamed;

/**
 * Tree of {@link Node} instances under a fixed set of preallocated
 * top-level nodes, painted by an iterative traversal.
 */
public final class NodeTree {



    //
    // Members.
    //

    /**
     * Current platform's renderer.
     */
    private GameHost renderer;

    /**
     * Root node, linked in a ring with a sentinel node that ends the
     * top-level walk. Its children are the preallocated nodes.
     *
     * See {@link #reset} and {@link #getNode}.
     */
    private Node head;

    /**
     * Preallocated children of the head.
     */
    private Node[] nodes;

    /**
     * State of the traversal.
     */
    private Node[] starts;
    private Node[] ends;
    private short[] xs;
    private short[] ys;

    /**
     * Number of preallocated nodes.
     */
    private int capacity = 10;



    //
    // Constructor.
    //

    /**
     * Builds the tree with its preallocated nodes.
     *
     * @param renderer renderer used for painting
     */
    public NodeTree(GameHost renderer, int depth) {

        Node dummy;

        this.renderer = renderer;

        dummy = new EmptyWidget();
        head = new EmptyWidget();
        head.offsetX = head.offsetY = 0;
        // head and dummy form a two-node ring. traverse ends level 0 at head.next, so that level
        // visits only head, then head's children.
        head.next = head.prev = dummy;

        dummy.prev = dummy.next = head;
        nodes = new Node[capacity];

        for (int i = 0; i != capacity; i++) {

            nodes[i] = new EmptyWidget();
            head.addChild(nodes[i]);

        }

        // The depth argument is ignored. The stacks always hold 20 levels, so the tree may nest at
        // most 19 levels below head.
        depth = 20;
        starts = new Node[depth];
        ends = new Node[depth];
        xs = new short[depth];
        ys = new short[depth];

    }



    /**
     * Walks the tree iteratively, painting each enabled and visible
     * node.
     */
    public void traverse() {

        Node p;
        Point cur;
        int level;
        int origin;
        Node start;

        start = head;

        cur = renderer.getPosition();
        level = 0;
        starts[level] = start;
        ends[level] = start.next;

        origin = renderer.getOrigin();
        // The packed origin holds x in the high 16 bits and y in the low 16. Masking gives
        // 0..65535 with no sign, so 0x0010FFFF gives x 16 and y 65535.
        cur.x = (origin >> 16) & 0xFFFF;
        cur.y = origin & 0xFFFF;

        while (level != -1) {

            if (starts[level] == ends[level]) {

                // Branch completed; go back to the parent.

                starts[level] = ends[level] = null;
                // On leaving a level, the parent offset saved in xs/ys is undone. xs[0] and ys[0]
                // stay 0.
                cur.x = cur.x - xs[level];
                cur.y = cur.y - ys[level--];

                continue;

            }

            // Take the next node at this level.

            p = starts[level];
            starts[level] = p.next;

            // Paint it, then descend into its children if any.

            if (p.enabled) {

                cur.x = cur.x + p.offsetX;
                cur.y = cur.y + p.offsetY;

                if (p.visible) {

                    p.paint(renderer);

                }

                // A leaf undoes its offset at once. A parent keeps its offset until its branch
                // completes.
                if (p.firstChild == null) {

                    cur.x = cur.x - p.offsetX;
                    cur.y = cur.y - p.offsetY;

                } else {

                    level = level + 1;
                    // firstChild is the end marker. The walk starts at its next node and stops on
                    // coming round to it.
                    starts[level] = p.firstChild.next;
                    ends[level] = p.firstChild;
                    xs[level] = p.offsetX;
                    ys[level] = p.offsetY;

                }

            }

        }

    }



    /**
     * Retrieves one of the preallocated nodes.
     *
     * @param index zero-based position of the desired node
     */
    public Node getNode(int index) {

        // index must be 0..capacity-1, which is 0..9.
        return nodes[index];

    }



    /**
     * Clears each preallocated node's children, resets its offset and
     * makes it enabled and visible again.
     */
    public void reset() {

        for (int i = 0; i != capacity; i++) {

            nodes[i].removeChildren();
            nodes[i].setOffset(0, 0);
            nodes[i].visible = nodes[i].enabled = true;

        }

    }



} // NodeTree
