package unnamed;

// Stage script for "darkcave": free all four miners. Arachnida joins once a
// unit enters the cave's central area, and from then on the goal also needs
// her below 70% HP.
final class DarkCaveStage extends StageScript {

	// Cells that set off the three bandit waves when a unit comes near.
	private final int[] spawnXs = { 5, 14, 19 };
	private final int[] spawnYs = { 11, 11, 18 };
	private Unit zero;
	private Unit phantom;
	private Unit arachnid;
	private boolean[] waveTriggered;
	private int difficulty;
	private boolean arachnidSpawned;
	// 0 setup, 1 playing, 2 waiting for the player's choice, 3 hunting
	// Arachnida, 4 finished.
	private byte phase;

	DarkCaveStage(GameData head) {
		super(head);
		loadMap("darkcave", null, 3);
		waveTriggered = new boolean[3];
	}

	protected final boolean acceptsEvent(GameEvent event) {
		return true;
	}

	protected final void handleEvent(GameEvent event) {
		byte eventType = event.getType();
		// Setup runs only on event 7 while phase is 0. Every other event in phase 0 is ignored.
		if (phase == 0 && eventType == 7) {
			queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
			queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
			queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
			queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
			// Units 0 and 1 are the two whose event 29 queues event 14 below. Units 2 and 3 are
			// only placed.
			zero = (Unit) game.units.get(0);
			phantom = (Unit) game.units.get(1);
			Unit thirdUnit = (Unit) game.units.get(2);
			Unit fourthUnit = (Unit) game.units.get(3);
			queueEvent(new MechCell(this, zero, 0, 3, 22, null, -1, 0));
			queueEvent(new MechCell(this, phantom, 0, 5, 22, null, -1, 0));
			queueEvent(new MechCell(this, thirdUnit, 0, 1, 21, null, -1, 0));
			queueEvent(new MechCell(this, fourthUnit, 0, 7, 21, null, -1, 0));
			// Read once here. Every unit this stage adds later uses difficulty + 1.
			difficulty = maxLeaderLevel();
			// Four labels; stageComplete reads flags 0 to 3.
			gameMap.setExtras(new int[] { 5, 5, 17, 4, 2, 16, 21, 13 }, null, new String[] { "C\u1ee9u", "C\u1ee9u", "C\u1ee9u", "C\u1ee9u" });
			addDialog("stg2 0", true);
			queueEvent(new NamedObject(this, "dungeonbg", -1, (byte) 89));
			gameMap.mapPath = "C\u1ee9u h\u1ebft c\u00e1c th\u1ee3 m\u1ecf.";
			gameMap.mapName = "Phantom ho\u1eb7c Zero b\u1ecb ti\u00eau di\u1ec7t.";
			dispatch(new IndexedEntry(this, null, 0, (byte) 100));
			phase = 1;
			return;
		}
		if (phase == 1) {
			boolean levelComplete = false;
			if (eventType == 31) {
				// A miner was freed.
				IndexedEntry arrivedEntry = (IndexedEntry) event;
				// The index picks the resource by name, so index 2 activates "miner2".
				gameMap.mapData.resources.get("miner" + arrivedEntry.index).enabled = true;
				levelComplete = stageComplete();
			} else if (eventType != 26 && eventType != 25) {
				if (eventType == 29) {
					Unit unit;
					if ((unit = ((IndexedEntry) event).unit) == zero || unit == phantom) {
						queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
					}
				} else if (eventType == 5) {
					Unit firstUnit = ((TypedObject) event).battle.attacker;
					Unit secondUnit = ((TypedObject) event).battle.defender;
					// Before Arachnida appears, arachnid is null and matches a null attacker or
					// defender. stageComplete still returns false while arachnid is null.
					if (firstUnit == arachnid || secondUnit == arachnid) {
						levelComplete = stageComplete();
					}
				} else if (eventType == 3) {
					levelComplete = stageComplete();
				}
			} else {
				// A unit moved: fire any wave whose trigger cell is within 8 tiles.
				Unit mover;
				// Movers on side 1 trigger neither the waves nor Arachnida.
				if ((mover = ((IndexedEntry) event).unit).status.side != 1) {
					for (int i = 0; i != 3; i++) {
						// Each wave fires at most once, and one move can fire several. The
						// distance is inclusive, so a unit at (5, 3) is 8 from (5, 11) and starts
						// wave 0.
						if (!waveTriggered[i] && mover.manhattanDistance(spawnXs[i], spawnYs[i]) <= 8) {
							spawnWave(i);
							waveTriggered[i] = true;
						}
					}
					if (!arachnidSpawned) {
						// Arachnida appears once the unit stands inside the cave's central area.
						ActorState state = mover.status;
						boolean inView = false;
						// y is the row and x the column. The area narrows downwards:
						// rows 2 to 6 take columns 4 to 19, row 7 takes 6 to 17, row 8 takes 8 to
						// 15 and row 9 takes 10 to 13.
						if (state.y >= 2) {
							if (state.y <= 6) {
								inView = state.x >= 4 && state.x <= 19;
							} else if (state.y == 7) {
								inView = state.x >= 6 && state.x <= 17;
							} else if (state.y == 8) {
								inView = state.x >= 8 && state.x <= 15;
							} else if (state.y == 9) {
								inView = state.x >= 10 && state.x <= 13;
							}
						}
						if (inView) {
							addDialog("stg2 1", true);
							arachnid = addUnit(11, 3, new int[] { 9 }, 40000, "AI", difficulty + 1, 200, 5, null, null, -1, true, true, unitListener, 5);
							queueEvent(new NamedObject(this, "arachnida", -1, (byte) 89));
							addDialog("stg2 2", true);
							gameMap.mapPath = "C\u1ee9u h\u1ebft c\u00e1c th\u1ee3 m\u1ecf.\nArachnida c\u00f2n d\u01b0\u1edbi 70% HP.";
							gameMap.mapName = "Phantom ho\u1eb7c Zero b\u1ecb ti\u00eau di\u1ec7t.";
							dispatch(new IndexedEntry(this, null, 0, (byte) 100));
							// Set only after spawning, so she is added once.
							arachnidSpawned = true;
						}
					}
				}
			}
			if (levelComplete) {
				boolean bossLeft = true;
				// stageComplete is true only with arachnid set, so any HP above 0 sends the stage
				// to the choice in phase 2.
				if (arachnid != null && arachnid.hp == 0) {
					bossLeft = false;
				}
				if (bossLeft) {
					addDialog("stg2 3", true);
					phase = 2;
				} else {
					phase = 4;
					finishStage();
				}
				return;
			}
			return;
		}
		if (phase == 2) {
			if (eventType == 16) {
				// Choice 1 keeps the stage running in phase 3. Any other choice ends it now.
				if (((IndexedEntry) event).index == 1) {
					// Keep playing until Arachnida is destroyed.
					gameMap.mapPath = "Arachnida b\u1ecb ti\u00eau di\u1ec7t.";
					gameMap.mapName = "Phantom ho\u1eb7c Zero b\u1ecb ti\u00eau di\u1ec7t.";
					phase = 3;
					return;
				}
				phase = 4;
				finishStage();
			}
		} else if (phase == 3) {
			if (eventType == 29) {
				Unit mover;
				// Events 29 from other units are ignored. Arachnida's ends the stage, and the two
				// tracked units' queue event 14 without changing phase.
				if ((mover = ((IndexedEntry) event).unit) != zero && mover != phantom) {
					if (mover == arachnid) {
						phase = 4;
						finishStage();
					}
					return;
				}
				queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
			}
		}
	}

