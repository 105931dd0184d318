/*
 * Draws a fixed region of an image with one of the eight right-angle MIDP sprite transforms. The
 * constructor folds a mirror/flip mask and an angle into one transform constant; draw then paints
 * the region at the owner's current clock position, anchored top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class RotatedRegion extends Tile
{
    private final ImageResource image;
    private final short regionX, regionY, regionWidth, regionHeight;
    private final int rotation;
    private final GameCanvas owner;

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public RotatedRegion(GameCanvas owner, ImageResource image, int x, int y, int regionWidth, int regionHeight, int deg, int transformation, String name)
    {
        super(name);

        this.owner = owner;
        int t = 0;
        boolean mirror = false;

        // Both low bits set means a 180-degree turn with no mirror. Any other nonzero mask
        // mirrors, and bit 2 also adds 180.
        if (transformation != 0)
        {
            // mirroring on both axes is the same as turning 180 degrees
            if ((transformation & 3) == 3)
            {
                mirror = false;
                deg += 11796480;
            }
            else
            {
                mirror = true;

                if ((transformation & 2) != 0)
                {
                    deg += 11796480;
                }
            }
        }

        // Angles use the same scale as the 180-degree constant 11796480, so 23592960 is a full
        // turn; the two loops bring the angle into one turn.
        while (deg >= 23592960)
        {
            deg -= 23592960;
        }

        while (deg < 0)
        {
            deg += 23592960;
        }

        // An angle that is not one of these four right angles matches no case and leaves t at 0,
        // which is TRANS_NONE, so the region is drawn unrotated.
        if (mirror) switch (deg)
        {
            case 0:
                t = Sprite.TRANS_MIRROR;
                break;

            // Three-quarters of a turn maps to the ROT90 transform and a quarter turn to ROT270.
            case 17694720:
                t = Sprite.TRANS_MIRROR_ROT90;
                break;

            case 11796480:
                t = Sprite.TRANS_MIRROR_ROT180;
                break;

            case 5898240:
                t = Sprite.TRANS_MIRROR_ROT270;
                break;

        }
        else switch (deg)
        {
            case 0:
                t = Sprite.TRANS_NONE;
                break;

            case 17694720:
                t = Sprite.TRANS_ROT90;
                break;

            case 11796480:
                t = Sprite.TRANS_ROT180;
                break;

            case 5898240:
                t = Sprite.TRANS_ROT270;
                break;

        }

        this.image = image;
        this.regionX = (short) x;
        this.regionY = (short) y;
        this.regionWidth = (short) regionWidth;
        this.regionHeight = (short) regionHeight;
        this.rotation = t;
    }

    /**
     * Ignores its argument and draws through the owner's graphics at the owner's clock x and y.
     */
    public final void draw(GameHost g)
    {
        GameCanvas.getGraphicsOf(this.owner).drawRegion(this.image.getImage(), this.regionX, this.regionY, this.regionWidth,
                this.regionHeight, this.rotation, GameCanvas.getClockOf(this.owner).x, GameCanvas.getClockOf(this.owner).y,
                Graphics.TOP | Graphics.LEFT);
    }

    public final short getWidth()
    {
        return this.regionWidth;
    }

    public final short getHeight()
    {
        return this.regionHeight;
    }
}
