package unnamed;

/**
 * The key state. GameBootstrap passes ShopGlobals.inputState as this. Key bits: 1 up, 2 left,
 * 4 down, 8 right, 16 confirm, 32 extra, 64 cancel. test, isPressed, isDown and isHeld all ask
 * whether a key of the mask was pressed this frame or auto-repeated.
 */
public interface StatSink {

	void clearKeys(int user);
	void setNoRepeat(int mask, byte mode);
	int latchKeys();
	boolean test(int mask);
	boolean isPressed(int mask);
	boolean isDown(int mask);
	boolean isHeld(int mask);
	void setRepeatPeriod(long period);
}
