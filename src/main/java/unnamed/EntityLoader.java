/*
 * Reads an int count from the stream, clears items, then appends that many copies of template,
 * each loaded in turn from the same reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EntityLoader {

	public ChainList items;

	public EntityLoader() {
		this.items = new ChainList();
	}

	public final void load(InputStream input, Loadable template) throws IOException {
		DataInputStream reader;
		int count = (reader = new DataInputStream(input)).readInt();
		this.items.clear();
		for (; count != 0; --count) {
			final Loadable entry = template.copy();
			entry.load(reader);
			this.items.addLast(entry);
		}
	}

}
