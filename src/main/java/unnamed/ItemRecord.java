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
    public int flags;
    public int hpBonus;
    public short energyBonus;
    public short armorBonus;
    public short speedBonus;
    public short accuracyBonus;
    public byte weight;
    public byte moveBonus;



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

        flags = dis.readInt();
        hpBonus = dis.readInt();

        energyBonus = dis.readShort();
        armorBonus = dis.readShort();
        speedBonus = dis.readShort();
        accuracyBonus = dis.readShort();

        // This short is read only to consume its two bytes. Without the read, weight and moveBonus
        // would take those bytes instead.
        dis.readShort();

        weight = dis.readByte();
        moveBonus = dis.readByte();

    }



} // ItemRecord
