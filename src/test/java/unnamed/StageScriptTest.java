package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

/**
 * Stage 8, the beach city: won when side 1 is empty, lost with a guarded pilot's unit. Stage 6,
 * the factory: Lina's fight raises the alarm.
 */
public class StageScriptTest {
	private BeachCityStage stage;
	private GameData game;

	private void add(GameData game, int mech, String pilotName, int species) {
		Unit unit = Unit.create(new int[] { mech }, 0);
		Pilot pilot = Pilot.create(pilotName, 1, 30, species);
		unit.setPilot(pilot);
		game.pilots.addLast(pilot);
		game.units.addLast(unit);
	}

	/**
	 * Runs the stage as StageController does for at most frames, confirming every 6th frame while
	 * a dialogue or a message waits on the button layer, or always.
	 */
	private int run(int frames, boolean confirm) throws Exception {
		for (int i = 0; i != frames; i++) {
			if (i % 6 == 0 && (confirm || ShopGlobals.buttonScene.firstChild != null)) {
				Midp.press(Canvas.KEY_NUM5);
			} else {
				Midp.frame();
			}
			// The map loads on a thread of its own.
			Thread.sleep(1);
			int result = stage.process();
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/** The five units and pilots stage 8 reads, placed with the six enemies. */
	private GameMap start() throws Exception {
		Midp.start();
		ShopGlobals.frameTime = 0x1000;
		game = new GameData();
		game.stage = 8;
		add(game, 0, "Vince", 0);
		add(game, 1, "Logan", 1);
		add(game, 3, "Red Leo", 3);
		add(game, 4, "Green Leo", 3);
		add(game, 2, "Lina", 2);
		stage = new BeachCityStage(game);
		for (int i = 0; i != 300 && stage.gameMap.findSide(0).units.size() != 5; i++) {
			run(10, false);
		}
		assertEquals(6, stage.gameMap.findSide(1).units.size());
		assertEquals(5, stage.gameMap.findSide(0).units.size());
		return stage.gameMap;
	}

	/**
	 * Destroys the unit as event 76 does. Queued while the scene still plays the stage's opening,
	 * so that it runs after it.
	 */
	private void destroy(Unit unit) {
		unit.hp = 0;
		stage.queueEvent(new IndexedEntry(null, unit, 0, (byte) 76));
	}

	@Test
	public void emptyEnemySideWins() throws Exception {
		GameMap map = start();
		for (int i = 0; i != 6; i++) {
			destroy((Unit) map.findSide(1).units.get(i));
		}
		assertEquals(3, run(3000, false));
		assertEquals(0, map.findSide(1).units.size());
		assertEquals(5, map.findSide(0).units.size());
	}

	@Test
	public void losingAGuardedPilotsUnitLoses() throws Exception {
		start();
		destroy(((Pilot) game.pilots.get(0)).owner);
		// The game over screen waits for the confirm key.
		assertEquals(4, run(3000, true));
	}

	private static Field field(String name) throws Exception {
		Field field = FactoryStage.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void linaSupportingWithTheRepairKitRaisesTheAlarm() throws Exception {
		Midp.start();
		FactoryStage factory = new FactoryStage(new GameData());
		GameMap map = GameMapTest.map();
		BattleState fight = new BattleState();
		fight.attacker = GameMapTest.unit(map, 1, 0, 0, 0);
		fight.defender = GameMapTest.unit(map, 10, 1, 1, 0);
		fight.supporter = GameMapTest.unit(map, 2, 0, 0, 1);
		fight.attackWeapon = (Weapon) fight.attacker.forms[0].entries.get(0);
		fight.counterWeapon = (Weapon) fight.defender.forms[0].entries.get(0);
		fight.supportWeapon = Weapon.create(15, 0, 0);
		// The stage on the deep factory's map, as its fourth phase leaves it.
		field("phase").setByte(factory, (byte) 4);
		field("lina").set(factory, fight.supporter);
		field("aiShips").set(factory, new Unit[6]);
		factory.handleEvent(new TypedObject(null, fight, 3));
		assertTrue(field("alarmRaised").getBoolean(factory));
	}
}
