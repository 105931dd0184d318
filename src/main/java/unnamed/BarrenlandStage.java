package unnamed;

/**
 * The stage field advances 0 to 4 through the script, and 127 after finishing matches no branch.
 */
final class BarrenlandStage extends StageScript {

    private Pet leader;
    private Pet ally;
    private Pet enemyCommander;
    private Player2 shipA;
    private Player2 shipB;
    private Player2 targetShip;
    private int enemyRange;
    private int checkpoint;
    private byte stage;

    public BarrenlandStage(GameData gameData) {
      super(gameData);
      loadMap("barrenland", "stg8 0", 9);
    }

    protected final boolean acceptsEvent(GameEvent gameEvent) {
        return true;
    }

    protected final void handleEvent(GameEvent gameEvent) {
        Player2 unit;
        byte byte0;
        // A type 29 event for any of the three tracked pets queues type 14 before any stage logic
        // runs.
        if ((byte0 = gameEvent.getType()) == 29 && ((unit = ((IndexedEntry) gameEvent).tile) == leader.owner || unit == ally.owner || unit == enemyCommander.owner)) {
          queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
          return;
        }
        if (stage == 0) {
            if (byte0 == 7) {
              queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
              queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
              queueEvent(new NamedObject(this, null, 1, (byte) 66));
              queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
              queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
              queueEvent(new NamedObject(this, "danger", -1, (byte) 89));
              queueEvent(new NamedObject(this, null, 0, (byte) 66));
              queueEvent(new NamedObject(this, null, 2, (byte) 66));
              queueEvent(new NamedObject(this, "defaultbg", -1, (byte) 89));
              // Phase 0 must run first because it assigns leader, ally, enemyCommander, shipA and
              // shipB.
              runPhase(0);
              addDialog("stg8 1", true);
              runPhase(1);
              addDialog("stg8 2", true);
              gameEvents.mapPath = "";
              gameEvents.mapName = "";
              stage = 1;                
            }
        } else if (stage == 1) {
            if (byte0 == 26) {
              byte byte2 = enemyCommander.owner.status.x;
              byte byte3 = enemyCommander.owner.status.y;
              // Fires only when enemyCommander is in columns 6 to 8 and rows 1 to 3.
              if (byte2 >= 6 && byte2 <= 8 && byte3 > 0 && byte3 <= 3) {
                gameEvents.mapData.resources.get("star").visible = false;
                addDialog("stg8 8", true);
                runPhase(2);
                addDialog("stg8 3", true);
                runPhase(3);
                addDialog("stg8 4", true);
                gameEvents.mapPath = "Không để Lina bị bắn hạ.";
                gameEvents.mapName = "Lina bị bắn hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                stage = 2;
              }
            }
        } else if (stage == 2) {
            // Matches the {6, 22} cell passed to addUnit for targetShip in phase 2.
            if (byte0 == 26 && ((IndexedEntry) gameEvent).tile == targetShip
                    && targetShip.status.x == 6
                    && targetShip.status.y == 22) {
                // Rows 17 to 23 and columns 0 to 6 of the terrain. Each cell keeps
                // its high nibble and its low nibble becomes 1, e.g. 0x3A becomes 0x31.
                for (int row = 17; row != 24; row++) {
                    int index = row * gameEvents.mapData.width;
                    for (int col = 0; col != 7; col++) {
                        gameEvents.mapData.tileTypes[index] &= 0xf0;
                        gameEvents.mapData.tileTypes[index++] |= 0x1;
                    }
                }
                queueEvent(new MechCell(this, targetShip, 1, 0, 0, null, -1, 2));
                addWait(0x18000);
                queueEvent(new NamedObject(this, "ship -38 390 80000", 0, (byte) 84));
                addDialog("stg8 5", true);
                // Stage 3 fires only on a type 3 event with index 0 exactly two turns after this
                // one.
                checkpoint = gameEvents.turnNumber;
                targetShip = null;
                stage = 3;
            }
        } else if (stage == 3) {
            if (byte0 == 3 && ((IndexedEntry) gameEvent).index == 0
                    && gameEvents.turnNumber == checkpoint + 2) {
                runPhase(4);
                addDialog("stg8 6", true);
                gameEvents.mapPath = "Hạ hết quân địch.";
                gameEvents.mapName = "Logan, Vince hoặc Lina bị hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                stage = 4;
                // Finishes at once when side 1 is already empty. Otherwise stage 4 waits for a
                // type 29 event.
                if (gameEvents.findSide(1).units.size() == 0)
                    finishStage();
            }
        } else if (stage == 4 && byte0 == 29 && gameEvents.findSide(1).units.size() == 0)
            finishStage();
    }

    private void finishStage() {
      addDialog("stg8 7", true);
      addTurnEvents();
      addDialog("stg1 3", false);
      queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
      // 127 matches no stage branch, so later events only reach the type 29 check at the top.
      stage = 127;
    }

    private void runPhase(int phase) {
        if (phase == 0) {
          bindLeaders();
          enemyRange = maxLeaderLevel() + 1;
          // Requires leaders entries 0, 1 and 4 and units entries 2 and 3.
          leader = (Pet)battle.leaders.get(0);
          ally = (Pet)battle.leaders.get(1);
          enemyCommander = (Pet)battle.leaders.get(4);
          shipA = (Player2)battle.units.get(2);
          shipB = (Player2)battle.units.get(3);
          queueEvent(new MechCell(this, leader.owner, 0, 11, 18, null, -1, 0));
          queueEvent(new MechCell(this, ally.owner, 0, 9, 18, null, -1, 0));
          queueEvent(new MechCell(this, enemyCommander.owner, 0, 10, 20, null, -1, 0));
          queueEvent(new MechCell(this, shipA, 0, 8, 19, null, -1, 0));
          queueEvent(new MechCell(this, shipB, 0, 12, 19, null, -1, 0));
        } else if (phase == 1) {
          queueEvent(new MechCell(this, leader.owner, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, shipB, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, ally.owner, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, shipA, 0, 0, 0, null, -1, 2));
        } else if (phase == 2) {
          targetShip = addUnit(14, 19, new int[]{15}, 3000, "Thổ phỉ", enemyRange, 20, 15, null, new byte[] {6, 22}, -1, true, true, unitListener, -1);
        } else if (phase == 3) {
            int[] unitTypes = {4, 5, 6, 8, 9, 10};
            int[] enemyUnits = {15};
            for (int i = 0; i != 6; i++) {
                // Only the last of the six units gets sprite 12. The others pass -1.
                int sprite = i == 5 ? 12 : -1;
                addUnit(unitTypes[i], 9, enemyUnits, 3000, "Thổ phỉ", enemyRange, 20, 15, null, null, -1, true, true, unitListener, sprite);
            }
        } else if (phase == 4) {
            queueEvent(new MechCell(this, leader.owner, 0, 16, 2, null, -1, 0));
            queueEvent(new MechCell(this, shipB, 0, 18, 2, null, -1, 0));
            queueEvent(new MechCell(this, ally.owner, 0, 2, 2, null, -1, 0));
            queueEvent(new MechCell(this, shipA, 0, 0, 2, null, -1, 0));
        }
    }
}
