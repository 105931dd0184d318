package unnamed;

// Stage script for "insidefactory": Logan and Vince check all data points
// and reach the electronic door within 13 turns.
final class InsideFactoryStage extends StageScript {

	private Unit vince;
	private Unit logan;
	// Next dialog number for each unit's check-point lines.
	private int vinceLine;
	private int loganLine;
	// Check points reached so far by either unit.
	private int arrivals;
	// 0 setup, 1 playing, 127 finished.
	private byte phase;

	public InsideFactoryStage(GameData head) {
		super(head);
		loadMap("insidefactory", null, 5);
	}

	protected final boolean acceptsEvent(GameEvent event) {
		return true;
	}

	protected final void handleEvent(GameEvent event) {
		if (phase == 0) {
			if (event.getType() == 7) {
				PatternFill patternFill = new PatternFill();
				patternFill.setSize((short) 96, (short) 32);
				patternFill.setColor(2130730528);
				gameMap.mapData.resources.get("carpet").addChild(patternFill);
				queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
				queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
				queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
				queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
				vince = (Unit) game.units.get(0);
				logan = (Unit) game.units.get(1);
				queueEvent(new MechCell(this, vince, 0, 11, 23, null, -1, 0));
				queueEvent(new MechCell(this, logan, 0, 12, 23, null, -1, 0));
				// Guards, one per listed cell.
				int[] sentries = { 10 };
				// The loop runs over sentryCols, so sentryRows must be at least as long. Seven
				// guards all use the one entry in sentries.
				int[] sentryCols = { 1, 4, 14, 5, 9, 19, 23 };
				int[] sentryRows = { 4, 2, 7, 11, 11, 11, 11 };
				// Read once; all guards use sentryBase + 1.
				int sentryBase = maxLeaderLevel();
				for (int i = 0; i != sentryCols.length; i++) {
					// Only the sixth guard, at (19, 11), drops item 10.
					int dropItem = i == 5 ? 10 : -1;
					addUnitNow(sentryCols[i], sentryRows[i], sentries, 4000, "L\u00ednh canh", sentryBase + 1, 10, 6, null, null, 10, true, true,
							unitListener, dropItem);
				}
				addDialog("stg4 0", true);
				queueEvent(new NamedObject(this, "dungeonbg", -1, (byte) 89));
				gameMap.mapPath = "Ki\u1ec3m tra to\u00e0n b\u1ed9 d\u1eef li\u1ec7u.\nLogan v\u00e0 Vince t\u1edbi \u0111\u01b0\u1ee3c ch\u1ed7 c\u1eeda \u0111i\u1ec7n t\u1eed trong 13 l\u01b0\u1ee3t.";
				gameMap.mapName = "Logan ho\u1eb7c Vince b\u1ecb h\u1ea1.\nLogan ho\u1eb7c Vince kh\u00f4ng t\u1edbi \u0111\u01b0\u1ee3c c\u1eeda \u0111i\u1ec7n t\u1eed trong 13 l\u01b0\u1ee3t.";
				dispatch(new IndexedEntry(this, null, 0, (byte) 100));
				gameMap.setExtras(new int[] { 1, 1, 12, 6, 7, 10, 23, 19 }, null, new String[] { "Check", "Check", "Check", "Check" });
				loganLine = 1;
				vinceLine = 3;
				phase = 1;
				return;
			}
		} else if (phase == 1) {
			byte eventType = event.getType();
			if (eventType == 26) {
				Unit mover;
				// Only movers on side 0 check the win. The test reads both units'
				// cells, not just the mover's.
				if ((mover = ((IndexedEntry) event).unit).status.side == 0) {
					// All check points done and both units standing at the door area.
					if (arrivals == 4 && vince.status.x >= 8 && vince.status.y >= 2 && vince.status.y <= 3 && logan.status.x >= 8 && logan.status.y >= 2 && logan.status.y <= 3) {
						gameMap.mapData.resources.get("laser").enabled = true;
						addWait(98304);
						queueEvent(new NamedObject(this, "danger", -1, (byte) 89));
						queueEvent(new IndexedEntry(this, null, 0, (byte) 77));
						addDialog("stg4 7", true);
						addTurnEvents();
						addDialog("stg1 3", false);
						queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
						// No branch handles phase 127, so every later event is ignored.
						phase = 127;
					}
				}
				return;
			}
			if (eventType == 31) {
				// A check point was reached: play that unit's next line.
				Unit mover;
				// Events 31 from units other than these two count for neither.
				if ((mover = ((IndexedEntry) event).unit) != vince) {
					if (mover == logan) {
						if (loganLine < 3) {
							addDialog("stg4 " + (loganLine++), true);
						}
						arrivals++;
					}
					return;
				}
				if (vinceLine < 5) {
					addDialog("stg4 " + (vinceLine++), true);
				}
				arrivals++;
			} else {
				if (eventType == 3) {
					// Out of turns.
					boolean loses;
					// At state 13 only index 1 loses. Any state above 13 loses, and below 13
					// nothing happens.
					if (gameMap.turnNumber == 13) {
						loses = ((IndexedEntry) event).index == 1;
					} else if (gameMap.turnNumber > 13) {
						loses = true;
					} else {
						loses = false;
					}
					if (loses) {
						queueEvent(new IndexedEntry(this, null, 0, (byte) 77));
						addWait(0x20000);
						queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
						phase = 127;
					}
					return;
				}
				Unit toucher;
				// Event 29 for either unit ends the stage with event 14.
				if (eventType == 29 && ((toucher = ((IndexedEntry) event).unit) == vince || toucher == logan)) {
					queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
					phase = 127;
				}
			}
		}
	}
}
