/*
 * Holds one pilot record read from a binary stream, plus static lookup tables used when the
 * record's skills are shown. The constructor sizes the byte arrays, and load then fills every
 * field in a fixed order, taking exactly as many bytes for each array as the constructor
 * allocated, so the two must change together. copy hands back a fresh, empty record of the same
 * shape that another load call can fill. PilotStatusScreen reads portrait to build an image path
 * and indexes SKILL_NAMES and PSKILL_NAMES by bit position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A data record describing a pilot's attributes.
 */
public final class PilotData implements Loadable
{
    /**
     * Seventeen entries, matching SKILL_NAMES by index; several entries share a value and four are
     * zero.
     */
    public static final int[] SKILL_MASKS;
    /**
     * Seventeen names in alphabetical order; PilotStatusScreen shows one per set bit of
     * Pilot.computeFlags(true), using the bit position as the index.
     */
    public static final String[] SKILL_NAMES;
    /**
     * Seventeen description strings, matching SKILL_NAMES by index.
     */
    public static final String[] SKILL_TEXTS;
    /**
     * Eleven names, looked up by the bit positions of Pilot.computeFlags(false) in
     * PilotStatusScreen.
     */
    public static final String[] PSKILL_NAMES;
    /**
     * Base name of the portrait image; PilotStatusScreen loads /img/pilot/ plus this name plus
     * .png.
     */
    public String portrait;
    public String pilotKey;
    public short level;
    /**
     * Exactly 7 bytes are read into this array, because that is the length the constructor gives
     * it.
     */
    public byte[] statBytes;
    public short melee;
    public short range;
    public short maneuver;
    public short defense;
    public short hit;
    public short evade;
    public int will;
    public int experience;
    public int expToNextLevel;
    public int maxHp;
    public int maxEn;
    public int spirit;
    public byte[] skillIds;
    public int sp;
    public byte[] weaponSlots;
    public byte[] equipSlots;
    public int cost;
    public byte[] trainingFlags;
    
    public PilotData() {
        // These lengths (7, 4, 6, 6 and 3) decide how many bytes each readFully call in load
        // consumes, so resizing one shifts every later field in the stream.
        this.statBytes = new byte[7];
        this.skillIds = new byte[4];
        this.weaponSlots = new byte[6];
        this.equipSlots = new byte[6];
        this.trainingFlags = new byte[3];
    }
    
    /**
     * Returns a new, unloaded record rather than duplicating this one's fields.
     */
    public final Loadable copy() {
        return new PilotData();
    }
    
