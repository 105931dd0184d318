package unnamed;

import java.io.IOException;

/**
 * Tag 6 record: two string table references and then three shorts. The fields must be read in
 * exactly this order.
 */
public final class StringPairRecord implements StreamRecord {
   public String name;
   public String label;
   public short left;
   public short top;
   public short extra;

   public final byte getTag() {
      return 6;
   }

   public final StreamRecord copy() {
      return new StringPairRecord();
   }

   public final void readFrom(StringTableReader reader) throws IOException {
      this.name = reader.readStringRef();
      this.label = reader.readStringRef();
      this.left = reader.readShort();
      this.top = reader.readShort();
      this.extra = reader.readShort();
   }
}
