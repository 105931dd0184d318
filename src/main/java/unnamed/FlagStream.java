package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Delegates everything to ResourceReader and changes only chunks of type 2.
 */
public final class FlagStream extends ChunkReader {

    private ResourceReader impl;

    public FlagStream(GameHost gameHost, ResourceReader2 resourceReader, ResourceSource resourceSource, String s) {
      impl = new ResourceReader(gameHost, resourceReader, resourceSource, s);
    }

    public final NamedEntity convert(Typed typedtoken) throws IOException {
      return impl.convert(typedtoken);
    }

    public final boolean accepts(byte byte0) {
      return impl.accepts(byte0);
    }

    public final Typed readBody(DataInputStream datainputstream, int i) throws IOException {
      Typed typedtoken = impl.readBody(datainputstream, i);
      // Flips bit 0 of kind. &= -2 clears it (5 becomes 4) and |= 1 sets it (4 becomes 5).
      if (i == 2) {
          SpawnData spawnData = (SpawnData) typedtoken;
          if ((spawnData.kind & 1) != 0)
              spawnData.kind &= -2;
          else
              spawnData.kind |= 1;
      }
      return typedtoken;
    }
}
