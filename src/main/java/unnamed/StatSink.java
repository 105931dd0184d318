package unnamed;

/**
 * Integer and flag settings. GameBootstrap passes ShopGlobals.inputState as this.
 */
public interface StatSink {

	void setInt(int user);
	void setIntWithByte(int user, byte slot);
	int getInt();
	boolean test(int flag);
	void setLong(long flags);
}
