package unnamed;

import org.calridor.shop.ShopGlobals;

/**
 * Plans one unit's turn. It picks a tile and a target, then appends move, attack and end events to
 * actionQueue, which nextAction drains in order.
 */
class UnitPlanner {

  private Object context;
  private GameMap grid;
  private Player2 unit;
  private UnitStats target;
  private Player2 targetUnit;
  private byte state;

  private byte[] candidateIds;
  private byte[] candidateWeights;
  private byte[] coordPairs;
  private int maxDistance;
  private boolean forceMove;
  private boolean needsPlan;

  private ChainList actionQueue;

  /** An inactive planner only ends its unit's turn. */
  public boolean active = true;

  /**
   * Always appends either an attack or, when no attack was chosen, an IndexedEntry of type 49.
   */
  public void plan() {
    if (!this.active) {
      this.actionQueue.addLast(new IndexedEntry(this.context, this.unit, 0, (byte) 49));
      return;
    }
    // Candidates whose unit is gone from the map or has no status are set to -1 so later loops
    // skip them. If no candidate resolves to a unit with a status, the whole list is dropped.
    if (this.candidateIds != null) {
      boolean allInvalid = true;
      for (int i = 0; i != this.candidateIds.length; ++i) {
        Player2 u;
        if ((u = this.grid.findUnit(this.candidateIds[i])) == null || u.status == null) {
          this.candidateIds[i] = -1;
        } else {
          allInvalid = false;
        }
      }
      if (allInvalid) {
        this.candidateIds = null;
      }
    }
    Spawn move = null;
    TypedObject atk = null;
    byte[] map = null;
    byte[] moveMap = null;
    int coor = -1;
    // coordPairs holds x,y byte pairs. coor becomes the index of the first empty tile, or else the
    // last tile held by a unit whose side is not flagged in this unit's side set.
    if (this.coordPairs != null) {
      final byte unitx = this.unit.status.x;
      final byte unity = this.unit.status.y;
      // A unit already standing on one of the tiles has no tile to head for
      boolean onPair = false;
      for (int i = 0; i != this.coordPairs.length/2; ++i) {
        if ((unitx == this.coordPairs[i << 1]) && (unity == this.coordPairs[(i << 1) + 1])) {
          onPair = true;
          break;
        }
      }
      if (!onPair) {
        final FlagSet sub = this.grid.findSide(this.unit.status.side);
        int lowest = -1;
        for (int i = 0; i != (this.coordPairs.length/2); ++i) {
          final byte targetx = this.coordPairs[i << 1];
          final byte targety = this.coordPairs[(i << 1) + 1];
          if (this.grid.tileAt(targetx, targety) == -1) {
            coor = i;
            break;
          }
          if (!sub.hasFlag(this.grid.findUnit(this.grid.tileAt(targetx, targety)).status.side)) {
            lowest = i;
          }
        }
        if (coor == -1) {
          coor = lowest;
        }
      }
    }
    // The live candidate with the highest weight is chosen, and equal weights are compared by
    // distance to this unit.
    int ti = -1;
    byte pw = -1;
    int pd = 0x7F000000;
    if (this.candidateIds != null) {
      for (int i = 0; i != this.candidateIds.length; ++i) {
        if (this.candidateIds[i] != -1) {
          if (pw < this.candidateWeights[i]) {
            ti = i;
            pw = this.candidateWeights[i];
            pd = this.unit.distanceTo(this.grid.findUnit(this.candidateIds[i]));
          } else if (pw == this.candidateWeights[i]) {
            final int dist = this.unit.distanceTo(this.grid.findUnit(this.candidateIds[i]));
            if (dist < pd) {
              pd = dist;
              ti = i;
            }
          }
        }
      }
    }
    boolean createCandidates = this.needsPlan;
    // Move ranges are built only for a forced move or a coordinate target; otherwise the unit acts
    // from its current cell.
    final boolean makeMoveMap = this.forceMove
        || (coor != -1);
    byte x = -1;
    byte y = -1;
    if (makeMoveMap) {
      // map (range -1, false) and moveMap (the whole map, true) are both needed by tracePath
      // and by the tile scan below.
      map = this.grid.movementMap(this.unit, -1, false);
      moveMap = this.grid.movementMap(this.unit, this.grid.mapData.width + this.grid.mapData.height - 1, true);
      if ((coor != -1) || (ti != -1)) {
        int coords = 0;
        if (coor != -1) {
          coords = this.tracePath(map, moveMap, this.coordPairs[coor << 1], this.coordPairs[(coor << 1) + 1]);
        } else if (ti != -1) {
          final Player2 u = this.grid.findUnit(this.candidateIds[ti]);
          coords = this.tracePath(map, moveMap, u.status.x, u.status.y);
        }
        // tracePath packs x into the high 16 bits and y into the low 16 bits, so x=5, y=3 gives
        // 0x00050003. On failure the coordinate target is dropped and candidates are scored
        // instead.
        if (coords != -1) {
          x = (byte)(coords >> 16);
          y = (byte)coords;
        } else {
          createCandidates = true;
          coor = -1;
        }
      }
    }
    if (createCandidates) {
      final ChainList candidates = new ChainList();
      if (coor == -1) {
        boolean usingWeight = false;
        if (!makeMoveMap) {
          final Candidate c = this.makeCandidate(this.unit.status.x, this.unit.status.y);
          if (c != null) {
            candidates.addLast(c);
          }
        } else {
          // tileIndex follows j*width+i. A tile is skipped if map marks it -1, if another unit
          // holds it, or if the low four bits of its cell are all set.
          int tileIndex = 0;
          for (int j = 0; j != this.grid.mapData.height; ++j) {
            for (int i = 0; i != this.grid.mapData.width; ++i) {
              boolean accum = true;
              if (map[tileIndex] == -1) {
                accum = false;
              }
              if ((this.grid.tileAt(i, j) != -1)
                  && (this.grid.tileAt(i, j) != this.unit.status.id)) {
                accum = false;
              }
              if ((0xF & this.grid.mapData.tileAt(i, j)) == 0xF) {
                accum = false;
              }
              if (accum) {
                final Candidate c = this.makeCandidate(i, j);
                if (c != null) {
                  candidates.addLast(c);
                  final byte tile = c.unit.status.id;
                  boolean hasTile = false;
                  if (this.candidateIds != null) {
                    for (int a = 0; a != this.candidateIds.length; ++a) {
                      if (tile == this.candidateIds[a]) {
                        hasTile = true;
                        break;
                      }
                    }
                  }
                  if (hasTile) {
                    usingWeight = true;
                  }
                }
              }
              ++tileIndex;
            }
          }
          // If no scanned tile could hit a listed candidate but a weighted target was picked, only
          // the candidate at the tile traced toward that target is kept.
          if (!usingWeight && (ti != -1)) {
            candidates.clear();
            Candidate c = this.makeCandidate(x, y);
            if (c != null) {
              candidates.addLast(c);
            }
          }
        }
      } else {
        final Candidate c = this.makeCandidate(x, y);
        if (c != null) {
          candidates.addLast(c);
        }
      }
      final ListCursor curs = candidates.iterator();
      final ListCursor end = candidates.endIterator();
      Candidate fc = null;
      int fp = -1;
      // A score must be strictly greater to replace the current best, so ties keep the earliest
      // candidate.
      while (!curs.sharesNode(end)) {
        final Candidate c = (Candidate)curs.value();
        if (c.score > fp) {
          fc = c;
          fp = c.score;
        }
        curs.moveNext();
      }
      if (fc != null) {
        BattleState bs = new BattleState();
        bs.leftUnit = this.unit;
        bs.leftReserve = fc.unit;
        bs.board = fc.path;
        // The first adjacent ally, if any, becomes rightUnit with its own chosen action.
        final byte[] near = this.grid.supportersAround(bs.leftUnit, fc.cellX, fc.cellY, bs.leftReserve, true);
        if (near != null) {
          final Player2 u = this.grid.findUnit(near[0]);
          bs.rightUnit = u;
          bs.deck = this.grid.bestWeapon(u, bs.leftReserve, u.status.x, u.status.y, null);
        }
        // A move is queued only when the chosen tile differs from the current cell.
        if ((this.unit.status.x != fc.cellX) || (this.unit.status.y != fc.cellY)) {
          final byte[] path = GameMap.tracePath(map, this.grid.mapData.width, fc.cellX, fc.cellY);
          move = new Spawn(this.context, this.unit, path, fc.cellX, fc.cellY, false);
        }
        TypedObject data = new TypedObject(this.context, bs, 0);
        atk = data;
      }
    }
    // With no attack, the unit heads for the weighted target. Without a candidate list it heads
    // for the nearest hostile unit that passes isAllowed, whose moveType is not 2 and whose cell
    // moveMap reaches, and only if it is within maxDistance.
    if ((atk == null) && makeMoveMap) {
      byte moveX = -1;
      byte moveY = -1;
      if (coor == -1) {
        Player2 u = null;
        if (this.candidateIds != null) {
          if (ti != -1) {
            u = this.grid.findUnit(this.candidateIds[ti]);
          }
        } else {
          ChainList ids = new ChainList();
          final GameMap curr = this.grid;
          final Player2 unt = this.unit;
          {
            // Collect the ids of all units on sides hostile to this unit
            final GameMap inst1 = curr;
            final ChainList list = ids;
            final FlagSet all = inst1.findSide(unt.status.side);
            final ListCursor curs = inst1.sides.iterator();
            final ListCursor end = inst1.sides.endIterator();
            while (!curs.sharesNode(end)) {
              final FlagSet subset = (FlagSet)curs.value();
              if (!all.hasFlag(subset.shift)) {
                final ListCursor ucurs = subset.units.iterator();
                final ListCursor uend = subset.units.endIterator();
                while (!ucurs.sharesNode(uend)) {
                  final Player2 pl = (Player2)ucurs.value();
                  list.addLast(new Byte(pl.status.id));

                  ucurs.moveNext();
                }
              }
              curs.moveNext();
            }
          }
          // enemies stays null when no hostile unit exists.
          final byte[] enemies = ids.size() == 0 ? null : new byte[ids.size()];
          if (enemies != null) {
            int i = 0;
            final ListCursor k = ids.iterator();
            final ListCursor end = ids.endIterator();
            while (!k.sharesNode(end)) {
              enemies[i++] = (Byte)k.value();

              k.moveNext();
            }
          }
          if (enemies != null) {
            int dist = Integer.MAX_VALUE;
            for (int i = 0; i != enemies.length; ++i) {
              Player2 pl = this.grid.findUnit(enemies[i]);
              if ((!this.isAllowed(pl)) || (pl.status.movementMode == 2)) {
                continue;
              }
              final int d = this.unit.distanceTo(this.grid.findUnit(enemies[i]));
              if ((d < dist) && (moveMap[pl.status.y*this.grid.mapData.width + pl.status.x] != -1)) {
                dist = d;
                u = pl;
              }
            }
          }
        }
        if ((u != null) && (this.unit.distanceTo(u) <= this.maxDistance)) {
          final int coords = this.tracePath(map, moveMap, u.status.x, u.status.y);
          if (coords != -1) {
            moveX = (byte)(coords >> 16);
            moveY = (byte)coords;
          }
        }
      } else {
        moveX = x;
        moveY = y;
      }
      if (moveX != -1) {
        final byte[] path = GameMap.tracePath(map, this.grid.mapData.width, moveX, moveY);
        move = new Spawn(this.context, this.unit, path, moveX, moveY, false);
      }
    }
    if (move != null) {
      this.actionQueue.addLast(move);
    }
    if (atk != null) {
      // If the target has not moved, an IndexedEntry of type 64 naming it is queued before the
      // attack.
      if (!atk.target.leftReserve.status.grounded) {
        this.actionQueue.addLast(new IndexedEntry(this.context, atk.target.leftUnit, atk.target.leftReserve.status.id, (byte) 64));
      }
      this.actionQueue.addLast(atk);
    }
    if (atk == null) {
      this.actionQueue.addLast(new IndexedEntry(this.context, this.unit, 0, (byte) 49));
    }
  }

