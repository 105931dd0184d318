package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record read from a stream: two strings, two ints, four shorts and two
 * bytes. One more short is read and discarded.
 */
public final class ItemRecord implements Loadable {



    //
    // Members.
    //

    public String name;
    public String title;
    public int valueA;
    public int valueB;
    public short shortA;
    public short shortB;
    public short shortC;
    public short shortD;
    public byte byteA;
    public byte byteB;



    //
    // Loadable.
    //

    /**
     * Creates a new blank record.
     */
    public Loadable copy() {

        return new ItemRecord();

    }



    /**
     * Restores the record from a stream.
     */
    public void load(DataInputStream dis)
            throws IOException {

        // Fields are read in stream order. Moving any read shifts every later field. Each string
        // is modified UTF-8 with a two-byte length prefix.
        name = dis.readUTF();
        title = dis.readUTF();

        valueA = dis.readInt();
        valueB = dis.readInt();

        shortA = dis.readShort();
        shortB = dis.readShort();
        shortC = dis.readShort();
        shortD = dis.readShort();

        // This short is read only to consume its two bytes. Without the read, byteA and byteB
        // would take those bytes instead.
        dis.readShort();

        byteA = dis.readByte();
        byteB = dis.readByte();

    }



} // ItemRecord
