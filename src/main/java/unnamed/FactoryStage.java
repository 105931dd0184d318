/*
 * Drives one scripted stage as a state machine. handleEvent sees every event and, depending on the
 * phase byte, waits for an event type, runs the matching runPhase step and moves phase from 0 up
 * to 4, or to 127 when the stage ends. Phase 4 is the battle, in which six AI ships and eighteen
 * guards (three per ship) share state through aiShips, guardUnits and firstSeenTick. Battle events
 * record when each ship first fights, and turn events call stopLaser for those ships. Deaths and
 * map triggers feed updateGate, which clears flags[2] at most once.
 */
package unnamed;

final class FactoryStage extends StageScript {

    /**
     * Slots stay in order 0 to 5, and a slot is set to null when its ship dies, so later loops
     * skip dead ships by the null check.
     */
    private Unit[] aiShips;
    /**
     * Ship i owns slots i*3 to i*3+2; e.g. ship 5 owns 15, 16 and 17. A dead guard's slot is set
     * to null, which updateGate reads.
     */
    private Unit[] guardUnits;
    private Unit vince;
    private Unit logan;
    private Unit lina;
    /**
     * Unit that set off the door trigger. Its first arrival on the door tiles clears this field
     * instead of queueing a MechCell.
     */
    private Unit pendingTarget;
    /**
     * Full-screen overlay added to the root scene in phase 0 and unlinked in phase 2.
     */
    private PatternFill laserFilter;
    /**
     * One entry per ship. -1 means it has not yet fought, 0 or more is the turn it first fought as
     * the side-1 unit, and -2 means stopLaser has already run for it.
     */
    private int[] firstSeenTick;
    private boolean alarmRaised;
    private boolean gateUnlocked;
    private boolean rescueStarted;
    private boolean doorOpened;
    /**
     * Current script step. No branch of handleEvent handles 127, so once the stage has ended every
     * later event is ignored.
     */
    private byte phase;

    FactoryStage(GameData game) {
        super(game);
        loadMap("insidefactory", "stg5 0", 6);
    }

    /**
     * Returning true for every event lets handleEvent do its own filtering by phase and type.
     */
    protected final boolean acceptsEvent(GameEvent event) {
        return true;
    }

