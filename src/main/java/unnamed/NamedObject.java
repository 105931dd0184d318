package unnamed;

/**
 * Wrapper around a string, with an extra int and an event type.
 */
final class NamedObject extends GameEvent {



    //
    // Members.
    //

    String name;

    int param;

    /**
     * Event type.
     */
    private byte kind;



    //
    // Constructor.
    //

    /**
     * Builds a new named subject with the specified name and event
     * type.
     *
     */
    NamedObject(Object sender, String name, int param, byte kind) {

        super(sender);

        this.name = name;
        this.param = param;

        // The caller sets the type for each instance, for example 0x59 in MilitaryBaseStage.
        this.kind = kind;

    }



    //
    // GameEvent.
    //

    /**
     * Tagger.
     */
    final byte getType() {

        return kind;

    }



} // NamedObject
