/*
 * Loads a scene file into a tree of Nodes and keeps the named nodes in a table for lookup. load
 * reads three sections from one stream in order: resource records into pool, the node name list,
 * then the tree; objectReader is bound to pool before any node is read so nodes can refer to the
 * loaded resources. get, keys and remap work on the name table afterwards, and the root is reached
 * only through the name "root".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {
    private int[] ids;
    private String[] names;
    private KeyedList table;
    private RecordRegistry pool;
    private Node root;

    public SceneLoader() {
        super();
        this.table = new KeyedList();
        this.pool = new RecordRegistry();
    }

    /**
     * Builds a new table where each key found in from is renamed to the to entry at the same
     * index, first match winning; a null target drops the entry and unmatched keys are kept, so to
     * must be at least as long as from.
     */
    public void remap(String[] from, String[] to) {
        KeyedList remapped = new KeyedList();
        ListCursor keys = this.table.keyCursor();
        ListCursor values = this.table.valueCursor();
        int remaining = this.table.size();
        while(remaining != 0) {
            String key = (String)keys.value();
            for(int i = 0; i != from.length; ++i) {
                if(key.equals(from[i])) {
                    key = to[i];
                    break;
                }
            }

            if(key != null) {
                remapped.add(values.value(), key);
            }

            keys.moveNext();
            values.moveNext();
            --remaining;
        }

        this.table = remapped;
    }

    public Node get(String name) {
        // The root is kept outside the table, so only this name reaches it.
        if(name.equals("root")) {
            return this.root;
        }

        return ((Node)this.table.get(name));
    }

    public String[] keys() {
        int size = this.table.size();
        if(size == 0) {
            // An empty table gives null, not an empty array.
            return null;
        }

        String[] result = new String[size];
        ListCursor cursor = this.table.keyCursor();
        for(int i = 0; i != size; ++i) {
            result[i] = (String)cursor.value();
            cursor.moveNext();
        }

        return result;
    }

    public boolean load(InputStream inputStream, ChunkReader chunkReader, ObjectReader objectReader) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Both readers consume the same underlying stream, so the name list must begin right where
        // the resource section ends.
        this.pool.load(inputStream, chunkReader);
        objectReader.bind(this.pool);
        this.readStrings(dataInputStream);
        this.readTree(dataInputStream, objectReader);
        return true;
    }

    // Reads the strings
    private void readStrings(DataInputStream stream) throws IOException {
        // ids are node indexes paired by position with names and must be ascending, since readTree
        // matches them in one pass; an id out of order leaves it and every later name
        // unregistered.
        int count = stream.readInt();
        this.ids = new int[count];
        for(int i = 0; i != count; ++i) {
            this.ids[i] = stream.readInt();
        }

        this.names = new String[count];
        for(int i = 0; i != count; ++i) {
            this.names[i] = stream.readUTF();
        }
    }

    // Reads the tree: each 1 bit pushes a new child node, each 0 bit pops the current node
    private void readTree(DataInputStream stream, ObjectReader reader) throws IOException {
        this.root = new EmptyWidget();
        this.table.clear();
        // The count includes the root, so 1 means a scene holding only the root.
        int count = stream.readInt();
        if(count == 1) {
            return;
        }

        // Each non-root node takes one push bit and one pop bit, plus a final pop for the root:
        // count 3 gives 5 bits in one byte.
        int bitCount = (count - 1 << 1) + 1;
        // The bits of the node state table
        byte[] bits;
        if((bitCount & 7) == 0) {
            bits = new byte[bitCount >> 3];
        }
        else {
            bits = new byte[(bitCount >> 3) + 1];
        }
        // Eight bits to a byte: this reads the node state table as a byte array (not bit by bit)
        stream.readFully(bits);

        int byteIndex = 0;
        int currentBits = 0;
        int nameIndex = 0;
        int nodeIndex = 0;
        // The deepest the stack gets, root included.
        short stackSize = (short)stream.readUnsignedShort();
        byte bitsLeft = 0;
        Node[] stack = new Node[stackSize];
        int top = 0;
        stack[0] = this.root;
        while(top != -1) {
            // Bits are taken from the top of each byte: bit 7 is tested, then the value is shifted
            // left.
            if(bitsLeft == 0) {
                bitsLeft = 8;
                currentBits = bits[byteIndex++];
            }

            if((currentBits & 0x80) == 0) {
                // Popping the root makes top -1 and ends the loop.
                stack[top--] = null;
            }
            else {
                byte type = stream.readByte();
                ++top;
                stack[top] = reader.read(stream, type);
                // A container parent receives the child through its getChild() node rather than
                // directly.
                if(!(stack[top - 1] instanceof NodeContainer)) {
                    stack[top - 1].addChild(stack[top]);
                }
                else {
                    ((NodeContainer)stack[top - 1]).getChild().addChild(stack[top]);
                }

                // nodeIndex counts non-root nodes in reading order from 0, e.g. bits 1 0 0 read
                // node 0 as the root's child, pop it, then pop the root.
                if(nameIndex < this.ids.length && nodeIndex == this.ids[nameIndex]) {
                    this.table.add(stack[top], this.names[nameIndex]);
                    ++nameIndex;
                }

                ++nodeIndex;
            }

            currentBits <<= 1;
            --bitsLeft;
        }
    }
}
