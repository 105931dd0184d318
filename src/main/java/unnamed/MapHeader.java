package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapHeader implements Loadable {

    public String title;
    public String mapPath;
    public String musicPath;
    public String scriptPath;
    public int flags;
    public byte widthTiles;
    public byte heightTiles;
    public byte tileSize;
    public byte layerCount;
    public byte spawnX;
    public byte spawnY;
    public byte gravity;
    public byte lightLevel;
    public byte weather;
    public short timeLimit;
    public short scrollSpeed;
    public short checksum;
    public byte[] signature = new byte[4];
    public byte endFlag;

    /**
     * Returns an empty header; only load fills it.
     */
    public final Loadable copy() {
        return new MapHeader();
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
        this.widthTiles = input.readByte();
        this.heightTiles = input.readByte();
        this.tileSize = input.readByte();
        this.layerCount = input.readByte();
        this.spawnX = input.readByte();
        this.spawnY = input.readByte();
        this.gravity = input.readByte();
        this.lightLevel = input.readByte();
        this.weather = input.readByte();
        this.timeLimit = input.readShort();
        this.scrollSpeed = input.readShort();
        this.checksum = input.readShort();
        input.readFully(this.signature);
        this.endFlag = input.readByte();
    }
}
