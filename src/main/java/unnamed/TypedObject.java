/*
 * Event that carries a BattleState and a type byte; the constructor picks the type from an index 0
 * to 5, and getType returns it.
 */
package unnamed;

public final class TypedObject extends GameEvent {



    //
    // Members.
    //

    public BattleState battle;

    /**
     * Event type.
     */
    private byte kind;



    //
    // Constructor.
    //

    /**
     *
     * @param kind index from 0 to 5 selecting the event type
     */
    public TypedObject(Object sender, BattleState battle, int kind) {

        super(sender);

        this.battle = battle;

        // An index outside 0 to 5 sets no branch, so kind keeps its default 0; for example, index
        // 3 gives type 0x5.
        if (kind == 0) {

            this.kind = 0x29;

        } else if (kind == 1) {

            this.kind = 0x2A;

        } else if (kind == 2) {

            this.kind = 0x4;

        } else if (kind == 3) {

            this.kind = 0x5;

        } else if (kind == 4) {

            this.kind = 0x14;

        } else if (kind == 5) {

            this.kind = 0x1E;

        }

    }



    //
    // GameEvent.
    //

    /**
     * Accessor.
     */
    public byte getType() {

        // The type is set only in the constructor, so it never changes afterward.
        return kind;

    }



} // TypedObject
