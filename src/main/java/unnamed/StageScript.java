/*
 * Runs one stage's event flow between a BattleScene and three registered handlers that share the
 * inbox queue. While pumping, process drains the replay queue, lets the subclass react through
 * handleEvent, forwards most events to every handler and lets the scene process. Otherwise it
 * takes one inbox event, accepts or rejects it, and runs the handler chosen by stackValues[0].
 * queueEvent puts events on the outbox and switches back to pumping. Subclasses supply
 * acceptsEvent and handleEvent and use the protected helpers to queue map loading, dialogs, units
 * and waits.
 */
package unnamed;

import org.calridor.shop.ShopGlobals;

abstract class StageScript {
   protected GameMap gameMap;
   protected GameData game;
   private EventHandler mapListener;
   protected EventHandler unitListener;
   private EventHandler bombListener;
   private ChainList pendingHandlers;
   private ChainList handlerTargets;
   private BattleScene eventQueue;
   /**
    * Common output queue of all three handlers; when not pumping, process takes one event from it
    * per call.
    */
   private EventQueue inbox;
   private EventQueue outbox;
   /**
    * Attached to the scene together with outbox; process drains it while pumping.
    */
   private EventQueue replay;
   /**
    * Two-slot stack of indices from type 8 events. Slot 0 selects the handler run when not
    * pumping, and stackSize counts the slots in use, starting at 1.
    */
   private int[] stackValues;
   private int stackSize;
   private boolean pumping;
   private boolean endRequested;

   protected StageScript(GameData data) {
      this.game = data;
      this.inbox = new EventQueue();
      this.outbox = new EventQueue();
      this.replay = new EventQueue();
      this.pendingHandlers = new ChainList();
      this.handlerTargets = new ChainList();
      this.gameMap = new GameMap();
      this.gameMap.addSide(0);
      this.gameMap.addSide(1);
      this.gameMap.addSide(2);
      this.mapListener = new BattleTurnState(this.gameMap, data, new byte[]{0});
      this.unitListener = new ActionRunner(this.gameMap, new byte[]{1});
      this.bombListener = new ActionRunner(this.gameMap, new byte[]{2});
      // Registration order fixes both dispatch order and the order in which process searches for a
      // handler.
      this.registerHandler(this.mapListener);
      this.registerHandler(this.unitListener);
      this.registerHandler(this.bombListener);
      this.eventQueue = new BattleScene(data, this.gameMap, this.bombListener);
      this.eventQueue.attach(this.outbox, this.replay);
      this.pumping = true;
      this.stackValues = new int[2];
      this.stackSize = 1;
      this.game.releaseAll();
   }

   private void registerHandler(EventHandler handler) {
      // Each handler's own target queue sits at the same index in handlerTargets as the handler in
      // pendingHandlers; the replies in process depend on that pairing.
      EventQueue target = new EventQueue();
      this.pendingHandlers.addLast(handler);
      this.handlerTargets.addLast(target);
      handler.attach(target, this.inbox);
   }

