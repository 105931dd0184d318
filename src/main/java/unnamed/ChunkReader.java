/*
 * Reads one chunk at a time. readChunk parses the header and asks the subclass through accepts
 * whether it wants that type. It then either skips the body and returns null, or passes the stream
 * to readBody; convert turns a decoded chunk into a NamedEntity.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ChunkReader {
   // chunk header: one type byte followed by a big-endian 16-bit length
   public final Typed readChunk(DataInputStream stream) throws IOException {
      byte type = (byte)stream.read();
      // Example: length bytes 0x01 then 0x2C give 256 + 44 = 300.
      int length = 0 | stream.read() << 8;
      length |= stream.read() & 255;
      if (!this.accepts(type)) {
         stream.skipBytes(length);
         return null;
      } else {
         return this.readBody(stream, type);
      }
   }

   public abstract Typed readBody(DataInputStream stream, int type) throws IOException;

   public abstract boolean accepts(byte type);

   public abstract NamedEntity convert(Typed chunk) throws IOException;
}
