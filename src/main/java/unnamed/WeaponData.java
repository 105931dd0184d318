/*
 * Holds one weapon's stats as public fields that load fills from a binary stream. copy returns a
 * new empty instance, so a loader can make one object per record and fill it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class WeaponData implements Loadable {

    public String title;
    public String attackScript;
    public String hitScript;
    public String missScript;
    public int power;
    public byte minRange;
    public byte maxRange;
    public byte hitBonus;
    public byte critBonus;
    public byte attackType;
    public byte spawnY;
    public byte stationary;
    public byte targetFlags;
    public byte maxAmmo;
    public short minMorale;
    public short energyCost;
    public short weight;
    /**
     * Always four entries. readFully reads exactly four bytes into it and throws EOFException if
     * the stream ends first.
     */
    public byte[] terrainRanks = new byte[4];
    public byte effect;

    /**
     * Returns a blank object rather than a copy of this one; load then fills its fields.
     */
    public final Loadable copy() {
        return new WeaponData();
    }

    /**
     * The read order must match the file: four UTF strings, an int, nine bytes, three shorts, four
     * terrain rank bytes, then the effect byte. The three paths are resolved against Database.name.
     */
    public final void load(DataInputStream input) throws IOException {
        this.title = input.readUTF();
        this.attackScript = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        this.hitScript = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        this.missScript = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        // readInt takes four big-endian bytes, so power can hold values beyond the range of the
        // byte and short fields.
        this.power = input.readInt();
        this.minRange = input.readByte();
        this.maxRange = input.readByte();
        this.hitBonus = input.readByte();
        this.critBonus = input.readByte();
        this.attackType = input.readByte();
        this.spawnY = input.readByte();
        this.stationary = input.readByte();
        this.targetFlags = input.readByte();
        this.maxAmmo = input.readByte();
        this.minMorale = input.readShort();
        this.energyCost = input.readShort();
        this.weight = input.readShort();
        input.readFully(this.terrainRanks);
        this.effect = input.readByte();
    }
}
