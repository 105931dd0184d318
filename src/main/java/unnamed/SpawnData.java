package unnamed;

/**
 * getKind always returns 2, the tag identifying this type.
 */
public final class SpawnData implements Typed {
	public byte kind;
	public short cellX;
	public short cellY;
	public short sizeW;
	public short sizeH;
	public int amount;
	public TextEntity owner;
	public String label;

	/**
	 * Checks object type.
	 * @return The distinct object type for this class.
	 */
	public final byte getKind() { return 2; }
}
