/*
 * Scripts one stage on the map loaded by the constructor, moving a stage counter forward as events
 * arrive. The opening event places the player units and plays the intro. When lina reaches a
 * target area, bandits are added. When one bandit reaches cell {6, 22}, the terrain is rewritten
 * and a turn count starts, and two turns later the player units are moved again. Each step queues
 * events, dialogs and map texts through StageScript, and runPhase does each step's unit placement.
 * The stage ends through finishStage once side 1 has no units left.
 */
package unnamed;

final class BarrenlandStage extends StageScript {

    private Pilot vince;
    private Pilot logan;
    private Pilot lina;
    private Unit thirdUnit;
    private Unit fourthUnit;
    private Unit boardingBandit;
    /**
     * Level given to every unit added in phases 2 and 3: one above the highest leader level at the
     * time phase 0 ran.
     */
    private int enemyLevel;
    /**
     * Turn number when the bandit reached its cell. Stage 3 waits until two turns after it.
     */
    private int checkpoint;
    /**
     * Progress counter. Values 0 to 4 follow the script in order, and 127 marks the finished
     * stage, which no branch handles.
     */
    private byte stage;

    public BarrenlandStage(GameData gameData) {
      super(gameData);
      loadMap("barrenland", "stg8 0", 9);
    }

    protected final boolean acceptsEvent(GameEvent gameEvent) {
        // Every event reaches handleEvent, which sorts events by type and by stage itself.
        return true;
    }

    protected final void handleEvent(GameEvent gameEvent) {
        Unit unit;
        byte type;
        // A type 29 event for any of the three tracked pilots queues type 14 before any stage logic
        // runs.
        if ((type = gameEvent.getType()) == 29 && ((unit = ((IndexedEntry) gameEvent).unit) == vince.owner || unit == logan.owner || unit == lina.owner)) {
          queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
          return;
        }
        if (stage == 0) {
            if (type == 7) {
              queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
              queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
              queueEvent(new NamedObject(this, null, 1, (byte) 66));
              queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
              queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
              queueEvent(new NamedObject(this, "danger", -1, (byte) 89));
              queueEvent(new NamedObject(this, null, 0, (byte) 66));
              queueEvent(new NamedObject(this, null, 2, (byte) 66));
              queueEvent(new NamedObject(this, "defaultbg", -1, (byte) 89));
              // Phase 0 must run first because it assigns vince, logan, lina, thirdUnit and
              // fourthUnit.
              runPhase(0);
              addDialog("stg8 1", true);
              runPhase(1);
              addDialog("stg8 2", true);
              // Clears both map texts. Stages 1 and 3 later fill them with new strings before they
              // dispatch type 100.
              gameMap.mapPath = "";
              gameMap.mapName = "";
              stage = 1;                
            }
        } else if (stage == 1) {
            if (type == 26) {
              byte x = lina.owner.status.x;
              byte y = lina.owner.status.y;
              // Fires only when lina is in columns 6 to 8 and rows 1 to 3.
              if (x >= 6 && x <= 8 && y > 0 && y <= 3) {
                // Hides the map resource named star once lina is in the area.
                gameMap.mapData.resources.get("star").visible = false;
                addDialog("stg8 8", true);
                runPhase(2);
                addDialog("stg8 3", true);
                runPhase(3);
                addDialog("stg8 4", true);
                gameMap.mapPath = "Không để Lina bị bắn hạ.";
                gameMap.mapName = "Lina bị bắn hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                stage = 2;
              }
            }
        } else if (stage == 2) {
            // Matches the {6, 22} cell passed to addUnit for boardingBandit in phase 2.
            if (type == 26 && ((IndexedEntry) gameEvent).unit == boardingBandit
                    && boardingBandit.status.x == 6
                    && boardingBandit.status.y == 22) {
                // Rows 17 to 23 and columns 0 to 6 of the terrain. Each cell keeps
                // its high nibble and its low nibble becomes 1, e.g. 0x3A becomes 0x31.
                for (int row = 17; row != 24; row++) {
                    // Walks the cells in row-major order. With width 30, row 17 covers indexes 510
                    // to 516.
                    int index = row * gameMap.mapData.width;
                    for (int col = 0; col != 7; col++) {
                        gameMap.mapData.tileTypes[index] &= 0xf0;
                        gameMap.mapData.tileTypes[index++] |= 0x1;
                    }
                }
                queueEvent(new MechCell(this, boardingBandit, 1, 0, 0, null, -1, 2));
                addWait(0x18000);
                queueEvent(new NamedObject(this, "ship -38 390 80000", 0, (byte) 84));
                addDialog("stg8 5", true);
                // For example, if the bandit arrives on turn 5, stage 3 acts only on turn 7.
                checkpoint = gameMap.turnNumber;
                boardingBandit = null;
                stage = 3;
            }
        } else if (stage == 3) {
            // Matches the type 3 event with index 0, which ActionRunner treats as the start of
            // side 0's turn, and only on the second turn after checkpoint.
            if (type == 3 && ((IndexedEntry) gameEvent).index == 0
                    && gameMap.turnNumber == checkpoint + 2) {
                runPhase(4);
                addDialog("stg8 6", true);
                gameMap.mapPath = "Hạ hết quân địch.";
                gameMap.mapName = "Logan, Vince hoặc Lina bị hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                stage = 4;
                // If side 1 is already empty when the player units are moved, the stage ends at
                // once. Otherwise stage 4 checks again on each later type 29 event that gets past
                // the pilot check at the top.
                if (gameMap.findSide(1).units.size() == 0)
                    finishStage();
            }
        } else if (stage == 4 && type == 29 && gameMap.findSide(1).units.size() == 0)
            finishStage();
    }

