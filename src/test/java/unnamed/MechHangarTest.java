/*
 * Drives MechHangar with simulated keys on a GameData holding one two-form mech, and checks what
 * each screen changes. It covers stat upgrades and their cost, equipment counted in game.flags,
 * extra weapons moved between the mech and storage, form-set upgrades kept through Unit.write and
 * read, and the shop. Each test sets its data, calls open, and then alternates press and frame. A
 * press runs one frame with a key latched and updates the hangar. A frame runs a quiet frame, in
 * which a newly chosen screen opens. The scenes are shared statics, so the @Before empties them to
 * drop nodes left by the previous test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the hangar through its keys, on the game's data.
 */
public class MechHangarTest {
	private GameData game;
	private MechHangar hangar;

	@Before
	public void clearTheScreens() throws Exception {
		// Midp.start brings the device up only once, so the scenes keep whatever earlier tests
		// added until they are cleared here.
		Midp.start();
		ShopGlobals.overlayScene.removeChildren();
		ShopGlobals.buttonScene.removeChildren();

		// Zero and Phantom, the two forms of one mech.
		game = new GameData();
		game.stage = 2;
		game.units.addLast(Unit.create(new int[] { 0, 1 }, 0));
	}

	private Unit mech() {
		return (Unit) game.units.get(0);
	}

	private void open() {
		// A new hangar per test, built on this test's game, so no screen state carries over.
		hangar = new MechHangar(game);
		hangar.enter();
		// One frame after enter lets the main menu appear before any key is read.
		frame();
	}

	private void frame() {
		Midp.frame();
		hangar.update();
	}

	private void press(int key) {
		// Midp.press already runs the frame with the key latched; hangar.update must follow so the
		// hangar reads that frame's keys.
		Midp.press(key);
		hangar.update();
	}

	/** Picks a main menu entry; the next frame opens its screen. */
	private void menu(int entry) {
		// Each KEY_NUM8 moves the cursor down one entry, so entry 2 takes two presses before
		// KEY_NUM5 confirms.
		for (int i = 0; i != entry; i++) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
		frame();
	}

	@Test
	public void statUpgradeTakesItsCostAndIsRefusedWhenTheMoneyIsShort() throws Exception {
		game.money = 1500;
		open();
		// Read before the upgrade, because one HP level adds a twentieth of this value: 2000 would
		// become 2100.
		int hp = mech().getMaxHp();
		menu(2);
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		assertEquals("the first HP level costs 1000; the second, 3000, is refused", 1, mech().hpLevel);
		assertEquals(500, game.money);
		assertEquals(hp + hp / 20, mech().getMaxHp());
	}

	@Test
	public void equippingTakesTheItemFromTheStockAndRemovingGivesItBack() throws Exception {
		// Flag 1 is the stock count of equipment item 1; equipping drops it to 1 and removing
		// raises it back to 2.
		game.flags[1] = 2;
		open();
		int armor = mech().getDefense();
		menu(6);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		assertEquals("the armour plate, item 1, is in slot 0", 1, mech().equipped[0]);
		assertEquals(1, game.flags[1]);
		// The armour plate adds 200 to getDefense only while it sits in a slot, as the check after
		// removal shows.
		assertEquals(armor + 200, mech().getDefense());

		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals("None empties the slot", -1, mech().equipped[0]);
		assertEquals(2, game.flags[1]);
		assertEquals(armor, mech().getDefense());
	}

	@Test
	public void mountingTakesAWeaponFromStorageAndUnmountingPutsItBack() throws Exception {
		// Two separate instances of kind 39, so that assertSame can tell which object moved where.
		Weapon mounted = Weapon.create(39, 0, 0);
		Weapon stored = Weapon.create(39, 0, 0);
		mech().extraWeapons.addLast(mounted);
		game.storedWeapons.addLast(stored);
		open();
		menu(6);
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM5);
		frame();
		// Row 0 adds to a free slot; the kind list holds kind 39 only.
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM5);
		frame();
		// The units of kind 39: the one on the mech (listed once for its two forms), then the
		// stored one.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		assertEquals(2, mech().extraWeapons.size());
		assertSame(stored, mech().extraWeapons.get(1));
		// Storage is emptied, so mounting moves the stored object itself onto the mech.
		assertEquals(0, game.storedWeapons.size());

		frame();
		// Rows by power: add, Vulcan, Beam Saber, the first kind 39, the second, Zero Blade.
		for (int i = 0; i != 3; i++) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
		frame();
		// Row 0 unmounts the weapon picked.
		press(Canvas.KEY_NUM5);
		assertEquals(1, mech().extraWeapons.size());
		assertSame(stored, mech().extraWeapons.get(0));
		assertSame(mounted, game.storedWeapons.get(0));
	}

	@Test
	public void theMechListLeavesEachMechInItsForm() throws Exception {
		open();
		// Entry 0 opens the mech list; passing through it must leave the mech on form 0.
		menu(0);
		assertEquals(0, mech().activeIndex);
	}

	@Test
	public void aSetUpgradeOnTheSecondFormSurvivesSaveAndLoad() throws Exception {
		game.money = 5000;
		open();
		menu(4);
		press(Canvas.KEY_NUM5);
		frame();
		// Down picks the second form, so the upgrade lands on forms[1], where the load check
		// looks.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		assertEquals(5000 - Weapon.SET_POWER_COSTS[1], game.money);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Only the unit is written and read back, so the check covers Unit's own format and the
		// level on its second form.
		mech().write(new DataOutputStream(saved));
		Unit loaded = new Unit();
		loaded.read(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		assertEquals("Phantom", loaded.forms[1].description);
		assertEquals(1, ((Weapon) loaded.forms[1].entries.get(0)).level);
	}

	@Test
	public void openingTheSetUpgradeAndCancellingChangesNoWeapon() throws Exception {
		Weapon first = (Weapon) mech().forms[0].entries.get(0);
		// A level other than the default, so a cancel that reset or rewrote the level would show.
		first.level = 3;
		open();
		menu(4);
		press(Canvas.KEY_NUM5);
		frame();
		press(Canvas.KEY_NUM5);
		frame();
		// These tests use -7 as the cancel key; MenuTest expects -2 from a menu on it.
		press(-7);
		assertEquals(3, first.level);
	}

	@Test
	public void theShopOpensOnTheStarKeyAndAnUnpaidPurchaseChangesNothing() throws Exception {
		game.money = 1000;
		open();
		// The star key opens the shop, and confirming its first entry starts a purchase. The
		// billing's answer appears on the button scene, but nothing is granted without payment.
		press(Canvas.KEY_STAR);
		frame();
		press(Canvas.KEY_NUM5);
		assertNotNull("the shop shows the billing's answer", ShopGlobals.buttonScene.firstChild);
		assertEquals(0, game.flags[13]);
		assertEquals(0, mech().capacityBonus);
		assertEquals(0, game.storedWeapons.size());
		assertEquals(1000, game.money);
	}

	@Test
	public void aPaidRewardLandsWhereTheShopPutsIt() throws Exception {
		// Calls onSelect directly, without the billing step, to check where the three rewards of
		// selections 0, 2 and 6 land.
		ShopScreen shop = new ShopScreen(game);
		shop.onSelect(0);
		shop.onSelect(2);
		shop.onSelect(6);
		assertEquals("an equipment item 13 in stock", 1, game.flags[13]);
		assertEquals("weight capacity of the first unit", 10, mech().capacityBonus);
		assertEquals("a kind 39 weapon in storage", 39, ((Weapon) game.storedWeapons.get(0)).kind);
	}
}
