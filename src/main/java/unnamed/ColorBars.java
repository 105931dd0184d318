/*
 * Paints three one-pixel lines side by side at the host's position, each in the matching entry of
 * colors. When vertical is true the lines are rows stacked downward, so the node is length wide
 * and 3 tall; otherwise they are columns, 3 wide and length tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBars extends Node
{
    /**
     * Shared preset arrays; a ColorBars built from one keeps the reference, so changing an entry
     * here recolours it.
     */
    public static int[] activeColors = { 0xFF63686E, 0xFFA7A4AE, 0xFF57555F };
    public static int[] inactiveColors = { 0xFF63686E, 0xFFA7A4AE, 0xFF63686E };
    
    private int[] colors;
    private short length;
    private boolean vertical;
    
    public ColorBars(int[] colors, int length, boolean vertical)
    {
        this.colors = colors;
        this.length = (short) length;
        this.vertical = vertical;
    }
    
    public final void paint(GameHost host) 
    {
        Point pos = host.getPosition();
        Graphics g = (Graphics) host.getService("midp_graphics");
        int x = pos.x;
        int y = pos.y;
        
        if (vertical)
        {
            // Exactly three lines are drawn, so colors must hold at least three entries.
            for(int i = 0; i != 3; i++)
            {
                g.setColor(colors[i]);
                g.drawLine(x, y + i, x + length - 1, y + i);
            }
        }
        else
        {
            for(int i = 0; i != 3; i++)
            {
                g.setColor(colors[i]);
                g.drawLine(x + i, y, x + i, y + length - 1);
            }  
        }
    }
    
    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return 0;
    }

    public final short getWidth() {
        return (vertical)?length:3;
    }

    public final short getHeight() {
        return (vertical)?3:length;
    }
}
