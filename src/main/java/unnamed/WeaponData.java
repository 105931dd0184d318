package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class WeaponData implements Loadable {

    public String title;
    public String mapPath;
    public String musicPath;
    public String scriptPath;
    public int flags;
    public byte minRange;
    public byte maxRange;
    public byte hitBonus;
    public byte critBonus;
    public byte spawnX;
    public byte spawnY;
    public byte gravity;
    public byte lightLevel;
    public byte maxAmmo;
    public short timeLimit;
    public short scrollSpeed;
    public short weight;
    public byte[] signature = new byte[4];
    public byte endFlag;

    /**
     * Returns an empty header; only load fills it.
     */
    public final Loadable copy() {
        return new WeaponData();
    }

    /**
     * The read order must match the file: four UTF strings, an int, nine bytes, three shorts, four
     * signature bytes, then the end byte. The three paths are resolved against Database.name.
     */
    public final void load(DataInputStream input) throws IOException {
        this.title = input.readUTF();
        this.mapPath = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        this.musicPath = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        this.scriptPath = GameUtil.relativePath(Database.name, input.readUTF(), '/', Database.marker);
        this.flags = input.readInt();
        // These are signed bytes, so stored values above 127 come back negative.
        this.minRange = input.readByte();
        this.maxRange = input.readByte();
        this.hitBonus = input.readByte();
        this.critBonus = input.readByte();
        this.spawnX = input.readByte();
        this.spawnY = input.readByte();
        this.gravity = input.readByte();
        this.lightLevel = input.readByte();
        this.maxAmmo = input.readByte();
        this.timeLimit = input.readShort();
        this.scrollSpeed = input.readShort();
        this.weight = input.readShort();
        input.readFully(this.signature);
        this.endFlag = input.readByte();
    }
}
