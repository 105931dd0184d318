/*
 * Stream record with tag 6; copy() returns an empty instance, and readFrom fills it by reading
 * node and group as string references, then x, y and z as shorts, in that order.
 */
package unnamed;

import java.io.IOException;

public final class OffsetRecord implements StreamRecord {
   public String node;
   public String group;
   public short x;
   public short y;
   public short z;

   public final byte getTag() {
      return 6;
   }

   public final StreamRecord copy() {
      return new OffsetRecord();
   }

   public final void readFrom(StringTableReader reader) throws IOException {
      this.node = reader.readStringRef();
      this.group = reader.readStringRef();
      this.x = reader.readShort();
      this.y = reader.readShort();
      this.z = reader.readShort();
   }
}
