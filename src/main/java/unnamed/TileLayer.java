/*
 * Draws a grid of tiles from a byte map, optionally inside a fixed viewport that repeats the grid
 * and scrolls it over time. setTileData supplies the tile images, animated frame sets and map, and
 * must come before setViewport, which uses the tile and grid sizes to wrap the starting scroll.
 * Each paint advances the scroll and animation by the host's delta. It then either draws the grid
 * once at the host position or clips to the viewport and repeats copies across it. drawTiles moves
 * the shared host position cell by cell, and paint restores it afterwards.
 */
package unnamed;

/**
 * A tiled layer of artwork.
 */
public final class TileLayer extends Node
{
    /**
     * One byte per cell in row-major order; drawTiles reads columns × rows entries.
     */
    public byte[] tileMap;
    public short columns;
    public short rows;
    private short tileWidth;
    private short tileHeight;
    /**
     * Animated tile sets; a map entry e picks set ~e, and that set's current frame comes from
     * frameIndices.
     */
    private Tile[][] frames;
    private Tile[] tiles;
    private int[] frameSpeeds;
    /**
     * Stored as 16.16 fixed point and kept in (-layer size, 0], so drawing starts at or left of
     * the viewport edge.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Set only in clipped mode, where it feeds the clip rectangle and the repeat counts.
     */
    private short viewWidth;
    private short viewHeight;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private boolean clipped;
    /**
     * Per animated set, paint keeps an accumulated timer and derives the frame index from it.
     */
    private int[] frameTimers;
    private int[] frameIndices;
    
    public final void paint(final GameHost host) {
        final Point position = host.getPosition();
        final int x = position.x;
        final int y = position.y;
        final int scrollDelta = host.getPosition().delta;
        if (this.scrollSpeedX != 0 || this.scrollSpeedY != 0) {
            // Scrolling runs whenever either speed is non-zero, whether or not the layer is
            // clipped.
            this.scrollX += GameUtil.multiplyFixed(this.scrollSpeedX, scrollDelta);
            this.scrollY += GameUtil.multiplyFixed(this.scrollSpeedY, scrollDelta);
            // Wrap the 16.16 fixed-point scroll offsets into one layer size
            final int wrapWidth = this.tileWidth * this.columns << 16;
            final int wrapHeight = this.tileHeight * this.rows << 16;
            // Each loop steps by one layer size until the offset lies in (-W, 0]; for example, on
            // a 160-pixel layer an offset of 5 pixels becomes -155. The layer must have a non-zero
            // size, or these loops never finish.
            while (this.scrollX > 0) {
                this.scrollX -= wrapWidth;
            }
            while (this.scrollX <= -wrapWidth) {
                this.scrollX += wrapWidth;
            }
            while (this.scrollY > 0) {
                this.scrollY -= wrapHeight;
            }
            while (this.scrollY <= -wrapHeight) {
                this.scrollY += wrapHeight;
            }
        }
        if (this.frames != null) {
            final int frameDelta = host.getPosition().delta;
            for (int length = this.frames.length, i = 0; i != length; ++i) {
                // The frame index is the timer after fixedToShort, wrapped by the set's length;
                // for example, 7 with 3 frames shows frame 1.
                this.frameTimers[i] += GameUtil.multiplyFixed(this.frameSpeeds[i], frameDelta);
                this.frameIndices[i] = GameUtil.fixedToShort(this.frameTimers[i]);
                this.frameIndices[i] %= this.frames[i].length;
            }
        }
        if (this.clipped) {
            final long area = host.getClip();
            final int layerWidth = this.tileWidth * this.columns;
            final int layerHeight = this.tileHeight * this.rows;
            // The number of copies needed to cover the viewport is rounded up. For example,
            // viewWidth 100, a scroll of -30 pixels and a 64-pixel layer give 130 / 64 = 2
            // remainder 2, so 3 copies are drawn at x-30, x+34 and x+98.
            final int remainingWidth = this.viewWidth - GameUtil.fixedToShort(this.scrollX);
            int repeatX = remainingWidth / layerWidth;
            if (remainingWidth % layerWidth != 0) {
                ++repeatX;
            }
            final int remainingHeight = this.viewHeight - GameUtil.fixedToShort(this.scrollY);
            int repeatY = remainingHeight / layerHeight;
            if (remainingHeight % layerHeight != 0) {
                ++repeatY;
            }
            // The packed value holds x, y, width and height as 16-bit parts
            final short areaX = (short)(area >>> 48);
            final short areaY = (short)(area >> 32 & 0xFFFFL);
            final short areaWidth = (short)(area >> 16 & 0xFFFFL);
            final short areaHeight = (short)(area & 0xFFFFL);
            int clippedWidth = 0;
            int clippedX = 0;
            int clippedHeight = 0;
            int clippedY = 0;
            // The clip becomes the overlap of the current clip and the viewport at the host
            // position; with no overlap it stays 0 by 0 and nothing is drawn.
            if (GameUtil.rectsOverlap(areaX, areaY, areaWidth, areaHeight, position.x, position.y, this.viewWidth, this.viewHeight)) {
                clippedX = Math.max(position.x, areaX);
                clippedY = Math.max(position.y, areaY);
                clippedWidth = Math.min(position.x + this.viewWidth, areaX + areaWidth) - clippedX;
                clippedHeight = Math.min(position.y + this.viewHeight, areaY + areaHeight) - clippedY;
            }
            host.setClip(clippedX, clippedY, clippedWidth, clippedHeight);
            int drawY = GameUtil.fixedToShort(this.scrollY) + y;
            int j = repeatY;
            while (j != 0) {
                int drawX = GameUtil.fixedToShort(this.scrollX) + x;
                int k = repeatX;
                while (k != 0) {
                    this.drawTiles(host, drawX, drawY);
                    drawX += layerWidth;
                    --k;
                }
                drawY += layerHeight;
                --j;
            }
            // The previous clip is restored after drawing, so later nodes are not cut to this
            // viewport.
            host.setClip(areaX, areaY, areaWidth, areaHeight);
        }
        else {
            this.drawTiles(host, x, y);
        }
        // drawTiles leaves the shared position at the last cell; restoring it gives the caller
        // back the coordinates it had on entry.
        position.x = x;
        position.y = y;
    }
    
