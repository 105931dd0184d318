/*
 * Serves a small DataTool-built map and scene through Midp and gives the helpers the other map
 * tests share: loading the map with two sides and placing units with a fixed pilot. The tests
 * check terrain loading, including short reads, target and weapon scans, move ranges around walls
 * and units, the enemy planner's choices, and when ActionRunner ends a side's turn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

import tool.DataTool;

public class GameMapTest {
	/** Serves /map/map_test.map, 7x5: a wall at x 3 from y 1 to 3, water at (1,1). */
	static void serveMap() throws Exception {
		Midp.start();
		Midp.serve("/map/test/map.ssf", DataTool.scene(Arrays.asList("group item", "group grdmech", "group grdmechmoving",
				"group airmech", "group airmechmoving", "group cursor", "group effect", "group visualization")));
		// Each legend line gives a map character a tile byte and a flag byte; '~' gives 0x11 and
		// flag 4, checked at (1,1) below.
		Midp.serve("/map/map_test.map", DataTool.map(Arrays.asList("scene test/map.ssf", "size 7 5", "air 2",
				"legend . 01 03", "legend # 0F 03", "legend ~ 11 04", "map",
				".......",
				".~.#...",
				"...#...",
				"...#...",
				".......")));
	}

	static GameMap map() throws Exception {
		serveMap();
		GameMap map = new GameMap();
		// ShopGlobals.resources is the source that Midp.start set up, which serves the map above.
		map.load(ShopGlobals.resources.open("/map/map_test.map", (byte) -1));
		map.addSide(0);
		map.addSide(1);
		return map;
	}

	static Unit unit(GameMap map, int mech, int side, int x, int y) {
		Unit unit = Unit.create(new int[] { mech }, 0);
		// Every unit gets the same "AI" pilot with species 12, so only the mech differs between
		// units.
		unit.setPilot(Pilot.create("AI", 1, 10, 12));
		unit.refreshStats();
		map.placeUnit(unit, side, x, y);
		return unit;
	}

	private static boolean reaches(GameMap map, Unit unit, int x, int y) {
		// The move map is a flat array indexed y * width + x, with -1 marking cells out of reach;
		// (4,3) is index 3 * 7 + 4 = 25.
		return map.movementMap(unit, -1, false)[y * map.mapData.width + x] != -1;
	}

	@Test
	public void mapFromTheDataToolLoadsItsSizeAndTerrain() throws Exception {
		GameMap map = map();
		assertEquals(7, map.mapData.width);
		assertEquals(5, map.mapData.height);
		assertEquals(0x0F, map.mapData.tileAt(3, 2));
		assertEquals(0x11, map.mapData.tileAt(1, 1));
		assertEquals(0x01, map.mapData.tileAt(6, 4));
		assertEquals(2, map.mapData.kind);
		// Index 1 * 7 + 1 = 8 is the water cell at (1,1).
		assertEquals(4, map.mapData.tileFlags[1 * 7 + 1]);
		assertNotNull(map.mapData.resources.get("visualization"));
	}

	@Test
	public void mapHandedOverInSmallReadsLoadsTheSameTerrain() throws Exception {
		serveMap();
		final InputStream file = ShopGlobals.resources.open("/map/map_test.map", (byte) -1);
		GameMap map = new GameMap();
		map.load(new InputStream() {
			public int read() throws IOException {
				return file.read();
			}

			public int read(byte[] into, int offset, int length) throws IOException {
				// Capping each read at 3 bytes makes load cope with streams that return fewer
				// bytes than asked.
				return file.read(into, offset, Math.min(length, 3));
			}
		});
		assertEquals(0x0F, map.mapData.tileAt(3, 2));
		assertEquals(0x11, map.mapData.tileAt(1, 1));
		assertEquals(4, map.mapData.tileFlags[1 * 7 + 1]);
	}

	@Test
	public void targetScansKeepTheGivenWeaponsAndCandidates() throws Exception {
		GameMap map = map();
		Unit zero = unit(map, 0, 0, 0, 0);
		Unit near = unit(map, 6, 1, 1, 0);
		Unit far = unit(map, 6, 1, 0, 2);
		Weapon[] saber = { (Weapon) zero.forms[0].entries.get(1) };
		// Given a candidate list, findTargets keeps only those ids.
		assertArrayEquals(new byte[] { far.status.id }, map.findTargets(zero, null, new byte[] { far.status.id }));
		assertArrayEquals(new byte[] { near.status.id }, map.findTargetsAt(zero, 0, 0, saber, null));
		// usableWeapons gives null when no listed weapon reaches any candidate.
		assertNull("the saber does not reach 2 cells", map.usableWeapons(zero, saber, new byte[] { far.status.id }));
	}

	@Test
	public void moveRangeStopsAtWallsAndEnemiesButPassesAllies() throws Exception {
		GameMap map = map();
		// Zero moves 5: around the wall's foot to (4,3) in 4 steps, over its top in 8.
		Unit zero = unit(map, 0, 0, 2, 3);
		assertTrue(reaches(map, zero, 4, 3));
		assertEquals(false, reaches(map, zero, 3, 2));
		// An ally at the wall's foot, (3,4), does not block the way to (4,3).
		Unit ally = unit(map, 1, 0, 3, 4);
		assertTrue(reaches(map, zero, 4, 3));
		map.removeUnit(ally.status.id);
		// An enemy on the same cell does.
		unit(map, 6, 1, 3, 4);
		assertEquals("an enemy on the way blocks it", false, reaches(map, zero, 4, 3));
		assertEquals(false, reaches(map, zero, 3, 4));
		// (3,0) is still 4 steps away over the wall's top: up three from (2,3), then right one.
		assertTrue(reaches(map, zero, 3, 0));
	}

	@Test
	public void enemyPlannerMovesIntoRangeAndAttacks() throws Exception {
		GameMap map = map();
		Unit zero = unit(map, 0, 0, 2, 3);
		Unit drone = unit(map, 6, 1, 6, 0);
		UnitPlanner planner = new UnitPlanner(map, drone, null);
		planner.configure(null, null, null, -1, true, true);
		planner.plan();
		MoveEvent move = (MoveEvent) planner.nextAction();
		assertEquals(drone, move.unit);
		// Manhattan distance from Zero's cell (2,3).
		assertTrue("moved within the gun's 3 cells", Math.abs(move.posX - 2) + Math.abs(move.posY - 3) <= 3);
		GameEvent next = planner.nextAction();
		// An event of type 64 may come between the move and the attack, so it is skipped.
		if (next.getType() == 64) {
			next = planner.nextAction();
		}
		BattleState attack = ((TypedObject) next).battle;
		assertEquals(drone, attack.attacker);
		assertEquals(zero, attack.defender);
		assertNotNull(attack.attackWeapon);
	}

	@Test
	public void plannerHeadsForTheNearestListedUnitAndDropsGoneOnes() throws Exception {
		GameMap map = map();
		Unit drone = unit(map, 6, 1, 0, 4);
		Unit near = unit(map, 6, 1, 2, 4);
		// This unit is removed before configure, so its id is in the list but gone from the map.
		byte gone = unit(map, 6, 1, 4, 4).status.id;
		Unit far = unit(map, 6, 1, 6, 0);
		map.removeUnit(gone);
		UnitPlanner planner = new UnitPlanner(map, drone, null);
		planner.configure(new byte[] { near.status.id, gone, far.status.id }, null, null, -1, true, true);
		planner.plan();
		MoveEvent move = (MoveEvent) planner.nextAction();
		// (1,4) is the cell next to the near unit at (2,4), one step from the drone at (0,4).
		assertEquals(1, move.posX);
		assertEquals(4, move.posY);
	}

	@Test
	public void enemySideEndsOnceItsUnitHasActed() throws Exception {
		GameMap map = map();
		Unit drone = unit(map, 6, 1, 6, 0);
		// The runner is built for side 1 only, the drone's side.
		ActionRunner runner = new ActionRunner(map, new byte[] { 1 });
		EventQueue in = new EventQueue();
		EventQueue out = new EventQueue();
		runner.attach(in, out);
		UnitPlanner planner = new UnitPlanner(map, drone, runner);
		planner.configure(null, null, null, -1, false, true);
		drone.status.planner = planner;
		in.onEvent(new IndexedEntry(null, null, 1, (byte) 3));
		// Each check gives the runner two process calls before polling its output.
		runner.process();
		runner.process();
		assertEquals("nothing in reach: the unit ends its turn", 49, out.poll().getType());
		drone.status.moved = true;
		runner.process();
		runner.process();
		assertNull("moved only: its end is still to come", out.poll());
		// A pilot skill lets a unit that attacked without moving keep its move: it has acted only.
		drone.status.moved = false;
		drone.status.acted = true;
		runner.process();
		runner.process();
		GameEvent end = out.poll();
		assertNotNull(end);
		// A unit that has acted ends with type 50, not the 49 of a unit with nothing in reach.
		assertEquals(50, end.getType());
	}
}
