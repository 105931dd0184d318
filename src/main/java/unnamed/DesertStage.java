/*
 * Scripts a desert map as a small state machine in stage. Stage 0 waits for event type 7, then
 * queues intro events, places the player and enemy units and moves to stage 1. Stage 1 guards five
 * hidden, inactive units whose hp is kept equal, reacts to type-29 events about them or about the
 * three tracked pilots' units, and spawns reinforcement waves on turns 4 and 7 before moving to
 * stage 2. In stage 2 the third type-29 event queues the closing sequence and sets stage 127,
 * which no branch handles, so later events are ignored.
 */
package unnamed;

final class DesertStage extends StageScript
{
    private Pilot vincePet;
    private Pilot loganPet;
    private Pilot linaPet;
    /**
     * Filled by runStep(0) and indexed 0 to 4; shipCellIds holds their status ids in the same
     * order.
     */
    private Unit[] shipCells;
    /**
     * The three crawlers from runStep(2); each gets a type-76 event when stage 1 ends.
     */
    private Unit[] lastCrawlers;
    private byte[] shipCellIds;
    private int enemyLevel;
    /**
     * Counts type-29 events in stage 2, whichever unit they name; the third one ends the map.
     */
    private int defeatCount;
    
    /**
     * 0 before setup, 1 and 2 for the battle phases, 127 once finished; a new instance starts at
     * 0.
     */
    private byte stage;
    
    DesertStage(GameData data)
    {
        super(data);
        loadMap("desert", "stg10 0", 11);
    }
    
    /**
     * Takes every event; handleEvent does all filtering by stage and type.
     */
    protected final boolean acceptsEvent(GameEvent ev)
    {
        return true;
    }
   
