/*
 * Record with tag 2 that holds two strings, each read as a string-table reference. copy gives an
 * empty instance for the next read to fill.
 */
package unnamed;

import java.io.IOException;

public final class StringPair implements StreamRecord {

    public String first;

    public String second;

    public final byte getTag() {
        return 2;
    }

    public final StreamRecord copy() {
        return new StringPair();
    }

    public final void readFrom(StringTableReader reader) throws IOException {
        this.first = reader.readStringRef();
        this.second = reader.readStringRef();
    }
}
