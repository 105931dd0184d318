/*
 * Runs one stage as a small state machine keyed on stageIndex: 0 sets the stage up, 1 plays it,
 * and 127 ends it, since no branch handles that value. In setup, on event type 7, it adds two
 * pilots and their units to the game, reads four units back from the game's unit list, places
 * them, adds thirteen more units from two coordinate lists, and dispatches event 100. While
 * playing, it checks battle events (type 5) and events of type 26, 28 and 29. One-shot dialogs
 * fire on their conditions, each guarded by a flag. The stage ends by queueing event 14 or 13.
 */
package unnamed;

final class DarkForestStage extends StageScript {
    /**
     * Filled only during setup, from fixed positions in the game's unit list; stage 1 compares
     * events against these references.
     */
    private Unit zero;
    private Unit phantom;
    private Unit redLeo;
    private Unit greenLeo;
    /**
     * Cleared the first time zero or phantom satisfies the row-limit check, so "stg1 2" is shown
     * at most once.
     */
    private boolean firstPhaseActive;
    /**
     * Cleared once "stg1 1" has been shown, so it is shown at most once.
     */
    private boolean waitingForFirstHit;
    /**
     * Byte default is 0, so a new stage starts in setup; 127 is set on both endings and matches no
     * branch afterwards.
     */
    private byte stageIndex;

    DarkForestStage(GameData gameData) {
        super(gameData);
        loadMap("darkforest", null, 2);
        waitingForFirstHit = true;
        firstPhaseActive = true;
    }

    /**
     * Accepting every event passes all filtering by step and event type to handleEvent.
     */
    protected final boolean acceptsEvent(GameEvent event) {
        return (true);
    }