	// True once all four miners are free and Arachnida is below 70% of her HP.
	private boolean stageComplete() {
		for (int i = 0; i != 4; i++) {
			if (!gameMap.flags[i]) {
				return false;
			}
		}
		if (arachnid != null) {
			// The threshold is rounded down by integer division. With 40000 max HP it is 28000,
			// and she must be strictly below it.
			if (arachnid.hp < arachnid.getMaxHp() * 7 / 10) {
				return true;
			}
		}
		return false;
	}

	// Moves every unit of side 0, then plays the closing dialog and the win event.
	private void finishStage() {
		// Walks side 0's units until the cursor reaches the end node, queuing one move each before
		// the closing events.
		ListCursor trailing = gameMap.findSide(0).units.iterator();
		ListCursor end = gameMap.findSide(0).units.endIterator();
		while (!trailing.sharesNode(end)) {
			queueEvent(new MechCell(this, (Unit) trailing.value(), 0, 0, 0, null, -1, 2));
			trailing.moveNext();
		}
		addTurnEvents();
		addDialog("stg2 4", false);
		queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
	}

	// Adds the three bandits of one wave.
	private void spawnWave(int wave) {
		int[] xs = { 4, 6, 5, 13, 15, 14, 18, 20, 19 };
		int[] ys = { 10, 10, 11, 10, 10, 11, 17, 17, 18 };
		int[] banditMech = { 15 };
		// Wave w uses entries 3w to 3w + 2. Wave 1 gets xs 13, 15 and 14 with ys 10, 10 and
		// 11.
		for (int i = wave * 3; i != wave * 3 + 3; i++) {
			// Only entry 7, the second unit of wave 2, drops item 8.
			int dropItem = i == 7 ? 8 : -1;
			addUnit(xs[i], ys[i], banditMech, 3000, "Th\u1ed5 ph\u1ec9", difficulty + 1, 20, 15, null, null, 10, true, true, unitListener, dropItem);
		}
	}
}
