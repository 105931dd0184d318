package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BarDrawer extends PositionedItem {

    public BarDrawer(short x, short y) {
        // y is ignored; the item is always 60 high.
        super(x, (short) 60);
    }

    public final void paint(GameHost gs) {
        Point p = gs.getPosition();
        Graphics g = (Graphics) gs.getService("midp_graphics");
        int y = p.y;
        g.setColor(0xFF000000);
        int lineWidth = 112;
        // randomOffsets needs at least 112 entries. Each row draws one centred line of that width.
        for (int i = 0; i != lineWidth; i++) {
            int x = p.x + ((getWidth() - randomOffsets[i]) >> 1);
            int w = randomOffsets[i];
            g.drawLine(x, y, x + w, y);
            y++;
        }
    }
}