    /**
     * Phases 0 to 3 each react to a single event type and ignore the rest, so an event that
     * arrives before its phase has no effect.
     */
    protected final void handleEvent(GameEvent event) {
        byte type = event.getType();
        // Phase 0 on event type 7 places Vince and Logan, enables the laser resource, covers the
        // screen with a PatternFill in a fixed colour and queues the opening events.
        if (this.phase == 0) {
            if (type == 7) {
                queueEvent(new IndexedEntry(this, null, 0, (byte)72));
                queueEvent(new IndexedEntry(this, null, 0, (byte)69));
                queueEvent(new IndexedEntry(this, null, 1, (byte)72));
                queueEvent(new NamedObject(this, null, 1, (byte)66));
                queueEvent(new IndexedEntry(this, null, 1, (byte)70));
                runPhase(0);
                this.gameMap.mapData.resources.get("laser").enabled = true;

                this.laserFilter = new PatternFill();
                this.laserFilter.setColor(2138636288);
                this.laserFilter.setSize(org.calridor.shop.ShopGlobals.screenWidth, org.calridor.shop.ShopGlobals.screenHeight);
                org.calridor.shop.ShopGlobals.rootScene.addChild(this.laserFilter);

                queueEvent(new NamedObject(this, null, 0, (byte)66));
                queueEvent(new NamedObject(this, null, 2, (byte)66));
                queueEvent(new NamedObject(this, "danger", -1, (byte)89));
                queueEvent(new ShapeObject(this, new short[] { 265, 14, 278, 26, 266, 28 }, 8192));
                this.phase = 1;
            }
        }
        else if (this.phase == 1) {
            // Phase 1 on event type 81 shows the broken door, creates Lina and shows dialog "stg5
            // 1".
            if (type == 81) {
                this.gameMap.mapData.resources.get("brokendoor").visible = true;
                runPhase(1);
                addDialog("stg5 1", false);
                this.phase = 2;
            }
        }
        else if (this.phase == 2) {
            // On event type 16 the overlay is unlinked, the root scene is disabled and all three
            // units are taken off the map. An event naming the next map file is then queued.
            if (type == 16) {
                this.laserFilter.unlink();
                this.laserFilter = null;
                org.calridor.shop.ShopGlobals.rootScene.enabled = false;
                runPhase(2);
                queueEvent(new NamedObject(this, null, 2, (byte)66));
                queueEvent(new NamedObject(this, "/map/map_deepinsidefactory.map", 0, (byte)61));
                this.phase = 3;
            }
        }
        else if (this.phase == 3) {
            // Phase 3 on event type 7 builds the battle. runPhase(3) spawns the enemies before
            // runPhase(4) places the player units, and flags[2] starts true.
            if (type == 7) {
                runPhase(3);
                addDialog("stg5 2", true);
                runPhase(4);
                addDialog("stg5 3", true);
                this.gameMap.mapPath = "Logan, Vince và Lina tới được cửa ra.";
                this.gameMap.mapName = "Logan, Vince hoặc Lina bị hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte)100));
                int[] pattern = { 11, 1, 12, 1, 21, 3 };
                this.gameMap.setExtras(pattern, new int[][] { null, null, { 29 } }, new String[] { "M\u1edf", "M\u1edf", "S\u1eeda" });
                this.gameMap.flags[2] = true;
                this.phase = 4;
            }
        }
        else if (this.phase == 4) {
            // Type 5 carries a battle. The fighter checked is the attacker if it is alive and on
            // side 1, otherwise the defender under the same test.
            if (type == 5) {
                BattleState state = ((TypedObject)event).battle;
                Unit active = null;
                if (state.attacker.hp != 0 && state.attacker.status.side == 1)
                    active = state.attacker;
                if (active == null && state.defender.hp != 0 && state.defender.status.side == 1)
                    active = state.defender;
                int i = 0;
                // Only the first fight of a ship is recorded. A later fight leaves its turn
                // unchanged, and since -2 is not -1 a stopped ship is never reset.
                while (i != 6) {
                    if (active == this.aiShips[i]) {
                        if (this.firstSeenTick[i] == -1)
                            this.firstSeenTick[i] = this.gameMap.turnNumber;
                        break;
                    }
                    i++;
                }
                // This dialog fires once: the first time a living Lina takes part in a battle in
                // which the attack, counter or support weapon has kind 15.
                if (!this.alarmRaised && (state.attacker == this.lina || state.defender == this.lina || state.supporter == this.lina) && this.lina.hp != 0) {
                    boolean hit = false;
                    if (state.attackWeapon.kind == 15)
                        hit = true;
                    else if (state.counterWeapon != null && state.counterWeapon.kind == 15)
                        hit = true;
                    else if (state.supportWeapon != null && state.supportWeapon.kind == 15)
                        hit = true;
                    if (hit) {
                        addDialog("stg5 4", true);
                        this.alarmRaised = true;
                    }
                }
                return;
            }
            // Type 29 is a death. The dead unit's ship or guard slot is cleared before the checks
            // below, so updateGate sees the new state.
            if (type == 29) {
                Unit dead = ((IndexedEntry)event).unit;
                int i = 0;
                while (i != 6) {
                    if (dead == this.aiShips[i])
                        this.aiShips[i] = null;
                    i++;
                }
                // This check runs before the slot is cleared. It sets flags[2] again, and from
                // then on updateGate always returns early because slot 15 is null.
                if (dead == this.guardUnits[15])
                    this.gameMap.flags[2] = true;
                i = 0;
                while (i != 18) {
                    if (dead == this.guardUnits[i])
                        this.guardUnits[i] = null;
                    i++;
                }
                // Losing any of the three player units ends the stage through event type 14, and
                // updateGate is not called.
                if (dead == this.vince || dead == this.logan || dead == this.lina) {
                    queueEvent(new IndexedEntry(this, null, 0, (byte)14));
                    this.phase = 127;
                    return;
                }
                updateGate();
            }
            else if (type == 3) {
                // Type 3 with index 0 is handled by turn number. From turn 12 on it does nothing.
                if (((IndexedEntry)event).index == 0) {
                    // At turn 11 every laser not yet stopped is stopped with active false, so no
                    // event 82 or wait is queued per ship. firstSeenTick[5] becomes -2, which lets
                    // updateGate make its last check.
                    if (this.gameMap.turnNumber == 11) {
                        addWait(49152);
                        int i = 0;
                        while (i != 6) {
                            if (this.firstSeenTick[i] != -2) {
                                stopLaser(i, false);
                                this.firstSeenTick[i] = -2;
                            }
                            i++;
                        }
                        updateGate();
                        return;
                    }
                    // Before turn 11 a living ship's laser stops at the first such event on a
                    // later turn than the one it first fought on. E.g. a ship that first fought on
                    // turn 3 is stopped on turn 4.
                    if (this.gameMap.turnNumber < 11) {
                        int i = 0;
                        while (i != 6) {
                            if (this.aiShips[i] != null && this.firstSeenTick[i] >= 0 && this.firstSeenTick[i] < this.gameMap.turnNumber) {
                                stopLaser(i, true);
                                this.firstSeenTick[i] = -2;
                            }
                            i++;
                        }
                        return;
                    }
                }
            }
            else if (type == 31) {
                // Triggers 0 and 1 open the door and trigger 2 starts the rescue. Each of these
                // runs only once, guarded by its flag.
                int triggerNumber = ((IndexedEntry)event).index;
                if (triggerNumber < 2) {
                    if (!this.doorOpened) {
                        this.gameMap.mapData.resources.get("brokendoor").visible = true;
                        boolean[] triggers = this.gameMap.flags;
                        this.gameMap.flags[1] = true;
                        triggers[0] = true;
                        this.pendingTarget = ((IndexedEntry)event).unit;
                        this.doorOpened = true;
                    }
                }
                else if (triggerNumber == 2 && !this.rescueStarted) {
                    addDialog("stg5 6", true);
                    queueEvent(new MechCell(this, this.guardUnits[15], 1, 0, 0, null, -1, 2));
                    // Guard 15 loses its pilot and is appended to game.units. Its slot stays set,
                    // so updateGate still counts it as present.
                    this.guardUnits[15].setPilot((Pilot)null);
                    this.game.units.addLast(this.guardUnits[15]);
                    this.rescueStarted = true;
                }
            }
            else if (type == 26) {
                Unit moved = ((IndexedEntry)event).unit;
                // Only side-0 units that step onto y 2 at x 11 or 12 after the door opened are
                // affected. The unit that opened the door is let through once with no MechCell.
                if (moved.status.side == 0 && this.doorOpened && moved.status.y == 2 && (moved.status.x == 11 || moved.status.x == 12)) {
                    if (moved == this.pendingTarget) {
                        this.pendingTarget = null;
                    }
                    else {
                        queueEvent(new MechCell(this, moved, 0, 0, 0, null, -1, 2));
                    }
                }
            }
            else if (type == 28 && this.gameMap.findSide(0).units.size() == 0) {
                addTurnEvents();
                addDialog("stg1 3", false);
                queueEvent(new IndexedEntry(this, null, 0, (byte)13));
                this.phase = 127;
            }
        }
    }

