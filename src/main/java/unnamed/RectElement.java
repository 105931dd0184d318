package unnamed;

/**
 * Node that sets the clip to the stored rectangle through {@link GameHost#setClip} when
 * painted; ClippedView puts the clip back with it.
 */
final class RectElement extends Node {



    //
    // Members.
    //

    /**
     * The rectangle: x, y, width and height.
     */
    private short x;
    private short y;
    private short width;
    private short height;



    //
    // Node.
    //

    /**
     * @param container unused
     */
    public RectElement(ClippedView container) { }



    /**
     * Fills the stored rectangle.
     */
    public void paint(GameHost renderer) {

        // Painting uses the stored coordinates as they are. The getters below report zero offset
        // and size.
        renderer.setClip(x, y, width, height);

    }



    /**
     * Always zero.
     *
     * @see #paint
     */
    public short getOffsetX() { return 0; }
    public short getOffsetY() { return 0; }
    public short getWidth() { return 0; }
    public short getHeight() { return 0; }



    //
    // Static mutators.
    //

    /**
     * Sets the rectangle.
     */
    static void setBounds(RectElement rect
            , int x, int y, int width, int height) {

        // Ints are narrowed to short, so values outside -32768..32767 wrap. For example, 40000
        // becomes -25536.
        rect.x = (short) x;
        rect.y = (short) y;
        rect.width = (short) width;
        rect.height = (short) height;

    }



} // RectElement
