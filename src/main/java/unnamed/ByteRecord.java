/*
 * A stream record tagged 10 that holds one byte read from a StringTableReader; copy returns a new,
 * empty record.
 */
package unnamed;

import java.io.IOException;

public final class ByteRecord implements StreamRecord
{
	public byte value;

	public final byte getTag()
	{
		return 10;
	}

	public final StreamRecord copy()
	{
		return new ByteRecord();
	}

	public final void readFrom(StringTableReader reader)
		throws IOException
	{
		this.value = reader.readByte();
	}
}
