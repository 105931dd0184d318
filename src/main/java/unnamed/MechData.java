package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record read from a stream: two strings, numbers and flags, and a list
 * of unit stats.
 */
public final class MechData implements Loadable {



    /**
     * Display names.
     */
    public static final String[] labels = {"Chuyển dạng", "Cảm ứng Vince"
        , "Khiên từ trường", "Cảm ứng Logan", "Ẩn mình"
        , "Phòng ngự tuyệt đối", "Tái tạo", "Thủy sinh", "Phục hồi"
    };



    //
    // Members.
    //

    public String title;

    public String description;

    public int score;

    public short levelA;
    public short levelB;
    public short levelC;

    /**
     * Four bytes read as a block.
     */
    public byte[] data;

    public byte flagA;
    public byte flagB;
    public byte mode;

    public int timeStamp;

    /**
     * Unit stats entries.
     */
    public ChainList entries;

    public short trailer;



    //
    // Constructor.
    //

    /**
     * Builds an empty record.
     */
    public MechData() {

        data = new byte[4];

        entries = new ChainList();

    }



    //
    // Loadable.
    //

    /**
     * Creates a new blank record.
     */
    public Loadable copy() {

        return new MechData();

    }



    /**
     * Builds and returns a clone of this record.
     */
    public final MechData duplicate() {

        MechData result;
        ListCursor cur;
        ListCursor tail;

        result = new MechData();

        result.title = title;
        result.description = description;

        result.score = score;
        result.levelA = levelA;
        // All three levels are copied; the order does not matter.
        result.levelC = levelC;
        result.levelB = levelB;

        result.flagA = flagA;
        result.flagB = flagB;

        // The byte array is copied, so the clone does not share data. The strings are shared,
        // which is harmless because Java strings are immutable.
        System.arraycopy(data, 0, result.data, 0, 4);

        result.mode = mode;
        result.timeStamp = timeStamp;
        result.trailer = trailer;

        cur = entries.iterator();
        tail = entries.endIterator();

        while (!(cur.sharesNode(tail))) {

            // Each entry is copied through Weapon.copy, so the two lists do not share entries.
            result.entries.addLast(((Weapon) cur.value()).copy());
            cur.moveNext();

        }

        return result;

    }



    /**
     * Restores the record from a stream.
     */
    public void load(DataInputStream dis)
            throws IOException {

        int count;
        Weapon stats;

        title = dis.readUTF();
        description = dis.readUTF();

        score = dis.readInt();
        levelA = dis.readShort();
        levelB = dis.readShort();
        levelC = dis.readShort();

        flagA = dis.readByte();
        flagB = dis.readByte();

        dis.read(data);
        mode = dis.readByte();
        timeStamp = dis.readInt();

        // The entry count is one byte, read before the entries. Zero means no entries.
        count = dis.readByte();

        // The list is cleared first, so loading again replaces the entries instead of appending to
        // them.
        entries.clear();

        while (count != 0) {

            stats = new Weapon();
            stats.readFrom(dis);

            entries.addLast(stats);

            count = count - 1;

        }

        // The trailer follows the entries, so each Weapon.readFrom must consume exactly its own
        // bytes.
        trailer = dis.readShort();

    }



    //
    // Methods.
    //

    /**
     * Calls {@code refillAmmo} on every unit stats entry.
     */
    public final void reset() {

        Weapon stats;
        ListCursor cur;
        ListCursor tail;

        cur = entries.iterator();
        tail = entries.endIterator();

        while (!(cur.sharesNode(tail))) {

            stats = (Weapon) cur.value();
            // Entries are visited in list order, from iterator up to endIterator.
            stats.refillAmmo();
            cur.moveNext();

        }

    }



} // MechData
