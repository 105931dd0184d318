/*
 * Implements GameHost on a full-screen MIDP canvas: it loads images through the given
 * ResourceSource, cuts them into RotatedRegion tiles, tracks the clip rectangle and keeps a frame
 * clock. reset must run first. It waits until the canvas is shown, then creates the Graphics, text
 * renderer and clock that the drawing methods and getPosition use. advanceClock then records each
 * frame's duration in that clock.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A GameHost backed by the full-screen MIDP canvas; drawing goes through getGraphics() and
 * flushGraphics(), which shows the off-screen buffer.
 */
public final class GameCanvas extends ScreenBase
		implements GameHost {
	private ResourceSource resources;
	private Graphics graphics;
	private TextRenderer renderer;
	private Point clock;
	private long lastTime;
	private int state;
	private int originX;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public GameCanvas(ResourceSource resources) {
		this.resources = resources;
		setFullScreenMode(true);
	}

	public final int getOrigin() {
		return 0;
	}

	/**
	 * Stores the clip rectangle so getClip can report it.
	 */
	public final void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		// graphics is null until reset has run, so reset must come first; reset itself calls this
		// with the full screen.
		graphics.setClip(x, y, w, h);
	}

	public final long getClip() {
		// Packs x, y, width and height into 16 bits each, x highest: (10, 20, 100, 50) gives
		// 0x000A001400640032.
		return ((long) clipX << 48) | (((long) clipY & 0xFFFF) << 32) | (((long) clipWidth & 0xFFFF) << 16)
				| ((long) clipHeight & 0xFFFF);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void update() {
		lastTime = System.currentTimeMillis();
	}

	public final void advanceClock(boolean flag, int mode, long elapsed) {
		long delta;
		// A negative elapsed means measure real time since lastTime; a negative difference becomes
		// 0 and anything over 100 ms becomes 100.
		if (elapsed < 0L) {
			if ((delta = System.currentTimeMillis() - lastTime) < 0L) {
				delta = 0L;
			} else if (delta > 100L) {
				delta = 100L;
			}
		} else {
			delta = elapsed;
		}

		// Milliseconds to seconds in 16.16 fixed point
		clock.delta = ((int) delta << 16) / 1000;
		// Example: a 50 ms frame stores (50 << 16) / 1000 = 3276 in clock.delta, and lastTime
		// moves by the same 50 so the next measurement starts at this frame's end.
		lastTime += delta;
	}

	public final void clearBuffer() {
		flushGraphics();
	}

	public final Object getService(String name) {
		// Lets callers reach the MIDP objects by name; any other name gives null.
		if (name.equals("midp_graphics")) {
			return graphics;
		} else {
			return name.equals("midp_displayable") ? this : null;
		}
	}

	final Graphics getGraphicsContext() {
		return graphics;
	}

	public final TextRenderer getTextRenderer() {
		return renderer;
	}

	public final Point getPosition() {
		return clock;
	}

	public final short getScreenWidth() {
		return (short) getWidth();
	}

	public final short getScreenHeight() {
		return (short) getHeight();
	}

	public final void reset() {
		// Busy-waits, yielding, until the canvas is on screen, and only then takes getGraphics.
		while (!isShown()) {
			Thread.yield();
		}

		lastTime = 0L;
		graphics = getGraphics();
		renderer = new RgbTextRenderer(this);
		clock = new Point();
		clock.y = 0;
		clock.x = 0;
		originX = 0;
		state = 0;
		this.setClip(0, 0, getWidth(), getHeight());
	}

	public final TextEntity openPath(String path, String name) {
		try {
			InputStream stream = this.resources.open(path, (byte) -1);
			ImageResource sprite = new ImageResource(stream, name);
			stream.close();
			return sprite;
		} catch (Throwable thrown) {
			// Any failure, checked or not, leaves unchanged through sneakyThrow; that method
			// always throws, so the outer throw is never reached.
			throw sneakyThrow(thrown);
		}
	}

	public final Tile createImage(TextEntity source, int x, int y, int width, int height, int refX, int refY,
			String name) {
		return new RotatedRegion(this, (ImageResource) source, x, y, width, height, refX, refY, name);
	}

	public final Tile loadImage(String path, String linkageName) {
		ImageResource sprite = (ImageResource) this.openPath(path, null);
		return new RotatedRegion(this, sprite, 0, 0, sprite.getImageWidth(), sprite.getImageHeight(), 0, 0, null);
	}

	public final Tile[] createImageSet(TextEntity source, int tileWidth, int tileHeight, String[] names) {
		ImageResource sprite = (ImageResource) source;
		short imageWidth = sprite.getImageWidth();
		short imageHeight = sprite.getImageHeight();
		// Only whole tiles count, and leftover pixels on the right and bottom are dropped: a
		// 100x40 image cut into 32x16 tiles gives 3 columns, 2 rows and 6 tiles. Both tile sizes
		// must be nonzero.
		int columns = imageWidth / tileWidth;
		int rows = imageHeight / tileHeight;
		int count = columns * rows;
		int index = 0;
		int y = 0;
		int x = 0;
		if (count == 0) {
			return null;
		}

		RotatedRegion[] tiles = new RotatedRegion[count];
		for (int row = rows; row != 0; row--) {
			for (int column = columns; column != 0; column--) {
				String name;
				if (names == null) {
					name = null;
				} else {
					// When names is given, it needs at least columns*rows entries, matched to the
					// tiles in row-major order.
					name = names[index];
				}
				tiles[index] = new RotatedRegion(this, sprite, (short) x, (short) y, tileWidth, tileHeight, 0, 0,
						name);
				index++;
				x += tileWidth;
			}
			y += tileHeight;
			x = 0;
		}
		return tiles;
	}

	static Point getClockOf(GameCanvas g) {
		return g.clock;
	}

	static Graphics getGraphicsOf(GameCanvas g) {
		return g.graphics;
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
