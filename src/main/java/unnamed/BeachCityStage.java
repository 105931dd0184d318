/*
 * Scripts one stage as a two-phase state machine over game events. In phase 0 an event of type 7
 * queues opening events, places the player's units and six enemies through setupStage(0), adds the
 * opening dialog and switches to phase 1. Phase 1 watches defeats, unit moves and battles. A
 * defeat queues event 14 when a guarded pilot falls, or event 13 once side 1 is empty. A move into
 * a zone, or any battle involving side 1, wakes the enemies through activateEnemies, and only the
 * zone spawns reinforcements through setupStage(1).
 */
package unnamed;

/**
 * Stage script with three guarded pilots, six initial enemies stored in enemyUnits, and one wave of
 * reinforcements that is not tracked in that array.
 */
final class BeachCityStage extends StageScript {
   private Pilot firstGuardedPet;
   private Pilot secondGuardedPet;
   private Pilot thirdGuardedPet;
   private Unit[] enemyUnits;
   private int enemyLevel;
   /**
    * Set once in either trigger path and never cleared, so activateEnemies runs at most once per
    * stage.
    */
   private boolean enemiesActivated = false;
   /**
    * Kept apart from enemiesActivated because a battle can activate enemies without spawning
    * reinforcements; the zone path still spawns them later, and only once.
    */
   private boolean reinforcementsSpawned = false;
   /**
    * Starts at 0 and only 0 and 1 are handled; handleEvent sets 1 right after setupStage(0), so
    * phase 1 always sees a filled enemyUnits.
    */
   private byte phase;

   BeachCityStage(GameData data) {
      super(data);
      this.loadMap("beach_city", null, 8);
   }

   /**
    * Accepts every event, so all filtering by phase and type happens in handleEvent.
    */
   protected final boolean acceptsEvent(GameEvent event) {
      return true;
   }

   protected final void handleEvent(GameEvent event) {
      byte type = event.getType();
      if(this.phase == 0) {
         if(type == 7) {
            this.queueEvent(new IndexedEntry(this, null, 0, (byte)72));
            this.queueEvent(new IndexedEntry(this, null, 0, (byte)69));
            this.queueEvent(new IndexedEntry(this, null, 1, (byte)72));
            this.queueEvent(new IndexedEntry(this, null, 1, (byte)70));
            this.setupStage(0);
            this.addDialog("stg7 0", true);
            this.queueEvent(new NamedObject(this, "defaultbg", -1, (byte)89));
            this.gameMap.mapPath = "Hạ hết toàn bộ quân địch.";
            this.gameMap.mapName = "Logan, Vince hoặc Lina bị hạ.";
            this.dispatch(new IndexedEntry(this, null, 0, (byte)100));
            // Without this switch a second type-7 event would rerun setupStage(0) and place every
            // unit again.
            this.phase = 1;
            return;
         }
      } else if(this.phase == 1) {
         if(type == 29) {
            Unit defeated = ((IndexedEntry)event).unit;

            // Clearing the matching slot keeps activateEnemies from reconfiguring a unit that was
            // already defeated.
            for(int i = 0; i != 6; ++i) {
               if(defeated == this.enemyUnits[i]) {
                  this.enemyUnits[i] = null;
               }
            }

            Pilot pilot;
            // losing one of the guarded pilots ends the stage
            if((pilot = defeated.pilot) == this.secondGuardedPet || pilot == this.firstGuardedPet || pilot == this.thirdGuardedPet) {
               // Returning here skips the side-1 count, so if the same defeat also empties side 1,
               // only event 14 is queued.
               this.queueEvent(new IndexedEntry(this, null, 0, (byte)14));
               return;
            }

            // Once side 1 has no unit left, the closing dialogs play and event 13 is queued.
            if(this.gameMap.findSide(1).units.size() == 0) {
               this.addDialog("stg7 1", true);
               this.addTurnEvents();
               this.addDialog("stg1 3", false);
               this.queueEvent(new IndexedEntry(this, null, 0, (byte)13));
            }

            return;
         }

         if(type == 26 || type == 25) {
            Unit mover;
            // The zone is x 4 to 11 inclusive and y 12 or more, for any unit not on side 1; e.g. a
            // unit at (4,12) triggers, one at (12,12) or (8,11) does not.
            if((mover = ((IndexedEntry)event).unit).status.side != 1 && mover.status.x >= 4 && mover.status.x <= 11 && mover.status.y >= 12) {
               if(!this.enemiesActivated) {
                  this.activateEnemies();
                  this.enemiesActivated = true;
               }

               if(!this.reinforcementsSpawned) {
                  // setupStage(1) reuses the enemyLevel set in step 0; its units are added after
                  // activateEnemies has run and never enter enemyUnits.
                  this.setupStage(1);
                  this.reinforcementsSpawned = true;
               }
            }

            return;
         }

         if(type == 5) {
            BattleState battleState;
            // Any battle with side 1 as attacker or defender wakes the enemies but leaves
            // reinforcementsSpawned false, so the zone can still spawn them.
            if(((battleState = ((TypedObject)event).battle).attacker.status.side == 1 || battleState.defender.status.side == 1) && !this.enemiesActivated) {
               this.activateEnemies();
               this.enemiesActivated = true;
               return;
            }
         }
      }

   }