   public final int process() {
      EventHandler handler = null;
      if (this.pumping) {
         // Pumping ends once the scene has aborted, but the rest of this call still drains replay
         // and runs the scene.
         this.pumping = !this.eventQueue.isAborted();
         GameEvent event;
         // Returns 3 only when event 13 has set endRequested, the replay queue is empty and the
         // scene has aborted. turnNumber is then added to game.totalTurns.
         if ((event = this.replay.poll()) == null && this.endRequested && this.eventQueue.isAborted()) {
            this.game.totalTurns += this.gameMap.turnNumber;
            return 3;
         }

         int pushed;
         for(pushed = 0; event != null; event = this.replay.poll()) {
            boolean forward = true;
            switch(event.getType()) {
            case 8:
               // Type 8 events in one pass fill stackValues from slot 0; indices 0 then 1 give {0,
               // 1} and stackSize 2.
               this.stackValues[pushed++] = ((IndexedEntry)event).index;
               forward = false;
               break;
            // Types 11, 12 and 14 return 1, 2 or 4 at once, before handleEvent or dispatch see
            // them; later replay events wait for the next call.
            case 11:
               return 1;
            case 12:
               return 2;
            case 13:
               forward = false;
               this.endRequested = true;
               break;
            case 14:
               return 4;
            // Types 65 and 76 go back to the outbox instead of to the handlers, though handleEvent
            // still sees them.
            case 65:
            case 76:
               forward = false;
               this.queueEvent(event);
            }

            this.handleEvent(event);
            if (forward) {
               this.dispatch(event);
            }
         }

         // stackSize never shrinks here; only an inbox event of type 42 lowers it.
         this.stackSize = Math.max(pushed, this.stackSize);
      } else {
         GameEvent event;
         if ((event = this.inbox.poll()) != null) {
            byte type;
            // Type 42 pops the stack: {0, 1} at size 2 becomes slot 0 = 1 at size 1. At size 1 it
            // changes nothing.
            if ((type = event.getType()) == 42 && this.stackSize != 1) {
               this.stackValues[0] = this.stackValues[1];
               --this.stackSize;
            }

            if (this.acceptsEvent(event)) {
               // An accepted event other than 101 goes to the outbox, which also resumes pumping.
               // Type 101 and rejected events get a reply of type 38 or 39 on the sender's own
               // target queue, found by the sender's index in pendingHandlers.
               if (type != 101) {
                  this.queueEvent(event);
               } else {
                  ((EventListener)this.handlerTargets.get(this.pendingHandlers.indexOf(event.getSender()))).onEvent(new IndexedEntry(this, null, 0, (byte)38));
               }
            } else {
               ((EventListener)this.handlerTargets.get(this.pendingHandlers.indexOf(event.getSender()))).onEvent(new IndexedEntry(this, null, 0, (byte)39));
            }
         }
      }

      if (this.pumping) {
         this.eventQueue.process();
      } else {
         ListCursor cursor = this.pendingHandlers.iterator();
         ListCursor end = this.pendingHandlers.endIterator();

         // find the handler for the side on top of the stack
         while(!cursor.sharesNode(end)) {
            if ((handler = (EventHandler)cursor.value()).accepts(this.stackValues[0])) {
               break;
            }

            cursor.moveNext();
         }

         if (handler != null) {
            handler.process();
         }
      }

      // Mechs update on every call once the map is ready, in either mode.
      if (this.gameMap.ready) {
         this.gameMap.mapData.updateMechs();
      }

      return 0;
   }

   protected final void queueEvent(GameEvent event) {
      this.outbox.onEvent(event);
      this.pumping = true;
   }

   protected final void addDialog(String dialogId, boolean includeThird) {
      this.queueEvent(new NamedObject(this, dialogId, 0, (byte)60));
      this.queueEvent(new NamedObject(this, (String)null, 1, (byte)66));
      this.queueEvent(new NamedObject(this, (String)null, 0, (byte)66));
      if (includeThird) {
         this.queueEvent(new NamedObject(this, (String)null, 2, (byte)66));
      }

   }

   protected final Unit addUnit(int x, int y, int[] mechIds, int health, String pilotName, int level, int skill, int growth, byte[] firstOrders, byte[] secondOrders, int range, boolean roams, boolean engages, EventHandler listener, int dropItem) {
      Unit unit;
      (unit = Unit.create(mechIds, health)).pilot = Pilot.create(pilotName, level, skill, growth);
      unit.refreshStats();
      unit.pilot.reset();
      UnitPlanner planner;
      (planner = new UnitPlanner(this.gameMap, unit, listener)).configure(firstOrders, null, secondOrders, range, roams, true);
      this.queueEvent(new MechCell(this, unit, 1, x, y, planner, dropItem, 0));
      return unit;
   }