    /**
     * Unlocks the gate at most once. This needs guards 16 and 17 dead, guard 15's slot still set
     * and ship 5's laser stopped; it then shows dialog "stg5 5" and clears flags[2].
     */
    private void updateGate() {
        if (this.gateUnlocked)
            return;
        if (this.guardUnits[16] != null || this.guardUnits[17] != null)
            return;
        if (this.guardUnits[15] == null)
            return;
        if (this.firstSeenTick[5] != -2)
            return;
        addDialog("stg5 5", true);
        this.gameMap.flags[2] = false;
        this.gateUnlocked = true;
    }

    /**
     * Steps 0 to 4 are called in order from handleEvent. Steps 2 and 4 rely on the units set in
     * steps 0 and 1.
     */
    private void runPhase(int step) {
        // Step 0 takes the first two entries of game.units as Vince and Logan, so that list must
        // hold them in this order.
        if (step == 0) {
            this.vince = (Unit)this.game.units.get(0);
            this.logan = (Unit)this.game.units.get(1);
            this.gameMap.placeUnit(this.vince, 0, 14, 2);
            this.gameMap.placeUnit(this.logan, 0, 15, 3);
            return;
        }
        if (step == 1) {
            // Lina is built at maxLeaderLevel() and added to both the unit list and the pilot
            // list.
            Pilot pilot = Pilot.create("Lina", maxLeaderLevel(), 39, 2);
            this.lina = Unit.create(new int[] { 2 }, 5000);
            this.lina.setPilot(pilot);
            this.game.units.addLast(this.lina);
            this.game.pilots.addLast(pilot);
            queueEvent(new MechCell(this, this.lina, 0, 17, 2, null, -1, 0));
            return;
        }
        if (step == 2) {
            this.gameMap.removeUnit(this.vince.status.id);
            this.gameMap.removeUnit(this.logan.status.id);
            this.gameMap.removeUnit(this.lina.status.id);
            return;
        }
        if (step == 3) {
            // Ship i spawns at (shipX[i], shipY[i]) and guard slot j at (guardX[j], guardY[j]).
            // Every enemy gets level maxLeaderLevel() + 1, e.g. 8 when that call returns 7.
            int[] shipMech = { 16 };
            int[] shipX = { 7, 16, 7, 16, 7, 16 };
            int[] shipY = { 21, 21, 13, 13, 6, 6 };
            int[] guardMech = { 11 };
            int[] guardX = { 2, 3, 2, 21, 22, 21, 2, 3, 2, 21, 22, 21, 2, 3, 2, 21, 22, 21 };
            int[] guardY = { 18, 19, 20, 18, 19, 20, 10, 11, 12, 10, 11, 12, 3, 4, 5, 3, 4, 5 };
            int level = maxLeaderLevel() + 1;
            this.aiShips = new Unit[6];
            this.guardUnits = new Unit[18];
            this.firstSeenTick = new int[6];
            int seat = 0;
            while (seat != 6) {
                // Only ship 4 drops item 6; the others drop nothing.
                int dropItem = (seat == 4) ? 6 : -1;
                this.aiShips[seat] = addUnitNow(shipX[seat], shipY[seat], shipMech, 2500, "AI", level, 20, 7, null, null, 5, false, true, unitListener, dropItem);
                this.firstSeenTick[seat] = -1;

                // each ship guards three units
                int guardSlot = seat * 3;
                // Guard drops: slot 17 gives item 6, slot 6 gives item 7, slots 1 and 11 give item
                // 4, and the rest give none.
                while (guardSlot != seat * 3 + 3) {
                    dropItem = -1;
                    if (guardSlot == 17)
                        dropItem = 6;
                    else if (guardSlot == 6)
                        dropItem = 7;
                    else if (guardSlot == 11 || guardSlot == 1)
                        dropItem = 4;
                    this.guardUnits[guardSlot] = addUnitNow(guardX[guardSlot], guardY[guardSlot], guardMech, 6000, "AI", level, 20, 16, null, null, 1, false, false, unitListener, dropItem);
                    guardSlot++;
                }
                seat++;
            }
            return;
        }
        if (step == 4) {
            queueEvent(new MechCell(this, this.vince, 0, 11, 23, null, -1, 0));
            queueEvent(new MechCell(this, this.logan, 0, 12, 23, null, -1, 0));
            queueEvent(new MechCell(this, this.lina, 0, 10, 23, null, -1, 0));
            this.game.releaseAll();
            // Energy is halved after releaseAll; e.g. a max energy of 150 leaves Vince with 75.
            // Lina's energy is not changed here.
            this.vince.energy = this.vince.getMaxEnergy() >> 1;
            this.logan.energy = this.logan.getMaxEnergy() >> 1;
        }
    }

