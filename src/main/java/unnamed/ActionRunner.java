package unnamed;

/**
 * Drives the turn of the side numbered by side. State 0 answers requests and waits for that
 * side's start event; state 1 runs each remaining unit's planner.
 */
final class ActionRunner extends EventHandler {

    private GameMap map;
    private int unitId;
    private boolean waiting;
    private byte state;
    private byte side;

    ActionRunner(GameMap map, byte[] params) {
      super(params);
      side = params[0];
      this.map = map;
    }

    /**
     * Called repeatedly. Each call does one state's work and returns.
     */
    final void process() {
        GameEvent e;
        switch(state) {
            default:
                break;
            case 0:
                e = receive();
                if (e != null)
                do {
                    switch (e.getType()) {
                    default:
                        e = receive();
                        break;
                    case 3: 
                        IndexedEntry indexedentry = (IndexedEntry) e;
                        if (indexedentry.index == side) {
                            state = 1;
                            unitId = -1;
                            waiting = false;
                        }
                        // Stops the read loop here, so no further events are read in this call
                        // once the side has started.
                        e = null;
                        break;
                    case 20: 
                        TypedObject typedobject = (TypedObject) e;
                        // Only answers requests whose battle is not resolved and whose defender
                        // belongs to this side.
                        if (!typedobject.battle.resolved) {
                            Unit defender = typedobject.battle.defender;
                            if (defender.status.side == side) {
                                BattleState battle = typedobject.battle;
                                UnitPlanner planner = (UnitPlanner) defender.status.planner;
                                planner.initTarget(battle);
                                battle.attackReaction = planner.getPriority();
                                battle.counterWeapon = planner.getCounterWeapon();
                                battle.guard = planner.getSupporter();
                                send(
                                    new TypedObject(this, battle,1));
                                // An extra type 51 event follows only when the attacker is on
                                // side 0.
                                if(battle.attacker.status.side == 0)
                                send(
                                    new IndexedEntry(this, null,0,(byte)51));
                                e = receive();
                            } else {
                                e = receive();
                            }
                        } else {
                            e = receive();
                        }
                        break;
                    }
                } while (e != null);
                break;
            case 1:
                if (!waiting) {
                    // Picks the first unit in list order that has neither moved nor acted. i
                    // stays -1 when every unit is done.
                    ChainList chainList = map.findSide(side).units;
                    int i = -1;
                    ListCursor listcursor = chainList.iterator();
                    ListCursor listcursorstop = chainList.endIterator();
                    Unit unit;
                    while (!listcursor.sharesNode(listcursorstop))
                        if ((unit = (Unit) listcursor.value()).status.moved || unit.status.acted) {
                            listcursor.moveNext();
                        } else {
                            i = unit.status.id;
                            break;
                        }
                    unitId = i;
                    // No unit left: type 50 carrying side ends the side's turn and returns to
                    // waiting.
                    if (unitId == -1) {
                        send(new IndexedEntry(this, null, side, (byte) 50));
                        state = 0;
                    } else {
                        Unit next = map.findUnit(unitId);
                        map.cursorX = next.status.x;
                        map.cursorY = next.status.y;
                        map.rootLayer.enabled = true;
                        // Shifting by 4 turns a cell into an offset of 16 per cell, e.g. cell 3
                        // gives 48.
                        map.rootLayer.setOffset(map.cursorX << 4, map.cursorY << 4);
                        ((UnitPlanner) next.status.planner).plan();
                        // Keeps plan() from running again for this unit on later calls.
                        waiting = true;
                    }
                }
                if (unitId != -1) {
                    Unit unit = map.findUnit(unitId);
                    if (unit == null) {
                        // The unit is gone, so the next call selects the next unit.
                        waiting = false;
                    } else {
                        UnitPlanner planner = (UnitPlanner)unit.status.planner;
                        // Drops every pending incoming event while a unit is acting.
                        do e = receive();
                        while (e != null);
                        // Forwards every action the planner yields until it returns null.
                        do {
                            if ((e = planner.nextAction()) == null)
                                break;
                            send(e);
                        } while(true);
                        // The unit is done once it has acted, moved or not. A move alone leaves
                        // its attack or its end still to come.
                        if (unit.status.acted)
                            waiting = false;
                    }
                }
                break;
        }
        return;
    }
}
