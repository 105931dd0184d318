/*
 * Node that draws a shared bar image and, over it, a green line whose width eases toward a target.
 * setValues sets the start, the target and a rate, and each paint moves the value and clamps it at
 * the target.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.calridor.shop.ShopGlobals;

/**
 * A bar that animates from one value toward another.
 */
public final class HealthBar extends Node {

	/**
	 * Static, so the image is loaded once for every bar.
	 */
	private static Tile barImage = null;

	private int targetValue;
	private int value;
	private int rate;

	public HealthBar() {
		if (barImage == null) {
			try {
				barImage = ShopGlobals.renderer.loadImage("/img/other/maphealthbar.png", null);
			} catch (IOException ioe) {
			}
		}
	}

	public final void paint(GameHost session) {
		// Moves by rate scaled by the frame time held in ShopGlobals.frameTime, which is set
		// every tick.
		value += GameUtil.multiplyFixed(rate, ShopGlobals.frameTime);
		if (rate < 0) {
			if (value < targetValue)
				value = targetValue;
		} else if (rate > 0) {
			if (value > targetValue)
				value = targetValue;
		}

		Graphics g = (Graphics)session.getService("midp_graphics");
		barImage.draw(session);
		if (value > 0) {		
			Point where = session.getPosition();
			
			short x = (short)(where.x + 15);
			short y = (short)(where.y + 5);
			short wide = GameUtil.fixedToShort(value);
			
			g.setColor(0xFF0D8623);
			g.drawLine(x, y, x + wide - 1, y);
			// Above two pixels, the line is thickened by one shorter row above it and one below
			// it.
			if (value > (1 << 17)) {
				g.drawLine(x + 1, y - 1, x + wide - 2, y - 1);
				g.drawLine(x + 1, y + 1, x + wide - 2, y + 1);
			}
		}
	}

	public final short getOffsetX() {
		return 0;
	}

	public final short getOffsetY() {
		return 0;
	}

	public final short getWidth() {
		return barImage.getWidth();
	}

	public final short getHeight() {
		return barImage.getHeight();
	}

	/**
	 * Both ends are scaled so that a value equal to seconds gives 25 pixels, and the rate is half
	 * the gap, so the line closes it in two seconds. Example: 40 to 20 with seconds 100 goes from
	 * 10 to 5 pixels.
	 */
	public final void setValues(int from, int to, int seconds) {
		value = GameUtil.divideFixed(from * 25, seconds);
		targetValue = GameUtil.divideFixed(to * 25, seconds);
		rate = GameUtil.divideFixed(targetValue - value, 1 << 17);
	}
}
