/*
 * Runs a scripted mission as a state machine on the byte stage, which starts at 0. acceptsEvent
 * sees each incoming event first and may reject it, usually showing a dialog, while handleEvent
 * reacts to events and moves stage forward. Two transitions, 1 to 127 and 127 back to 2, happen
 * inside acceptsEvent instead. Units read or spawned in early stages are kept in fields so later
 * stages can move them and build a scripted battle. Stage -128 matches no branch in either method,
 * so from then on events are accepted and ignored.
 */
package unnamed;

final class MissionScript extends StageScript {
	private Unit mainUnit;
	private Unit secondUnit;
	private Unit thirdUnit;
	/**
	 * Set by a type 4 event in stage 3; until then, type 0x1A events in stage 3 may reset the two
	 * units' moved and acted flags.
	 */
	private boolean ready;
	/**
	 * Values used are 0 to 7, 126, 127 and -128, in the order handleEvent and acceptsEvent assign
	 * them.
	 */
	private byte stage;
	
	public MissionScript(GameData data) {
		super(data);
		loadMap("research_lab", "stg0 0", 1);
	}

	/** Finds out if incoming event can be processed. */
	protected final boolean acceptsEvent(GameEvent evt) {
		byte type = evt.getType();
		// Starts as accepted; only stages 1 to 5 and 127 can reject, and stage 0, 6, 126 or any
		// other value accepts everything.
		boolean accepted = true;
		switch (stage) {
			case 1:
				if (type == 101) {
					int index;
					// Index -1 accepts the event and moves to stage 127; any other index repeats
					// the dialog, queues the 0x49 entry again and rejects.
					if ((index = ((IndexedEntry)(evt)).index) == -1) {
						stage = 127;
					} else {
						addDialog("stg0 3", true);
						queueEvent(new IndexedEntry(this, null, 0, (byte)0x49));
						accepted = false;
					}
				}
				break;
			case 2:
				if (type == 101) {
					int index;
					// Type 101 passes only with index 0, -1 or 0xFFFF, type 44 never passes, and
					// other types pass; any rejection shows stg0 5.
					if (!((index = ((IndexedEntry) evt).index) == 0 || index == -1 || index == 0xFFFF)) {
						accepted = false;
					}
				}
				else if (type == 44) {
					accepted = false;
				}
				if (!accepted) {
					addDialog("stg0 5", true);
				}
				break;
			case 3:
				// Only type 101 with index -2 is blocked here; everything else passes.
				if (type == 101 && ((IndexedEntry)(evt)).index == -2) {
					addDialog("stg0 6", true);
					accepted = false;
				}
				break;
			case 4:
				int index;
				if (type == 101) {
					// Only type 43, or type 101 with index -1, 2 or 0xFFFF, passes here.
					if (!((index = ((IndexedEntry) evt).index) == -1 || index == 2 || index == 0xFFFF)) {
						accepted = false;
					}
				}
				else if (type != 43) {
					accepted = false;
				}
				if (!accepted) {
					addDialog("stg0 7", true);
				}
				break;
			case 5:
				// Only type 50, or type 101 with index -2, passes here.
				if (type == 101) {
					if (((IndexedEntry)(evt)).index != -2) {
						accepted = false;
					}

				}
				else if (type != 50) {
					accepted = false;
				}

				if (accepted) {
					break;
				}
				addDialog("stg0 8", true);
				break;
			case 6:
				break;
			case 126:
				break;
			case 127:
				// Waits for index 0xFFFF, then returns to stage 2 and still accepts this event.
				if (type == 101 && ((IndexedEntry)(evt)).index == 0xFFFF) {
					addDialog("stg0 4", true);
					stage = 2;
				}
				break;
		}

		return accepted;
	}
	
