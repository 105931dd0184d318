/*
 * Runs one map's scripted battle as a state machine over the byte stage, with every game event
 * passed to handleEvent. Stage 0 waits for event type 7. It then places the three named pilots'
 * units and game units 2 and 3, spawns two enemy groups and three fuel tanks, and moves to stage
 * 1. In stage 1, a type 29 event naming a fuel tank counts it down, and the last one moves play to
 * stage 2. Naming a pilot's unit, or passing the turn check, queues event 14 instead. Stages 2 and
 * 3 end the map through finishStage once event 16 arrives or side 1 has no units left.
 */
package unnamed;

/**
 * Driven by stage: 0 sets up, 1 is the battle, 2 and 3 follow the loss of the tanks, and 127 is
 * finished.
 */
final class BanditHideoutStage extends StageScript {

  /**
   * Pilots 0, 1 and 4 of the game, fetched during setup. isProtectedUnit compares event units
   * against their owner units.
   */
  private Pilot vince;
  private Pilot logan;
  private Pilot lina;
  /**
   * Null until stage 0 setup runs. An entry is nulled when its tank's type 29 event arrives, so a
   * repeated event for the same tank never matches again and is never counted twice.
   */
  private Unit[] fuelTanks;
  /**
   * Counts the tanks still standing. Reaching 0 moves the script to stage 2.
   */
  private int tanksLeft;
  /**
   * Makes the side 1 planner reconfiguration on type 5 happen only once.
   */
  private boolean introDone;

  /**
   * Starts at 0 by default. The value 127 matches no branch, so every event after finishStage is
   * ignored.
   */
  private byte stage;

  public BanditHideoutStage(final GameData data) {
    super(data);
    this.loadMap("bandithideout", null, 10);
  }

  /**
   * Every event is accepted, so all filtering by type happens inside handleEvent.
   */
  protected final boolean acceptsEvent(final GameEvent event) {
    return true;
  }