    protected final void handleEvent(GameEvent ev)
    {
        byte type = ev.getType();
        
        if (stage == 0)
        {
            // Only type 7 starts the map; any other event in stage 0 is ignored.
            if (type == 7)
            {
                queueEvent(new IndexedEntry(this, null, 0,(byte)72));
                queueEvent(new IndexedEntry(this, null, 0,(byte)69));
                queueEvent(new IndexedEntry(this, null, 1,(byte)72));
                queueEvent(new NamedObject(this, null, 1, (byte) 66));
                queueEvent(new IndexedEntry(this, null, 1,(byte)70));
                queueEvent(new NamedObject(this, null, 0, (byte) 66));
                queueEvent(new NamedObject(this, null, 2, (byte) 66));
                queueEvent(new NamedObject(this, "danger", -1, (byte) 89));
                // runStep(0) must run before stage becomes 1, because the stage-1 handlers read
                // the pilots and shipCells it fills in.
                runStep(0);
                gameMap.mapPath = "Bảo vệ phi thuyền không bị phá hủy.";
                gameMap.mapName = "Không bảo vệ được phi thuyền.\nLogan, Vince hoặc Lina bị hạ.";
                dispatch(new IndexedEntry(this, null, 0, (byte) 100));
                stage = 1;
                return;
            }
        }
        else if (stage == 1)
        {
            if (type == 29)
            {
                Unit unit = ((IndexedEntry) ev).unit;
                // runStep(0) set these Pilot fields before stage 1, so their owners can be compared
                // here.
                boolean needSwap = (unit == vincePet.owner) || (unit == loganPet.owner) ||
                        (unit == linaPet.owner) ;
                
                // A match only forces needSwap, so event 14 is queued at most once per type-29
                // event, however many checks hit.
                for(int i = 0; i != 5; i++)
                {
                    if (unit == shipCells[i])
                    {
                        needSwap = true;
                        queueEvent(new ShapeObject(this, new short[] { 64, 357, 93, 314, 108, 362
                            , 47, 363, 25, 325, 107, 361, 94, 335, 79, 364, 42, 361, 34, 340 }, 32768));
                    }
                }
                
                if (needSwap)
                    queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
                
                return;
            }
            else if (type == 5)
            {
               // the five hidden units share one hp value
               Unit unit = ((TypedObject) ev).battle.defender;
               // Only a defender that is one of the cells triggers the copy; its current hp is
               // written to all five, itself included.
               for(int i = 0; i != 5; i++)
               {
                   if (unit == shipCells[i])
                   {
                       for(int j = 0; j != 5; j++)
                           shipCells[j].hp = unit.hp;
                       return;
                   }
               }
               
               return;
            }
            else if (type == 3)
            {
                // Turn 4 spawns the second wave only when side 0 starts; stage 7 brings the third
                // wave and leaves stage 1.
                if (gameMap.turnNumber == 4)
                {
                    if (((IndexedEntry) ev).index == 0)
                        runStep(1);
                }
                else if (gameMap.turnNumber == 7)
                {
                    // runStep(2) must come before the loop below, which reads the lastCrawlers
                    // it creates.
                    runStep(2);
                    addDialog("stg10 1", true);
                    runStep(3);
                    
                    queueEvent(new NamedObject(this, "arachnida", -1, (byte) 89));
                    queueEvent(new IndexedEntry(this, null, 0, (byte) 85));
                    
                    // Each of the three new crawlers gets its own type-76 event, with index 0.
                    for(int i = 0; i != 3; i++)
                        queueEvent(new IndexedEntry(this, lastCrawlers[i], 0, (byte) 76));
                    // Turn 7 has no index check like turn 4, so whichever type-3 event comes first
                    // on that turn does all of this once, and stage 2 keeps it from running again.
                    stage = 2;
                    return;
                }
            }
        }
        else if (stage == 2)
        {
            if (type == 29)
            {
                // Every type-29 event counts, not only those about the last crawlers; for example,
                // three such events about riders also reach 3.
                defeatCount++;
                if (defeatCount == 3)
                {
                    queueEvent(new IndexedEntry(this, null, 0x18000, (byte) 87));
                    ListCursor e = gameMap.findSide(1).units.reverseIterator();
                    ListCursor e_end = gameMap.findSide(1).units.endIterator();
                    
                    // Walks side 1's units from the back until the cursor reaches the end marker,
                    // queuing one MechCell per unit.
                    while(e.sharesNode(e_end) == false)
                    {
                        queueEvent(new MechCell(this, (Unit) e.value(), 1, 0, 0, null, -1, 2));
                        e.movePrevious();
                    }
                    
                    addDialog("stg10 2", true);
                    queueEvent(new IndexedEntry(this, null, 0, (byte) 78));
                    queueEvent(new IndexedEntry(this, null, 0, (byte) 79));
                    addDialog("stg1 3", false);
                    queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
                    // 127 matches no branch in handleEvent, so nothing after this step runs.
                    stage = 127;
                }
                return;
            }
        }
    }
   
