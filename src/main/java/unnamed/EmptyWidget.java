/*
 * Invisible node with zero size and zero offset that paints nothing; it can serve as a plain
 * container for child nodes.
 */
package unnamed;

public final class EmptyWidget extends Node {
   public EmptyWidget() {
      this.visible = false;
   }

   public final void paint(GameHost host) {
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
