package unnamed;

/**
 * Wrapper around an array of shorts, with an extra int.
 *
 * Has event type 0x50.
 */
final class ShapeObject extends GameEvent {



    //
    // Members.
    //

    short[] points;

    int count;



    //
    // Constructor.
    //

    /**
     * Builds an object of type 0x50 with the specified data.
     */
    ShapeObject(Object sender, short[] points, int count) {

        super(sender);

        // The array is kept by reference, so the caller's later changes show through. count is not
        // checked against points.length.
        this.points = points;
        this.count = count;

    }



    //
    // GameEvent.
    //

    /**
     * Tagger.
     */
    final byte getType() {

        return (byte) 0x50;

    }



} // ShapeObject
