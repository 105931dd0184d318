package unnamed;

/**
 * Bit set with one bit set at construction, plus a list.
 */
public final class FlagSet {



    // Members.
    public ChainList units;

    private int allies;

    public final byte shift;



    // Constructor.

    /**
     * Builds a flag set with only the bit at {@code shift} set.
     */
    public FlagSet(byte shift) {

        // Only bit shift is set, so hasFlag is true for that one flag.
        this.allies = (1 << shift);
        this.units = new ChainList();
        this.shift = shift;

    }



    /**
     * Checks whether the specified flag bit is set.
     */
    public final boolean hasFlag(byte flag) {

        // Java takes int shift counts modulo 32, so flag 32 tests bit 0.
        return ((allies & (1 << flag)) != 0);

    }



} // FlagSet
