package unnamed;

/**
 * Text entry with a label; its kind tag is always 1.
 */
public final class DialogLine implements Typed
{
	public String text;
	public String label;

	public final byte getKind()
	{
		return 1;
	}
}
