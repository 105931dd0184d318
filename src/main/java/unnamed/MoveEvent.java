/*
 * An event carrying a unit, a byte path and a position. posX and posY are taken from the width and
 * height arguments.
 */
package unnamed;

final class MoveEvent extends GameEvent {
    public Unit unit;
    public byte[] path;
    public short posX;
    public short posY;
    private byte type;
    public MoveEvent(Object refImg, Unit item, byte[] objects, int width, int height, boolean isPerformable) {
        super(refImg);
        // getType reports this value: 1 when performable, otherwise 40.
        type = isPerformable ? (byte) 1 : (byte) 40;
        unit = item;
        path = objects;
        posX = (short) width;
        posY = (short) height;
    }
    public final byte getType() {
        return type;
    }
}
