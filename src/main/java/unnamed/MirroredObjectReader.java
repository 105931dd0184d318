/*
 * Decodes nodes through an EntityReader and then mirrors them. Type 4 tile layers have every row
 * reversed in place, type 7 lines are flipped, and other types pass through unchanged. bind
 * forwards the registry to the inner reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class MirroredObjectReader implements ObjectReader {
   private EntityReader decoder;

   public MirroredObjectReader() {
      this.decoder = new EntityReader();
   }

   public final Node read(DataInputStream stream, byte type) throws IOException {
      Node node = this.decoder.read(stream, type);
      switch(type) {
      case 4:
         TileLayer layer;
         byte[] tiles = (layer = (TileLayer)node).tileMap;
         int rowStart = 0;
         int rows = layer.rows;

         // mirror every row horizontally
         while(rows != 0) {
            // Swaps columns / 2 pairs per row, so with an odd width the middle tile stays put; a
            // row a, b, c becomes c, b, a.
            for(int i = 0; i != layer.columns / 2; ++i) {
               byte swap = tiles[rowStart + i];
               tiles[rowStart + i] = tiles[rowStart + layer.columns - 1 - i];
               tiles[rowStart + layer.columns - 1 - i] = swap;
            }

            rowStart += layer.columns;
            --rows;
         }
         break;
      case 7:
         LineNode sprite = (LineNode)node;
         // flip by moving the origin to the far edge and negating the height
         sprite.offsetY += sprite.height;
         // Example: offsetY 10 with height 4 becomes offsetY 14 with height -4, covering the same
         // span.
         sprite.height = (short)(0 - sprite.height);
      }

      return node;
   }

   public final void bind(RecordRegistry registry) {
      this.decoder.bind(registry);
   }
}