    private void runStep(int step)
    {
        if (step == 0)
        {
            bindLeaders();
            // Pilot indices 0, 1 and 4 and player indices 2 and 3 must exist when this runs.
            vincePet = (Pilot) game.pilots.get(0);
            loganPet = (Pilot) game.pilots.get(1);
            linaPet = (Pilot) game.pilots.get(4);
            
            gameMap.placeUnit(vincePet.owner, 0, 10, 21);
            gameMap.placeUnit(loganPet.owner, 0, 12, 21);
            gameMap.placeUnit(linaPet.owner, 0, 11, 22);
            gameMap.placeUnit((Unit) game.units.get(2), 0, 9, 22);
            gameMap.placeUnit((Unit) game.units.get(3), 0, 13, 22);
            
            int[] cellMech = new int[] { 19 }; 
            shipCells = new Unit[5];
            shipCellIds = new byte[5];
            for(int i = 0; i != 5; i++)
            {
                // Each cell uses mech 19 and gets its own AI pilot, and is placed with i + 2 and
                // 23; it is hidden and marked inactive before its stats are refreshed.
                shipCells[i] = Unit.create(cellMech, 0);
                shipCells[i].setPilot(Pilot.create("AI", 1, 10, 12));
                gameMap.placeUnit(shipCells[i], 0, i + 2, 23);
                shipCells[i].status.body.visible = false;
                shipCells[i].status.inactive = true;
                shipCells[i].refreshStats(); 
                shipCells[i].pilot.reset();
                // The id is read after refreshStats and reset, and is later passed to every crawler
                // as its target.
                shipCellIds[i] = shipCells[i].status.id;
            }
            
            // One past maxLeaderLevel(); steps 1 and 2 reuse this value, so step 0 must run first.
            enemyLevel = maxLeaderLevel() + 1;
            
            int[] riderMech = new int[] { 14 };
            int[] finalX = new int[] { 6,    4,    7,    19,    19,    18 };
            int[] finalY = new int[] { 14,    13,    13,    23,    20,    17 };
            // First wave: six riders with mech 14 and then five crawlers with mech 13; finalX and
            // finalY pair up by index, so the first rider uses 6, 14.
            for(int i = 0; i != 6; i++)
                addUnitNow(finalX[i], finalY[i], riderMech, 4000, "AI", enemyLevel, 20, 11, null, null, -1, true, true, unitListener, -1);
            
            int[] crawlerMech = new int[] { 13 };
            int[] finalX2 = new int[] { 6,    9,    15,    17,    20 };
            int[] finalY2 = new int[] { 12,    14,    16,    18,    18 }; 
         
            for(int i = 0; i != 5; i++)
            {
                // Crawlers get shipCellIds where riders pass null, and only the third crawler (i
                // == 2) gets 8 as the last argument instead of -1.
                addUnitNow(finalX2[i], finalY2[i], crawlerMech, 4000, "AI", enemyLevel, 20, 10, shipCellIds, null, -1, true, true, unitListener, (i == 2)?8:-1);
            }
            
            return;
        }
        else if (step == 1)
        {
            // Second wave: six riders and four crawlers, added with addUnit rather than
            // addUnitNow, and again the third crawler is given 8.
            int[] riderMech = new int[] { 14 };
            int[] finalX = new int[] { 3,    8,    9,    20,    22,    22 };
            int[] finalY = new int[] { 11,    9,    11,    16,    16,    21 };
            for(int i = 0; i != 6; i++)
                addUnit(finalX[i], finalY[i], riderMech, 4000, "AI", enemyLevel, 20, 11, null, null, -1, true, true, unitListener, -1);
            
            int[] crawlerMech = new int[] { 13 };
            int[] finalX2 = new int[] { 5,    11,    18,    21 };
            int[] finalY2 = new int[] { 10,    12,    15,    19 }; 
         
            for(int i = 0; i != 4; i++)
            {
                addUnit(finalX2[i], finalY2[i], crawlerMech, 4000, "AI", enemyLevel, 20, 10, shipCellIds, null, -1, true, true, unitListener, (i == 2)?8:-1);
            }
            
            return;
        }
        else if (step == 2)
        {
            // Third wave: three riders and three crawlers; here no crawler gets the extra 8.
            int[] riderMech = new int[] { 14 };
            int[] finalX = new int[] { 8,    12,    17 };
            int[] finalY = new int[] { 7,    8,    8 };
            for(int i = 0; i != 3; i++)
                addUnit(finalX[i], finalY[i], riderMech, 4000, "AI", enemyLevel, 20, 11, null, null, -1, true, true, unitListener, -1);
            
            int[] crawlerMech = new int[] { 13 };
            int[] finalX2 = new int[] { 11,    13,    15 };
            int[] finalY2 = new int[] { 6,    6,    7 };
            lastCrawlers = new Unit[3];
            for(int i = 0; i != 3; i++)
                lastCrawlers[i] = addUnit(finalX2[i], finalY2[i], crawlerMech, 4000, "AI", enemyLevel, 20, 10, shipCellIds, null, -1, true, true, unitListener, -1);
            return;
        }
        else if (step == 3)
        {
            // A separate unit with an "Agafuse" pilot, queued as a MechCell at 13, 4.
            Unit agafuse = Unit.create(new int[] { 20 }, 0);
            agafuse.setPilot(Pilot.create("Agafuse", 1, 40, 12));
            // Stats are refreshed and the pilot reset before queuing, in the same order used for
            // the ship cells.
            agafuse.refreshStats();
            agafuse.pilot.reset();
            queueEvent(new MechCell(this, agafuse, 0, 13, 4, null,
                    -1, 0));
            return;
        }
    }
}
