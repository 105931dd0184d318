package unnamed;

import java.io.IOException;

/**
 * Textual label from a stream, with two shorts.
 *
 * Has tag {@code 0x00}.
 *
 * See also {@link Vec3Record}.
 */
public final class MoveRecord implements StreamRecord {



    //
    // Members.
    //

    /**
     * Text and two shorts.
     */
    public String label;

    public short xPos;
    public short yPos;



    //
    // StreamRecord.
    //

    /**
     * Returns the record tag.
     */
    public byte getTag() {

        // Vec3Record uses 0x08; this record uses 0x00.
        return 0x00;

    }



    /**
     * Creates a new blank record.
     */
    public StreamRecord copy() {

        return new MoveRecord();

    }



    /**
     * Restores the record from a stream.
     */
    public void readFrom(StringTableReader reader)
            throws IOException {

        // The label comes through the reader's string reference, not inline text. The two shorts
        // follow in x, y order.
        this.label = reader.readStringRef();

        this.xPos = reader.readShort();
        this.yPos = reader.readShort();

    }



} // MoveRecord