   /**
    * Reconfigures the planner of each enemy still held in enemyUnits with fixed arguments,
    * skipping cleared slots; it needs the array that setupStage(0) builds.
    */
   private void activateEnemies() {
      for(int i = 0; i != 6; ++i) {
         if(this.enemyUnits[i] != null) {
            ((UnitPlanner)this.enemyUnits[i].status.planner).configure(null, null, null, -1, true, true);
         }
      }

   }

   /**
    * Step 0 builds the opening layout; any other value spawns the five reinforcements.
    */
   private void setupStage(int step) {
      if(step == 0) {
         this.bindLeaders();
         // Reads leaders at positions 0, 1 and 4, so the leaders list must hold at least five
         // pilots.
         this.firstGuardedPet = (Pilot)this.game.pilots.get(0);
         this.secondGuardedPet = (Pilot)this.game.pilots.get(1);
         this.thirdGuardedPet = (Pilot)this.game.pilots.get(4);
         // Guarded pilots are placed through their owner units, alongside game units 2 and 3, so
         // those two units must exist as well.
         this.queueEvent(new MechCell(this, this.firstGuardedPet.owner, 0, 3, 21, null, -1, 0));
         this.queueEvent(new MechCell(this, this.secondGuardedPet.owner, 0, 4, 22, null, -1, 0));
         this.queueEvent(new MechCell(this, this.thirdGuardedPet.owner, 0, 3, 23, null, -1, 0));
         this.queueEvent(new MechCell(this, (Unit)this.game.units.get(2), 0, 2, 22, null, -1, 0));
         this.queueEvent(new MechCell(this, (Unit)this.game.units.get(3), 0, 5, 23, null, -1, 0));
         int[] mechIds = new int[]{11};
         // xs and ys are parallel, so enemy i starts at (xs[i], ys[i]); e.g. index 3, the item-12
         // carrier, starts at (12,4).
         int[] xs = new int[]{12, 17, 23, 12, 16, 21};
         int[] ys = new int[]{11, 12, 11, 4, 4, 3};
         // The reinforcements in step 1 reuse this enemyLevel, so step 0 must run first. Phase 1 is
         // only reached after it has.
         this.enemyLevel = this.maxLeaderLevel() + 1;
         this.enemyUnits = new Unit[6];

         for(int i = 0; i != 6; ++i) {
            // Only the fourth enemy drops item 12.
            int dropItem = i == 3?12:-1;
            // addUnitNow results are kept in enemyUnits for later activation, while reinforcements
            // go through addUnit and their results are dropped.
            this.enemyUnits[i] = this.addUnitNow(xs[i], ys[i], mechIds, 6000, "Z.W.A.R.T", this.enemyLevel, 20, 8, null, null, 10, false, true, unitListener, dropItem);
         }
      } else {
         // reinforcements
         int[] mechIds = new int[]{12};
         // Five parallel coordinate pairs; e.g. index 2, the item-9 carrier, starts at (5,9).
         int[] xs = new int[]{7, 5, 5, 3, 3};
         int[] ys = new int[]{7, 5, 9, 3, 11};

         for(int i = 0; i != 5; ++i) {
            // Only the third reinforcement drops item 9.
            int dropItem = i == 2?9:-1;
            this.addUnit(xs[i], ys[i], mechIds, 4000, "Z.W.A.R.T", this.enemyLevel, 20, 9, null, null, -1, true, true, unitListener, dropItem);
         }
      }

   }
}