  public GameEvent nextAction() {
    return (GameEvent)this.actionQueue.removeFirst();
  }

  /**
   * Resets state. With needsPlan, target is chooseAction against inp.leftUnit over the items
   * applyTimedFlag returns (null when it returns none), and targetUnit is the first adjacent ally.
   * Otherwise both are null.
   */
  public void initTarget(final BattleState inp) {
    this.state = 0;
    if (this.needsPlan) {
      UnitStats[] bim = inp.leftReserve.findItems(inp.leftReserve.distanceTo(inp.leftUnit), inp.leftUnit.status.movementMode);
      this.target = bim == null ? null : this.grid.bestWeapon(this.unit, inp.leftUnit, -1, -1, bim);

      byte[] ustatus = this.grid.supportersAround(this.unit, this.unit.status.x, this.unit.status.y, null, false);
      this.targetUnit = ustatus != null
          ? this.grid.findUnit(ustatus[0])
          : null;
    } else {
      this.target = null;
      this.targetUnit = null;
    }
  }

  public byte getPriority() {
    return 0;
  }

  public UnitStats getTarget() {
    return this.target;
  }

  public Player2 getTargetUnit() {
    return this.targetUnit;
  }

  public UnitPlanner(final GameMap grid, final Player2 unit, final Object context) {
    this.grid = grid;
    this.unit = unit;
    this.context = context;
    this.actionQueue = new ChainList();
  }

