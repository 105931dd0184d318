/*
 * Checks that InfoPanel saves a game into a numbered record slot and loads it back unchanged, and
 * that readStats reports that game's summary. The first test builds two units with pilots, a
 * stored weapon and a flag, saves them to slot 1, and loads them into a fresh GameData. It then
 * compares what GameData.save writes for both games. The second test loads slot 2, which no test
 * writes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class InfoPanelTest {
	/**
	 * Turns a game into the bytes GameData.save writes, so two games compare field by field
	 * without an equals method.
	 */
	private static byte[] bytes(GameData game) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game.save(new DataOutputStream(out));
		return out.toByteArray();
	}

	@Test
	public void savedGameLoadsBackEqualAndTheSummaryShowsIt() throws Exception {
		Midp.start();
		GameData game = new GameData();
		game.stage = 5;
		game.money = 12345;
		game.totalTurns = 42;
		String[] names = { "Vince", "Logan" };
		for (int i = 0; i != 2; i++) {
			Unit unit = Unit.create(new int[] { i }, 0);
			Pilot pilot = Pilot.create(names[i], 3 + i, 20, i);
			unit.setPilot(pilot);
			game.pilots.addLast(pilot);
			game.units.addLast(unit);
		}
		((Unit) game.units.get(1)).equipped[0] = 5;
		game.storedWeapons.addLast(Weapon.create(41, 0, 0));
		game.flags[11] = 2;
		game.releaseAll();

		// The test treats 0 from saveRecord and loadRecord as success.
		assertEquals(0, InfoPanel.saveRecord(game, 1));
		GameData loaded = new GameData();
		assertEquals(0, InfoPanel.loadRecord(loaded, 1));
		// Equal bytes mean every field that save writes survived the round trip, including the
		// second unit's equipped slot and flag 11.
		assertArrayEquals(bytes(game), bytes(loaded));
		assertEquals("Logan", ((Unit) loaded.units.get(1)).pilot.name);
		assertEquals(41, ((Weapon) loaded.storedWeapons.get(0)).kind);

		// Indexes 3, 4 and 5 hold stage, money and total turns, matching the values set above.
		int[] stats = InfoPanel.readStats();
		assertEquals(5, stats[3]);
		assertEquals(12345, stats[4]);
		assertEquals(42, stats[5]);
	}

	@Test
	public void emptySlotLoadsNothing() throws Exception {
		Midp.start();
		GameData game = new GameData();
		// An unwritten slot returns 1 and leaves the constructor's defaults: stage 1 and no units.
		assertEquals(1, InfoPanel.loadRecord(game, 2));
		assertEquals(1, game.stage);
		assertEquals(0, game.units.size());
		assertEquals(-1, InfoPanel.readStats()[6]);
	}
}