	/** Processes an event. */
	protected final void handleEvent(GameEvent evt) {
		// Each branch reacts only to specific event types; other events leave stage unchanged.
		if (stage == 0) {
			if (evt.getType() == 7) {
				queueEvent(new IndexedEntry(this, null, 0, (byte)0x48));
				queueEvent(new IndexedEntry(this, null, 0, (byte)0x45));

				queueEvent(new IndexedEntry(this, null, 1, (byte)0x48));
				queueEvent(new NamedObject(this, null, 1, (byte)0x42));
				queueEvent(new IndexedEntry(this, null, 1, (byte)0x46));

				queueEvent(new NamedObject(this, null, 0, (byte)0x42));

				queueEvent(new NamedObject(this, null, 2, (byte)0x42));
				Unit first;
				// battle.units must hold at least two units at this point.
				mainUnit = first = (Unit)game.units.get(0);
				Unit second;
				secondUnit = second = (Unit)game.units.get(1);

				// Places the two starting units at cells (10,8) and (12,8).
				queueEvent(new MechCell(this, first, 0, 10, 8, null, -1, 0));
				queueEvent(new MechCell(this, second, 0, 12, 8, null, -1, 0));
				addDialog("stg0 1", true);
				queueEvent(new NamedObject(this, "defaultbg", -1, (byte)0x59));
				queueEvent(new IndexedEntry(this, null, 0, (byte)0x4A));
				addDialog("stg0 9", true);
				queueEvent(new IndexedEntry(this, null, 0, (byte)0x49));

				GameMap map = gameMap;
   				map.mapName = (gameMap.mapPath = "");

				SmokeEffect smoke;
				(smoke = new SmokeEffect()).setOffset(245, 43);
   				(map.mapData.resources.get("uppertowers")).addChild(smoke);
				stage = 1;
			}
		} else if (stage == 2) {
			if (evt.getType() == 0x1A) {
				addDialog("stg0 10", true);
				createUnits(0);
				stage = 3;
			}
		} else if (stage == 3) {
			if (evt.getType() == 4) {
				ready = true;
			} else if (evt.getType() == 0x1A) {
				if (!ready) {
					boolean allMoved = true;
					// Checks units 0 and 1 only; if both have moved, their flags are cleared so
					// they can move again.
					for (int i = 0; i != 2; ++i) {
						if (!gameMap.findUnit(i).status.moved)
							allMoved = false;
					}
					if (allMoved) {
						for (int i = 0; i != 2; ++i) {
							Unit unit;
							(unit = gameMap.findUnit(i)).status.moved = false;
							unit.status.acted = false;
							gameMap.updateTerrain(unit, false);
						}
						addDialog("stg0 11", true);
					}
					return;
				}
			} else if (evt.getType() == 0x1E) {
				for (int i = 0; i != 2; ++i) {
					Unit unit = gameMap.findUnit(i);
					unit.status.moved = false;
					unit.status.acted = false;
					gameMap.updateTerrain(unit, false);
					unit.pilot.reset();
				}

				int unitCount = 2;
				// If tile (11,12) reads -1, a new single unit is spawned into thirdUnit and
				// unitCount becomes 3; otherwise it stays 2.
				if (gameMap.tileAt(11, 12) == -1) {
					createUnits(0);
					unitCount = 3;
				}
				thirdUnit.refreshStats();
				addDialog("stg0 15", true);

				if (gameMap.tileAt(10, 10) != -1) {
					// If the second unit stands on (10,10), it first moves to (9,10), or to (10,9)
					// when (9,10) is taken, or else to (11,10), freeing the tile for the main unit.
					if (gameMap.tileAt(10, 10) == secondUnit.status.id) {
						int[] xs = new int[]{9, 10, 11};
						int[] ys = new int[]{10, 9, 10};

						// find the first free neighbouring tile
						int k;
						// Example: if (9,10) is taken and (10,9) reads -1, k stops at 1 and the
						// target is (10,9).
						for (k = 0; k != 2 && gameMap.tileAt(xs[k], ys[k]) != -1; ++k) {
						}

						queueEvent(new MoveEvent(this, secondUnit, null, xs[k], ys[k], false));
						addWait(98304);
					}
				}

				queueEvent(new MoveEvent(this, mainUnit, null, 10, 10, false));
				addWait(98304);
				queueEvent(new MoveEvent(this, secondUnit, null, 11, 10, false));
				BattleState state;
				(state = new BattleState()).attacker = secondUnit;
				state.defender = thirdUnit;
				state.attackWeapon = (Weapon)secondUnit.forms[0].entries.get(0);
				state.counterWeapon = (Weapon)thirdUnit.forms[0].entries.get(0);
				state.supporter = mainUnit;
				state.supportWeapon = (Weapon)mainUnit.forms[0].entries.get(0);

				state.attackDamage = 2000;
				state.supportDamage = 1600;
				state.counterDamage = 400;
				state.fixedResult = true;
				state.showAnimation = true;
				// unitCount is 2 or 3, depending on whether a unit was spawned above.
				queueEvent(new IndexedEntry(this, secondUnit, unitCount, (byte)0x40));
				queueEvent(new TypedObject(this, state, 1));
				queueEvent(new IndexedEntry(this, null, 0, (byte)0x33));

				addDialog("stg0 12", true);
				stage = 4;
			}
		} else if (stage == 4) {
			if (evt.getType() == 0x1E) {
				for (int i = 0; i != 2; ++i) {
					Unit unit;
					(unit = gameMap.findUnit(i)).status.moved = false;
					unit.status.acted = false;
					gameMap.updateTerrain(unit, false);
				}
			}
			// A type 0x1E event only clears flags here; stage 5 is reached only through a type 6
			// event.
			if (evt.getType() == 6) {
				addDialog("stg0 13", true);
				stage = 5;
			}
		} else if (stage == 5) {
			if (evt.getType() == 2) {
				stage = 126;
			}
		} else if (stage == 126) {
			// Fires only on a type 3 event while the map's turn number is 2; it spawns the
			// four-unit group and uses dispatch rather than queueEvent for the 0x64 entry.
			if (evt.getType() == 3 && gameMap.turnNumber == 2) {
				addDialog("stg0 14", true);
				createUnits(1);
				gameMap.mapPath = "Tiêu diệt toàn bộ quân địch.";
				gameMap.mapName = "Phantom hoặc Zero bị tiêu diệt.";
				dispatch(new IndexedEntry(this, null, 0, (byte)0x64));
				stage = 6;
			}
		} else if (stage == 6) {
			if (evt.getType() == 29) {
				// When side 1 has no units left, stage 7 runs on the next event; otherwise, if the
				// event's unit is mainUnit or secondUnit, a type 14 entry is queued and the script
				// ends at -128.
				if (gameMap.findSide(1).units.size() == 0) {
					stage = 7;
				} else {
					Unit target;
					if ((target = ((IndexedEntry)(evt)).unit) == mainUnit || target == secondUnit) {
						queueEvent(new IndexedEntry(this, null, 0, (byte)14));
						stage = -128;
					}
				}
			}
		} else if (stage == 7) {
			// Runs on whatever event arrives next, with no type check.
			addTurnEvents();
			addDialog("stg0 2", false);
			queueEvent(new NamedObject(this, "Bạn nhận được:\nColumbia Saber [Vũ khí rời]", 2, (byte)0x41));
			queueEvent(new NamedObject(this, "Bạn nhận được:\nNăng lượng A x2", 2, (byte)0x41));
			queueEvent(new IndexedEntry(this, null, 0, (byte)0xD));
			// Adds weapon 41 to stored weapons and raises flags[11] by 2 before ending at -128.
			game.storedWeapons.addLast(Weapon.create(41, 0, 0));
			game.flags[11] += 2;
			stage = -128;
		}
	}
	
	/** Adds AI-controlled units: a single one for 0, otherwise a group of four. */
	private void createUnits(int team) {

		// Every unit, single or group, uses the same one-element type array {6}.
		int[] types = new int[]{6};
		if (team == 0) {
			// Only the single unit is kept in thirdUnit; the four-unit group is not stored.
			thirdUnit = addUnit(11, 12, types, 1000, "AI", 1, 1, 12, null, null, 10, false, true, unitListener, -1);
			return;
		}
		// xs and ys are paired by index. Only the second unit (i == 1) drops item 3.
		int[] xs = new int[]{10, 12, 8, 14};
		int[] ys = new int[]{16, 16, 17, 17};
		for (int i = 0; i != 4; ++i) {
			int dropItem = -1;
			if (i == 1) {
				dropItem = 3;
			}
			addUnit(xs[i], ys[i], types, 1000, "AI", 1, 1, 12, null, null, 10, false, true, unitListener, dropItem);
		}
	}
}
