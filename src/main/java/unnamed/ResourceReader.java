/*
 * Parses and resolves four kinds of resource record for a scene file: image files, images cut from
 * them, fonts and sounds. readBody reads a record's fields from the stream by type, and convert
 * turns a record into an entity, first looking in cache by name and kind so entities given to
 * cacheResult are reused instead of read again. Paths in records are resolved against basePath.
 * Images from type-1 records are appended to strings in conversion order, and type-2 records refer
 * to them by that index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Resource reader
public final class ResourceReader extends ChunkReader {
    private GameHost fileSystem;
    private SoundFactory sounds;
    private ResourceSource resources;
    private String basePath;
    private ChainList strings;
    private RecordRegistry cache;

    public ResourceReader(GameHost fileSystem, SoundFactory sounds, ResourceSource resources, String basePath) {
        super();
        this.fileSystem = fileSystem;
        this.sounds = sounds;
        this.resources = resources;
        this.basePath = basePath;
        this.strings = new ChainList();
        this.cache = new RecordRegistry();
    }

    public boolean accepts(byte type) {
        // Only types 1 to 4 are handled; readBody and convert return null for any other type.
        return (type == 1) || (type == 2) || (type == 3) || (type == 4);
    }

    public NamedEntity convert(Typed record) throws IOException {
        switch(record.getKind()) {
            case 1: {
                ImageFileRecord line = ((ImageFileRecord)record);
                // Cached or newly opened, the image is appended to strings so its position matches
                // the owner index that later type-2 records carry.
                NamedEntity entity = this.cache.findByName(line.label, 1);
                if(entity == null) {
                    entity = this.fileSystem.openPath(line.path, line.label);
                }

                this.strings.addLast(entity);
                return entity;
            }
            case 2: {
                SpawnData spawn = ((SpawnData)record);
                NamedEntity entity = this.cache.findByName(spawn.label, 2);
                if(entity == null) {
                    // Built from the owner image with the cell, size, amount and kind fields read
                    // in readBody.
                    entity = this.fileSystem.createImage(spawn.owner, spawn.cellX, spawn.cellY, spawn.sizeW, spawn.sizeH, spawn.amount, spawn.kind, spawn.label);
                }

                return entity;
            }
            case 3: {
                LabelRecord labelRecord = ((LabelRecord)record);
                NamedEntity entity = this.cache.findByName(labelRecord.value, 3);
                if(entity == null) {
                    // Reads a font from the stream at key, named by value.
                    entity = new BitmapFont(this.resources.open(labelRecord.key, ((byte)-1)), labelRecord.value);
                }

                return entity;
            }
            case 4: {
                NoteRecord noteRecord = ((NoteRecord)record);
                NamedEntity entity = this.cache.findByName(noteRecord.value, 4);
                if(entity == null) {
                    // Read through the SoundFactory with the argument 0 and the record's name,
                    // while MidiPlayer passes 1 and no name.
                    entity = this.sounds.read(this.resources.open(noteRecord.key, ((byte)-1)), ((byte)0), noteRecord.value);
                }

                return entity;
            }
            default: {
                return null;
            }
        }
    }

    public Typed readBody(DataInputStream stream, int type) throws IOException {
        switch(type) {
            case 1: {
                ImageFileRecord line = new ImageFileRecord();
                // The stored path uses '/' and is rewritten against basePath with the resource
                // source's separator.
                line.path = GameUtil.relativePath(this.basePath, stream.readUTF(), '/', this.resources.getSeparator());
                line.label = stream.readUTF();
                return line;
            }
            case 2: {
                SpawnData spawn = new SpawnData();
                // Stream order: int amount, four shorts for cellX, cellY, sizeW and sizeH, an
                // unsigned short owner index, a byte kind, then a UTF label.
                spawn.amount = stream.readInt();
                spawn.cellX = stream.readShort();
                spawn.cellY = stream.readShort();
                spawn.sizeW = stream.readShort();
                spawn.sizeH = stream.readShort();
                int ownerIndex = stream.readUnsignedShort();
                spawn.kind = stream.readByte();
                spawn.label = stream.readUTF();
                // The owner is looked up while reading, so the type-1 record it points to must
                // already have been converted.
                spawn.owner = ((TextEntity)this.strings.get(ownerIndex));
                return spawn;
            }
            case 3: {
                LabelRecord labelRecord = new LabelRecord();
                labelRecord.key = GameUtil.relativePath(this.basePath, stream.readUTF(), '/', this.resources.getSeparator());
                labelRecord.value = stream.readUTF();
                return labelRecord;
            }
            case 4: {
                NoteRecord noteRecord = new NoteRecord();
                noteRecord.key = GameUtil.relativePath(this.basePath, stream.readUTF(), '/', this.resources.getSeparator());
                noteRecord.value = stream.readUTF();
                return noteRecord;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Entities added here are found by convert's cache lookups, as ShopScreen does with its two
     * fonts.
     */
    public void cacheResult(NamedEntity entity) {
        this.cache.add(entity);
    }
}
