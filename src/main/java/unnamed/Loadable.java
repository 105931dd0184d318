/*
 * Object that can copy itself and fill its fields from a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface Loadable {

	Loadable copy();
	void load(DataInputStream data) throws IOException;
}
