package unnamed;

/**
 * Drives one side's turn for the side numbered by key. State 0 answers requests and waits for that
 * side's start event; state 1 runs each remaining unit's planner.
 */
final class ActionRunner extends EventHandler {

    private GameMap owner;
    private int targetIndex;
    private boolean waiting;
    private byte state;
    private byte key;

    ActionRunner(GameMap aMap, byte[] params) {
      super(params);
      key = params[0];
      owner = aMap;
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
                        if (indexedentry.index == key) {
                            state = 1;
                            targetIndex = -1;
                            waiting = false;
                        }
                        // Stops the read loop here, so no further events are read in this call
                        // once the side has started.
                        e = null;
                        break;
                    case 20: 
                        TypedObject typedobject = (TypedObject) e;
                        // Only answers requests whose target is not defeated and whose left
                        // reserve belongs to this side.
                        if (!typedobject.target.defeat) {
                            Player2 thePlayer = typedobject.target.leftReserve;
                            if (thePlayer.status.side == key) {
                                BattleState target = typedobject.target;
                                UnitPlanner unitPlanner = (UnitPlanner) thePlayer.status.planner;
                                unitPlanner.initTarget(target);
                                target.mode = unitPlanner.getPriority();
                                target.hand = unitPlanner.getTarget();
                                target.rightReserve = unitPlanner.getTargetUnit();
                                send(
                                    new TypedObject(this, target,1));
                                // An extra type 51 event follows only when the left unit is on
                                // side 0.
                                if(target.leftUnit.status.side == 0)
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
                    ChainList chainList = owner.findSide(key).units;
                    int i = -1;
                    ListCursor listcursor = chainList.iterator();
                    ListCursor listcursorstop = chainList.endIterator();
                    Player2 ourUnit;
                    while (!listcursor.sharesNode(listcursorstop))
                        if ((ourUnit = (Player2) listcursor.value()).status.grounded || ourUnit.status.attacking) {
                            listcursor.moveNext();
                        } else {
                            i = ourUnit.status.id;
                            break;
                        }
                    targetIndex = i;
                    // No unit left: type 50 carrying key ends the side's turn and returns to
                    // waiting.
                    if (targetIndex == -1) {
                        send(new IndexedEntry(this, null, key, (byte) 50));
                        state = 0;
                    } else {
                        Player2 otherUnit = owner.findUnit(targetIndex);
                        owner.cursorX = otherUnit.status.x;
                        owner.cursorY = otherUnit.status.y;
                        owner.rootLayer.enabled = true;
                        // Shifting by 4 turns a cell into an offset of 16 per cell, e.g. cell 3
                        // gives 48.
                        owner.rootLayer.setOffset(owner.cursorX << 4, owner.cursorY << 4);
                        ((UnitPlanner) otherUnit.status.planner).plan();
                        // Keeps plan() from running again for this unit on later calls.
                        waiting = true;
                    }
                }
                if (targetIndex != -1) {
                    Player2 aUnit = owner.findUnit(targetIndex);
                    if (aUnit == null) {
                        // The unit is gone, so the next call selects the next unit.
                        waiting = false;
                    } else {
                        UnitPlanner unitplanner = (UnitPlanner)aUnit.status.planner;
                        // Drops every pending incoming event while a unit is acting.
                        do e = receive();
                        while (e != null);
                        // Forwards every action the planner yields until it returns null.
                        do {
                            if ((e = unitplanner.nextAction()) == null)
                                break;
                            send(e);
                        } while(true);
                        // The unit is done once it has acted, moved or not. A move alone leaves
                        // its attack or its end still to come.
                        if (aUnit.status.attacking)
                            waiting = false;
                    }
                }
                break;
        }
        return;
    }
}
