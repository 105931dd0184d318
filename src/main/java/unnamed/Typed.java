package unnamed;

/**
 * Object with a type byte.
 */
public interface Typed {



    //
    // Methods.
    //

    /**
     * Gets the type byte.
     */
    byte getKind();



} // Typed
