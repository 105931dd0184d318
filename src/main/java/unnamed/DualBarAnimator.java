/*
 * Runs a two-bar screen wipe on cursorScene: start() and then repeated advance() calls close a top
 * bar and a bottom bar toward the middle, and startReverse() with further advance() calls opens
 * them and unlinks both. remaining is the distance left to travel, kept shifted left 16, and both
 * phases share it.
 */
package unnamed;

import org.calridor.shop.ShopGlobals;

public final class DualBarAnimator {

	private FilledRect topBar = new FilledRect();
	private FilledRect bottomBar = new FilledRect();
	private int remaining;
	private byte phase;
	
	public DualBarAnimator() {
		topBar.setColorAndSize(0, ShopGlobals.screenWidth, 0);
		bottomBar.setColorAndSize(0, ShopGlobals.screenWidth, ShopGlobals.screenHeight / 2 + 1);
		bottomBar.setOffset(0, ShopGlobals.screenHeight);
		
		ShopGlobals.cursorScene.addChild(topBar);
		ShopGlobals.cursorScene.addChild(bottomBar);
		topBar.visible = false;
		bottomBar.visible = false;
	}
	
	public final void start() {
		phase = 0;
		topBar.visible = true;
		bottomBar.visible = true;
		// screenHeight << 15 is half the screen height shifted left 16, so with a height of 320
		// the top bar starts 0 tall and the bottom bar starts at y 320.
		remaining = ShopGlobals.screenHeight << 15;
	}
	
	public final boolean advance() {
		final boolean done;

		switch (phase) {
			case 0: {
				// True comes only on the call after remaining reaches 0, so the final bar position
				// is drawn first.
				if (remaining == 0) {
					done = true;
					break;
				}

				remaining -= GameUtil.multiplyFixed(120 << 17, ShopGlobals.frameTime);
				if (remaining < 0)
					remaining = 0;

				topBar.setColorAndSize(0, ShopGlobals.screenWidth, ShopGlobals.screenHeight / 2 - GameUtil.fixedToShort(remaining));
				bottomBar.setOffset(0, (short)(ShopGlobals.screenHeight / 2 + GameUtil.fixedToShort(remaining)));
				done = false;
				break;
			}

			case 1: {
				if (remaining == 0) {
					topBar.unlink();
					bottomBar.unlink();
					done = true;
					break;
				}

				remaining -= GameUtil.multiplyFixed(120 << 17, ShopGlobals.frameTime);
				if (remaining < 0)
					remaining = 0;

				topBar.setColorAndSize(0, ShopGlobals.screenWidth, GameUtil.fixedToShort(remaining));
				bottomBar.setOffset(0, ShopGlobals.screenHeight - GameUtil.fixedToShort(remaining));
				done = false;
				break;
			}

			default: {
				done = false;
			}
		}

		return done;
	}

	public final void startReverse() {
		phase = 1;
		remaining = ShopGlobals.screenHeight << 15;
	}
}
