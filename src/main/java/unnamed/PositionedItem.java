/*
 * A Node base class that reports a fixed size from its two constructor values, x plus twice y wide
 * and 112 high, and fills 112 offsets of x plus GameUtil.nextInt(y * 2) for subclasses.
 */
package unnamed;

public abstract class PositionedItem extends Node
{
    private short   base;
    private short   spread;
    protected short randomOffsets[];

    public PositionedItem(short x, short y)
    {
        base = x;
        spread = y;
        // One offset per unit of height, matching getHeight's 112.
        randomOffsets = new short[112];
        for(int i = 0; i != 112; i++)
            randomOffsets[i] = (short)(x + GameUtil.nextInt(y * 2));

    }

    public final short getOffsetX()
    {
        return 0;
    }

    public final short getOffsetY()
    {
        return 0;
    }

    public final short getWidth()
    {
        return (short)(base + 2 * spread);
    }

    public final short getHeight()
    {
        return 112;
    }

    /**
     * Takes the item out of its parent, so it can be added again elsewhere.
     */
    public final void reset()
    {
        unlink();
    }

    public final short getX()
    {
        return base;
    }

    public final short getY()
    {
        return spread;
    }
}
