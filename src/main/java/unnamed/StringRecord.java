/*
 * A stream record tagged 4 whose text is a string reference read from a StringTableReader; copy
 * returns a new, empty record.
 */
package unnamed;

import java.io.IOException;

public final class StringRecord implements StreamRecord
{
	public String text;
	
	public final byte getTag()
	{
		return 4;
	}
	
	public final StreamRecord copy()
	{
		return new StringRecord();
	}
	
	public final void readFrom(StringTableReader reader)
		throws IOException
	{
		this.text = reader.readStringRef();
	}
}