   /**
    * Places the unit on the map at once, without an event. dropItem is stored as a byte, so -1 stays
    * -1.
    */
   protected final Unit addUnitNow(int x, int y, int[] mechIds, int health, String pilotName, int level, int skill, int growth, byte[] firstOrders, byte[] secondOrders, int range, boolean roams, boolean engages, EventHandler listener, int dropItem) {
      Unit unit;
      (unit = Unit.create(mechIds, health)).pilot = Pilot.create(pilotName, level, skill, growth);
      unit.refreshStats();
      unit.pilot.reset();
      UnitPlanner planner;
      (planner = new UnitPlanner(this.gameMap, unit, listener)).configure(firstOrders, null, secondOrders, range, roams, engages);
      this.gameMap.placeUnit(unit, 1, x, y);
      unit.status.planner = planner;
      unit.status.dropItem = (byte)dropItem;
      return unit;
   }

   protected final void addWait(int duration) {
      this.queueEvent(new IndexedEntry(this, null, duration, (byte)87));
   }

   protected final int maxLeaderLevel() {
      // Starts at 1, so an empty pilot list gives 1; pilot levels 3, 7 and 5 give 7.
      byte maxLevel = 1;
      ListCursor cursor = this.game.pilots.iterator();
      ListCursor end = this.game.pilots.endIterator();

      while(!cursor.sharesNode(end)) {
         Pilot pilot;
         if ((pilot = (Pilot)cursor.value()).level > maxLevel) {
            maxLevel = pilot.level;
         }

         cursor.moveNext();
      }

      return maxLevel;
   }

   protected final void bindLeaders() {
      Pilot first = (Pilot)this.game.pilots.get(0);
      Pilot second = (Pilot)this.game.pilots.get(1);
      // Pilots 0 and 1 go to units 0 and 1 only when unowned. Pilot 4 goes to unit 4 only when
      // there are exactly five pilots, and pilots 2 and 3 are never bound here.
      if (first.owner == null) {
         ((Unit)this.game.units.get(0)).setPilot(first);
      }

      if (second.owner == null) {
         ((Unit)this.game.units.get(1)).setPilot(second);
      }

      if (this.game.pilots.size() == 5) {
         Pilot extra;
         if ((extra = (Pilot)this.game.pilots.get(4)).owner == null) {
            ((Unit)this.game.units.get(4)).setPilot(extra);
         }

      }
   }

   protected final void loadMap(String mapName, String dialogId, int variant) {
      this.queueEvent(new IndexedEntry(this, null, 0, (byte)67));
      // militarybase becomes /map/map_militarybase.map; the optional dialog event falls between
      // the map load and the variant event.
      this.queueEvent(new NamedObject(this, "/map/map_" + mapName + ".map", 0, (byte)61));
      if (dialogId != null) {
         this.queueEvent(new NamedObject(this, dialogId, 0, (byte)60));
      }

      this.queueEvent(new IndexedEntry(this, null, variant, (byte)71));
      this.queueEvent(new IndexedEntry(this, null, 0, (byte)68));
      ShopGlobals.rootScene.enabled = true;
   }

   protected final void addTurnEvents() {
      this.queueEvent(new IndexedEntry(this, null, 0, (byte)78));
      this.queueEvent(new IndexedEntry(this, null, 0, (byte)88));
      this.queueEvent(new IndexedEntry(this, null, 0, (byte)79));
   }

   protected abstract boolean acceptsEvent(GameEvent event);

   protected abstract void handleEvent(GameEvent event);

   protected final void dispatch(GameEvent event) {
      // Each handler's target queue gets the same event object, in registration order.
      ListCursor cursor = this.handlerTargets.iterator();
      ListCursor end = this.handlerTargets.endIterator();

      while(!cursor.sharesNode(end)) {
         ((EventListener)cursor.value()).onEvent(event);
         cursor.moveNext();
      }
   }
}
