/*
 * Reads a list of records from a stream. The constructor registers one prototype per built-in
 * record type, and register adds more. readAll reads a record count, a packed tag table and a
 * string table; for each tag it copies the matching prototype and lets the copy read its own
 * fields. Records come back in stream order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {
   private ChainList registry = new ChainList();

   public RecordReader() {
      this.registry.addLast(new MoveRecord());
      this.registry.addLast(new NamedByteRecord());
      this.registry.addLast(new StringPair());
      this.registry.addLast(new IntValue());
      this.registry.addLast(new StringRecord());
      this.registry.addLast(new SavedEntry());
      this.registry.addLast(new NamedPosition());
      this.registry.addLast(new OffsetRecord());
   }

   public final void register(StreamRecord record) {
      this.registry.addLast(record);
   }

   public final ChainList readAll(InputStream in) throws IOException {
      ChainList records = new ChainList();
      StringTableReader reader;
      int count = (reader = new StringTableReader(in)).readUnsignedShort();
      int tagBytes;
      // Two tags fit in a byte, so an odd count needs one extra byte: counts 3 and 4 both take 2
      // bytes.
      if ((count & 1) != 0) {
         tagBytes = count / 2 + 1;
      } else {
         tagBytes = count / 2;
      }

      byte[] tags = new byte[tagBytes];
      reader.read(tags);
      reader.readTable();
      int tagIndex = 0;
      int lowNibble = 0;

      // record tags are packed two per byte, high nibble first
      for(int i = 0; i != count; ++i) {
         int tag;
         if (lowNibble != 0) {
            tag = tags[tagIndex++] & 15;
         } else {
            tag = tags[tagIndex] >> 4 & 15;
         }

         // tagIndex advances only after a low nibble is read; for count 3 the tags come from byte
         // 0 high, byte 0 low, then byte 1 high.
         lowNibble = lowNibble == 0 ? 1 : 0;
         StreamRecord record = RecordReader.create(this, tag);
         record.readFrom(reader);
         records.addLast(record);
      }

      return records;
   }

   private static StreamRecord create(RecordReader owner, int tag) {
      ListCursor cursor = owner.registry.iterator();
      ListCursor end = owner.registry.endIterator();

      StreamRecord record;
      while(true) {
         // Linear search in registration order: the first prototype with the tag wins, so a later
         // record with an existing tag is never used. Returns null when no prototype matches.
         if (cursor.sharesNode(end)) {
            record = null;
            break;
         }

         if ((record = (StreamRecord)cursor.value()).getTag() == tag) {
            record = record.copy();
            break;
         }

         cursor.moveNext();
      }

      return record;
   }
}
