/*
 * Shows a cursor effect for a unit. onEnter resets the effect, then paint lets a short hover
 * animation play once. When it stops, paint swaps to a looping arrow plus a dot and a text box
 * that blink. The four children are built from images and text at fixed offsets, and the node
 * itself reports a zero size.
 */
package unnamed;

import java.io.IOException;

public final class CursorMenu extends Node {

    private PingPongSprite cursorArrow;
    private PingPongSprite hoverCursor;
    private DelegatingCell dotCursor;
    private WrappedText selectionBox;
    private int blinkTimer;
    private boolean blinkOn;
    /**
     * 0 while the hover animation plays, 1 once blinking has begun.
     */
    private byte phase;

    public CursorMenu() {
        try {
            TextEntity image = org.calridor.shop.ShopGlobals.renderer.openPath("/img/other/dy_cursor.png", null);
            cursorArrow = new PingPongSprite(org.calridor.shop.ShopGlobals.renderer.createImageSet(image, 27, 27, null));
            image = org.calridor.shop.ShopGlobals.renderer.openPath("/img/other/dy_cursor1.png", null);
            hoverCursor = new PingPongSprite(org.calridor.shop.ShopGlobals.renderer.createImageSet(image, 58, 18, null));
            dotCursor = new DelegatingCell(org.calridor.shop.ShopGlobals.renderer.loadImage("/img/other/dy_cursor2.png", null));
        } catch (IOException ioexception) { }
        selectionBox = new WrappedText();
        cursorArrow.setOffset(-6, -5);
        hoverCursor.setOffset(-21, -1);
        dotCursor.setOffset(11, -4);
        selectionBox.setOffset(22, -19);
        addChild(cursorArrow);
        addChild(hoverCursor);
        addChild(dotCursor);
        addChild(selectionBox);
    }

    public final void onEnter(Unit unit) {
        cursorArrow.setPosition(0);
        // Flags 1 loop frames 0 to 8 at 60 ms each, with no stop. The arrow stays hidden until
        // phase 1.
        cursorArrow.setPlayMode(1, 0, 8, 60, -1);
        cursorArrow.visible = false;
        hoverCursor.setPosition(0);
        // Flags 5 play forward over frames 0 to 4 at 40 ms each and stop after 4 frames, and that
        // stop ends phase 0. setPosition(0) must come first because the stop frame is computed
        // from the current position.
        hoverCursor.setPlayMode(5, 0, 4, 40, 4);
        hoverCursor.visible = true;
        // The box text is the description of the unit's active form.
        selectionBox.configure(org.calridor.shop.ShopGlobals.normalFont, unit.forms[unit.activeIndex].description, org.calridor.shop.ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
        selectionBox.visible = false;
        dotCursor.visible = false;
        phase = 0;
    }

    public final void paint(GameHost host) {
        if (phase == 0) {
            if (!hoverCursor.isPlaying()) {
                hoverCursor.visible = false;
                cursorArrow.visible = true;
                dotCursor.visible = true;
                selectionBox.visible = true;
                blinkOn = true;
                // A visible period lasts 5242 units of delta and a hidden one lasts 2621, half as
                // long.
                blinkTimer = 5242;
                phase = 1;
            }
        } else {
            // Only the box and the dot blink. The arrow keeps animating throughout.
            int delta = host.getPosition().delta;
            blinkTimer -= delta;
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkOn ? 5242 : 2621;
                selectionBox.visible = blinkOn;
                dotCursor.visible = blinkOn;
            }
        }
    }

    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return 0;
    }

    public final short getWidth() {
        return 0;
    }

    public final short getHeight() {
        return 0;
    }
}
