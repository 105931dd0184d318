/*
 * Reads a record tagged 7 from a string-table stream: a label by string reference, then three
 * shorts in field order.
 */
package unnamed;

import java.io.IOException;

// A labelled position record: a name and three short coordinates.
public final class NamedPosition implements StreamRecord {

	public String label;
	public short tileX;
	public short tileY;
	public short tileZ;

	public final byte getTag() {
		return 7;
	}

	/**
	 * Returns a new record with no fields set, ready for readFrom to fill.
	 */
	public final StreamRecord copy() {
		return new NamedPosition();
	}

	public final void readFrom(StringTableReader reader) throws IOException {
		this.label = reader.readStringRef();
		this.tileX = reader.readShort();
		this.tileY = reader.readShort();
		this.tileZ = reader.readShort();
	}
}
