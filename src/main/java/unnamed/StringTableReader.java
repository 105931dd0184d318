/*
 * DataInputStream that reads a string table once with readTable, then resolves later index fields
 * with readStringRef. The index width is the one the table header set, so readTable must come
 * first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTableReader extends DataInputStream {

	private ChainList table = new ChainList();
	private int indexWidth;

	public StringTableReader(InputStream in) {
		super(in);
	}

	public final void readTable() throws IOException {
		indexWidth = readUnsignedByte();
		int size = readInt();

		while (size != 0) {
			table.addLast(readUTF());
			size--;
		}
	}

	public final String readStringRef() throws IOException {
		int index;

		if (indexWidth == 1)
			index = readUnsignedByte();
		else if (indexWidth == 2)
			index = readUnsignedShort();
		else
			index = readInt();

		// Widths 1 and 2 read unsigned values, so only the 4-byte form can give -1, which means no
		// string.
		if (index == -1)
			return null;

		return (String)table.get(index);
	}
}
