/*
 * Applies timeline events to a ScenarioLoader's scene. setup supplies the world and a mirror flag,
 * and acceptsTag claims tags 0 to 7. handleEvent casts each event to the record type of its tag,
 * then moves, shows, reparents or regroups world objects and layout groups. advance lays out every
 * entry again. setup must run first, because every other call reads world.
 */
package unnamed;

public final class EventProcessor implements TimelineListener {

    private ScenarioLoader world;
    /**
     * When true, tag 7 negates each group's x offset.
     */
    private boolean mirrored;

    public EventProcessor(){

    }

    /**
     * Must run before handleEvent and advance, which both read world.
     */
    public final void setup(ScenarioLoader world, boolean mirrored){
        this.world = world;
        this.mirrored = mirrored;
    }

    /**
     * Claims exactly the tags that handleEvent has cases for.
     */
    public final boolean acceptsTag(int code){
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
     * Returns the event's value for tag 3, and 0 for every other tag, including unknown ones.
     */
    public final int handleEvent(StreamRecord event){
        switch (event.getTag()) {
            case 0:
                {
                    MoveRecord move = (MoveRecord) event;
                    ShortValue value;
                    // label names both the object and its optional ShortValue in the extras.
                    Node obj = world.getObject(move.label);
                    // With a stored ShortValue, x moves by the difference between the last and the
                    // new x, and the new x is stored. offsetX 50, stored 10 and xPos 14 give 46. y
                    // is always absolute.
                    if ((value = (ShortValue)world.getExtras().get(move.label)) != null) {
                        obj.setOffset(
                            obj.offsetX + value.value - move.xPos,
                            move.yPos
                        );
                        value.value = move.xPos;
                    } else {
                        obj.setOffset(move.xPos, move.yPos);
                    }
                    break;
                }

            case 1:
                {
                    NamedByteRecord visibility = (NamedByteRecord) event;
                    Node obj = world.getObject(visibility.text);
                    // Bit 0 of flag drives visible and bit 1 drives enabled: flag 2 hides the node
                    // but leaves it enabled.
                    obj.visible = (visibility.flag & 1) != 0;
                    obj.enabled = (visibility.flag & 2) != 0;
                    break;
                }

            case 2:
                {
                    StringPair pair = (StringPair) event;
                    Node child = world.getObject(pair.first);
                    // The child is detached first; with a null second it stays detached.
                    child.unlink();
                    if (pair.second != null) {
                        world.getObject(pair.second).addChild(child);
                     }
                    break;
                }

            case 3:
                {
                    // Returns before the final 0, handing the record's int to the caller.
                    return ((IntValue) event).value;
                }

            case 4:
                {
                    StringRecord cmd = (StringRecord) event;
                    world.addEntry(cmd.text);
                    break;
                }

            case 5:
                {
                    SavedEntry entry = (SavedEntry) event;
                    LayoutGroup group = world.getEntry(entry.text);
                    // kind 0 adds a box for title; any other kind removes title from the group.
                    if (entry.kind == 0) {
                       ViewBox box = new ViewBox();
                        // Titles found in the extras get the mirrored x handling.
                        boolean mirroredNode = world.getExtras().indexOf(entry.title) != -1;
                        box.node = world.getObject(entry.title);
                        box.mode = entry.level;
                        if (mirroredNode) {
                            // Bounds are packed as 16-bit fields in a long
                            long bounds = box.node.getBounds();
                            // left is the top 16 bits and right is the third 16-bit field counting
                            // from the top, each read as a signed short.
                            short left = (short)(bounds >> 48 & 0xffffL);
                            short right = (short)(bounds >> 16 & 0xffffL);
                            // left 8 and right 10 give offsetX -26.
                            box.offsetX = (short)(0 - right - (left << 1));
                        }
                        group.put(box, entry.title);
                    } else {
                        group.remove(entry.title);
                    }
                    break;
                }

            case 6:
                {
                    OffsetRecord offset = (OffsetRecord) event;
                    LayoutGroup group = world.getEntry(offset.group);
                    ViewBox box = group.get(offset.node);
                    boolean mirroredNode =
                        world.getExtras().indexOf(offset.node) != -1;
                    if (mirroredNode) {
                        // Moves lastX to x while keeping lastX + offsetX unchanged.
                        box.offsetX += box.lastX - offset.x;
                        box.lastX = offset.x;
                    } else {
                        // Unmirrored nodes take x as absolute and leave lastX untouched.
                        box.offsetX = offset.x;
                    }
                    // y and z are absolute in both branches.
                    box.offsetY = offset.y;
                    box.offsetZ = offset.z;
                    // Called only after all three offsets are set.
                    group.updateLayout();
                    break;
                }

            case 7:
                {
                    NamedPosition pos = (NamedPosition) event;
                    LayoutGroup group = world.getEntry(pos.label);
                    if (mirrored) {
                        // The record itself is negated, not a copy.
                        pos.tileX = (short) -pos.tileX;
                    }
                    group.offsetX = pos.tileX;
                    group.offsetY = pos.tileY;
                    group.offsetZ = pos.tileZ;
                    group.updateLayout();
                    break;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * instance is ignored; every entry is laid out again.
     */
    public final void advance(int instance){
        world.relayoutEntries();
    }
}
