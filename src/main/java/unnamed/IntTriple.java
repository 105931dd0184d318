package unnamed;

import java.io.IOException;

/**
 * Stream record with tag 9 that reads three ints in declared order; copy returns a new zeroed
 * instance, not a copy of the fields.
 */
public final class IntTriple implements StreamRecord
{
	public int first;
	public int second;
	public int third;

	public final byte getTag()
	{
		return (byte) 9;
	}

	public final StreamRecord copy()
	{
		return new IntTriple();
	}

	public final void readFrom(StringTableReader stream) throws IOException
	{
		first = stream.readInt();
		second = stream.readInt();
		third = stream.readInt();
	}
}
