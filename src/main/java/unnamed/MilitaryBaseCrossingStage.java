/*
 * Scripts the military base stage. The constructor queues loading of the militarybase map with
 * variant 4, and handleEvent runs a small state machine on stage. Stage 0 waits for an event of
 * type 7, then sets up the player units, guards, dialog and objective texts and moves to stage 1.
 * Stage 1 watches for units reaching marked cells and for the end conditions. It queues event 13
 * or 14 and moves to stage 127, which no branch handles.
 */
package unnamed;

final class MilitaryBaseCrossingStage extends StageScript {
   private Unit vince;
   private Unit logan;
   private boolean launcherTaken;
   private byte stage;

   MilitaryBaseCrossingStage(GameData data) {
      super(data);
      this.loadMap("militarybase", (String)null, 4);
   }

   protected final boolean acceptsEvent(GameEvent event) {
      return true;
   }

   protected final void handleEvent(GameEvent event) {
      if (this.stage == 0) {
         if (event.getType() == 7) {
            this.queueEvent(new IndexedEntry(this, null, 0, (byte)72));
            this.queueEvent(new IndexedEntry(this, null, 0, (byte)69));
            this.queueEvent(new IndexedEntry(this, null, 1, (byte)72));
            this.queueEvent(new IndexedEntry(this, null, 1, (byte)70));
            this.queueEvent(new IndexedEntry(this, null, 98304, (byte)87));
            // Units 0 to 3 of game.units must exist; units 0 and 1 are kept as vince and logan for
            // the end checks.
            this.vince = (Unit)this.game.units.get(0);
            this.logan = (Unit)this.game.units.get(1);
            Unit thirdUnit = (Unit)this.game.units.get(2);
            Unit fourthUnit = (Unit)this.game.units.get(3);
            this.queueEvent(new MechCell(this, this.vince, 0, 22, 22, (EventHandler)null, -1, 0));
            this.queueEvent(new MechCell(this, this.logan, 0, 20, 22, (EventHandler)null, -1, 0));
            this.queueEvent(new MechCell(this, thirdUnit, 0, 23, 23, (EventHandler)null, -1, 0));
            this.queueEvent(new MechCell(this, fourthUnit, 0, 21, 23, (EventHandler)null, -1, 0));
            int[] guardTypes = new int[]{10};
            byte[] guardOrders = new byte[]{3, 3};
            int level = this.maxLeaderLevel();

            // guards stationed in a row near the start
            for(int i = 0; i != 4; ++i) {
               // These four stand on (2, 3) to (5, 3), one level above the strongest pilot, with
               // skill 30. They use guardOrders as their second orders and do not roam.
               this.addUnitNow(i + 2, 3, guardTypes, 4000, "Lính canh", level + 1, 30, 6, (byte[])null, guardOrders, 10, false, true, this.unitListener, -1);
            }

            int guardLevel = level + 1;
            byte[] noOrders = (byte[])null;
            int[] guardX = new int[]{2, 9, 5, 15, 9, 18};
            int[] guardY = new int[]{22, 18, 14, 11, 8, 3};

            for(int i = 0; i != guardX.length; ++i) {
               // Only the last guard, at (18, 3), drops item 4. The others drop nothing.
               int dropItem = i == 5 ? 4 : -1;
               // Unlike the first four, these six roam, have skill 10 and get no orders.
               this.addUnitNow(guardX[i], guardY[i], guardTypes, 4000, "Lính canh", guardLevel, 10, 6, noOrders, (byte[])null, 10, true, true, this.unitListener, dropItem);
            }

            this.addDialog("stg3 0", true);
            this.queueEvent(new NamedObject(this, "defaultbg", -1, (byte)89));
            // mapPath receives the goal text and mapName the text naming the defeat of Logan or
            // Vince.
            this.gameMap.mapPath = "Tìm đường đến khu sản xuất.";
            this.gameMap.mapName = "Logan hoặc Vince bị hạ.";
            this.dispatch(new IndexedEntry(this, null, 0, (byte)100));
            this.stage = 1;
         }
      } else if (this.stage == 1) {
         byte type;
         Unit unit;
         if ((type = event.getType()) == 26) {
            unit = ((IndexedEntry)event).unit;
            // launcherTaken makes flags[0] rise only once, even if several units reach (3, 9) or
            // (3, 10).
            if (!this.launcherTaken && unit.status.side == 0 && unit.status.x == 3 && (unit.status.y == 9 || unit.status.y == 10)) {
               ++this.game.flags[0];
               this.queueEvent(new NamedObject(this, "Bệ phóng x 1", 2, (byte)65));
               this.launcherTaken = true;
            }

            // Reaching (3, 3) counts only for Vince and Logan, while any side-0 unit can take the
            // launcher cell.
            if ((unit == this.vince || unit == this.logan) && unit.status.x == 3 && unit.status.y == 3) {
               this.queueEvent(new MechCell(this, unit, 0, 0, 0, (EventHandler)null, -1, 2));
            }
         } else if (type == 28) {
            // The stage ends through event 13 only when neither Vince nor Logan still has a
            // status, after the turn events and the closing dialog are queued.
            if (this.vince.status == null && this.logan.status == null) {
               this.addTurnEvents();
               this.addDialog("stg3 1", false);
               this.queueEvent(new IndexedEntry(this, null, 0, (byte)13));
               this.stage = 127;
            }
         } else if (type == 29 && ((unit = ((IndexedEntry)event).unit) == this.vince || unit == this.logan)) {
            this.queueEvent(new IndexedEntry(this, null, 0, (byte)14));
            this.stage = 127;
         }
      }

   }
}
