/*
 * Paints its content through a window. setBounds shifts the content child by the negative of a
 * scroll position and stores the window size, and paint narrows the host clip to that window at
 * the current position. The incoming clip is handed to the second child, which is added after the
 * content.
 */
package unnamed;

public final class ClippedView extends NodeContainer {

    private RectElement clipReset;
    private EmptyWidget container;
    /** View width. */
    private short width;
    /** View height. */
    private short height;

    public ClippedView() {
        container = new EmptyWidget();
        clipReset = new RectElement(this);
        super.addChild(container);
        super.addChild(clipReset);
        super.visible = true;
    }

    public final void paint(GameHost renderer) {
        long clip = renderer.getClip();
        Point base = renderer.getPosition();
        // The clip is packed as four 16-bit fields, with x in the top bits and height in the
        // lowest.
        short clipX = (short)(clip >>> 48);
        short clipY = (short)((clip >> 32) & 0xFFFF);
        short clipW = (short)((clip >> 16) & 0xFFFF);
        short clipH = (short)(clip & 0xFFFF);

        int areaX = 0;
        int areaY = 0;
        int areaW = 0;
        int areaH = 0;

        // Without an overlap the clip becomes 0 by 0, so no content is drawn.
        if (GameUtil.rectsOverlap(clipX, clipY, clipW, clipH, base.x, base.y, width, height)) {
            areaX = Math.max(base.x, clipX);
            areaY = Math.max(base.y, clipY);
            // Example: clip 0,0,240,320 with the view at 10,20 sized 100 by 50 gives 10,20,100,50.
            areaW = Math.min(base.x + width, clipX + clipW) - areaX;
            areaH = Math.min(base.y + height, clipY + clipH) - areaY;
        }

        renderer.setClip(areaX, areaY, areaW, areaH);
        RectElement.setBounds(clipReset, clipX, clipY, clipW, clipH);
    }

    public final void setBounds(int x, int y, int w, int h) {
        // Moving the content by -x, -y puts its point x, y at the window's corner.
        container.offsetX = (short)(-x);
        container.offsetY = (short)(-y);
        width = (short)w;
        height = (short)h;
    }

    public final long getBounds() {
        // Width goes in bits 16 to 31 and height in the low 16, so 100 by 50 packs to 0x640032.
        return (long)(width & 0xFFFF) << 16 | (long)(height & 0xFFFF);
    }

    public final Node getChild() {
        return container;
    }

    public final short getOffsetX() { return 0; }
    public final short getOffsetY() { return 0; }
    public final short getWidth()   { return width; }
    public final short getHeight()  { return height; }
}
