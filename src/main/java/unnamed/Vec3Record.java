package unnamed;

import java.io.IOException;

/**
 * Triplet of ints read from a stream.
 *
 * Has tag {@code 0x08}.
 */
public final class Vec3Record implements StreamRecord {



    //
    // Members.
    //

    public int x;
    public int y;
    public int z;



    //
    // StreamRecord.
    //

    /**
     * Returns the record tag.
     */
    public byte getTag() {

        // Vec3Record uses 0x08; MoveRecord uses 0x00.
        return 0x08;

    }



    /**
     * Creates a new blank record.
     */
    public StreamRecord copy() {

        return new Vec3Record();

    }



    /**
     * Restores the record from a stream.
     */
    public void readFrom(StringTableReader reader)
            throws IOException {

        // The three ints are read in x, y, z order. Swapping two reads swaps those coordinates.
        this.x = reader.readInt();
        this.y = reader.readInt();
        this.z = reader.readInt();

    }



} // Vec3Record
