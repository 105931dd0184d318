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
    private Pilot vince;
    private Pilot logan;
    private Pilot lina;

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

        byte type;

        type = evt.getType();

        // Phase 0 waits for event 7 to set up the stage. Phase 1 runs it. Any other phase,
        // including 127 after the end, ignores every event.
        if (phase == 0) {

            if (type == 7) {

                PatternFill patch;

                patch = new PatternFill();
                patch.setSize((short) 64, (short) 32);
                patch.setOffset(320, 352);
                patch.setColor(0x7F005E20);

                gameMap.mapData.resources.get("carpet").addChild(patch);

                queueEvent(new IndexedEntry(this, null, 0, (byte) 0x48));
                queueEvent(new IndexedEntry(this, null, 0, (byte) 0x45));

                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x48));
                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x46));

                // This must run before phase 1, because spawnWave(0) assigns vince, logan and
                // lina, and the phase 1 handlers dereference them.
                spawnWave(0);

                addDialog("stg6 0", true);

                queueEvent(new IndexedEntry(this, null, 1, (byte) 0x53));

                addDialog("stg6 1", true);

                queueEvent(new NamedObject(this, "defaultbg", -1, (byte) 0x59));

                gameMap.mapPath = "Logan, Vince và Lina tới được điểm thoát.";
                gameMap.mapName = "Logan, Vince hoặc Lina bị hạ.";

                dispatch(new IndexedEntry(this, null, 0, (byte) 0x64));

                // The phase changes only after setup, so setup runs once.
                phase = 1;

            }

            return;

        }

        if (phase == 1) {

            if (type == 0x1D) {

                Pilot pilot;

                pilot = ((IndexedEntry) evt).unit.pilot;

                // Pets are compared by identity. A 0x1D event for any one of the three tracked
                // pilots ends the stage with 0x0E.
                if ((pilot == vince) || (pilot == logan)
                        || (pilot == lina)) {

                    queueEvent(new IndexedEntry(this, null, 0, (byte) 0x0E));
                    phase = 127;

                }

                return;

            }

            if (type == 3) {

                if (((IndexedEntry) evt).index == 0) {

                    // Reinforcements come only when side 0 starts. Turn 6 gives spawnWave(1),
                    // turn 11 gives spawnWave(2) and turn 16 gives spawnWave(3), by integer
                    // division by 5.
                    if ((gameMap.turnNumber == 6)
                            || (gameMap.turnNumber == 5 + 6)
                            || (gameMap.turnNumber == 5 * 3 + 1)) {

                        spawnWave(gameMap.turnNumber / 5);

                        return;

                    }

                }

                return;

            }

            if (type == 26) {

                Unit unit;

                unit = ((IndexedEntry) evt).unit;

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

            if (type == 0x1C) {

                // This fires on the first 0x1C event seen after all three owners' status is null.
                if ((vince.owner.status == null)
                        && (logan.owner.status == null)
                        && (lina.owner.status == null)) {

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
    private void spawnWave(int wave) {

        int[] guardMech;
        int dropItem;

        // Every spawn call gets the same one-element array, so any change one call makes is seen
        // by the later calls.
        guardMech = new int[] {10};

        if (wave == 0) {

            bindLeaders();

            // Pets 0, 1 and 4 are the tracked units. Units 2 and 3 are placed but not checked.
            vince = (Pilot) game.pilots.get(0);
            logan = (Pilot) game.pilots.get(1);
            lina = (Pilot) game.pilots.get(4);

            queueEvent(new MechCell(this, vince.owner
                , 0, 5, 3, null, -1, 0));
            queueEvent(new MechCell(this, logan.owner
                , 0, 4, 4, null, -1, 0));
            queueEvent(new MechCell(this, lina.owner
                , 0, 2, 3, null, -1, 0));

            queueEvent(new MechCell(this
                , (Unit) game.units.get(2)
                , 0, 5, 2, null, -1, 0));
            queueEvent(new MechCell(this
                , (Unit) game.units.get(3)
                , 0, 3, 4, null, -1, 0));

            int[] xs;
            int[] ys;

            // xs and ys must have equal length, because the loop is bounded by xs.length and reads
            // ys at the same index. Entry i spawns at (xs[i], ys[i]).
            xs = new int[] {12, 13, 12, 1, 3, 5, 18, 18, 18, 5, 8, 11};
            ys = new int[] {1, 3, 5, 11, 12, 11, 2, 5, 8, 18, 18, 18};

            int level;

            // This is read once before the loop, so every unit in this wave gets level + 1.
            level = maxLeaderLevel();

            for (int i = 0; i != xs.length; i++) {

                // Only the eleventh entry, at (8, 18), drops item 11.
                dropItem = (i == 10) ? 11 : -1;

                addUnitNow(xs[i], ys[i], guardMech, 4000
                    , "Lính canh", level + 1, 10, 6, null, null
                    , -1, true, true, unitListener, dropItem);

            }

            return;

        }

        int[] xs;
        int[] ys;
        int level;

        xs = new int[] {23, 23, 23, 1, 4, 7};
        ys = new int[] {1, 4, 7, 23, 23, 23};

        level = maxLeaderLevel();

        for (int i = 0; i != xs.length; i++) {

            // Drop item 2 goes only to the third unit, at (23, 7), of the turn 6 wave.
            dropItem = ((wave == 1) && (i == 2)) ? 2 : -1;

            addUnit(xs[i], ys[i], guardMech, 4000, "Lính canh", level + 1
                , 10, 6, null, null, -1, true, true, unitListener
                , dropItem);

        }

    }



} // MilitaryBaseStage
