/*
 * Chooses one unit's actions for a turn. plan() appends game events to a queue, and nextAction()
 * hands them out from the front. configure() sets what steers plan(): candidate target ids with
 * weights, tile pairs to head for, a distance limit, and the forceMove and needsPlan switches.
 * plan() picks a destination tile and a preferred target, scores attack options through
 * makeCandidate, and uses tracePath to turn far destinations into reachable cells. It then queues
 * an optional move, followed by either event 64 and the attack or event 49 when no attack was set
 * up. initTarget separately picks a counter weapon and a supporter for when the unit is attacked.
 */
package unnamed;

import org.calridor.shop.ShopGlobals;

class UnitPlanner {

  /**
   * Passed unchanged into every event this planner creates.
   */
  private Object context;
  private GameMap grid;
  private Unit unit;
  private Weapon counterWeapon;
  private Unit supporter;
  private byte state;

  /**
   * Parallel to candidateWeights. An entry of -1 marks a candidate that plan found gone or without
   * status.
   */
  private byte[] candidateIds;
  private byte[] candidateWeights;
  /**
   * Pair i sits at index 2i for x and 2i+1 for y.
   */
  private byte[] coordPairs;
  /**
   * Limits only the fallback approach toward an enemy; the attack scan ignores it. It stays 0
   * until configure runs.
   */
  private int maxDistance;
  /**
   * forceMove makes plan build movement maps even with no tile to head for. needsPlan makes plan
   * score attacks and makes initTarget pick a counter weapon and supporter.
   */
  private boolean forceMove;
  private boolean needsPlan;

  /**
   * Filled by plan and drained from the front by nextAction.
   */
  private ChainList actionQueue;

