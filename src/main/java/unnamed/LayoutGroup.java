/*
 * Keeps named ViewBox entries and, in updateLayout, places each box's node relative to the group's
 * offsets. Mode bit 1 makes x follow the group, bit 2 y, and bit 4 a z that is added into the
 * node's y.
 */
package unnamed;

public final class LayoutGroup {
    public short offsetX;
    public short offsetY;
    public short offsetZ;
    private KeyedList children;

    public LayoutGroup() {
        super();
        this.children = new KeyedList();
    }

    public void put(ViewBox box, String name) {
        this.children.add(box, name);
    }

    public void remove(String name) {
        this.children.remove(name);
    }

    public ViewBox get(String name) {
        return ((ViewBox)this.children.get(name));
    }

    final void updateLayout() {
        ListCursor cursor = this.children.valueCursor();
        int remaining = this.children.size();
        while(remaining != 0) {
            ViewBox box = ((ViewBox)cursor.value());
            Node node = box.node;
            int z = 0;
            // Example: mode 6, group offsets (10, 20, 5) and box offsets (1, 2, 3) give x 0, y 22
            // and z 8, so the node goes to (0, 30).
            int x = (box.mode & 1) != 0 ? this.offsetX + box.offsetX : 0;
            int y = (box.mode & 2) != 0 ? this.offsetY + box.offsetY : 0;
            if((box.mode & 4) != 0) {
                z = this.offsetZ + box.offsetZ;
            }

            node.setOffset(((short)x), ((short)(y + z)));
            cursor.moveNext();
            --remaining;
        }
    }
}