    /**
     * Plays the closing dialog, the turn events and the stg1 3 dialog (without the flag the others
     * pass), then queues type 13. Setting stage to 127 leaves only the type 29 pilot check active.
     */
    private void finishStage() {
      addDialog("stg8 7", true);
      addTurnEvents();
      addDialog("stg1 3", false);
      queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
      stage = 127;
    }

    /**
     * Phase 0 must run before any other phase, because every other phase reads the fields it
     * fills.
     */
    private void runPhase(int phase) {
        if (phase == 0) {
          bindLeaders();
          enemyLevel = maxLeaderLevel() + 1;
          // Requires leaders entries 0, 1 and 4 and units entries 2 and 3.
          vince = (Pilot)game.pilots.get(0);
          logan = (Pilot)game.pilots.get(1);
          lina = (Pilot)game.pilots.get(4);
          thirdUnit = (Unit)game.units.get(2);
          fourthUnit = (Unit)game.units.get(3);
          // Puts the five player units in columns 8 to 12 and rows 18 to 20, with lina lowest at
          // row 20.
          queueEvent(new MechCell(this, vince.owner, 0, 11, 18, null, -1, 0));
          queueEvent(new MechCell(this, logan.owner, 0, 9, 18, null, -1, 0));
          queueEvent(new MechCell(this, lina.owner, 0, 10, 20, null, -1, 0));
          queueEvent(new MechCell(this, thirdUnit, 0, 8, 19, null, -1, 0));
          queueEvent(new MechCell(this, fourthUnit, 0, 12, 19, null, -1, 0));
        } else if (phase == 1) {
          // Acts on the same units as phase 0 except lina, with zero coordinates and last argument
          // 2. Stage 2 later uses this same form for boardingBandit.
          queueEvent(new MechCell(this, vince.owner, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, fourthUnit, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, logan.owner, 0, 0, 0, null, -1, 2));
          queueEvent(new MechCell(this, thirdUnit, 0, 0, 0, null, -1, 2));
        } else if (phase == 2) {
          // Keeps the unit that addUnit returns so that stage 2 can watch its position. The unit
          // starts at 14, 19.
          boardingBandit = addUnit(14, 19, new int[]{15}, 3000, "Thổ phỉ", enemyLevel, 20, 15, null, new byte[] {6, 22}, -1, true, true, unitListener, -1);
        } else if (phase == 3) {
            // Six bandits go in row 9 at columns 4, 5, 6, 8, 9 and 10, so column 7 stays empty.
            int[] xs = {4, 5, 6, 8, 9, 10};
            int[] banditMech = {15};
            for (int i = 0; i != 6; i++) {
                // Only the last of the six units drops item 12. The others drop nothing.
                int dropItem = i == 5 ? 12 : -1;
                addUnit(xs[i], 9, banditMech, 3000, "Thổ phỉ", enemyLevel, 20, 15, null, null, -1, true, true, unitListener, dropItem);
            }
        } else if (phase == 4) {
            // Moves the four units to row 2: two on the right at columns 16 and 18, and two on the
            // left at columns 2 and 0.
            queueEvent(new MechCell(this, vince.owner, 0, 16, 2, null, -1, 0));
            queueEvent(new MechCell(this, fourthUnit, 0, 18, 2, null, -1, 0));
            queueEvent(new MechCell(this, logan.owner, 0, 2, 2, null, -1, 0));
            queueEvent(new MechCell(this, thirdUnit, 0, 0, 2, null, -1, 0));
        }
    }
}
