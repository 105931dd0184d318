/*
 * Base for entities whose name is fixed at construction; subclasses report their type.
 */
package unnamed;

public abstract class NamedEntity
{
	private String name;

	protected NamedEntity(String name)
	{
		this.name = name;
	}

	public final String getName()
	{
		return this.name;
	}

	public abstract byte getType();
}
