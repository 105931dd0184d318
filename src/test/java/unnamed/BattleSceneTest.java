package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

public class BattleSceneTest {
	private final EventQueue in = new EventQueue();
	private GameMap map;

	private void run(BattleScene scene) {
		for (int frame = 0; frame != 2000 && !(frame > 2 && scene.isAborted()); frame++) {
			Midp.frame();
			scene.process();
		}
	}

	/** One map-side battle: Zero attacks the drone, which counters. */
	private BattleState fight(BattleScene scene, Unit zero, Unit drone) {
		BattleState battle = new BattleState();
		battle.attacker = zero;
		battle.attackWeapon = (Weapon) zero.forms[0].entries.get(0);
		battle.defender = drone;
		battle.counterWeapon = (Weapon) drone.forms[0].entries.get(0);
		in.onEvent(new TypedObject(null, battle, 1));
		in.onEvent(new IndexedEntry(null, null, 0, (byte) 51));
		run(scene);
		return battle;
	}

	/** The map scene over the test map, loaded. */
	private BattleScene scene() throws Exception {
		GameMapTest.serveMap();
		ShopGlobals.frameTime = 0x1000;
		map = new GameMap();
		map.addSide(0);
		map.addSide(1);
		BattleScene scene = new BattleScene(new GameData(), map, null);
		scene.attach(in, new EventQueue());
		in.onEvent(new NamedObject(null, "/map/map_test.map", 0, (byte) 61));
		run(scene);
		return scene;
	}

	@Test
	public void battleTakesDamageAndCounterAndTheDestroyedUnitLeaves() throws Exception {
		BattleScene scene = scene();
		Unit zero = GameMapTest.unit(map, 0, 0, 2, 2);
		Unit drone = GameMapTest.unit(map, 6, 1, 3, 2);
		// Spirit buff 4 makes every hit land.
		zero.status.skillFlags |= 4;
		drone.status.skillFlags |= 4;
		int zeroHp = zero.hp;
		int droneHp = drone.hp;
		BattleState battle = fight(scene, zero, drone);
		assertTrue(battle.attackDamage > 0 && battle.counterDamage > 0);
		assertEquals(droneHp - battle.attackDamage, drone.hp);
		assertEquals(zeroHp - battle.counterDamage, zero.hp);

		drone.hp = 1;
		drone.status.skillFlags |= 4;
		zero.status.skillFlags |= 4;
		fight(scene, zero, drone);
		assertEquals(0, drone.hp);
		assertNull(drone.status);
		assertEquals(-1, map.unitIdAt(3, 2));
		assertEquals(zero, map.findUnit(zero.status.id));
	}

	/** Item 10, used as the unit's Dùng command sends it: HP +2000, and its slot is emptied. */
	@Test
	public void battleItemGivesItsEffectAndLeavesTheUnitsStock() throws Exception {
		BattleScene scene = scene();
		Unit zero = GameMapTest.unit(map, 0, 0, 2, 2);
		zero.equipped[1] = 10;
		assertEquals("listed under Dùng", 1, zero.countItemsWithFlag(0x10000));
		zero.hp = 100;
		in.onEvent(new PositionedEntry(null, zero.pilot, zero, 0x20000, 1, false));
		run(scene);
		assertEquals(2100, zero.hp);
		assertEquals(-1, zero.equipped[1]);
	}

	/** The stage's end opens the repair bill; with no unit lost it closes at once, confirm key or not. */
	@Test
	public void repairBillWithNoUnitLostEndsEvenOnTheConfirmKey() throws Exception {
		BattleScene scene = scene();
		in.onEvent(new IndexedEntry(null, null, 0, (byte) 79));
		scene.process();
		Midp.press(Canvas.KEY_NUM5);
		scene.process();
		// Back in state 0, an empty queue marks the scene aborted, as after any finished step.
		scene.process();
		assertTrue(scene.isAborted());
	}

	/** Zero, in its walking and flying forms, changes form twice from its command menu. */
	@Test
	public void formChangeRepliesSoTheUnitsTurnGoesOn() throws Exception {
		GameMapTest.serveMap();
		ShopGlobals.frameTime = 0x1000;
		StageScript stage = new StageScript(new GameData()) {
			protected boolean acceptsEvent(GameEvent event) {
				return true;
			}

			protected void handleEvent(GameEvent event) {
			}
		};
		stage.queueEvent(new NamedObject(null, "/map/map_test.map", 0, (byte) 61));
		Unit zero = Unit.create(new int[] { 0, 21 }, 0);
		zero.setPilot(Pilot.create("AI", 1, 10, 12));
		zero.refreshStats();
		// The menu of a pilot without spirits: Đi, Dạng, (Đáp while flying), Xem.
		int[] keys = { Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5 };
		for (int step = 0; step != keys.length; step++) {
			for (int frame = 0; frame != 100; frame++) {
				Midp.frame();
				stage.process();
			}
			if (step == 0) {
				stage.gameMap.placeUnit(zero, 0, 2, 2);
				stage.gameMap.cursorX = 2;
				stage.gameMap.cursorY = 2;
			} else if (step == 3) {
				assertEquals(1, zero.activeIndex);
				assertEquals(0, zero.status.movementMode);
			}
			Midp.press(keys[step]);
			stage.process();
		}
		for (int frame = 0; frame != 100; frame++) {
			Midp.frame();
			stage.process();
		}
		assertEquals(0, zero.activeIndex);
		assertEquals(1, zero.status.movementMode);
		assertEquals(false, zero.status.moved);
	}
}
