package unnamed;

/**
 * A side on the map: its units, and the bits of the sides it is allied with (at first only
 * itself).
 */
public final class Side {



    // Members.
    public ChainList units;

    private int allies;

    public final byte id;



    // Constructor.

    /**
     * Builds a side allied only with itself.
     */
    public Side(byte id) {

        // Only the side's own bit is set, so isAllied is true for that one side.
        this.allies = (1 << id);
        this.units = new ChainList();
        this.id = id;

    }



    /**
     * Checks whether the given side is allied with this one.
     */
    public final boolean isAllied(byte side) {

        // An int shifted by 32 is shifted by 0, so side 32 tests bit 0.
        return ((allies & (1 << side)) != 0);

    }



} // Side
