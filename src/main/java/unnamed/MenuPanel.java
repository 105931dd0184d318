package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

public final class MenuPanel extends Node {
    private short height;
    private short width;
    private ColorBars firstLabel;
    private ColorBars secondLabel;
    private ColorBars firstSeparator;
    private ColorBars secondSeparator;
    private FilledRect background;
    public static Tile[] icons = null;
    private static final int[] normalColors = new int[] {-10264214, -6118998, -8551543};
    private static final int[] hoverColors = new int[] {-10196883, -5790546, -11053729};
    private static final int[] pressedColors = new int[] {-10393491, -5790546, -10393491};

    public MenuPanel(int width, int height) {
        super();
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
        this.firstLabel = new ColorBars(MenuPanel.normalColors, ((short)width), true);
        this.secondLabel = new ColorBars(MenuPanel.hoverColors, ((short)width), true);
        this.firstSeparator = new ColorBars(MenuPanel.pressedColors, ((short)height), false);
        this.secondSeparator = new ColorBars(MenuPanel.pressedColors, ((short)height), false);
        this.addChild(this.firstLabel);
        this.addChild(this.secondLabel);
        this.addChild(this.firstSeparator);
        this.addChild(this.secondSeparator);
        this.width = ((short)width);
        this.height = ((short)height);
        this.background.setColorAndSize(-8553091, width + 12, height + 10);
        this.firstLabel.setOffset(9, 0);
        this.firstSeparator.setOffset(0, 8);
        this.secondLabel.setOffset(9, ((short)(height + 13)));
        this.secondSeparator.setOffset(((short)(width + 15)), 8);
    }

    public void paint(GameHost host) {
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
