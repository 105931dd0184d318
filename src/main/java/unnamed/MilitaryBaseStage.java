package unnamed;

/**
 * Level <strong>Military base</strong>.
 */
final class MilitaryBaseStage extends StageScript {



    //
    // Members.
    //

    /**
     * The three units checked by the stage's end conditions.
     */
    private Pet guardA;
    private Pet guardB;
    private Pet guardC;

    /**
     * Overall phase.
     */
    private byte phase;



    //
    // Constructor.
    //

    /**
     * Builds a new stage.
     */
    MilitaryBaseStage(GameData host) {

        super(host);

        loadMap("militarybase", null, 7);

    }



    //
    // StageScript.
    //

    /**
     * Accepts every event.
     */
    protected boolean acceptsEvent(GameEvent evt) {

        return true;

    }



    /**
     * Entry point - events are processed here.
     */
    protected void handleEvent(GameEvent evt) {

        byte id;
        byte id2;

        id = evt.getType();

        // Phase 0 waits for event 7 to set up the stage. Phase 1 runs it. Any other phase,
        // including 127 after the end, ignores every event.
        if (phase == 0) {

            if (id == 7) {

                PatternFill patch;

                patch = new PatternFill();
                patch.setSize((short) 64, (short) 32);
                patch.setOffset(320, 352);
                patch.setFrame(0x7F005E20);

                gameEvents.mapData.resources.get("carpet").addChild(patch);

                queueEvent(new IndexedEntry(this, null, 0, (byte) 0x48));
                queueEvent(new IndexedEntry(this, null, 0, (byte) 0x45));

                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x48));
                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x46));

                // This must run before phase 1, because initStage(0) assigns guardA, guardB and
                // guardC, and the phase 1 handlers dereference them.
                initStage(0);

                addDialog("stg6 0", true);

                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x53));

                addDialog("stg6 1", true);

                id2 = (byte) 0x59;
                queueEvent(new NamedObject(this, "defaultbg", -1, id2));

                gameEvents.mapPath = "Logan, Vince và Lina tới được điểm thoát.";
                gameEvents.mapName = "Logan, Vince hoặc Lina bị hạ.";

                dispatch(new IndexedEntry(this, null, 0, (byte) 0x64));

                // The phase changes only after setup, so setup runs once.
                phase = 1;

            }

            return;

        }

        if (phase == 1) {

            if (id == 0x1D) {

                Pet pet;

                pet = ((IndexedEntry) evt).tile.pet;

                // Pets are compared by identity. A 0x1D event for any one of the three tracked
                // pets ends the stage with 0x0E.
                if ((pet == guardA) || (pet == guardB)
                        || (pet == guardC)) {

                    queueEvent(new IndexedEntry(this, null, 0, (byte) 0x0E));
                    phase = 127;

                }

                return;

            }

            if (id == 3) {

                if (((IndexedEntry) evt).index == 0) {

                    // Reinforcements come only when side 0 starts. Turn 6 gives initStage(1),
                    // turn 11 gives initStage(2) and turn 16 gives initStage(3), by integer
                    // division by 5.
                    if ((gameEvents.turnNumber == 6)
                            || (gameEvents.turnNumber == 5 + 6)
                            || (gameEvents.turnNumber == 5 * 3 + 1)) {

                        initStage(gameEvents.turnNumber / 5);

                        return;

                    }

                }

                return;

            }

            if (id == 26) {

                Player2 unit;

                unit = ((IndexedEntry) evt).tile;

                if (unit.status.side == 0) {

                    // A unit qualifies only at x 22 or more and y 20 or more.
                    if ((unit.status.x >= 22)
                            && (unit.status.y >= 20)) {

                        queueEvent(new MechCell(this, unit, 1, 0, 0, null
                                , -1, 2));

                    }

                }

                return;

            }

            if (id == 0x1C) {

                // This fires on the first 0x1C event seen after all three owners' status is null.
                if ((guardA.owner.status == null)
                        && (guardB.owner.status == null)
                        && (guardC.owner.status == null)) {

                    addTurnEvents();

                    addDialog("stg1 3", false);

                    queueEvent(new IndexedEntry(this, null, 0, (byte) 0x0D));
                    phase = 127;

                }

                return;

            }

            return;

        }

    }



    /**
     * Spawns an army.
     */
    private void initStage(int size) {

        int[] progress;
        int pattern;

        // Every spawn call gets the same one-element array, so any change one call makes is seen
        // by the later calls.
        progress = new int[] {10};

        if (size == 0) {

            bindLeaders();

            // Pets 0, 1 and 4 are the tracked units. Units 2 and 3 are placed but not checked.
            guardA = (Pet) battle.leaders.get(0);
            guardB = (Pet) battle.leaders.get(1);
            guardC = (Pet) battle.leaders.get(4);

            queueEvent(new MechCell(this, guardA.owner
                , 0, 5, 3, null, -1, 0));
            queueEvent(new MechCell(this, guardB.owner
                , 0, 4, 4, null, -1, 0));
            queueEvent(new MechCell(this, guardC.owner
                , 0, 2, 3, null, -1, 0));

            queueEvent(new MechCell(this
                , (Player2) battle.units.get(2)
                , 0, 5, 2, null, -1, 0));
            queueEvent(new MechCell(this
                , (Player2) battle.units.get(3)
                , 0, 3, 4, null, -1, 0));

            int[] xs;
            int[] ys;

            // xs and ys must have equal length, because the loop is bounded by xs.length and reads
            // ys at the same index. Entry i spawns at (xs[i], ys[i]).
            xs = new int[] {12, 13, 12, 1, 3, 5, 18, 18, 18, 5, 8, 11};
            ys = new int[] {1, 3, 5, 11, 12, 11, 2, 5, 8, 18, 18, 18};

            int id;

            // This is read once before the loop, so every unit in this wave gets the same id + 1.
            id = maxLeaderLevel();

            for (int i = 0; i != xs.length; i++) {

                // Only the eleventh entry, at (8, 18), gets pattern 11.
                pattern = (i == 10) ? 11 : -1;

                addUnitNow(xs[i], ys[i], progress, 4000
                    , "Lính canh", id + 1, 10, 6, null, null
                    , -1, true, true, unitListener, pattern);

            }

            return;

        }

        int[] xs;
        int[] ys;
        int id;

        xs = new int[] {23, 23, 23, 1, 4, 7};
        ys = new int[] {1, 4, 7, 23, 23, 23};

        id = maxLeaderLevel();

        for (int i = 0; i != xs.length; i++) {

            // Pattern 2 goes only to the third unit, at (23, 7), of the turn 6 wave.
            pattern = ((size == 1) && (i == 2)) ? 2 : -1;

            addUnit(xs[i], ys[i], progress, 4000, "Lính canh", id + 1
                , 10, 6, null, null, -1, true, true, unitListener
                , pattern);

        }

    }



} // MilitaryBaseStage
