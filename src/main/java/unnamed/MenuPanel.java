/*
 * Draws a framed panel around a content area of the given width and height: a filled background,
 * four ColorBars edges as children, and four corner tiles that paint draws itself. The corner
 * tiles are loaded into the static icons array and shared by every panel. getWidth and getHeight
 * report the whole frame, 18 wider and 16 taller than the content, e.g. 222 by 160 for the 204 by
 * 144 panel ShopScreen builds.
 */
package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

public final class MenuPanel extends Node {
    private short height;
    private short width;
    private ColorBars topEdge;
    private ColorBars bottomEdge;
    private ColorBars leftEdge;
    private ColorBars rightEdge;
    private FilledRect background;
    public static Tile[] icons = null;
    private static final int[] topColors = new int[] {-10264214, -6118998, -8551543};
    private static final int[] bottomColors = new int[] {-10196883, -5790546, -11053729};
    private static final int[] sideColors = new int[] {-10393491, -5790546, -10393491};

    public MenuPanel(int width, int height) {
        super();
        // Loaded by the first panel; a failed load is ignored, icons stays null, and the next
        // constructor tries again.
        if(MenuPanel.icons == null) {
            try {
                MenuPanel.icons = ShopGlobals.renderer
                        .createImageSet(ShopGlobals.renderer.openPath("/img/other/menu_corner.png", null), 9, 8, null);
            }
            catch(IOException e) {
            }
        }

        this.background = new FilledRect();
        this.background.setOffset(3, 3);
        this.addChild(this.background);
        this.topEdge = new ColorBars(MenuPanel.topColors, ((short)width), true);
        this.bottomEdge = new ColorBars(MenuPanel.bottomColors, ((short)width), true);
        this.leftEdge = new ColorBars(MenuPanel.sideColors, ((short)height), false);
        this.rightEdge = new ColorBars(MenuPanel.sideColors, ((short)height), false);
        this.addChild(this.topEdge);
        this.addChild(this.bottomEdge);
        this.addChild(this.leftEdge);
        this.addChild(this.rightEdge);
        this.width = ((short)width);
        this.height = ((short)height);
        // The background starts at (3, 3) and is 12 wider and 10 taller than the content, so it
        // sits inside the edges placed below.
        this.background.setColorAndSize(-8553091, width + 12, height + 10);
        this.topEdge.setOffset(9, 0);
        this.leftEdge.setOffset(0, 8);
        // Edges start past the 9-wide, 8-high corner cells: the bottom edge at y height + 13 and
        // the right edge at x width + 15.
        this.bottomEdge.setOffset(9, ((short)(height + 13)));
        this.rightEdge.setOffset(((short)(width + 15)), 8);
    }

    public void paint(GameHost host) {
        // Corners are drawn by moving the host's position point: top-left, top-right,
        // bottom-right, then bottom-left, with x and y put back so later drawing starts where it
        // did.
        Point position = host.getPosition();
        int x = position.x;
        int y = position.y;
        MenuPanel.icons[0].draw(host);
        position.x = x + 9 + this.width;
        MenuPanel.icons[1].draw(host);
        position.y = y + 8 + this.height;
        MenuPanel.icons[3].draw(host);
        position.x = x;
        MenuPanel.icons[2].draw(host);
        position.y = y;
    }

    /**
     * Reports zero whatever offset was set on the node.
     */
    public short getOffsetX() {
        return 0;
    }

    public short getOffsetY() {
        return 0;
    }

    public short getWidth() {
        return ((short)(this.width + 18));
    }

    public short getHeight() {
        return ((short)(this.height + 16));
    }
}
