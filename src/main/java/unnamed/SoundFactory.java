/*
 * Reads an EffectBase from an input stream, given a type byte and a name.
 */
package unnamed;

import java.io.InputStream;

public interface SoundFactory {

    EffectBase read(InputStream input, byte type, String name);
}