    /**
     * Stops the laser of ship index. It reconfigures the planners of the ship's guards, rewrites
     * the tiles of a column run and swaps the ship's first frame. It then queues the matching
     * "laser" event; active also adds event 82 and a wait.
     */
    private void stopLaser(int index, boolean active) {
        int[] columns = { 6, 17, 6, 17, 6, 17 };
        int[] rows = { 17, 17, 10, 10, 3, 3 };
        int slot = index * 3;
        while (slot != index * 3 + 3) {
            // Slot 15 is left as is; it is the guard that the rescue trigger hands over.
            if (slot != 15 && this.guardUnits[slot] != null) {
                UnitPlanner ai = (UnitPlanner)this.guardUnits[slot].status.planner;
                ai.configure(null, null, null, -1, true, true);
            }
            slot++;
        }
        // Ships 0 and 1 cover three tiles and the others two. E.g. index 2 rewrites column 6, rows
        // 10 and 11, at tile row * width + 6.
        int count = index < 2 ? 3 : 2;
        int col = columns[index];
        int row = rows[index];
        int offset = 0;
        while (offset != count) {
            int tile = (row + offset) * this.gameMap.mapData.width + col;
            // keep the high nibble and set the low nibble to 1
            this.gameMap.mapData.tileTypes[tile] &= 0xf0;
            this.gameMap.mapData.tileTypes[tile] |= 0x00000001;
            offset++;
        }
        Unit ship = this.aiShips[index];
        if (ship != null) {
            // Copying frame 2 into frame 0 changes what a living ship shows. A dead ship's slot is
            // null and is skipped.
            ship.status.body.getFrames()[0] = ship.status.body.getFrames()[2];
        }
        if (active) {
            // column in the high half, row in the low half
            queueEvent(new IndexedEntry(this, null, columns[index] << 16 | rows[index] & 0x0000FFFF, (byte)82));
            addWait(49152);
        }
        // The name is "laser" followed by the index, e.g. "laser3" for ship 3.
        queueEvent(new NamedObject(this, new StringBuffer().append("laser").append(index).toString(), 1, (byte)86));
    }
}
