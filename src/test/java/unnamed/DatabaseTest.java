package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseTest {
	@Test
	public void shippedDatabaseGivesTheRecordsTheStagesName() throws Exception {
		Midp.start();
		assertTrue(Database.feRegistry.items.size() >= 43);
		assertTrue(Database.getQ(16) != null && Database.getE(16) != null && Database.getEj(20) != null);
		assertEquals("Columbia Saber", Database.getFe(41).title);
		assertEquals("/mech/melee.baf", Database.getFe(41).mapPath);

		Unit leo = Unit.create(new int[] { 3 }, 0);
		assertEquals("Red Leo", leo.forms[0].description);
		assertEquals("redleo", leo.forms[0].title);
		assertEquals(6, ((UnitStats) leo.forms[0].entries.get(0)).kind);
		assertEquals(7, ((UnitStats) leo.forms[0].entries.get(1)).kind);

		Pet lina = Pet.create("Lina", 1, 39, 2);
		assertEquals("lina", Database.getQ(lina.speciesId).portrait);
		assertEquals(Database.getQ(2).melee << 16, lina.attack);
		assertEquals(Database.getQ(2).hit << 16, lina.hp);
	}

	/**
	 * The stages give the enemy pilots (records 5 to 16) no owner, so none of them may have skill
	 * 32, whose stat boost reads the owner's HP.
	 */
	@Test
	public void enemyPilotsHaveNoSkillThatReadsAnOwner() throws Exception {
		Midp.start();
		for (int species = 5; species != 17; species++) {
			assertEquals(0, Pet.create("AI", 99, 0, species).computeFlags(false) & 32);
		}
	}
}