  // Walks back along the direction map until a free, reachable tile is found; returns x << 16 | y, or -1
  private int tracePath(final byte[] map, final byte[] targetMap, final int x, final int y) {
    int mmapx = x;
    int mmapy = y;
    boolean cont = false;
    int index = (y * this.grid.mapData.width) + x;
    // The walk starts only if targetMap reaches the cell. Each step subtracts the offsets that the
    // direction byte selects in the two ShopGlobals tables, and -1 or 0x7F ends it without a
    // result.
    if (targetMap[index] != -1) {
      for (;;) {
        if ((map[index] != -1) && (this.grid.tileAt(mmapx, mmapy) == -1)) {
          cont = true;
          break;
        }
        if ((targetMap[index] == -1) || (targetMap[index] == 0x7F)) {
          break;
        } else {
          final byte d = targetMap[index];
          mmapx -= ShopGlobals.emptyBytesA[d];
          mmapy -= ShopGlobals.emptyBytesB[d];
          index = (mmapy * this.grid.mapData.width) + mmapx;
        }
      }
    }
    // y is masked to 16 bits so it cannot spill into x's half.
    return cont
          ? (mmapx << 16) | (mmapy & 0xFFFF)
              : -1;
  }

  /**
   * Hook for subclasses: returning false keeps a unit out of the nearest-hostile search.
   */
  protected boolean isAllowed(final Player2 unit) {
    return true;
  }

