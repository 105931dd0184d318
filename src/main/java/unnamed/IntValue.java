package unnamed;

import java.io.IOException;

/**
 * Stream record with tag 3 holding one int; copy() returns an empty instance.
 */
public final class IntValue implements StreamRecord
{
	public int value;

	public final byte getTag()
	{
		return (byte) 3;
	}

	public final StreamRecord copy()
	{
		return new IntValue();
	}

	public final void readFrom(StringTableReader stream) throws IOException
	{
		value = stream.readInt();
	}
}
