package unnamed;

public final class EventProcessor implements MapCallback {

    private ScenarioLoader world;
    private boolean mirrored;

    public EventProcessor(){

    }

    public final void setup(ScenarioLoader world, boolean mirrored){
        this.world = world;
        this.mirrored = mirrored;
    }

    /**
     * Accepts exactly the tags handleEvent handles, 0 to 7.
     */
    public final boolean canEnter(int code){
        switch(code){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * The tag decides the cast, so each tag must arrive with its matching record type. Only tag 3
     * returns the event's value; the others return 0.
     */
    public final int handleEvent(StreamRecord event){
        switch (event.getTag()) {
            case 0:
                {
                    LabelRecord2 animation = (LabelRecord2) event;
                    ShortValue value;
                    Node obj = world.getObject(animation.label);
                    // With a stored ShortValue, x moves by the difference between the last and the
                    // new x, and the new x is stored. offsetX 50, stored 10 and xPos 14 give 46. y
                    // is always absolute.
                    if ((value = (ShortValue)world.getExtras().get(animation.label)) != null) {
                        obj.setOffset(
                            obj.offsetX + value.value - animation.xPos,
                            animation.yPos
                        );
                        value.value = animation.xPos;
                    } else {
                        obj.setOffset(animation.xPos, animation.yPos);
                    }
                    break;
                }

            case 1:
                {
                    NamedByteRecord b4 = (NamedByteRecord) event;
                    Node obj = world.getObject(b4.text);
                    // Bit 1 sets visibility and bit 2 sets enabled.
                    obj.visible = (b4.flag & 1) != 0;
                    obj.enabled = (b4.flag & 2) != 0;
                    break;
                }

            case 2:
                {
                    StringPair pair = (StringPair) event;
                    Node dock = world.getObject(pair.first);
                    dock.unlink();
                    // A null second leaves the node detached.
                    if (pair.second != null) {
                        world.getObject(pair.second).addChild(dock);
                     }
                    break;
                }

            case 3:
                {
                    return ((IntValue) event).value;
                }

            case 4:
                {
                    StringRecord cmd = (StringRecord) event;
                    world.hasEntry(cmd.text);
                    break;
                }

            case 5:
                {
                    SavedEntry obj = (SavedEntry) event;
                    LayoutGroup grp = world.getEntry(obj.text);
                    // Kind 0 adds or replaces the box under title; any other kind removes it.
                    if (obj.kind == ((byte) 0)) {
                       ViewBox bitmaps = new ViewBox();
                        boolean showBoss = world.getExtras().indexOf(obj.title) != -1;
                        bitmaps.node = world.getObject(obj.title);
                        bitmaps.mode = obj.level;
                        if (showBoss) {
                            Node n1 = bitmaps.node;
                            // Bounds are packed as 16-bit fields in a long
                            long bounds = n1.getBounds();
                            short tileHeight = (short)((int)(bounds >> 48 & 0xffffL));
                            short n2 = (short)((int)(bounds >> 16 & 0xffffL));
                            // tileHeight 8 and n2 10 give startY -26.
                            bitmaps.startY = (short)(0 - n2 - (tileHeight << 1));
                        }
                        grp.put(bitmaps, obj.title);
                    } else {
                        grp.remove(obj.title);
                    }
                    break;
                }

            case 6:
                {
                    StringPairRecord obj = (StringPairRecord) event;
                    LayoutGroup grp = world.getEntry(obj.label);
                    ViewBox ci = grp.get(obj.name);
                    boolean useGenericHealAnimation =
                        world.getExtras().indexOf(obj.name) != -1;
                    if (useGenericHealAnimation) {
                        // Moves startX to left while keeping startX + startY unchanged.
                        ci.startY += ci.startX - obj.left;
                        ci.startX = obj.left;
                    } else {
                        ci.startY = obj.left;
                    }
                    ci.endX = obj.top;
                    ci.endY = obj.extra;
                    grp.updateLayout();
                    break;
                }

            case 7:
                {
                    NamedPosition pos = (NamedPosition) event;
                    LayoutGroup grp = world.getEntry(pos.label);
                    if (mirrored) {
                        // This negates the event's own field, so handling the same event twice
                        // restores the sign.
                        pos.tileX = (short) -pos.tileX;
                    }
                    grp.offsetX = pos.tileX;
                    grp.offsetY = pos.tileY;
                    grp.offsetZ = pos.tileZ;
                    grp.updateLayout();
                    break;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * instance is ignored; every entry is cleared.
     */
    public final void select(int instance){
        world.clearEntries();
    }
}
