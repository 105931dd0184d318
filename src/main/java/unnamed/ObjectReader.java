package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reader for a specific object format.
 */
public interface ObjectReader {
	/**
	 * Creates the next node in the file.
	 * @param stream Data input stream to read from.
	 * @param kind Type of node.
	 * @return A new Node object.
	 * @exception IOException if an I/O error occurs.
	 */
	Node read(DataInputStream stream, byte kind) throws IOException;

	/**
	 * Sets an object's cross-reference registry.
	 * @param map Registry to use.
	 */
	void bind(RecordRegistry map);
}
