/*
 * Record with tag 5 read from a string-table stream: two string references, then the kind and
 * level bytes; copy returns a fresh blank entry with level 7.
 */
package unnamed;

import java.io.IOException;

public final class SavedEntry implements StreamRecord {
   public String title;
   public String text;
   public byte kind;
   public byte level = 7;

   public final byte getTag() {
      return 5;
   }

   public final StreamRecord copy() {
      return new SavedEntry();
   }

   public final void readFrom(StringTableReader reader) throws IOException {
      this.title = reader.readStringRef();
      this.text = reader.readStringRef();
      this.kind = reader.readByte();
      this.level = reader.readByte();
   }
}
