/*
 * Tests Menu's cursor and results, WrappedText's measuring and wrapping, and the in-place sort
 * that WeaponStatusPanel applies to its entries. The menu helper builds a three-entry list and
 * adds it to overlayScene. The first test reads the list's prev link to see whether it is still
 * attached. update returns -1 while nothing is chosen, the picked index on confirm, and -2 on
 * cancel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

public class MenuTest {
	private Menu menu() {
		Menu menu = new Menu(new String[] { "One", "Two", "Three" }, ShopGlobals.normalFont, ShopGlobals.plainColors, 0,
				(short) 0, (short) 0, new short[] { 8, 8, 8 }, new short[] { 4, 20, 36 }, (short) 100, (short) 54,
				(short) 90, true);
		// Attaching the list to the overlay scene is what gives it a prev link; confirming
		// detaches it again.
		ShopGlobals.overlayScene.addChild(menu.getList());
		return menu;
	}

	@Test
	public void cursorMovesAndConfirmReturnsThePick() throws Exception {
		Midp.start();
		Menu menu = menu();
		// One frame before any key, so the list is shown; update then still returns -1.
		Midp.frame();
		assertEquals(-1, menu.update());
		// Cursor trace: 0, down to 1, down to 2, down wraps to 0, up wraps to 2, then confirm
		// returns 2.
		Midp.press(Canvas.KEY_NUM8);
		assertEquals(-1, menu.update());
		Midp.press(Canvas.KEY_NUM8);
		menu.update();
		Midp.press(Canvas.KEY_NUM8);
		menu.update();
		Midp.press(Canvas.KEY_NUM2);
		menu.update();
		assertNotNull(menu.getList().prev);
		Midp.press(Canvas.KEY_NUM5);
		assertEquals("down three times wraps to the first, then up to the last", 2, menu.update());
		assertNull("the list closes", menu.getList().prev);
	}

	@Test
	public void cancelReturnsMinusTwo() throws Exception {
		Midp.start();
		Menu menu = menu();
		Midp.press(-7);
		assertEquals(-2, menu.update());
	}

	@Test
	public void textMeasuresItsRangeAndWrapsAnOverWideWordOnce() throws Exception {
		Midp.start();
		TextMetrics font = ShopGlobals.normalFont;
		// measure takes text, start and length: two characters from index 2 of "a\nbc" must
		// measure the same as "bc" from 0.
		assertEquals("the range starts at start", font.measure("bc", 0, 2), font.measure("a\nbc", 2, 2));
		WrappedText text = new WrappedText();
		// Width 10 is narrower than the run of W's, so that word takes a line of its own. The
		// newline after it must not add an empty line, which leaves two lines: the wide word and
		// "ab".
		text.configure(font, "WWWWWWWW\nab", ShopGlobals.plainColors, 0, (short) 10, (short) 0, true);
		assertEquals("the newline after the too wide word breaks once", 2 * font.lineHeight(), text.getHeight());
		// These last calls check only that null text passes through setText and configure without
		// an exception.
		text.setText(null);
		text.configure(font, null, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
	}

	@Test
	public void weaponListSortsAroundAnEmptyRow() throws Exception {
		Midp.start();
		Weapon strong = new Weapon();
		strong.level = 5;
		Weapon weak = new Weapon();
		Weapon[] entries = { strong, null, weak };
		// The panel sorts the array it is given in place. The null row keeps index 1, and the two
		// weapons swap around it by level.
		new WeaponStatusPanel(entries, null, null, 0, true);
		assertSame(weak, entries[0]);
		assertNull(entries[1]);
		assertSame(strong, entries[2]);
	}
}
