package unnamed;

import java.io.IOException;

/**
 * Record with a tag byte that copies itself and reads its fields through a StringTableReader.
 */
public interface StreamRecord {

	byte getTag();
	StreamRecord copy();
	void readFrom(StringTableReader in) throws IOException;
}
