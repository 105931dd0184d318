package unnamed;

/**
 * An image file entry: its path and the label it is cached by; its kind tag is always 1.
 */
public final class ImageFileRecord implements Typed
{
	public String path;
	public String label;

	public final byte getKind()
	{
		return 1;
	}
}
