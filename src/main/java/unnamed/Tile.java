/*
 * Base for fixed-size drawable images; all tiles report type 2, the kind EntityReader requests.
 */
package unnamed;

public abstract class Tile extends NamedEntity
{
    protected Tile(String name)
    {
        super(name);
    }

    public final byte getType()
    {
        return 2;
    }

    public abstract void draw(GameHost host);

    public abstract short getWidth();

    public abstract short getHeight();
}
