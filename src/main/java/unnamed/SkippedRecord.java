/*
 * A tag-11 record, absent from the default registry, that reads and discards one string reference
 * so the records after it stay aligned.
 */
package unnamed;

import java.io.IOException;

public final class SkippedRecord implements StreamRecord {
   public final byte getTag() {
      return 11;
   }

   public final StreamRecord copy() {
      return new SkippedRecord();
   }

   public final void readFrom(StringTableReader reader) throws IOException {
      reader.readStringRef();
   }
}
