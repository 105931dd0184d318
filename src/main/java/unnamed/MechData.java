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

    public int hp;

    public short energy;
    public short speed;
    public short armor;

    /**
     * Four bytes read as a block.
     */
    public byte[] terrainRanks;

    public byte move;
    public byte moveFlags;
    public byte size;

    public int abilityFlags;

    /**
     * Unit stats entries.
     */
    public ChainList entries;

    public short capacity;



    //
    // Constructor.
    //

    /**
     * Builds an empty record.
     */
    public MechData() {

        terrainRanks = new byte[4];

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

        result.hp = hp;
        result.energy = energy;
        // All three levels are copied; the order does not matter.
        result.armor = armor;
        result.speed = speed;

        result.move = move;
        result.moveFlags = moveFlags;

        // The byte array is copied, so the clone does not share data. The strings are shared,
        // which is harmless because Java strings are immutable.
        System.arraycopy(terrainRanks, 0, result.terrainRanks, 0, 4);

        result.size = size;
        result.abilityFlags = abilityFlags;
        result.capacity = capacity;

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

        hp = dis.readInt();
        energy = dis.readShort();
        speed = dis.readShort();
        armor = dis.readShort();

        move = dis.readByte();
        moveFlags = dis.readByte();

        dis.read(terrainRanks);
        size = dis.readByte();
        abilityFlags = dis.readInt();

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

        // The capacity follows the entries, so each Weapon.readFrom must consume exactly its own
        // bytes.
        capacity = dis.readShort();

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
