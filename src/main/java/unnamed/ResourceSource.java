package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A place resources are read from; mode -1 opens a resource file, 0 a raw one.
 */
public interface ResourceSource {
	boolean exists(String path, byte mode);

	InputStream open(String path, byte mode) throws IOException;

	char getSeparator();
}
