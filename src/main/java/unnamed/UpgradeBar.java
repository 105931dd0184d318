/*
 * Draws a 10-cell gauge: filled cells from tile 0, then empty cells from tile 1. The tile sheet is
 * loaded into a static array by the first constructor that finds it unset, and all bars share it.
 * setFilled sets how many cells paint draws as full.
 */
package unnamed;

import java.io.IOException;
import org.calridor.shop.ShopGlobals;

public final class UpgradeBar extends Node
{
    /**
     * Stays null if the image failed to load, so a later constructor tries again.
     */
    private static Tile[] tiles;
    private byte count;
    private byte filled;

    public UpgradeBar(byte value)
    {
        if (UpgradeBar.tiles == null) try
        {
            @SuppressWarnings("null")
            final TextEntity image = ShopGlobals.renderer.openPath("/img/other/upgrade_cell.png", null);

            UpgradeBar.tiles = ShopGlobals.renderer.createImageSet(image, 17, 8, null);
        }
        catch (@SuppressWarnings("unused") final IOException ignored)
        {
            // Never mind.
        }

        // The bar always has 10 cells, whatever value is passed in.
        this.count = 10;
    }

    public final void paint(GameHost h)
    {
        final Point offset = ShopGlobals.renderer.getPosition();
        final int x = offset.x;
        byte t;

        // Draws filled full cells, then count - filled empty ones, 10 pixels apart; filled 3 gives
        // 3 full and 7 empty.
        for (t = 0; t != this.filled; ++t)
        {
            UpgradeBar.tiles[0].draw(h);
            offset.x += 10;
        }

        for (; t != this.count; ++t)
        {
            UpgradeBar.tiles[1].draw(h);
            offset.x += 10;
        }

        // Restores x so later drawing starts where this bar did.
        offset.x = x;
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
        // Sized at 17 pixels per cell, the width of a cut tile.
        return (short) (this.count * 17);
    }

    public final short getHeight()
    {
        return 8;
    }

    public final void setFilled(byte filled)
    {
        this.filled = filled;
    }
}
