package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BarDrawer extends PositionedItem {

    public BarDrawer(short width, short spread) {
        // spread is ignored; the spread passed on is always 60.
        super(width, (short) 60);
    }

    public final void paint(GameHost gs) {
        Point p = gs.getPosition();
        Graphics g = (Graphics) gs.getService("midp_graphics");
        int y = p.y;
        g.setColor(0xFF000000);
        int rowCount = 112;
        // randomOffsets needs at least 112 entries. Row i draws one centred line randomOffsets[i]
        // wide.
        for (int i = 0; i != rowCount; i++) {
            int x = p.x + ((getWidth() - randomOffsets[i]) >> 1);
            int w = randomOffsets[i];
            g.drawLine(x, y, x + w, y);
            y++;
        }
    }
}
