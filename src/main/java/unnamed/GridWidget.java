/*
 * Draws a fanning grid and reports zero size and offset. Eight horizontal lines, each 190 pixels
 * long, are spaced 1, 2 … 7 pixels apart and end 28 below the start. Twelve slanted lines then
 * span that same 28-pixel depth, with top ends 12 apart and bottom ends 22 apart.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridWidget extends Node {
   public final void paint(GameHost host) {
      Point position = host.getPosition();
      Graphics graphics = (Graphics)host.getService("midp_graphics");
      int topX = position.x + 10;
      int bottomX = topX - 70;
      int y = position.y;
      int gap = 1;
      graphics.setColor(-9400453);

      // horizontal lines with growing spacing
      for(int i = 0; i != 8; ++i) {
         graphics.drawLine(topX, y, topX + 189, y);
         y += gap++;
      }

      int top = position.y;

      // slanted lines fanning out towards the bottom
      for(int i = 0; i != 12; ++i) {
         graphics.drawLine(topX, top, bottomX, top + 28);
         topX += 12;
         bottomX += 22;
      }

   }

   public final short getOffsetX() {
      return 0;
   }

   public final short getOffsetY() {
      return 0;
   }

   public final short getWidth() {
      return 0;
   }

   public final short getHeight() {
      return 0;
   }
}
