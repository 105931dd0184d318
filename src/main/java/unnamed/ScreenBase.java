package unnamed;

/**
 * The MIDP game canvas that GameCanvas draws on, holding the key state: keyPressed and
 * keyReleased keep the keys down, latchKeys latches one frame's presses and auto-repeats.
 */
public abstract class ScreenBase extends javax.microedition.lcdui.game.GameCanvas
		implements StatSink {
	private int held;
	private int pressed;
	private int frameBits;
	private int noRepeat;
	private long repeatPeriod = 100L;
	private long nextRepeat;

	protected ScreenBase() {
		super(false);
	}

	private int keyBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM4:
			return 2;
		case KEY_NUM8:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
		case -6:
		case 10:
			return 16;
		case KEY_STAR:
		case KEY_POUND:
			return 32;
		case -7:
			return 64;
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case LEFT:
				return 2;
			case DOWN:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	protected final synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		held |= bit;
		pressed |= bit;
		// The first repeat comes three periods after the press.
		nextRepeat = System.currentTimeMillis() + 3 * repeatPeriod;
	}

	protected final synchronized void keyReleased(int keyCode) {
		held &= ~keyBit(keyCode);
	}

	/** Forgets every key. */
	public final synchronized void clearKeys(int user) {
		held = pressed = frameBits = 0;
	}

	/** Mode 1 takes the keys of the mask out of auto-repeat, 0 puts them back. */
	public final synchronized void setNoRepeat(int mask, byte mode) {
		if (mode == 1) {
			noRepeat |= mask;
		} else {
			noRepeat &= ~mask;
		}
	}

	/** The auto-repeat period in ms. */
	public final synchronized void setRepeatPeriod(long period) {
		repeatPeriod = period;
	}

	/** Latches this frame's keys: those pressed since the last frame, and the repeats due. */
	public final synchronized int latchKeys() {
		frameBits = pressed;
		pressed = 0;
		long now = System.currentTimeMillis();
		if ((held & ~noRepeat) != 0 && now >= nextRepeat) {
			frameBits |= held & ~noRepeat;
			nextRepeat = now + repeatPeriod;
		}
		return frameBits;
	}

	public final boolean test(int mask) {
		return (frameBits & mask) != 0;
	}

	public final boolean isPressed(int mask) {
		return test(mask);
	}

	public final boolean isDown(int mask) {
		return test(mask);
	}

	public final boolean isHeld(int mask) {
		return test(mask);
	}
}