    protected final void handleEvent(GameEvent event) {
        Unit unit;
        BattleState state;
        IndexedEntry clickEvent;
        if (stageIndex == 0) {
            // In setup only type 7 does anything; every other event is ignored and the step stays
            // 0.
            if (event.getType() == 7) {
                this.queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
                this.queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
                this.queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
                this.queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
                Pilot pilot = Pilot.create("Red Leo", 1, 25, 3);
                Pilot pet2 = Pilot.create("Green Leo", 1, 25, 3);
                Unit eUnit = Unit.create(new int[]{3}, 3000);
                Unit pUnit = Unit.create(new int[]{4}, 3000);
                eUnit.setPilot(pilot);
                pUnit.setPilot(pet2);
                this.game.pilots.addLast(pilot);
                this.game.pilots.addLast(pet2);
                this.game.units.addLast(eUnit);
                this.game.units.addLast(pUnit);
                // Both units must be in game.units before this call, because the four indexed
                // reads below depend on the list it leaves.
                this.game.releaseAll();
                // Units are read back by position after releaseAll(), so this relies on the order and
                // count the list has then.
                this.zero = (Unit) this.game.units.get(0);
                this.phantom = (Unit) this.game.units.get(1);
                this.redLeo = (Unit) this.game.units.get(2);
                this.greenLeo = (Unit) this.game.units.get(3);
                this.queueEvent(new MechCell(this, this.zero, 0, 0, 20, null, -1, 0));
                this.queueEvent(new MechCell(this, this.phantom, 0, 1, 21, null, -1, 0));
                this.queueEvent(new MechCell(this, this.redLeo, 0, 0, 18, null, -1, 0));
                this.queueEvent(new MechCell(this, this.greenLeo, 0, 3, 20, null, -1, 0));
                // Every added unit is one level above the value this returns, so the added units
                // grow with the leader.
                int level = this.maxLeaderLevel();
                int[] firstTypes = {7};
                int[] secondTypes = {8};
                int[] firstX = {2, 6, 18, 21, 22};
                int[] firstY = {11, 13, 17, 14, 19};
                int[] secondX = {1, 11, 21, 18, 4, 13, 10, 12};
                int[] secondY = {1, 1, 1, 5, 8, 12, 17, 22};
                int j = 0;
                // The loop bound uses firstX only, so firstY must be at least as long; only the
                // fifth entry drops item 6.
                while (j != firstX.length) {
                    // Item argument by index: j=4 gives 6, and j=0..3 give -1.
                    addUnitNow(firstX[j], firstY[j], firstTypes, 2500, "AI",
                            level + 1, 20, 13, null, null, 10, true, true, this.unitListener,
                            j == 4 ? 6 : -1);
                ++j;
                }
                j = 0;
                // Same rule for the second list; only the first entry drops item 2.
                while (j != secondX.length) {
                    // For j=0 this passes 2, and -1 for j=1..7; there are eight entries, so
                    // secondY needs eight values too.
                    addUnitNow(secondX[j], secondY[j], secondTypes, 2500, "AI",
                            level + 1, 20, 14, null, null, 10, true, true, this.unitListener,
                            j == 0 ? 2 : -1);
                ++j;
                }
                this.addDialog("stg1 0", true);
                this.queueEvent(new NamedObject(this, "defaultbg", -1, (byte) 89));
                this.gameMap.mapPath = "Tìm đường vào hang động của bọn thổ phỉ.";
                this.gameMap.mapName = "Phantom hoặc Zero bị tiêu diệt.";
                // Dispatched directly rather than queued; the step changes to 1 only after all the
                // setup queueing above.
                this.dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                this.stageIndex = 1;
                return;
            }
        }
        else if (stageIndex == 1) {
            byte eventType = event.getType();
            if ( this.firstPhaseActive ) {
                unit = null;
                if (eventType == 5) {
                    // Type 5 events are cast to TypedObject; only the attacker of the battle is
                    // compared, never the defender or supporter.
                    state = ((TypedObject) event).battle;
                    if (state.attacker == this.zero) {
                        unit = this.zero;
                    } else if (state.attacker == this.phantom) {
                        unit = this.phantom;
                    }
                } else if (eventType == 26) {
                    clickEvent = (IndexedEntry) event;
                    if (clickEvent.unit == this.zero) {
                        unit = this.zero;
                    } else if (clickEvent.unit == this.phantom) {
                        unit = this.phantom;
                    }
                }
                if (unit != null) {
                    // the row limit, looked up by the unit's column
                    int[] rowLimits = {5, 5, 6, 6, 6, 6, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10};
                    // Example: at x=2 the limit is 6, so y=6 passes and y=7 does not. Since the
                    // table has 24 entries, x must be in 0..23.
                    if (unit.status.y <= rowLimits[unit.status.x]) {
                        // firstPhaseActive is always true here, since this block runs only while
                        // it is set, so true is passed.
                        this.addDialog("stg1 2", this.firstPhaseActive);
                        this.firstPhaseActive = false;
                    }
                }
            }
            // This check runs whatever firstPhaseActive is, and shows "stg1 1" once, when either
            // Leo's pilot friendship reaches 105.
            if ( ( this.waitingForFirstHit )
                 && ( eventType == 5 )
                 && ( ( this.redLeo.pilot.friendship >= 105 )
                      || ( this.greenLeo.pilot.friendship >= 105 ) ) ) {
                this.addDialog("stg1 1", true);
                this.waitingForFirstHit = false;
            }
            // Every type 26 event returns here after the optional corner check, so it never
            // reaches the ending checks.
            if (eventType == 26) {
                unit = ((IndexedEntry) event).unit;
                if (unit.status.side == 0) {
                    // Only a side 0 unit at exactly (17, 0) queues this cell event; any other
                    // position does nothing.
                    if ((unit.status.x == 17) && (unit.status.y == 0)) {
                        this.queueEvent(new MechCell(this, unit, 0, 0, 0, null, -1, 2));
                    }
                }
                return;
            }
            else if (eventType == 29) {
                unit = ((IndexedEntry) event).unit;
                // Losing either Leo ends the stage with event 14; otherwise it ends once side 0
                // has no unit left.
                if ((unit == this.zero) || (unit == this.phantom)) {
                    // Event 14 is queued when the removed unit is zero or phantom; redLeo and
                    // greenLeo do not trigger it.
                    this.queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
                    this.stageIndex = 127;
                } else if (this.gameMap.findSide(0).units.size() == 0) {
                    this.addTurnEvents();
                    this.addDialog("stg1 3", false);
                    this.queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
                    this.stageIndex = 127;
                }
                return;
            }
            else if (eventType == 28) {
                // Type 28 repeats the empty-side ending without any unit check, so it can end the
                // stage even when no unit was just removed.
                if (this.gameMap.findSide(0).units.size() == 0) {
                    this.addTurnEvents();
                    this.addDialog("stg1 3", false);
                    this.queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
                    this.stageIndex = 127;
                }
            }
        }
    }
}
