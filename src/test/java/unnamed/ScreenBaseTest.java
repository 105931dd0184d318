package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreenBaseTest {
	@Test
	public void keysLatchForOneFrameAndRepeatOnlyWhereAllowed() throws Exception {
		Midp.start();
		GameCanvas keys = new GameCanvas(null);
		keys.setIntWithByte(16, (byte) 1);
		keys.setLong(20);

		keys.keyPressed(Canvas.KEY_NUM5);
		keys.keyPressed(Canvas.KEY_NUM2);
		keys.getInt();
		assertEquals(true, keys.isPressed(16) && keys.isDown(1) && keys.test(17));
		keys.getInt();
		assertEquals("a press counts in one frame only", false, keys.isPressed(17));

		Thread.sleep(100);
		keys.getInt();
		assertEquals("up repeats while held", true, keys.isHeld(1));
		assertEquals("confirm does not repeat", false, keys.isPressed(16));

		keys.keyReleased(Canvas.KEY_NUM2);
		keys.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(100);
		keys.getInt();
		assertEquals("released keys are quiet", false, keys.isPressed(-1));

		keys.keyPressed(-7);
		keys.keyReleased(-7);
		keys.keyPressed(Canvas.KEY_STAR);
		keys.getInt();
		assertEquals("cancel and extra", true, keys.isPressed(64) && keys.isPressed(32) && !keys.isPressed(15));
	}
}
