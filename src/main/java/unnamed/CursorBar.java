/*
 * Draws a horizontal menu cursor bar from 8x12 tiles: a left cap, a run of middle tiles and a
 * right cap, with the row picking which group of three tiles in the sheet is used. The tile sheet
 * is loaded into a static array by the first constructor that finds it unset, and all instances
 * share it. paint moves the renderer's shared position 8 pixels per tile and puts it back when
 * done.
 */
package unnamed;

import java.io.IOException;
import org.calridor.shop.ShopGlobals;

/**
 * The cursor bar used in menus.
 */
public final class CursorBar extends Node
{
    /**
     * Shared by every bar; stays null if the image failed to load, so a later constructor tries
     * again.
     */
    private static Tile[] cursorTiles;
    private int tileCount;
    private byte row;

    public CursorBar(int width, int row)
    {
        if (cursorTiles == null) try
        {
            final TextEntity image =
                    ShopGlobals.renderer.openPath("/img/other/menucursors.png", null);
            CursorBar.cursorTiles = ShopGlobals.renderer.createImageSet(image, 8, 12, null);
        }
        catch (final IOException ignored)
        {
            // The image could not be loaded
        }

        this.row = (byte) row;

        // Rounds the width up to whole 8-pixel tiles: width 50 gives 50 >> 3 = 6, and 50 & 7 = 2
        // adds one more, so 7 tiles.
        this.tileCount = width >> 3;

        if ((width & 7) != 0) ++this.tileCount;
    }

    public final void paint(GameHost host)
    {
        final Point offset = ShopGlobals.renderer.getPosition();
        final int xOffsetBackup = offset.x;

        // Row r uses tiles 3r, 3r+1 and 3r+2 as left cap, middle and right cap.
        final int offsetByRow = this.row * 3;

        CursorBar.cursorTiles[offsetByRow].draw(host);
        offset.x += 8;

        // Draws tileCount - 2 middles so that with the two caps the bar has tileCount tiles, e.g.
        // 5 middles for 7 tiles.
        for (int i = this.tileCount - 2; i != 0; --i)
        {
            CursorBar.cursorTiles[offsetByRow + 1].draw(host);
            offset.x += 8;
        }

        CursorBar.cursorTiles[offsetByRow + 2].draw(host);
        // Restores x so later drawing starts from the position this bar started at.
        offset.x = xOffsetBackup;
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
        // Reports the rounded-up width, e.g. 56 for a requested width of 50.
        return (short) (this.tileCount << 3);
    }

    public final short getHeight()
    {
        return (short) 12;
    }
}
