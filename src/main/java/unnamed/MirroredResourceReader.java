/*
 * Passes each call to a ResourceReader built from the same arguments; only readBody changes the
 * result, and only for records of type 2, which it casts to SpawnData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MirroredResourceReader extends ChunkReader {

    private ResourceReader reader;

    public MirroredResourceReader(GameHost gameHost, SoundFactory sounds, ResourceSource resourceSource, String basePath) {
      reader = new ResourceReader(gameHost, sounds, resourceSource, basePath);
    }

    public final NamedEntity convert(Typed record) throws IOException {
      return reader.convert(record);
    }

    public final boolean accepts(byte type) {
      return reader.accepts(type);
    }

    public final Typed readBody(DataInputStream stream, int type) throws IOException {
      Typed record = reader.readBody(stream, type);
      if (type == 2) {
          SpawnData spawnData = (SpawnData) record;
          // Bit 0 of kind is flipped and the other bits are kept, as kind ^= 1 would do: kind 0
          // becomes 1, and 3 becomes 2.
          if ((spawnData.kind & 1) != 0)
              spawnData.kind &= -2;
          else
              spawnData.kind |= 1;
      }
      return record;
    }
}
