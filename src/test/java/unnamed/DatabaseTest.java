/*
 * Reads the shipped database after Midp.start and checks records the stages rely on, then that no
 * enemy pilot record carries skill flag 32.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseTest {
	@Test
	public void shippedDatabaseGivesTheRecordsTheStagesName() throws Exception {
		Midp.start();
		// At least 43 weapon records, enough for index 41 below.
		assertTrue(Database.weaponRegistry.items.size() >= 43);
		assertTrue(Database.getPilot(16) != null && Database.getItem(16) != null && Database.getMech(20) != null);
		assertEquals("Columbia Saber", Database.getWeapon(41).title);
		assertEquals("/mech/melee.baf", Database.getWeapon(41).attackScript);

		Unit leo = Unit.create(new int[] { 3 }, 0);
		assertEquals("Red Leo", leo.forms[0].description);
		assertEquals("redleo", leo.forms[0].title);
		assertEquals(6, ((Weapon) leo.forms[0].entries.get(0)).kind);
		assertEquals(7, ((Weapon) leo.forms[0].entries.get(1)).kind);

		Pilot lina = Pilot.create("Lina", 1, 39, 2);
		assertEquals("lina", Database.getPilot(lina.speciesId).portrait);
		// Pilot stats are the record's value shifted left 16.
		assertEquals(Database.getPilot(2).melee << 16, lina.melee);
		assertEquals(Database.getPilot(2).evade << 16, lina.evade);
	}

	/**
	 * The stages give the enemy pilots (records 5 to 16) no owner, so none of them may have skill
	 * 32, whose stat boost reads the owner's HP.
	 */
	@Test
	public void enemyPilotsHaveNoSkillThatReadsAnOwner() throws Exception {
		Midp.start();
		// Species 5 to 16 inclusive; the loop stops on 17.
		for (int species = 5; species != 17; species++) {
			assertEquals(0, Pilot.create("AI", 99, 0, species).computeFlags(false) & 32);
		}
	}
}
