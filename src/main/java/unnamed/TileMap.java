package unnamed;

public final class TileMap {
	public String name;
	public ViewportFollower scene;
	public SceneLoader resources;
	public Node rootNode;
	public Node itemNode;
	public Node groundMech;
	public Node groundMechMoving;
	public Node airMech;
	public Node airMechMoving;
	private Node cursorNode;
	public Node effectNode;
	public byte[] tileTypes;
	public byte[] tileHeights;
	public byte[] tileFlags;
	public short width;
	public short height;
	public short cellCount;
	private PingPongSprite[] cells;

	public byte kind;

	/**
	 * Fetches map nodes.
	 * @param tiles Tile set to use for coloring the overlay.
	 */
	public final void build(Tile[] tiles) {
		// resources, width, height and cellCount must be set before build.
		itemNode = resources.get("item");
		groundMech = resources.get("grdmech");
		groundMechMoving = resources.get("grdmechmoving");
		airMech = resources.get("airmech");
		airMechMoving = resources.get("airmechmoving");
		cursorNode = resources.get("cursor");
		effectNode = resources.get("effect");
		rootNode = resources.get("root");

		scene = new ViewportFollower();
		scene.getChild().addChild(rootNode);

		Node visualization = resources.get("visualization");
		short y = 0;
		int index = 0;
		// cellCount must be at least width * height, or the loop overruns cells.
		cells = new PingPongSprite[cellCount];
		for (int i = 0; i != height; i++) {
			short x = 0;
			for (int j = 0; j != width; j++) {
				PingPongSprite tile;
				(tile = new PingPongSprite(tiles)).setOffset((short)(x + 1), (short)(y + 1));
				tile.visible = false;
				visualization.addChild(tile);
				cells[index++] = tile;
				x += 16;
			}
			y += 16;
		}
	}

	/**
	 * Moves the cursor.
	 * @param cursor The selection cursor node.
	 * @param x The x-coordinate of the pixel position to center around.
	 * @param y The y-coordinate of the pixel position to center around.
	 */
	public final void placeCursor(Node cursor, short x, short y) {
		cursor.unlink();
		cursorNode.removeChildren();
		cursorNode.addChild(cursor);

		// Bounds are in pixels: 20 tiles wide gives 320.
		scene.configure(x, y, (short)0, (short)0, (short)(width << 4), (short)(height << 4),
						(short)(x >> 2), (short)(y >> 2), (short)(x >> 1), (short)(y >> 1), 2097152, (byte)3, cursor, true);
	}

	/**
	 * Updates tile shading.
	 * @param xs Probe x-coordinates.
	 * @param ys Probe y-coordinates.
	 * @param count Number of affected tiles.
	 * @param color The new overlay color. See Tile.
	 */
	public final void markTiles(byte[] xs, byte[] ys, int count, int color) {
		// All cells are hidden first, so null arrays just clear the overlay.
		for (int i = 0; i != cells.length; ++i) {
			cells[i].visible = false;
		}
		if (xs != null && ys != null) {
			for (int i = 0; i != count; ++i) {
				PingPongSprite cell;
				(cell = cells[(xs[i] + width * ys[i])]).visible = true;
				cell.setPosition(color);
			}
		}
	}
	
	/** Finds a tile's type. */
	public final byte tileAt(int x, int y) {
		// Row-major with no bounds check: (11,12) on a 20-wide map reads index 251.
		return tileTypes[(y * width + x)];
	}

	/** Updates sprite order during movement. */
	public final void updateMechs() {
		sortNodes(groundMech);
		sortNodes(airMech);
	}

	/** Sorts objects by their isometric position in the map. */
	private static void sortNodes(Node list) {
		Node front;
		if ((front = list.firstChild) == null) {
			return;
		}
		// The first child's Y is overwritten with the smallest short, so it stops every backward
		// scan.
		front.offsetY = -32768;

		Node cur = front.next;
		while (cur != front) {
			short curX = cur.offsetX;
			short curY = cur.offsetY;

			Node before;
			// Insertion sort on a circular list: ascending Y, and within equal Y, larger X first.
			for (before = cur.prev;
				 before.offsetY > curY
				 || before.offsetY == curY
				 && before.offsetX < curX;
				 before = before.prev);

			if (before.next == cur) {
				cur = cur.next;
				continue;
			}

			// cur is not advanced after a move. The next pass finds it in place and walks on over
			// already sorted nodes.
			cur.prev.next = cur.next;// unlink
			cur.next.prev = cur.prev;

			cur.prev = before;
			cur.next = before.next;
			before.next.prev = cur;
			before.next = cur;
		}
	}
}
