/*
 * Painting and size follow whichever tile is current, and setDelegate can swap it at any time; a
 * null tile paints nothing.
 */
package unnamed;

// A node that draws and sizes itself through a replaceable tile.
public final class DelegatingCell extends Node {

	private Tile delegate;

	public DelegatingCell(Tile delegate) {
		this.delegate = delegate;
	}

	public final void paint(GameHost host) {
		if (delegate != null) {
			delegate.draw(host);
		}
	}

	public final short getOffsetX() {
		return 0;
	}

	public final short getOffsetY() {
		return 0;
	}

	/**
	 * A null tile gives zero width and height, so an empty cell takes no space.
	 */
	public final short getWidth() {
		return delegate == null ? 0 : delegate.getWidth();
	}

	public final short getHeight() {
		return delegate == null ? 0 : delegate.getHeight();
	}

	public final void setDelegate(Tile delegate) {
		this.delegate = delegate;
	}
}
