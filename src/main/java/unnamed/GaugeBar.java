/*
 * Draws a two-pixel-tall horizontal gauge. Both rows are first drawn across totalWidth in one
 * color pair, then redrawn over filledWidth in a second pair, so the fill covers the left part of
 * the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GaugeBar extends Node {
   private short totalWidth;
   private short filledWidth;

   public final void paint(GameHost host) {
      Graphics graphics = (Graphics)host.getService("midp_graphics");
      Point position = host.getPosition();
      int x = position.x;
      int y = position.y;
      graphics.setColor(-7797971);
      graphics.drawLine(x, y, x + this.totalWidth - 1, y);
      graphics.setColor(-10681826);
      graphics.drawLine(x, y + 1, x + this.totalWidth - 1, y + 1);
      graphics.setColor(-15890909);
      graphics.drawLine(x, y, x + this.filledWidth - 1, y);
      graphics.setColor(-16690160);
      graphics.drawLine(x, y + 1, x + this.filledWidth - 1, y + 1);
   }

   public final short getOffsetX() {
      return 0;
   }

   public final short getOffsetY() {
      return 0;
   }

   public final short getWidth() {
      return this.totalWidth;
   }

   public final short getHeight() {
      return 2;
   }

   /**
    * Fills in proportion to value/max; e.g. width 40, value 25 and max 100 give filledWidth 10.
    * Operands of 32768 or more switch to plain integer math instead of fixed point.
    */
   public final void setWidthRatio(short width, int value, int max) {
      this.totalWidth = width;
      if(value < 32768 && max < 32768) {
         // fixed-point path while the operands fit into 16.16
         this.filledWidth = GameUtil.fixedToShort(GameUtil.multiplyFixed(GameUtil.divideFixed(value, max), width << 16));
      } else {
         this.filledWidth = (short)(width * value / max);
      }
   }
}
