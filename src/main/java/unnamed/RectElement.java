package unnamed;

/**
 * Node that fills a rectangle through {@link GameHost#fillArea} when
 * painted.
 */
final class RectElement extends Node {



    //
    // Members.
    //

    /**
     * Rectangle coordinates.
     */
    private short x1;
    private short y1;
    private short x2;
    private short y2;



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
        renderer.fillArea(x1, y1, x2, y2);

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
     * Sets the rectangle coordinates.
     */
    static void setBounds(RectElement rect
            , int x1, int y1, int x2, int y2) {

        // Ints are narrowed to short, so values outside -32768..32767 wrap. For example, 40000
        // becomes -25536.
        rect.x1 = (short) x1;
        rect.y1 = (short) y1;
        rect.x2 = (short) x2;
        rect.y2 = (short) y2;

    }



} // RectElement
