/*
 * Draws a battle bar 28 pixels high and as wide as the screen, with HP and EN readouts and gauges
 * for two combatants, and animates those readouts toward new values. showValues sets every slot at
 * once and records whether the two sides are swapped. animateValues then sets a target and a step
 * for each slot, and each paint call advances the steps, refreshes gauges and labels, and draws
 * the frame around them. Slots 0 and 1 sit on the right half and slots 2 and 3 on the left. Even
 * slots hold plain HP, and odd slots hold EN in 16.16 fixed point, so EN steps smaller than one
 * point keep their fractions.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.calridor.shop.ShopGlobals;

public final class BattleStatusPanel extends Node {

    private Tile leftCap;
    private Tile tileBottom;
    private Tile rightCap;
    private Tile tileTop;
    private WrappedText[] labels;
    private GaugeBar[] gauges;
    /** Per-gauge step added each frame; zero when the gauge is not animating. */
    private int[] steps = new int[4];
    /** Per-gauge value at which the animation stops. */
    private int[] targetValues = new int[4];
    /** Per-gauge value currently shown; odd (EN) slots are shifted left by 16. */
    private int[] displayValues = new int[4];
    /** Per-gauge maximum value; odd (EN) slots are shifted left by 16. */
    private int[] maxValues = new int[4];
    /**
     * Set by showValues. When true, the first argument group of showValues and animateValues goes
     * to the left slots 2 and 3 instead of the right ones.
     */
    private boolean mirrored;

    public BattleStatusPanel(boolean mirror) {
        gauges = new GaugeBar[4];
        labels = new WrappedText[4];
        try {
            TextEntity hpSheet = ShopGlobals.renderer.openPath("/img/other/battlehp.png", null);
            tileTop = ShopGlobals.renderer.createImage(hpSheet, 0, 56, 16, 4, 0, 0, null);
            tileBottom = ShopGlobals.renderer.createImage(hpSheet, 0, 56, 16, 4, 0, 2, null);
            leftCap = ShopGlobals.renderer.createImage(hpSheet, 0, 0, 10, 28, 0, 0, null);
            rightCap = ShopGlobals.renderer.createImage(hpSheet, 0, 0, 10, 28, 0, 1, null);

            // Half of the panel width, because getWidth returns screenWidth.
            int halfW = ShopGlobals.screenWidth >> 1;
            // Slots 0 and 1 start 45 pixels past the middle and slots 2 and 3 start at 25. Each EN
            // gauge starts 40 pixels further right and is 40 pixels narrower, so both gauges of a
            // side end at the same edge: with halfW 120, slot 0 spans 165 to 229 and slot 1 spans
            // 205 to 229.
            int[] labelX = {halfW + 45, halfW + 45, 25, 25};
            int[] labelY = {0, 11, 0, 11};
            int[] gaugeX = {halfW + 45, halfW + 85, 25, 65};
            int[] gaugeY = {13, 19, 13, 19};
            int[] gaugeW = {halfW - 56, halfW - 96, halfW - 56, halfW - 96};

            for (int i = 0; i != 4; ++i) {
                WrappedText label = new WrappedText();
                label.configure(ShopGlobals.normalFont, "", ShopGlobals.plainColors, 0, (short)0, (short)0, false);
                label.setOffset(labelX[i], labelY[i]);
                addChild(label);
                labels[i] = label;

                GaugeBar gb = new GaugeBar();
                gb.setWidthRatio((short)gaugeW[i], 1, 1);
                gb.setOffset(gaugeX[i], gaugeY[i]);
                addChild(gb);
                gauges[i] = gb;
            }

            Tile atkIcons = ShopGlobals.renderer.loadImage("/img/other/battlehp_atkdefgrd.png", null);

            WrappedText hpLeft = new WrappedText();
            hpLeft.configure(ShopGlobals.titleFont, "HP", ShopGlobals.labelColors, 0, (short)0, offsetX, false);
            hpLeft.setOffset(10, 1);
            addChild(hpLeft);

            WrappedText enLeft = new WrappedText();
            enLeft.configure(ShopGlobals.titleFont, "EN", ShopGlobals.labelColors, 0, (short)0, offsetX, false);
            enLeft.setOffset(10, 11);
            addChild(enLeft);

            DelegatingCell leftIcon = new DelegatingCell(atkIcons);
            leftIcon.setOffset(halfW - 27, 4);
            addChild(leftIcon);

            WrappedText leftCaption = new WrappedText();
            // The constructor flag only swaps the ATK/DEF captions. The value swapping uses the
            // mirrored field, which only showValues sets.
            leftCaption.configure(ShopGlobals.normalFont, mirror ? "ATK" : "DEF", ShopGlobals.plainColors, 48, (short)22, (short)20, false);
            leftCaption.setOffset(halfW - 27, 2);
            addChild(leftCaption);

            DelegatingCell centreMark = new DelegatingCell(ShopGlobals.renderer.createImage(hpSheet, 0, 28, 16, 28, 0, 0, null));
            centreMark.setOffset((halfW - 27) + 20, 0);
            addChild(centreMark);

            DelegatingCell rightIcon = new DelegatingCell(atkIcons);
            rightIcon.setOffset((halfW - 27) + 33, 4);
            addChild(rightIcon);

            WrappedText rightCaption = new WrappedText();
            rightCaption.configure(ShopGlobals.normalFont, mirror ? "DEF" : "ATK", ShopGlobals.plainColors, 48, (short)22, (short)20, false);
            rightCaption.setOffset((halfW - 27) + 33, 2);
            addChild(rightCaption);

            WrappedText hpRight = new WrappedText();
            hpRight.configure(ShopGlobals.titleFont, "HP", ShopGlobals.labelColors, 0, (short)0, offsetX, false);
            hpRight.setOffset((halfW - 27) + 57, 1);
            addChild(hpRight);

            WrappedText enRight = new WrappedText();
            enRight.configure(ShopGlobals.titleFont, "EN", ShopGlobals.labelColors, 0, (short)0, offsetX, false);
            enRight.setOffset((halfW - 27) + 57, 11);
            addChild(enRight);
        } catch (IOException ex) {
        }
    }

    /**
     * Starts an animation from the values now shown toward new ones. It uses the mirrored flag
     * from the last showValues call, so call showValues first. EN arguments are shifted into the
     * 16.16 form of slots 1 and 3, and HP arguments stay plain.
     */
    public final void animateValues(int hp, int en, int otherHp, int otherEn) {
        int rightHp;
        int rightEn;
        int leftHp;
        int leftEn;
        if (mirrored) {
            rightHp = otherHp;
            rightEn = otherEn;
            leftHp = hp;
            leftEn = en;
        } else {
            rightHp = hp;
            rightEn = en;
            leftHp = otherHp;
            leftEn = otherEn;
        }

        // In a mirrored call the first HP and EN arguments land in slots 2 and 3, matching the
        // swap that showValues made for the same flag.
        int[] targets = {rightHp, rightEn << 16, leftHp, leftEn << 16};
        // Example: slot 0 showing 100 with a new HP of 40 gets step -30 and target 40. Slot 1
        // moving EN from 10 to 11 has a difference of 65536 and gets a step of 32768, half a
        // point, which the fixed form keeps.
        for (int i = 0; i != 4; ++i) {
            // The step is recomputed from the value now shown, so retargeting in mid-animation
            // continues from the current gauge position. The divisor 2 << 16 is 2.0 in 16.16 form.
            // Half of a plain HP rise of one rounds down to zero, so that rise is the step itself.
            if ((steps[i] = GameUtil.divideFixed(targets[i] - displayValues[i], 2 << 16)) == 0) {
                steps[i] = targets[i] - displayValues[i];
            }
            targetValues[i] = targets[i];
        }
    }

    public final void showValues(int hp, int maxHp, int en, int maxEn, int otherHp, int otherMaxHp,
                                 int otherEn, int otherMaxEn, boolean mirror) {
        mirrored = mirror;
        // Swapping the argument groups here puts the first group into slots 2 and 3 when mirrored,
        // as animateValues does.
        if (mirrored) {
            int swap = hp;
            hp = otherHp;
            otherHp = swap;
            swap = maxHp;
            maxHp = otherMaxHp;
            otherMaxHp = swap;
            swap = en;
            en = otherEn;
            otherEn = swap;
            swap = maxEn;
            maxEn = otherMaxEn;
            otherMaxEn = swap;
        }

        // Clearing every step stops any running animation, and making the shown value equal the
        // target leaves these slots untouched by paint until the next animateValues.
        steps[3] = steps[2] = steps[1] = steps[0] = 0;
        targetValues[0] = displayValues[0] = hp;
        targetValues[1] = displayValues[1] = en << 16;
        targetValues[2] = displayValues[2] = otherHp;
        targetValues[3] = displayValues[3] = otherEn << 16;
        maxValues[0] = maxHp;
        maxValues[1] = maxEn << 16;
        maxValues[2] = otherMaxHp;
        maxValues[3] = otherMaxEn << 16;

        // Odd slots turn the 16.16 value and maximum back into whole points before formatting. For
        // example, EN 50 of 80 is stored as 3276800 of 5242880 and shown as 50/80.
        for (int i = 0; i != 4; ++i) {
            int dv, dm;
            if ((i & 1) == 0) {
                dv = displayValues[i];
                dm = maxValues[i];
            } else {
                dv = GameUtil.fixedToShort(displayValues[i]);
                dm = GameUtil.fixedToShort(maxValues[i]);
            }
            // A value above 20000 shows a fixed placeholder instead of the numbers; the maximum is
            // not checked.
            String label = dv <= 20000 ? new StringBuffer().append(dv).append("/").append(dm).toString() : "?????/?????";
            labels[i].configure(ShopGlobals.normalFont, label, ShopGlobals.plainColors, 0, (short)0, (short)0, false);
            // The gauge keeps its width and takes value and maximum as its fill ratio. Odd slots
            // pass both shifted, so the fixed form does not change the ratio.
            gauges[i].setWidthRatio(gauges[i].getWidth(), dv, dm);
        }
    }

    public final void paint(GameHost host) {
        for (int i = 0; i != 4; ++i) {
            // A zero step means the slot already shows its target, so only animating slots are
            // recomputed.
            if (steps[i] != 0) {
                // The step is scaled by the frame time, so the distance moved each frame follows
                // the frame time instead of being fixed.
                int move = GameUtil.multiplyFixed(steps[i], ShopGlobals.frameTime);
                // A rising plain HP step under one point a frame rounds down to zero; it moves one
                // point instead, as a falling one does by rounding down.
                displayValues[i] += steps[i] > 0 ? Math.max(move, 1) : move;
                // The value may pass the target on the last frame, so it is clamped to the target
                // and the step is cleared. For example, a step of -30 from 100 keeps moving until
                // the value is at or below 40, then becomes exactly 40.
                boolean done = (steps[i] > 0 && displayValues[i] >= targetValues[i])
                        || (steps[i] < 0 && displayValues[i] <= targetValues[i]);
                if (done) {
                    displayValues[i] = targetValues[i];
                    steps[i] = 0;
                }
                gauges[i].setWidthRatio(gauges[i].getWidth(), displayValues[i], maxValues[i]);
                int dv, dm;
                if ((i & 1) == 0) {
                    dv = displayValues[i]; dm = maxValues[i];
                } else {
                    dv = GameUtil.fixedToShort(displayValues[i]); dm = GameUtil.fixedToShort(maxValues[i]);
                }
                if (dv <= 20000) {
                    labels[i].setText(new StringBuffer().append(dv).append("/").append(dm).toString());
                } else {
                    labels[i].setText("?????/?????");
                }
            }
        }

        Point ref = host.getPosition();
        int x = ref.x;
        int y = ref.y;
        Graphics g = (Graphics) host.getService("midp_graphics");
        g.setColor(0xFF7D7D7D);
        g.fillRect(x + 5, y + 4, ShopGlobals.screenWidth - 10, 2);
        g.fillRect(x + 5, y + 22, ShopGlobals.screenWidth - 10, 2);
        g.setColor(0xFF585A66);
        g.fillRect(x + 5, y + 6, ShopGlobals.screenWidth - 10, 16);

        // The caps and tiles draw at the host's current position, so that shared Point is moved
        // between draws. The left cap uses the panel position as given, while the right cap and
        // the tiles take absolute x values.
        leftCap.draw(host);
        ref.x = ShopGlobals.screenWidth - 10;
        rightCap.draw(host);

        // Whole 16-pixel tiles start at x 10, and one more pair at screenWidth - 26 covers the
        // remainder by overlapping the last whole tile. With width 240, 13 tiles cover 10 to 218
        // and the extra pair covers 214 to 230, where the right cap begins.
        int tiles = (ShopGlobals.screenWidth - 20) >> 4;
        ref.x = 10;
        for (int t = 0; t != tiles; ++t) {
            ref.y = y;
            tileTop.draw(host);
            ref.y = y + 24;
            tileBottom.draw(host);
            ref.x += 16;
        }
        ref.x = ShopGlobals.screenWidth - 26;
        ref.y = y;
        tileTop.draw(host);
        ref.y = y + 24;
        tileBottom.draw(host);

        // The Point returned by getPosition was written directly, so it is restored for whatever
        // draws after this panel.
        ref.x = x;
        ref.y = y;
    }

    public final short getOffsetX() { return 0; }
    public final short getOffsetY() { return 0; }
    public final short getWidth() { return ShopGlobals.screenWidth; }
    public final short getHeight() { return 28; }
}
