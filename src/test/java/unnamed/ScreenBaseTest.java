/*
 * Tests GameCanvas key latching and ViewportFollower's following of a fixed point. Key presses and
 * releases are recorded as they arrive. latchKeys moves them into the frame state that isPressed,
 * isDown, isHeld and test read. In these asserts, bit 16 is KEY_NUM5, 1 is KEY_NUM2, 64 is -7 and
 * 32 is the star key, so 17 means either of the first two.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreenBaseTest {
	@Test
	public void keysLatchForOneFrameAndRepeatOnlyWhereAllowed() throws Exception {
		Midp.start();
		GameCanvas keys = new GameCanvas(null);
		// Keeps bit 16, the 5 key, from repeating while held.
		keys.setNoRepeat(16, (byte) 1);
		keys.setRepeatPeriod(20);

		keys.keyPressed(Canvas.KEY_NUM5);
		keys.keyPressed(Canvas.KEY_NUM2);
		keys.latchKeys();
		assertEquals(true, keys.isPressed(16) && keys.isDown(1) && keys.test(17));
		// A second latch with no new press clears the press from the frame before.
		keys.latchKeys();
		assertEquals("a press counts in one frame only", false, keys.isPressed(17));

		Thread.sleep(100);
		keys.latchKeys();
		assertEquals("up repeats while held", true, keys.isHeld(1));
		assertEquals("confirm does not repeat", false, keys.isPressed(16));

		keys.keyReleased(Canvas.KEY_NUM2);
		keys.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(100);
		keys.latchKeys();
		// Mask -1 sets every bit, so this checks that no key reads as pressed.
		assertEquals("released keys are quiet", false, keys.isPressed(-1));

		keys.keyPressed(-7);
		keys.keyReleased(-7);
		keys.keyPressed(Canvas.KEY_STAR);
		keys.latchKeys();
		// !isPressed(15) checks that none of the low four bits were set by these keys.
		assertEquals("cancel and extra", true, keys.isPressed(64) && keys.isPressed(32) && !keys.isPressed(15));
	}

	@Test
	public void cameraFollowsASetPointWithoutATarget() throws Exception {
		Midp.start();
		ViewportFollower camera = new ViewportFollower();
		camera.configure((short) 100, (short) 100, (short) 0, (short) 0, (short) 1000, (short) 1000, (short) 20,
				(short) 20, (short) 60, (short) 60, 0, (byte) 3, null, true);
		camera.setTargetPosition((short) 300, (short) 50);
		// With a null target, the point set above is the one followed, and one paint moves the
		// child to x offset -221.
		camera.paint(org.calridor.shop.ShopGlobals.renderer);
		assertEquals("x 300 scrolls the view until it sits at the focus box's right edge", -221,
				camera.getChild().offsetX);
	}
}
