/*
 * String key and value pair that reports kind 3.
 */
package unnamed;

public final class LabelRecord implements Typed {

	public String key;
	public String value;

	public final byte getKind() {
		return 3;
	}
}