    /**
     * The offsets are always zero, so the layer draws from the host position itself.
     */
    public final short getOffsetX() {
        return 0;
    }
    
    public final short getOffsetY() {
        return 0;
    }
    
    /**
     * Reports the viewport size in clipped mode, and otherwise the full grid in pixels.
     */
    public final short getWidth() {
        if (this.clipped) {
            return this.viewWidth;
        }
        return (short)(this.tileWidth * this.columns);
    }
    
    public final short getHeight() {
        if (this.clipped) {
            return this.viewHeight;
        }
        return (short)(this.tileHeight * this.rows);
    }
    
    /**
     * Replacing the data resets every animation timer to zero; without frames the timer arrays are
     * left alone, and paint skips animation.
     */
    public final void setTileData(final Tile[] tiles, final Tile[][] frames, final int[] frameSpeeds, final byte[] tileMap, final int columns, final int rows, final int width, final int height) {
        this.tiles = tiles;
        this.frames = frames;
        this.frameSpeeds = frameSpeeds;
        this.tileMap = tileMap;
        this.columns = (short)columns;
        this.rows = (short)rows;
        this.tileWidth = (short)width;
        this.tileHeight = (short)height;
        if (this.frames != null) {
            this.frameTimers = new int[this.frames.length];
            this.frameIndices = new int[this.frames.length];
        }
    }
    
    /**
     * Scroll values arrive in pixels, are wrapped into (-layer size, 0] here, and only then are
     * shifted to 16.16; for example, 200 on a 160-pixel layer gives 40, then -120. When clipped is
     * false, only the flag changes and the other arguments are ignored.
     */
    public final void setViewport(int scrollX, int scrollY, final int width, final int height, final int speedX, final int speedY, final boolean clipped) {
        this.clipped = clipped;
        if (clipped) {
            this.viewWidth = (short)width;
            this.viewHeight = (short)height;
            this.scrollSpeedX = speedX;
            this.scrollSpeedY = speedY;
            final int layerWidth = this.tileWidth * this.columns;
            final int layerHeight = this.tileHeight * this.rows;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
            while (this.scrollX > 0) {
                this.scrollX -= layerWidth;
            }
            while (this.scrollX <= -layerWidth) {
                this.scrollX += layerWidth;
            }
            while (this.scrollY > 0) {
                this.scrollY -= layerHeight;
            }
            while (this.scrollY <= -layerHeight) {
                this.scrollY += layerHeight;
            }
            this.scrollX <<= 16;
            this.scrollY <<= 16;
        }
    }
    
    /**
     * paint applies these each frame through multiplyFixed with the host's delta.
     */
    public final void setScrollSpeed(final int scrollSpeedX, final int scrollSpeedY) {
        this.scrollSpeedX = scrollSpeedX;
        this.scrollSpeedY = scrollSpeedY;
    }
    
    private void drawTiles(final GameHost host, final int x, int y) {
        final Point position = host.getPosition();
        int index = 0;
        // index keeps counting across rows, so the cell at (row, col) reads tileMap[row * columns
        // + col].
        for (int i = 0; i != this.rows; ++i) {
            position.x = x;
            position.y = y;
            for (int j = 0; j != this.columns; ++j) {
                byte tile;
                int frameSet;
                // Non-negative entries are static tiles, -1 is empty, other negatives are animated sets
                if ((tile = this.tileMap[index++]) >= 0) {
                    this.tiles[tile].draw(host);
                }
                else if (tile != -1) {
                    // Bitwise NOT maps -2 to set 0, -3 to set 1, and so on.
                    frameSet = ~tile;
                    this.frames[frameSet][this.frameIndices[frameSet]].draw(host);
                }
                // The position advances for empty cells too, which keeps the columns aligned.
                position.x += this.tileWidth;
            }
            y += this.tileHeight;
        }
    }
}
