package unnamed;

/**
 * A side on the map: its units, and the bits of the sides it is allied with (at first only
 * itself).
 */
public final class FlagSet {



    // Members.
    public ChainList units;

    private int allies;

    public final byte shift;



    // Constructor.

    /**
     * Builds a side allied only with itself.
     */
    public FlagSet(byte shift) {

        // Only the side's own bit is set, so hasFlag is true for that one side.
        this.allies = (1 << shift);
        this.units = new ChainList();
        this.shift = shift;

    }



    /**
     * Checks whether the given side is allied with this one.
     */
    public final boolean hasFlag(byte side) {

        // An int shifted by 32 is shifted by 0, so side 32 tests bit 0.
        return ((allies & (1 << side)) != 0);

    }



} // FlagSet
