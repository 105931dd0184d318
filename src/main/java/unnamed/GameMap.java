/*
 * Loads a map file into a TileMap with its scene resources and cursor widgets, and keeps the unit
 * grid: tileUnitIds holds each cell's unit id or -1, and sides holds each side's unit list.
 * placeUnit and removeUnit keep the grid, the side lists and each unit's ActorState in step, and
 * the lookups build on them. findFreeCell and movementMap search the grid breadth-first, tracePath
 * turns a movementMap result into steps, and scan filters targets or weapons by Manhattan
 * distance. load must run first, since it creates mapData, tileUnitIds and the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.calridor.shop.ShopGlobals;

public final class GameMap {

	public TileMap mapData;
	public Node rootLayer;
	/**
	 * One entry per cell in row-major order, index y * width + x; -1 marks an empty cell, anything
	 * else is the status id of the unit standing there.
	 */
	public byte[] tileUnitIds;
	public ChainList sides;
	public int turnNumber;
	/**
	 * Cursor cell in grid units, set by moveCursor and read by setCursorMode.
	 */
	public short cursorX;
	public short cursorY;
	public boolean ready;
	public IconCache tileSet;
	public String mapPath;
	public String mapName;
	public int[][] extraData;
	public int[] extraIds;
	public boolean[] flags;
	public String[] extraNames;
	private PingPongSprite cursorSprite;
	private CursorMenu cursorBlinker;
	/**
	 * Id given to the next unit that placeUnit builds a status for; it only counts up, so ids
	 * freed by removeUnit are not handed out again.
	 */
	private byte nextUnitId;

	public GameMap() {
		this.sides = new ChainList();
		this.tileSet = new IconCache(ShopGlobals.renderer);
		this.turnNumber = 1;
	}

	public final void load(InputStream mapStream) throws IOException {
		mapData = new TileMap();
		final DataInputStream reader = new DataInputStream(mapStream);
		// Skips a header as long as that string, 12 bytes, without checking its content.
		reader.skip("SRW MAP DATA".length());
		// The scene path read here is resolved under /map with the resource separator; its
		// directory part later becomes the base path for scene resources.
		mapData.name = GameUtil.relativePath("/map", reader.readUTF(), '/', ShopGlobals.resources.getSeparator());
		mapData.width = reader.readShort();
		mapData.height = reader.readShort();
		// Width times height, narrowed to short; a 20 by 15 map gives 300.
		mapData.cellCount = (short) (mapData.width * mapData.height);
		mapData.kind = reader.readByte();
		// The three per-cell arrays follow in the stream in this order, each cellCount bytes in
		// row-major order.
		mapData.tileTypes = new byte[mapData.cellCount];
		reader.readFully(mapData.tileTypes);
		mapData.tileHeights = new byte[mapData.cellCount];
		reader.readFully(mapData.tileHeights);
		mapData.tileFlags = new byte[mapData.cellCount];
		reader.readFully(mapData.tileFlags);
		final InputStream sceneStream = ShopGlobals.resources.open(mapData.name, (byte) -1);
		mapData.resources = new SceneLoader();
		// The base path is the scene name up to its last separator, so a name dir/sub/file gives
		// dir/sub.
		mapData.resources.load(sceneStream, new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources,
                mapData.name.substring(0, mapData.name.lastIndexOf(ShopGlobals.resources.getSeparator()))), new EntityReader());
		sceneStream.close();
		this.tileUnitIds = new byte[mapData.cellCount];
		// Every cell starts empty.
		for (int i = 0; i != this.tileUnitIds.length; ++i) {
			this.tileUnitIds[i] = -1;
		}
		this.cursorSprite = new PingPongSprite(ShopGlobals.renderer
                .createImageSet(ShopGlobals.renderer.openPath("/img/other/cursor.png",
                null), 18, 18, null));
		this.cursorSprite.setPlayMode(1, 0, 1, 500, 0);
		this.cursorSprite.setOffset(-1, -1);
		// The blinker starts disabled, so the plain cursor sprite shows until setCursorMode
		// switches to mode 1.
		this.cursorBlinker = new CursorMenu();
		this.cursorBlinker.enabled = false;
		this.rootLayer = new EmptyWidget();
		this.rootLayer.addChild(this.cursorSprite);
		this.rootLayer.addChild(this.cursorBlinker);
		this.mapData.build(
                ShopGlobals.renderer.createImageSet(
                        ShopGlobals.renderer.openPath("/img/other/move_cells.png", null), 14, 14, null
                ));
		this.mapData.placeCursor(this.rootLayer, ShopGlobals.screenWidth, ShopGlobals.screenHeight);
		this.rootLayer.enabled = false;
		// Set only after every part above has been built.
		this.ready = true;
	}

	public final void addSide(int target) {
		// The id is narrowed to a byte, and findSide compares against that byte value.
		this.sides.addLast(new Side((byte) target));
	}

	/**
	 * Sides are matched on their number. Returns null when no side matches.
	 */
	public final Side findSide(int target) {
		// Scans in insertion order, so with duplicate ids the earliest added side wins.
		for (ListCursor scan = this.sides.iterator(), end = this.sides.endIterator(); !scan.sharesNode(end); scan.moveNext()) {
			final Side entry;
			if ((entry = (Side) scan.value()).id == target) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Only a unit without a status gets a new one, with the next sequential byte id, and only then
	 * is its cell marked in tileUnitIds.
	 */
	public final void placeUnit(Unit unit, int side, int placedX, int placedY) {
		final byte cellY = (byte) placedY;
		final byte cellX = (byte) placedX;
		if (unit.status == null) {
			final ActorState created = new ActorState();
			unit.status = created;
			created.id = this.nextUnitId;
			created.x = cellX;
			created.y = cellY;
			// Writes the current id into the cell, then advances the counter.
			this.tileUnitIds[cellY * this.mapData.width + cellX] = this.nextUnitId++;
			final int icon = Database.indexOf(unit.forms[0]);
			created.root = new EmptyWidget();
			created.shadow = new DelegatingCell(this.tileSet.getShadow());
			created.body = new PingPongSprite(this.tileSet.getIcons(icon));
			created.body.setPlayMode(0, 0, 4, 0, 0);
			created.statusIcon = new PingPongSprite(null);
			created.statusIcon.setOffset(14, -1);
			created.body.addChild(created.statusIcon);
			// The 2 bit of the first form's moveFlags selects movement mode 0, which attachToken
			// puts on the air layers, and lifts the body sprite 10 pixels.
			if ((unit.forms[0].moveFlags & 2) != 0) {
				created.movementMode = 0;
				created.body.setOffset(0, -10);
			} else {
				created.movementMode = 1;
			}
			this.attachToken(unit, false);
			// A cell is 16 pixels, so cell (3, 2) sits at pixel (48, 32).
			created.root.setOffset((short) (created.x << 4), (short) (created.y << 4));
			created.root.addChild(created.shadow);
			created.root.addChild(created.body);
		}
		// A unit that already has a status keeps its id, cell and grid mark; only its side list
		// changes below, and placedX, placedY serve just the applyStatus call.
		final ActorState placed = unit.status;
		// Must run before the side is overwritten, because detachFromSide looks up the old side
		// from status.side.
		this.detachFromSide(unit);
		placed.side = (byte) side;
		// The side must already exist through addSide, since findSide returns null otherwise.
		this.findSide(side).units.addLast(unit);
		unit.applyStatus(this.mapData.tileAt(placedX, placedY));
		unit.refresh();
	}

	// returns the packed cell (x << 16 | y) of the nearest free cell, or -1
	public final int findFreeCell(int x, int y) {
		// A free or off-map start is returned as is; (3, 5) packs to 3 << 16 | 5 = 196613, read
		// back with r >> 16 and r & 0xffff.
		if (this.unitIdAt(x, y) == -1) {
			return x << 16 | y & 0xffff;
		}
		// Ring-by-ring search: the current ring sits in currentX and currentY, the next in nextX
		// and nextY, and cellCount slots suffice because each cell is queued at most once.
		final boolean[] visited = new boolean[this.mapData.cellCount];
		final int queueSize;
		int[] currentX = new int[queueSize = this.mapData.cellCount];
		int[] currentY = new int[queueSize];
		int[] nextX = new int[queueSize];
		int[] nextY = new int[queueSize];
		int currentCount = 1;
		currentX[0] = x;
		currentY[0] = y;
		visited[y * this.mapData.width + x] = true;
		while (currentCount != 0) {
			int nextCount = 0;
			for (int q = 0; q != currentCount; ++q) {
				int cx = currentX[q];
				int cy = currentY[q];
				for (int dir = 0; dir != 4; ++dir) {
					final int nx = cx + ShopGlobals.directionX[dir];
					final int ny = cy + ShopGlobals.directionY[dir];
					if (nx >= 0 && nx < this.mapData.width && ny >= 0 && ny < this.mapData.height) {
						// Freeness is tested before the visited check, so the first free cell
						// found in ring order, and within a ring in direction order, wins.
						if (this.unitIdAt(nx, ny) == -1) {
							return nx << 16 | ny & 0xffff;
						}
						// Occupied in-map cells are queued so the search can pass through them to
						// cells beyond.
						if (!visited[ny * this.mapData.width + nx]) {
							visited[ny * this.mapData.width + nx] = true;
							nextX[nextCount] = nx;
							nextY[nextCount++] = ny;
						}
					}
					cx = nx - ShopGlobals.directionX[dir];
					cy = ny - ShopGlobals.directionY[dir];
				}
			}
			// Swaps the buffers so the old current arrays are reused for the following ring.
			currentCount = nextCount;
			final int[] swapX = currentX;
			currentX = nextX;
			nextX = swapX;
			final int[] swapY = currentY;
			currentY = nextY;
			nextY = swapY;
		}
		// Reached only when every cell connected to the start is occupied.
		return -1;
	}

	/**
	 * Searches linearly through every side's units. Every listed unit must have a status.
	 */
	public final Unit findUnit(int id) {
		final ListCursor sideScan = this.sides.iterator();
		final ListCursor sideEnd = this.sides.endIterator();
		while (!sideScan.sharesNode(sideEnd)) {
			final Side entry;
			final ListCursor unitScan = (entry = (Side) sideScan.value()).units.iterator();
			final ListCursor unitEnd = entry.units.endIterator();
			while (!unitScan.sharesNode(unitEnd)) {
				final Unit unit;
				// The first match in side order, then unit order, wins.
				if ((unit = (Unit) unitScan.value()).status.id == id) {
					return unit;
				}
				unitScan.moveNext();
			}
			sideScan.moveNext();
		}
		return null;
	}

	public final byte tileAt(int x, int y) {
		return this.unitIdAt(x, y);
	}

	/**
	 * Off-map coordinates read as -1, the same as an empty cell, so callers can probe neighbours
	 * without their own bounds checks.
	 */
	public final byte unitIdAt(int x, int y) {
		if (x >= 0 && x < this.mapData.width && y >= 0 && y < this.mapData.height) {
			return this.tileUnitIds[y * this.mapData.width + x];
		}
		return -1;
	}

	/**
	 * Detaching first keeps a status node in only one layer. moveType 0 picks the flying layers,
	 * and upper picks the top variants.
	 */
	public final void attachToken(Unit unit, boolean upper) {
		final Node layer;
		if (upper) {
			layer = unit.status.movementMode == 0 ? this.mapData.airMechMoving : this.mapData.groundMechMoving;
		} else {
			layer = unit.status.movementMode == 0 ? this.mapData.airMech : this.mapData.groundMech;
		}
		unit.status.root.unlink();
		layer.addChild(unit.status.root);
	}

	/**
	 * Does nothing for an id no unit has.
	 */
	public final void removeUnit(int id) {
		final Unit unit;
		if ((unit = this.findUnit(id)) != null) {
			final ActorState status;
			(status = unit.status).root.unlink();
			// Clears the grid mark at the cell stored in the status.
			this.tileUnitIds[status.y * this.mapData.width + status.x] = -1;
			this.detachFromSide(unit);
			// With the status gone, a later placeUnit builds a fresh one with a new id.
			unit.status = null;
		}
	}

	/**
	 * Returns the side after the one with id target in list order, wrapping from the last to the
	 * first; with sides 0, 1, 2, nextSide(2) gives side 0. Returns null when no side matches.
	 */
	public final Side nextSide(int target) {
		final ListCursor scan = this.sides.iterator();
		final ListCursor end = this.sides.endIterator();
		int index = 0;
		while (!scan.sharesNode(end)) {
			final Side entry;
			if ((entry = (Side) scan.value()).id == target) {
				if (index == this.sides.size() - 1) {
					return (Side) this.sides.iterator().value();
				}
				scan.moveNext();
				return (Side) scan.value();
			}
			++index;
			scan.moveNext();
		}
		return null;
	}

	/**
	 * Does nothing when the unit's recorded side is not in sides.
	 */
	private void detachFromSide(Unit unit) {
		final Side side;
		if ((side = this.findSide(unit.status.side)) != null) {
			side.units.remove(unit);
		}
	}

	/**
	 * Passing -1, -1 makes scan use the unit's own status position.
	 */
	public final byte[] findTargets(Unit unit, Weapon[] weapons, byte[] candidateIds) {
		return (byte[]) this.scan(unit, -1, -1, weapons, candidateIds, 0);
	}

	public final byte[] findTargetsAt(Unit unit, int x, int y, Weapon[] weapons, byte[] candidateIds) {
		return (byte[]) this.scan(unit, x, y, weapons, candidateIds, 0);
	}

	public final Weapon[] usableWeapons(Unit unit, Weapon[] weapons, byte[] candidateIds) {
		return (Weapon[]) this.scan(unit, -1, -1, weapons, candidateIds, 1);
	}

	public final Weapon[] usableWeaponsAt(Unit unit, int x, int y, Weapon[] weapons, byte[] candidateIds) {
		return (Weapon[]) this.scan(unit, x, y, weapons, candidateIds, 1);
	}

	// mode 0 returns the ids of reachable targets, mode 1 the weapons that reach any of them
	private Object scan(Unit unit, int x, int y, Weapon[] weapons, byte[] candidateIds, int mode) {
		final ChainList candidates = new ChainList();
		// Null candidateIds takes every unit on every side, the unit itself and its allies
		// included; canTarget decides which of them count.
		if (candidateIds == null) {
			final ListCursor sideScan = this.sides.iterator();
			final ListCursor sideEnd = this.sides.endIterator();
			while (!sideScan.sharesNode(sideEnd)) {
				final Side entry;
				final ListCursor unitScan = (entry = (Side) sideScan.value()).units.iterator();
				final ListCursor unitEnd = entry.units.endIterator();
				while (!unitScan.sharesNode(unitEnd)) {
					candidates.addLast(unitScan.value());
					unitScan.moveNext();
				}
				sideScan.moveNext();
			}
		} else {
			for (int i = 0; i != candidateIds.length; ++i) {
				candidates.addLast(this.findUnit(candidateIds[i]));
			}
		}
		// Null weapons means the active form's entries followed by the unit's extra weapons.
		if (weapons == null) {
			final MechData form;
			final ListCursor weaponScan = (form = unit.forms[unit.activeIndex]).entries.iterator();
			final ListCursor weaponEnd = form.entries.endIterator();
			int count = 0;
			weapons = new Weapon[form.entries.size() + unit.extraWeapons.size()];
			while (!weaponScan.sharesNode(weaponEnd)) {
				weapons[count++] = (Weapon) weaponScan.value();
				weaponScan.moveNext();
			}
			final ListCursor extraScan = unit.extraWeapons.iterator();
			final ListCursor extraEnd = unit.extraWeapons.endIterator();
			while (!extraScan.sharesNode(extraEnd)) {
				weapons[count++] = (Weapon) extraScan.value();
				extraScan.moveNext();
			}
		}
		// -1 in either coordinate means the unit's own status position.
		if (x == -1 || y == -1) {
			x = unit.status.x;
			y = unit.status.y;
		}
		if (mode == 0) {
			int index = 0;
			while (index < candidates.size()) {
				final Unit target = (Unit) candidates.get(index);
				// Manhattan distance; from (2, 3) to (5, 1) it is 3 + 2 = 5.
				final int distance = Math.abs(x - target.status.x) + Math.abs(y - target.status.y);
				boolean outOfReach = true;
				for (int i = 0; i != weapons.length; ++i) {
					if (this.canTarget(unit, target, weapons[i]) && unit.canUse(weapons[i], distance, target.status.movementMode)) {
						outOfReach = false;
						break;
					}
				}
				if (outOfReach) {
					// No increment after removal, since the next candidate shifts into this index.
					candidates.removeAt(index);
				} else {
					++index;
				}
			}
			// No reachable target gives null, not an empty array.
			if (candidates.size() == 0) {
				return null;
			}
			final byte[] ids = new byte[candidates.size()];
			for (int i = 0; i != ids.length; ++i) {
				ids[i] = ((Unit) candidates.get(i)).status.id;
			}
			return ids;
		}
		if (mode == 1) {
			final boolean[] usable = new boolean[weapons.length];
			int usableCount = 0;
			for (int i = 0; i != weapons.length; ++i) {
				boolean outOfReach = true;
				for (int j = 0; j != candidates.size(); ++j) {
					final Unit target = (Unit) candidates.get(j);
					final int distance = Math.abs(x - target.status.x) + Math.abs(y - target.status.y);
					if (this.canTarget(unit, target, weapons[i]) && unit.canUse(weapons[i], distance, target.status.movementMode)) {
						outOfReach = false;
						// The break counts each weapon once, however many targets it reaches.
						++usableCount;
						break;
					}
				}
				usable[i] = !outOfReach;
			}
			if (usableCount == 0) {
				return null;
			}
			final Weapon[] result = new Weapon[usableCount];
			int count = 0;
			for (int i = 0; i != weapons.length; ++i) {
				if (usable[i]) {
					result[count++] = weapons[i];
				}
			}
			return result;
		}
		// Any other mode gives null.
		return null;
	}

	/**
	 * Checks the four orthogonal neighbours for units on the same side other than unit. A flying
	 * unit accepts only flying neighbours, which must have a support left (supports). When attacking, the
	 * neighbour must also not have acted and must have a weapon usable against the target's move
	 * type. Returns at most 4 ids, or null.
	 */
	public final byte[] supportersAround(Unit unit, int x, int y, Unit target, boolean attacking) {
		final byte[] found = new byte[4];
		int count = 0;
		for (int dir = 0; dir != 4; ++dir) {
			final byte neighbourId;
			final Unit neighbour;
			// Off-map neighbours read as -1 and are skipped; the neighbour != unit test matters
			// when (x, y) lies next to the unit's own cell.
			if ((neighbourId = this.unitIdAt(x + ShopGlobals.directionX[dir], y + ShopGlobals.directionY[dir])) != -1
                    && (neighbour = this.findUnit(neighbourId)).status.side == unit.status.side && neighbour != unit) {
				boolean compatible = true;
				if (unit.status.movementMode == 0 && neighbour.status.movementMode != 0) {
					compatible = false;
				}
				if (compatible && neighbour.status.supports != 0 && (!attacking || !neighbour.status.acted
                        && neighbour.findUsableWeapons(neighbour.distanceTo(target), target.status.movementMode) != null)) {
					found[count++] = neighbourId;
				}
			}
		}
		if (count == 0) {
			return null;
		}
		final byte[] result = new byte[count];
		// Trims the four-slot buffer to the number found.
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/**
	 * Bit 1 of targetFlags allows the attacker itself, bit 2 any unit whose side the attacker's
	 * side is not allied with, bit 4 any allied unit; the weapon can target when any set bit's
	 * condition holds.
	 */
	public final boolean canTarget(Unit attacker, Unit target, Weapon weapon) {
		final WeaponData data = Database.getWeapon(weapon.kind);
		final Side side = this.findSide(attacker.status.side);
		return (data.targetFlags & 1) != 0 && attacker.status.id == target.status.id
                || (data.targetFlags & 2) != 0 && !side.isAllied(target.status.side)
                || (data.targetFlags & 4) != 0 && side.isAllied(target.status.side);
	}

	// each reachable cell holds the direction it was entered from; the start cell holds 127
	public final byte[] movementMap(Unit unit, int range, boolean ignoreUnits) {
		final byte[] directions = new byte[this.mapData.cellCount];
		for (int i = 0; i != directions.length; ++i) {
			directions[i] = -1;
		}
		final ActorState status = unit.status;
		// -1 means use the unit's mobility.
		if (range == -1) {
			range = unit.getMobility();
		}
		// Caps the steps at width + height - 1; on a 20 by 15 map a range of 50 becomes 34.
		final int steps = Math.min(range, this.mapData.width + this.mapData.height - 1);
		// With ignoreUnits a cell must also lie within range by unit.manhattanDistance; otherwise
		// 32767 sets no real limit.
		final int maxDistance = ignoreUnits ? range : 32767;
		final int queueSize;
		// 2 * (s * s + s) + 1 is the number of cells within Manhattan distance s of a point; s = 3
		// gives 25.
		final byte[] queueX = new byte[queueSize = 2 * (steps * steps + steps) + 1];
		final byte[] queueY = new byte[queueSize];
		final byte[] remaining = new byte[queueSize];
		queueX[0] = status.x;
		queueY[0] = status.y;
		remaining[0] = (byte) steps;
		directions[status.y * this.mapData.width + status.x] = 127;
		int tail = 1;
		int levelEnd = 1;
		// levelStart to levelEnd is the ring being expanded, and the cells it adds go from
		// levelEnd to tail; the loop ends when a ring adds nothing. Each cell is claimed once, by
		// the first queued cell that can pay its cost.
		for (int levelStart = 0; levelStart != levelEnd; levelStart = levelEnd, levelEnd = tail) {
			for (int q = levelStart; q != levelEnd; ++q) {
				for (byte dir = 0; dir != 4; ++dir) {
					final int nx = queueX[q] + ShopGlobals.directionX[dir];
					final int ny = queueY[q] + ShopGlobals.directionY[dir];
					if (nx >= 0 && nx < this.mapData.width && ny >= 0 && ny < this.mapData.height) {
						final int cell = ny * this.mapData.width + nx;
						if (directions[cell] == -1) {
							// The low nibble of the tile type is its move cost, and 15 blocks the
							// tile outright.
							byte cost = (byte) (this.mapData.tileTypes[cell] & 0xf);
							boolean passable = true;
							if (cost == 15) {
								passable = false;
							} else {
								// Mode 0 units pay 1 for any non-blocking tile; with ignoreUnits
								// so does any tile cheaper than the unit's mobility.
								if (status.movementMode == 0) {
									cost = 1;
								} else if (ignoreUnits && cost < unit.getMobility()) {
									cost = 1;
								}
								// A tile dearer than the unit's whole mobility is blocked even
								// with points left.
								if (cost > unit.getMobility()) {
									passable = false;
								} else if (ignoreUnits) {
									passable = true;
								} else {
									final Unit occupant;
									// Only an enemy occupant in the same movement mode blocks;
									// allied units and units in the other mode can be passed
									// through.
									if ((occupant = this.findUnit(this.tileUnitIds[cell])) != null
                                            && !this.findSide(occupant.status.side).isAllied(status.side)
                                            && occupant.status.movementMode == status.movementMode) {
										passable = false;
									}
								}
							}
							// With 3 points left, a cost-2 tile is entered with 1 left.
							if (passable && remaining[q] >= cost && unit.manhattanDistance(nx, ny) <= maxDistance) {
								queueX[tail] = (byte) nx;
								queueY[tail] = (byte) ny;
								remaining[tail] = (byte) (remaining[q] - cost);
								// Stores the direction index of the step into this cell, which
								// tracePath follows backwards.
								directions[cell] = dir;
								++tail;
							}
						}
					}
				}
			}
		}
		return directions;
	}

	/**
	 * Walks back from (x, y) against the stored directions until the start marker 127, counting
	 * steps, then walks again filling path from its end, so path[0] is the first step out of the
	 * start. (x, y) must be reachable in directions. Returns null when (x, y) is the start itself.
	 */
	public static byte[] tracePath(byte[] directions, int width, int x, int y) {
		int length = 0;
		int cx = x;
		int cy = y;
		while (true) {
			final int cell = cy * width + cx;
			if (directions[cell] == 127) {
				break;
			}
			cx -= ShopGlobals.directionX[directions[cell]];
			cy -= ShopGlobals.directionY[directions[cell]];
			++length;
		}
		if (length != 0) {
			final byte[] path = new byte[length];
			int px = x;
			int py = y;
			for (int i = 0; i != length; ++i) {
				final int cell = py * width + px;
				px -= ShopGlobals.directionX[directions[cell]];
				py -= ShopGlobals.directionY[directions[cell]];
				path[length - 1 - i] = directions[cell];
			}
			return path;
		}
		return null;
	}

	public final Weapon bestWeapon(Unit attacker, Unit target, int x, int y, Weapon[] weapons) {
		if (weapons == null) {
			// Null weapons means those usable against this one target from (x, y).
			weapons = this.usableWeaponsAt(attacker, x, y, null, new byte[] {target.status.id});
		}
		if (weapons == null) {
			return null;
		}
		Weapon best = null;
		int bestHit = -1;
		int bestDamage = -1;
		for (int i = 0; i != weapons.length; ++i) {
			final int hit = ScenarioLoader.computeHitChance(attacker, -1, -1, target, weapons[i], this.mapData, 0);
			final int damage = ScenarioLoader.computeDamage(attacker, -1, -1, target, weapons[i], this.mapData, 0, false);
			boolean better = false;
			// 26214 is 0.4 in 16.16 fixed point
			if (hit >= 26214) {
				// Any weapon at or above the threshold beats a best below it.
				if (bestHit < 26214) {
					better = true;
				} else if (bestDamage >= target.hp) {
					if (damage >= target.hp && damage < bestDamage) {
						better = true;
					}
				} else if (damage > bestDamage) {
					better = true;
				}
			} else if (bestHit < hit) {
				better = true;
			}
			if (better) {
				bestHit = hit;
				bestDamage = damage;
				best = weapons[i];
			}
		}
		return best;
	}

	public final void setCursorMode(int mode) {
		// Mode 1 needs a unit under the cursor; otherwise the call changes nothing.
		if (mode == 1 && this.unitIdAt(this.cursorX, this.cursorY) == -1) {
			return;
		}
		// Mode 0 shows the sprite, mode 1 the blinker on the unit under the cursor, and any other
		// mode hides both.
		this.cursorSprite.visible = mode == 0;
		this.cursorBlinker.enabled = mode == 1;
		if (mode == 1) {
			this.cursorBlinker.onEnter(this.findUnit(this.unitIdAt(this.cursorX, this.cursorY)));
		}
	}

	public final void updateTerrain(Unit unit, boolean done) {
		// Passes the high nibble of the map tile at the unit's cell.
		final ActorState status;
		(status = unit.status).updateAnimation(this.mapData.tileAt(status.x, status.y) & 0xf0, done);
	}

	public final Unit findComboPartner(byte id) {
		final Unit unit;
		final MechData form;
		// Both this unit's active form and the partner's must be described as Red Leo or Green
		// Leo, and both pilots need friendship of at least 110.
		if (!(form = (unit = this.findUnit(id)).forms[unit.activeIndex]).description.equals("Red Leo") && !form.description.equals("Green Leo")) {
			return null;
		}
		if (unit.pilot.friendship < 110) {
			return null;
		}
		Unit partner = null;
		// The eight cells around the unit, starting at (0, -1) and going round in this order.
		final int[] offsetX = {0, 1, 1, 1, 0, -1, -1, -1};
		final int[] offsetY = {-1, -1, 0, 1, 1, 1, 0, -1};
		final byte unitX = unit.status.x;
		final byte unitY = unit.status.y;
		for (int i = 0; i != 8; ++i) {
			final int nx = unitX + offsetX[i];
			final int ny = unitY + offsetY[i];
			final byte neighbourId;
			if (nx >= 0 && nx < this.mapData.width && ny >= 0 && ny < this.mapData.height && (neighbourId = this.unitIdAt(nx, ny)) != -1) {
				final String name;
				if ((name = (partner = this.findUnit(neighbourId)).forms[partner.activeIndex].description).equals("Red Leo") || name.equals("Green Leo")) {
					// The first qualifying neighbour ends the search; only its friendship is then
					// checked, no other neighbour is tried, and sides are not compared.
					break;
				}
				partner = null;
			}
		}
		if (partner == null) {
			return null;
		}
		if (partner.pilot.friendship >= 110) {
			return partner;
		}
		return null;
	}

	public final void setExtras(int[] extraIds, int[][] extraData, String[] extraNames) {
		this.extraIds = extraIds;
		this.extraData = extraData;
		this.extraNames = extraNames;
		if (extraIds == null) {
			this.flags = null;
			return;
		}
		// One flag per pair of ids, so 6 ids give 3 flags; null ids clear the flags.
		this.flags = new boolean[extraIds.length >> 1];
	}

	public final void moveCursor(int x, int y) {
		this.cursorX = (short) x;
		this.cursorY = (short) y;
		// rootLayer, holding the cursor sprite and blinker, moves 16 pixels per cell; (4, 2) gives
		// (64, 32).
		this.rootLayer.setOffset(x << 4, y << 4);
	}

}