  protected final void handleEvent(final GameEvent ev) {
    final byte type = ev.getType();
    if (this.stage == 0) {
      // Setup runs on the first type 7 event only, because it ends by setting stage to 1.
      if (type == 7) {
        this.queueEvent(new IndexedEntry(this, null, 0, (byte) 72));
        this.queueEvent(new IndexedEntry(this, null, 0, (byte) 69));
        this.queueEvent(new IndexedEntry(this, null, 1, (byte) 72));
        this.queueEvent(new IndexedEntry(this, null, 1, (byte) 70));
        this.bindLeaders();
        vince = (Pilot)this.game.pilots.get(0);
        logan = (Pilot)this.game.pilots.get(1);
        lina = (Pilot)this.game.pilots.get(4);
        this.queueEvent(new MechCell(this, vince.owner, 0, 8, 21, null, -1, 0));
        this.queueEvent(new MechCell(this, logan.owner, 0, 6, 21, null, -1, 0));
        this.queueEvent(new MechCell(this, lina.owner, 0, 7, 22, null, -1, 0));
        this.queueEvent(new MechCell(this, (Unit)this.game.units.get(2), 0, 5, 22, null, -1, 0));
        this.queueEvent(new MechCell(this, (Unit)this.game.units.get(3), 0, 9, 22, null, -1, 0));
        // Add enemies
        final int enemyLevel = this.maxLeaderLevel()+1;
        {
          // Five units of mech 15, paired with ys below as (2,11), (3,10), (4,10), (5,7) and
          // (6,6).
          final int[] xs = new int[] {
            2,
            3,
            4,
            5,6
          };
          final int[] ys = new int[] {
            11,
            10,
            10,
            7,6
          };
          final int[] mechIds = new int[] {
            15
          };
          // xs and ys are read pairwise, so both arrays must have the same length.
          for (int i = 0; i != xs.length; ++i) {
            this.addUnitNow(xs[i], ys[i], mechIds, 3000, "Thổ phỉ", enemyLevel, 20, 15, null, null, 10, false, true, this.unitListener, -1);
          }
        }
        {
          // Six units of mech 17, placed pairwise from (6,3) through (19,3).
          final int[] xs = new int[] {
            6,8,10,
            14,17,19
          };
          final int[] ys = new int[] {
            3,4,4,
            1,2,3
          };
          final int[] mechIds = new int[] {
            17
          };
          for (int i = 0; i != xs.length; ++i) {
            this.addUnitNow(xs[i], ys[i], mechIds, 3500, "Thổ phỉ", enemyLevel, 20, 15, null, null, 10, false, true, this.unitListener, -1);
          }
        }
        {
          // In the call below the first coordinate is fixed at 3 and xs supplies the second,
          // giving tanks at (3,2), (3,3) and (3,6).
          final int[] xs = new int[] {
            2,3,6
          };
          final int[] mechIds = new int[] {
            18
          };
          // The three fuel tanks start with inactive controllers, and only the first drops item 12.
          this.fuelTanks = new Unit[3];
          for (int i = 0; i != this.fuelTanks.length; ++i) {
            final int dropItem = (i == 0 ? 12 : -1);
            this.fuelTanks[i] = this.addUnitNow(3, xs[i], mechIds, 1000, "AI", 1, 5, 12, null, null, 10, false, false, this.unitListener, dropItem);
            ((UnitPlanner) this.fuelTanks[i].status.planner).active = false;
          }
        }
        // Dialogs
        this.addDialog("stg9 0", true);
        this.queueEvent(new NamedObject(this, "defaultbg", -1, (byte) 89));
        // These two text fields are replaced again when stage 2 moves on to stage 3.
        this.gameMap.mapPath = "Phá hủy các thùng nhiên liệu trong 6 lượt.";
        this.gameMap.mapName = "Các thùng nhiên liệu không bị phá hủy sau 6 lượt.\nLogan, Vince hoặc Lina bị hạ.";
        this.dispatch(new IndexedEntry(this, null, 0, (byte) 100));
        // Must match fuelTanks.length; each fuel tank lost counts it down once.
        this.tanksLeft = 3;
        this.stage = 1;
      }
    } else if (this.stage == 1) {
      // All lists are null, there is no distance limit, and forceMove and needsPlan are set. Each
      // such planner therefore scores attacks from every reachable tile, or else heads for the
      // nearest reachable hostile unit. A planner left inactive still only ends its turn, because
      // plan checks active first.
      if (type == 5) {
        if (!this.introDone) {
          final ListCursor curs = this.gameMap.findSide(1).units.iterator();
          final ListCursor end = this.gameMap.findSide(1).units.endIterator();
          // Each side 1 unit's planner must be a UnitPlanner for the cast below.
          while (!curs.sharesNode(end)) {
            ((UnitPlanner)((Unit)curs.value()).status.planner).configure(null, null, null, -1, true, true);

            curs.moveNext();
          }
          this.introDone = true;
        }
      } else if (type == 29) {
        final Unit pl = ((IndexedEntry)ev).unit;
        // A pilot's unit queues event 14 and is never matched against the tanks. Any other unit
        // that is not a tank changes nothing.
        if (!this.isProtectedUnit(pl)) {
          for (int i = 0; i != this.fuelTanks.length; ++i) {
            if (pl == this.fuelTanks[i]) {
              this.fuelTanks[i] = null;
              // Pre-decrement: with 1 tank left this reaches 0, so the stage 2 dialog fires
              // exactly once.
              if (--this.tanksLeft == 0) {
                this.addDialog("stg9 2", true);
                this.stage = 2;
              }
            }
          }
        } else {
          this.queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
        }
      } else if (type == 3) {
        final int side = ((IndexedEntry)ev).index;
        // Checked on every type 3 event while in stage 1: turn 7 with any index, or turn 6 with
        // index 1. The stage itself is left unchanged here.
        if ((this.gameMap.turnNumber == 7)
            || ((this.gameMap.turnNumber == 6) && (side == 1))) {
          this.addDialog("stg9 1", true);
          this.queueEvent(new ShapeObject(this, new short[] {
             27, 40, -2, 4, 9, 36,
            23, 93, 42, 16, 11, 12,
            25, 61, -3, 51, 18, 27,
             3, 33
          }, 32768));
          this.queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
        }
        return;
      }
    } else if (this.stage == 2) {
      if (type == 16) {
        // Index 0 branches on whether side 1 still has units. Any other index shows the reward
        // text, increments flag 16 and finishes.
        if (((IndexedEntry)ev).index == 0) {
          if (this.gameMap.findSide(1).units.size() == 0) {
            this.finishStage();
          } else {
            this.gameMap.mapPath = "Tất cả quân địch bị tiêu diệt.";
            this.gameMap.mapName = "Logan, Vince hoặc Lina bị hạ.";
            // In stage 3 the map only ends when a type 29 event for a non-pilot unit finds side 1
            // empty.
            this.stage = 3;
          }
        } else {
          this.addDialog("stg9 4", true);
          this.queueEvent(new NamedObject(this, "Bạn nhận được:\nPlutoni-239 x1", 2, (byte) 65));
          // Incremented rather than set, so each pass through this branch adds one more.
          ++this.game.flags[16];
          this.finishStage();
        }
      }
    } else if (this.stage == 3) {
      if (type == 29) {
        final Unit pl = ((IndexedEntry)ev).unit;
        if (this.isProtectedUnit(pl)) {
          this.queueEvent(new IndexedEntry(this, null, 0, (byte) 14));
        } else {
          if (this.gameMap.findSide(1).units.size() == 0) {
            this.finishStage();
          }
        }
      }
      return;
    }
    return;
  }

  /**
   * Compares by reference against each pilot's owner unit. It is only reached from stages 1 and 3,
   * after setup has filled the pilot fields.
   */
  private boolean isProtectedUnit(final Unit pl) {
    return (pl == this.vince.owner)
        || (pl == this.logan.owner)
        || (pl == this.lina.owner);
  }

  /**
   * Queues the turn events, the closing dialog and event 13, then sets 127 so that no branch
   * handles any later event.
   */
  private void finishStage() {
    this.addTurnEvents();
    this.addDialog("stg1 3", false);
    this.queueEvent(new IndexedEntry(this, null, 0, (byte) 13));
    this.stage = 127;
  }

}
