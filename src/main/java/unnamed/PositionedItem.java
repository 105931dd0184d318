package unnamed;

/**
 * Holds 112 offsets, each x plus GameUtil.nextInt(y * 2). The width x + 2y spans that range.
 */
public abstract class PositionedItem extends Node
{
    private short   offsetX2;
    private short   scale;
    protected short randomOffsets[];

    public PositionedItem(short x, short y)
    {
        offsetX2 = x;
        scale = y;
        randomOffsets = new short[112];
        for(int i = 0; i != 112; i++)
            randomOffsets[i] = (short)((int)x + GameUtil.nextInt(y * 2));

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
        return (short)(offsetX2 + 2 * scale);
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
        return offsetX2;
    }

    public final short getY()
    {
        return scale;
    }
}