    /**
     * Fields are read in stream order and must match the data layout exactly. A truncated stream
     * throws EOFException from the next read, leaving earlier fields already set.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        // The first string in the record is read and discarded; it must still be consumed to reach
        // portrait.
        dataInputStream.readUTF();
        this.portrait = dataInputStream.readUTF();
        this.pilotKey = dataInputStream.readUTF();
        // After the three strings (each a 2-byte length followed by its bytes) come 72 fixed
        // bytes: 7 shorts (14), 7 stat bytes, 8 ints (32), and 4 + 6 + 6 + 3 array bytes.
        this.level = dataInputStream.readShort();
        dataInputStream.readFully(this.statBytes);
        this.melee = dataInputStream.readShort();
        this.range = dataInputStream.readShort();
        this.maneuver = dataInputStream.readShort();
        this.defense = dataInputStream.readShort();
        this.hit = dataInputStream.readShort();
        this.evade = dataInputStream.readShort();
        this.will = dataInputStream.readInt();
        this.experience = dataInputStream.readInt();
        this.expToNextLevel = dataInputStream.readInt();
        this.maxHp = dataInputStream.readInt();
        this.maxEn = dataInputStream.readInt();
        this.spirit = dataInputStream.readInt();
        // skillIds is filled between spirit and sp, so its 4 bytes sit between the int fields.
        dataInputStream.readFully(this.skillIds);
        this.sp = dataInputStream.readInt();
        dataInputStream.readFully(this.weaponSlots);
        dataInputStream.readFully(this.equipSlots);
        this.cost = dataInputStream.readInt();
        dataInputStream.readFully(this.trainingFlags);
    }
    
    static {
        SKILL_MASKS = new int[] { 256, 8, 0, 1024, 2, 32, 512, 16, 1024, 128, 64, 0, 4, 0, 1, 0, 1024 };
        SKILL_NAMES = new String[] { "Accel", "Alert", "Bless", "Enable", "Focus", "Gain", "Guard", "Luck", "Mercy", "Snipe", "Soul", "Spirit", "Strike", "Trust", "Valor", "Vigor", "Zeal" };
        SKILL_TEXTS = new String[] { "T\u0103ng 3 \u00f4 cho 1 l\u1ea7n di chuy\u1ec3n", "100% kh\u1ea3 n\u0103ng tr\u00e1nh \u0111\u00f2n k\u1ebf ti\u1ebfp", "G\u1ea5p \u0111\u00f4i s\u1ed1 ti\u1ec1n nh\u1eadn \u0111\u01b0\u1ee3c cho \u0111\u1ed3ng \u0111\u1ed9i", "Th\u00eam 1 l\u1ea7n di chuy\u1ec3n cho \u0111\u1ed3ng \u0111\u1ed9i", "T\u0103ng 30% \u0111\u1ed9 ch\u00ednh x\u00e1c v\u00e0 kh\u1ea3 n\u0103ng tr\u00e1nh \u0111\u00f2n trong m\u1ed9t l\u01b0\u1ee3t", "T\u0103ng g\u1ea5p \u0111\u00f4i EXP nh\u1eadn \u0111\u01b0\u1ee3c", "Th\u01b0\u01a1ng t\u1ed5n gi\u1ea3m xu\u1ed1ng c\u00f2n 25%", "G\u1ea5p \u0111\u00f4i s\u1ed1 ti\u1ec1n nh\u1eadn \u0111\u01b0\u1ee3c", "Gi\u1eef l\u1ea1i 10HP cho \u0111\u1ed1i th\u1ee7 trong tr\u01b0\u1eddng h\u1ee3p ti\u00eau di\u1ec7t \u0111\u01b0\u1ee3c", "+2 \u00f4 t\u1ea7m xa cho \u0111\u00f2n b\u1eafn k\u1ebf ti\u1ebfp", "G\u1ea5p 2.5 l\u1ea7n s\u00e1t th\u01b0\u01a1ng \u1edf \u0111\u00f2n k\u1ebf ti\u1ebfp", "+10 tinh th\u1ea7n", "100% kh\u1ea3 n\u0103ng ch\u00ednh x\u00e1c \u1edf \u0111\u00f2n k\u1ebf ti\u1ebfp", "H\u1ed3i 2000HP cho \u0111\u1ed3ng \u0111\u1ed9i", "G\u1ea5p \u0111\u00f4i s\u00e1t th\u01b0\u01a1ng \u1edf \u0111\u00f2n k\u1ebf ti\u1ebfp", "H\u1ed3i 30% HP", "Th\u00eam 1 l\u1ea7n h\u00e0nh \u0111\u1ed9ng" };
        PSKILL_NAMES = new String[] { "Ph\u00f2ng th\u1ee7", "Tr\u1ee3 th\u1ee7 lv1", "Tr\u1ee3 th\u1ee7 lv2", "Tr\u1ee3 th\u1ee7 lv3", "Tr\u1ee3 th\u1ee7 lv4", "Th\u00fa t\u00ednh", "Th\u1ee9c t\u1ec9nh", "X\u1ea1 th\u1ee7", "Cu\u1ed3ng n\u1ed9", "K\u0129 s\u01b0", "B\u1eafn t\u1ec9a" };
        final String[] array = new String[1];
        array[0] = "/img/pilot/vincent/avatar.png";
    }
}
