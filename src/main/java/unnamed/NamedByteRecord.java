/*
 * A tag-1 stream record holding a string reference and a byte. copy yields the blank instance that
 * RecordReader fills, and readFrom reads the string reference before the byte.
 */
package unnamed;

import java.io.IOException;

public final class NamedByteRecord implements StreamRecord {
   public String text;
   public byte flag;

   public final byte getTag() {
      return 1;
   }

   public final StreamRecord copy() {
      return new NamedByteRecord();
   }

   public final void readFrom(StringTableReader reader) throws IOException {
      this.text = reader.readStringRef();
      this.flag = reader.readByte();
   }
}