  /**
   * cand is copied and every entry gets weight 1; a null or empty cand clears both arrays. tiles
   * is kept as passed. centerCell -1 means no distance limit (Short.MAX_VALUE).
   */
  public void configure(final byte[] cand, final byte[] weights, final byte[] tiles, final int centerCell, final boolean force, final boolean plan) {
    if (cand == null) {
      this.candidateWeights = null;
      this.candidateIds = null;
    } else {
      if (cand.length == 0) {
        this.candidateWeights = null;
        this.candidateIds = null;
      } else {
        this.candidateIds = new byte[cand.length];
        System.arraycopy(cand, 0, this.candidateIds, 0, cand.length);
        this.candidateWeights = new byte[cand.length];
        for (int i = 0; i != cand.length; ++i) {
          this.candidateWeights[i] = 1;
        }
      }
    }
    this.coordPairs = tiles;
    if (centerCell == -1) {
      this.maxDistance = Short.MAX_VALUE;
    } else {
      this.maxDistance = centerCell;
    }
    this.forceMove = force;
    this.needsPlan = plan;
  }

  /**
   * Returns null when nothing is targetable from (x,y) or, off the current cell, when
   * findTargetActionsAt finds no action. The first listed candidate in range is preferred and its
   * weight is taken; otherwise the lowest-hp target is used.
   */
  private Candidate makeCandidate(final int x, final int y) {
    byte[] vlist = this.grid.findTargetsAt(this.unit, x, y, null, null);
    if (vlist == null) {
      return null;
    }
    byte maxWeight = 0;
    byte best = -1;
    if (this.candidateIds != null) {
      final int j = this.candidateIds.length;
      loop:
      for (int i = 0; i != j; ++i) {
        if (this.candidateIds[i] != -1) {
          for (int k = 0; k != vlist.length; ++k) {
            if (vlist[k] == this.candidateIds[i]) {
              best = this.candidateIds[i];
              maxWeight = this.candidateWeights[i];
              break loop;
            }
          }
        }
      }
    }
    if (best == -1) {
      int minHp = Integer.MAX_VALUE;
      for (int k = 0; k != vlist.length; ++k) {
        final Player2 p = this.grid.findUnit(vlist[k]);
        if (p.hp < minHp) {
          minHp = p.hp;
          best = vlist[k];
        }
      }
    }
    UnitStats[] comp = null;
    if ((this.unit.status.x != x)
        || (this.unit.status.y != y)) {
      final UnitStats[] bags = this.unit.getAllItems();
      int sz = 0;
      boolean[] goods = new boolean[bags.length];
      for (int i = 0; i != bags.length; ++i) {
        // Off the current cell, only items whose Database group is 0 are offered.
        if (Database.getFe(bags[i].kind).gravity == 0) {
          ++sz;
          goods[i] = true;
        }
      }
      if (sz != 0) {
        comp = new UnitStats[sz];
        int next = 0;
        for (int i = 0; i != bags.length; ++i) {
          if (goods[i]) {
            comp[next++] = bags[i];
          }
        }
      }
      if ((comp = this.grid.usableWeaponsAt(this.unit, x, y, comp, new byte[] {
        best
      })) == null) {
        return null;
      }
    }
    final Player2 chosen = this.grid.findUnit(best);
    final UnitStats action = this.grid.bestWeapon(this.unit, chosen, x, y, comp);
    final int baseDmg;
    final int dmg = ScenarioLoader.computeDamage(
        this.unit,
        x,
        y,
        chosen,
        action,
        this.grid.mapData,
        0,
        false);
    // The priority result is multiplied by 100 in 16.16 fixed point, then converted to short.
    final short priority = GameUtil.fixedToShort(
        GameUtil.multiplyFixed(
            (baseDmg = ScenarioLoader.computePriority(
                this.unit,
                x,
                y,
                chosen,
                action,
                this.grid.mapData,
                0)), 100<<16));
    // Weight dwarfs the rest at small values: dmg 12, priority 50, weight 1 gives 600 + 1,000,000
    // = 1,000,600.
    final int total = (dmg*priority) + (maxWeight*1000*1000);
    final Candidate c = new Candidate();
    c.unit = chosen;
    c.path = action;
    c.score = total;
    c.cellX = (byte)x;
    c.cellY = (byte)y;
    return c;
  }

}
