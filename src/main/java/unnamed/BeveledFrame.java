/*
 * Draws a fixed five-pixel-tall horizontal bar, length pixels wide, at the host's current position
 * using the host's "midp_graphics" Graphics service; the size getters report length by 5 with no
 * offset, matching the painted area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BeveledFrame extends Node
{
    private short length;
    
    public BeveledFrame(short length)
    {
        this.length = length;
    }
    
    public final void paint(GameHost host) 
    {
        Point pos = host.getPosition();
        Graphics g = (Graphics) host.getService("midp_graphics");
        
        int x = pos.x;
        int y = pos.y;
        // Rows 0 to 2 hold the dark top edge and fill, which end 3 pixels short; rows 3 and 4, and
        // the last two columns of rows 0 to 2, carry the light border.
        g.setColor(0xFF515151); //beveled frame top
        g.drawLine(x, y, x + length - 3, y);
        g.drawLine(x, y + 1, x, y + 2);
        g.setColor(0xFF636363); //beveled frame bg
        g.fillRect(x + 1, y + 1, length - 3, 2);
        g.setColor(0xFF909090); //beveled frame border
        g.fillRect(x, y + 3, length, 2);
        g.fillRect(x + length - 2, y, 2, 3);
    }

    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return 0;
    }

    public final short getWidth() {
        return length;
    }

    public final short getHeight() {
        return 5;
    }
}
