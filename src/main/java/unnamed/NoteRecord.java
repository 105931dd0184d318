package unnamed;

/**
 * String key and value pair that reports kind 4.
 */
public final class NoteRecord implements Typed {

	public String key;
	public String value;

	public final byte getKind() {
		return 4;
	}
}