  /** An inactive planner only ends its unit's turn. */
  public boolean active = true;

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
        Unit u;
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
    MoveEvent move = null;
    TypedObject atk = null;
    byte[] map = null;
    byte[] moveMap = null;
    int pairIndex = -1;
    // coordPairs holds x,y byte pairs. pairIndex becomes the index of the first empty tile, or else
    // the last tile held by a unit whose side is not flagged in this unit's side set.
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
        final Side ownSide = this.grid.findSide(this.unit.status.side);
        int lowest = -1;
        for (int i = 0; i != (this.coordPairs.length/2); ++i) {
          final byte targetx = this.coordPairs[i << 1];
          final byte targety = this.coordPairs[(i << 1) + 1];
          // tileAt gives the id of the unit on a tile, or -1 when it is empty. The first empty
          // tile ends the scan at once, so earlier pairs win. A tile held by an allied unit is
          // never chosen.
          if (this.grid.tileAt(targetx, targety) == -1) {
            pairIndex = i;
            break;
          }
          if (!ownSide.isAllied(this.grid.findUnit(this.grid.tileAt(targetx, targety)).status.side)) {
            lowest = i;
          }
        }
        if (pairIndex == -1) {
          pairIndex = lowest;
        }
      }
    }
    int targetIndex = -1;
    byte targetWeight = -1;
    // Sentinel distance. It is only compared after a first candidate has replaced it.
    int targetDistance = 0x7F000000;
    if (this.candidateIds != null) {
      // The highest weight wins, and ties go to the nearer unit. configure gives every entry
      // weight 1, so this picks the nearest live candidate. With distances 5, 3 and 3 it selects
      // the second entry, because a later equal distance does not replace it.
      for (int i = 0; i != this.candidateIds.length; ++i) {
        if (this.candidateIds[i] != -1) {
          if (targetWeight < this.candidateWeights[i]) {
            targetIndex = i;
            targetWeight = this.candidateWeights[i];
            targetDistance = this.unit.distanceTo(this.grid.findUnit(this.candidateIds[i]));
          } else if (targetWeight == this.candidateWeights[i]) {
            final int dist = this.unit.distanceTo(this.grid.findUnit(this.candidateIds[i]));
            if (dist < targetDistance) {
              targetDistance = dist;
              targetIndex = i;
            }
          }
        }
      }
    }
    boolean createCandidates = this.needsPlan;
    // Movement maps are only built when moving is forced or a tile was chosen. Without them, plan
    // can only attack from where the unit stands.
    final boolean makeMoveMap = this.forceMove
        || (pairIndex != -1);
    byte x = -1;
    byte y = -1;
    if (makeMoveMap) {
      // map (range -1, false) and moveMap (the whole map, true) are both needed by tracePath
      // and by the tile scan below.
      map = this.grid.movementMap(this.unit, -1, false);
      // The range width+height-1 is at least the step distance between any two cells, for example
      // 49 on a 20 by 30 map.
      moveMap = this.grid.movementMap(this.unit, this.grid.mapData.width + this.grid.mapData.height - 1, true);
      // A chosen tile pair takes precedence over the selected target unit as destination.
      if ((pairIndex != -1) || (targetIndex != -1)) {
        int coords = 0;
        if (pairIndex != -1) {
          coords = this.tracePath(map, moveMap, this.coordPairs[pairIndex << 1], this.coordPairs[(pairIndex << 1) + 1]);
        } else if (targetIndex != -1) {
          final Unit u = this.grid.findUnit(this.candidateIds[targetIndex]);
          coords = this.tracePath(map, moveMap, u.status.x, u.status.y);
        }
        if (coords != -1) {
          // Unpacks tracePath's x<<16|y result; the byte cast keeps y from the low bits.
          x = (byte)(coords >> 16);
          y = (byte)coords;
        } else {
          // An unreachable destination forgets the tile and falls back to scoring attacks, even
          // when needsPlan is off.
          createCandidates = true;
          pairIndex = -1;
        }
      }
    }
    if (createCandidates) {
      final ChainList candidates = new ChainList();
      // Candidates come from one of three sources: the current tile when there are no maps, every
      // open tile when there are, or only the traced step toward a chosen pair.
      if (pairIndex == -1) {
        boolean usingWeight = false;
        if (!makeMoveMap) {
          final Candidate c = this.makeCandidate(this.unit.status.x, this.unit.status.y);
          if (c != null) {
            candidates.addLast(c);
          }
        } else {
          int tileIndex = 0;
          for (int j = 0; j != this.grid.mapData.height; ++j) {
            for (int i = 0; i != this.grid.mapData.width; ++i) {
              boolean open = true;
              // A tile is open when the range-limited map reaches it, no other unit stands on it,
              // and its low four terrain bits are not all set.
              if (map[tileIndex] == -1) {
                open = false;
              }
              if ((this.grid.tileAt(i, j) != -1)
                  && (this.grid.tileAt(i, j) != this.unit.status.id)) {
                open = false;
              }
              if ((0xF & this.grid.mapData.tileAt(i, j)) == 0xF) {
                open = false;
              }
              if (open) {
                final Candidate c = this.makeCandidate(i, j);
                if (c != null) {
                  candidates.addLast(c);
                  // usingWeight records whether any scored attack hits a listed candidate.
                  final byte targetId = c.unit.status.id;
                  boolean listed = false;
                  if (this.candidateIds != null) {
                    for (int a = 0; a != this.candidateIds.length; ++a) {
                      if (targetId == this.candidateIds[a]) {
                        listed = true;
                        break;
                      }
                    }
                  }
                  if (listed) {
                    usingWeight = true;
                  }
                }
              }
              ++tileIndex;
            }
          }
          // When no scored attack reaches a listed candidate but one was selected, the list is
          // replaced by the attack from the tile traced toward that target, or by nothing.
          if (!usingWeight && (targetIndex != -1)) {
            candidates.clear();
            Candidate c = this.makeCandidate(x, y);
            if (c != null) {
              candidates.addLast(c);
            }
          }
        }
      } else {
        // With a pair tile, only the traced step toward it is scored, so the unit attacks only
        // from its route.
        final Candidate c = this.makeCandidate(x, y);
        if (c != null) {
          candidates.addLast(c);
        }
      }
      final ListCursor curs = candidates.iterator();
      final ListCursor end = candidates.endIterator();
      Candidate best = null;
      int bestScore = -1;
      // The strict comparison keeps the first of equal scores. A negative score is never picked,
      // because bestScore starts at -1.
      while (!curs.sharesNode(end)) {
        final Candidate c = (Candidate)curs.value();
        if (c.score > bestScore) {
          best = c;
          bestScore = c.score;
        }
        curs.moveNext();
      }
      if (best != null) {
        BattleState bs = new BattleState();
        bs.attacker = this.unit;
        bs.defender = best.unit;
        bs.attackWeapon = best.weapon;
        // The first adjacent ally, if any, becomes supporter with its own chosen action.
        final byte[] near = this.grid.supportersAround(bs.attacker, best.cellX, best.cellY, bs.defender, true);
        if (near != null) {
          final Unit u = this.grid.findUnit(near[0]);
          bs.supporter = u;
          // The supporter's weapon is judged from the supporter's own cell, not from the attack
          // cell.
          bs.supportWeapon = this.grid.bestWeapon(u, bs.defender, u.status.x, u.status.y, null);
        }
        // Without movement maps the only candidate is the current tile, so this branch never runs
        // with map still null.
        if ((this.unit.status.x != best.cellX) || (this.unit.status.y != best.cellY)) {
          final byte[] path = GameMap.tracePath(map, this.grid.mapData.width, best.cellX, best.cellY);
          move = new MoveEvent(this.context, this.unit, path, best.cellX, best.cellY, false);
        }
        atk = new TypedObject(this.context, bs, 0);
      }
    }
    // With no attack set up but maps built, the unit still moves: toward the pair tile, toward the
    // selected candidate, or toward the nearest hostile unit.
    if ((atk == null) && makeMoveMap) {
      byte moveX = -1;
      byte moveY = -1;
      if (pairIndex == -1) {
        Unit u = null;
        if (this.candidateIds != null) {
          // With a candidate list, only the selected target is approached. If none was selected, u
          // stays null and no move is made.
          if (targetIndex != -1) {
            u = this.grid.findUnit(this.candidateIds[targetIndex]);
          }
        } else {
          ChainList ids = new ChainList();
          // Collect the ids of all units on sides hostile to this unit
          final Side ownSide = this.grid.findSide(this.unit.status.side);
          final ListCursor sideScan = this.grid.sides.iterator();
          final ListCursor sideEnd = this.grid.sides.endIterator();
          while (!sideScan.sharesNode(sideEnd)) {
            final Side side = (Side)sideScan.value();
            if (!ownSide.isAllied(side.id)) {
              final ListCursor ucurs = side.units.iterator();
              final ListCursor uend = side.units.endIterator();
              while (!ucurs.sharesNode(uend)) {
                final Unit pl = (Unit)ucurs.value();
                ids.addLast(new Byte(pl.status.id));

                ucurs.moveNext();
              }
            }
            sideScan.moveNext();
          }
          // The collected ids are copied into a byte array, which stays null when no hostile unit
          // exists.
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
              Unit pl = this.grid.findUnit(enemies[i]);
              // Skips units that isAllowed rejects and units with movementMode 2. Of the rest, it
              // keeps the nearest one whose cell the full map reaches.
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
        // maxDistance is compared against distanceTo the target, not against the length of the
        // path.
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
        move = new MoveEvent(this.context, this.unit, path, moveX, moveY, false);
      }
    }
    // The queue order is the move, then event 64 naming the defender if it has not moved, then the
    // attack. Without an attack, event 49 follows any move, so a move alone queues the move and
    // then 49.
    if (move != null) {
      this.actionQueue.addLast(move);
    }
    if (atk != null) {
      if (!atk.battle.defender.status.moved) {
        this.actionQueue.addLast(new IndexedEntry(this.context, atk.battle.attacker, atk.battle.defender.status.id, (byte) 64));
      }
      this.actionQueue.addLast(atk);
    }
    if (atk == null) {
      this.actionQueue.addLast(new IndexedEntry(this.context, this.unit, 0, (byte) 49));
    }
  }

  /**
   * Events from an earlier plan call stay ahead of those appended by later calls.
   */
  public GameEvent nextAction() {
    return (GameEvent)this.actionQueue.removeFirst();
  }

  /**
   * Resets state. With needsPlan, counterWeapon is bestWeapon against battle.attacker over the
   * weapons findUsableWeapons returns (null when it returns none), and supporter is the first adjacent ally.
   * Otherwise both are null.
   */
  public void initTarget(final BattleState battle) {
    this.state = 0;
    if (this.needsPlan) {
      // Usable weapons are looked up from the defender's distance to the attacker and the
      // attacker's movement mode.
      Weapon[] counterWeapons = battle.defender.findUsableWeapons(battle.defender.distanceTo(battle.attacker), battle.attacker.status.movementMode);
      this.counterWeapon = counterWeapons == null ? null : this.grid.bestWeapon(this.unit, battle.attacker, -1, -1, counterWeapons);

      byte[] supporters = this.grid.supportersAround(this.unit, this.unit.status.x, this.unit.status.y, null, false);
      this.supporter = supporters != null
          ? this.grid.findUnit(supporters[0])
          : null;
    } else {
      this.counterWeapon = null;
      this.supporter = null;
    }
  }

  public byte getPriority() {
    return 0;
  }

  public Weapon getCounterWeapon() {
    return this.counterWeapon;
  }

  public Unit getSupporter() {
    return this.supporter;
  }

  /**
   * Candidate arrays and tiles stay null and maxDistance stays 0 until configure is called; active
   * starts true.
   */
  public UnitPlanner(final GameMap grid, final Unit unit, final Object context) {
    this.grid = grid;
    this.unit = unit;
    this.context = context;
    this.actionQueue = new ChainList();
  }

  // Walks back along the direction map until a free, reachable tile is found; returns x << 16 | y, or -1
  private int tracePath(final byte[] map, final byte[] targetMap, final int x, final int y) {
    int cx = x;
    int cy = y;
    boolean found = false;
    int index = (y * this.grid.mapData.width) + x;
    // A cell that the full map does not reach gives -1 at once.
    if (targetMap[index] != -1) {
      for (;;) {
        // Success needs a cell that the range-limited map reaches and that no unit occupies.
        if ((map[index] != -1) && (this.grid.tileAt(cx, cy) == -1)) {
          found = true;
          break;
        }
        // A value of -1 or 0x7F in the full map stops the walk without a result.
        if ((targetMap[index] == -1) || (targetMap[index] == 0x7F)) {
          break;
        } else {
          // Other values index ShopGlobals.directionX and directionY; subtracting that step moves
          // one cell back along the recorded path.
          final byte d = targetMap[index];
          cx -= ShopGlobals.directionX[d];
          cy -= ShopGlobals.directionY[d];
          index = (cy * this.grid.mapData.width) + cx;
        }
      }
    }
    // For example, cell (5,7) packs to 0x50007.
    return found
          ? (cx << 16) | (cy & 0xFFFF)
              : -1;
  }

  /**
   * Overridable filter for the nearest-enemy approach in plan; here every unit passes.
   */
  protected boolean isAllowed(final Unit unit) {
    return true;
  }

  /**
   * cand is copied and every entry gets weight 1; a null or empty cand clears both arrays. tiles
   * is kept as passed. maxDistance -1 means no distance limit (Short.MAX_VALUE).
   */
  public void configure(final byte[] cand, final byte[] weights, final byte[] tiles, final int maxDistance, final boolean force, final boolean plan) {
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
    if (maxDistance == -1) {
      this.maxDistance = Short.MAX_VALUE;
    } else {
      this.maxDistance = maxDistance;
    }
    this.forceMove = force;
    this.needsPlan = plan;
  }

  /**
   * Returns null when nothing is targetable from (x,y) or, off the current cell, when
   * usableWeaponsAt finds no weapon. The first listed candidate in range is preferred and its
   * weight is taken; otherwise the lowest-hp target is used.
   */
  private Candidate makeCandidate(final int x, final int y) {
    byte[] targetIds = this.grid.findTargetsAt(this.unit, x, y, null, null);
    if (targetIds == null) {
      return null;
    }
    byte maxWeight = 0;
    byte best = -1;
    if (this.candidateIds != null) {
      final int j = this.candidateIds.length;
      // Candidates are walked in list order, so the earliest listed candidate in range wins,
      // whatever its weight.
      loop:
      for (int i = 0; i != j; ++i) {
        if (this.candidateIds[i] != -1) {
          for (int k = 0; k != targetIds.length; ++k) {
            if (targetIds[k] == this.candidateIds[i]) {
              best = this.candidateIds[i];
              maxWeight = this.candidateWeights[i];
              break loop;
            }
          }
        }
      }
    }
    if (best == -1) {
      // The strict comparison keeps the first of several targets with equal hp.
      int minHp = Integer.MAX_VALUE;
      for (int k = 0; k != targetIds.length; ++k) {
        final Unit p = this.grid.findUnit(targetIds[k]);
        if (p.hp < minHp) {
          minHp = p.hp;
          best = targetIds[k];
        }
      }
    }
    Weapon[] weapons = null;
    // On the current cell, weapons stays null and is passed as null to bestWeapon.
    if ((this.unit.status.x != x)
        || (this.unit.status.y != y)) {
      final Weapon[] carried = this.unit.getAllWeapons();
      int sz = 0;
      boolean[] offered = new boolean[carried.length];
      for (int i = 0; i != carried.length; ++i) {
        // Off the current cell, only weapons whose stationary flag is 0 are offered.
        if (Database.getWeapon(carried[i].kind).stationary == 0) {
          ++sz;
          offered[i] = true;
        }
      }
      // A second pass copies the offered weapons in carried order. When none are offered, null is
      // passed on to usableWeaponsAt.
      if (sz != 0) {
        weapons = new Weapon[sz];
        int next = 0;
        for (int i = 0; i != carried.length; ++i) {
          if (offered[i]) {
            weapons[next++] = carried[i];
          }
        }
      }
      // Only the chosen target's id is passed, so the check concerns that one unit.
      if ((weapons = this.grid.usableWeaponsAt(this.unit, x, y, weapons, new byte[] {
        best
      })) == null) {
        return null;
      }
    }
    final Unit chosen = this.grid.findUnit(best);
    final Weapon action = this.grid.bestWeapon(this.unit, chosen, x, y, weapons);
    final int dmg = ScenarioLoader.computeDamage(
        this.unit,
        x,
        y,
        chosen,
        action,
        this.grid.mapData,
        0,
        false);
    // The hit chance is multiplied by 100<<16 and converted into a short priority.
    final short priority = GameUtil.fixedToShort(
        GameUtil.multiplyFixed(
            ScenarioLoader.computeHitChance(
                this.unit,
                x,
                y,
                chosen,
                action,
                this.grid.mapData,
                0), 100<<16));
    // A listed target adds maxWeight times 1,000,000. With weight 1, damage 20 and priority 75,
    // the score is 20*75 + 1,000,000 = 1,001,500. An unlisted target with the same numbers scores
    // 1,500.
    final int total = (dmg*priority) + (maxWeight*1000*1000);
    final Candidate c = new Candidate();
    c.unit = chosen;
    c.weapon = action;
    c.score = total;
    c.cellX = (byte)x;
    c.cellY = (byte)y;
    return c;
  }

}
