package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CombatTest {
	private static Unit unit(int mech, String pilot, int species, int x, int side) {
		Unit unit = Unit.create(new int[] { mech }, 0);
		unit.setPilot(Pilot.create(pilot, 1, 0, species));
		unit.status = new ActorState();
		unit.status.x = (byte) x;
		unit.status.side = (byte) side;
		unit.status.movementMode = 1;
		return unit;
	}

	@Test
	public void hitCriticalAndDamageFollowTheFormulasOnTheGivenTerrain() throws Exception {
		Midp.start();
		// Zero (Vince) on plain ground hits Red Leo (Leo) standing in the water next to it.
		Unit zero = unit(0, "Vince", 0, 0, 0);
		Unit leo = unit(3, "Leo", 3, 1, 1);
		TileMap map = new TileMap();
		map.width = 2;
		map.tileTypes = new byte[] { 0x00, 0x10 };
		Weapon saber = (Weapon) zero.forms[0].entries.get(1);
		assertEquals("Beam Saber", Database.getWeapon(saber.kind).title);

		// Attack: (140 + hit 150/2) x terrain ground (pilot 3 + mech 3 = 6: 1.0) + accuracy 10.
		int attack = (215 << 16) + 655300;
		// Evasion: (evade 140/2 + mobility 105) x terrain water (pilot 2 + mech 2 = 4: 0.9).
		int evasion = 175 * 58982;
		// Distance 1 adds (5 - 1) x 3; the defender's water ranks (4) are taken off; / 100.
		int hit = GameUtil.divideFixed(attack - evasion + (12 << 16) - (4 << 16), 100 << 16);
		assertEquals(hit, ScenarioLoader.computeHitChance(zero, -1, -1, leo, saber, map, 0));
		assertEquals("evading halves it", hit >> 1, ScenarioLoader.computeHitChance(zero, -1, -1, leo, saber, map, 2));

		// Luck 150 against 130 (/ 1000), the weapon's critical 10 (/ 100) and 0.15.
		assertEquals(1310 + 6553 + 9830, ScenarioLoader.computeCritChance(zero, leo, saber));

		// Power 1800 x (level 1 + melee 160) / 200 = 1449, x 9 tenths for the saber's water rank
		// B; less armor 1000 x (guard 140 + level 1) / 200 = 705, x 9 tenths for the defender's
		// water ranks.
		assertEquals(1449 * 9 / 10 - 705 * 9 / 10, ScenarioLoader.computeDamage(zero, -1, -1, leo, saber, map, 0, false));
		assertEquals("critical", 1449 * 9 * 5 / 4 / 10 - 705 * 9 / 10,
				ScenarioLoader.computeDamage(zero, -1, -1, leo, saber, map, 0, true));
		assertEquals("guarding halves it", (1449 * 9 / 10 - 705 * 9 / 10) >> 1,
				ScenarioLoader.computeDamage(zero, -1, -1, leo, saber, map, 1, false));
	}
}
