/*
 * Node that fills one rectangle in a single color through the MIDP Graphics exposed by the host as
 * "midp_graphics". Width and height start at 0, so nothing shows until setColorAndSize is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A solid filled rectangle.
 */
public final class FilledRect extends Node {

	private int color;
	private short width;
	private short height;

	/**
	 * Drawn at the host's current position. The offset getters report 0.
	 */
	public final void paint(GameHost host) {
		Graphics g = (Graphics)host.getService("midp_graphics");
		g.setColor(color);
		g.fillRect(host.getPosition().x, host.getPosition().y, width, height);
	}

	public final short getOffsetX() {
		return 0;
	}

	public final short getOffsetY() {
		return 0;
	}

	public final short getWidth() {
		return width;
	}

	public final short getHeight() {
		return height;
	}

	/**
	 * Width and height are narrowed to short, so values above 32767 wrap.
	 */
	public final void setColorAndSize(int color, int width, int height) {
		this.color = color;
		this.width = (short)width;
		this.height = (short)height;
	}
}
