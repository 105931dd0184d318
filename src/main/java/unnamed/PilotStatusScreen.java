/*
 * Builds a status panel for one pilot entirely in the constructor. It parses the pilot_status.ssf
 * scene through SceneLoader, adds colour bars and a portrait to the node named root, then writes
 * the pilot's numbers and skill names into text nodes looked up by name. Labels are fetched in
 * LABEL_KEYS order, so each index in valueLabels corresponds to the key at the same index. Skill
 * and passive-skill lists come from the set bits of Pilot.computeFlags, with names taken from the
 * PilotData tables and unused slots hidden. getRoot hands out the finished node.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import org.calridor.shop.ShopGlobals;

/**
 * Builds the pilot status panel from pilot_status.ssf and fills it from one Pilot.
 */
public final class PilotStatusScreen
{
    /**
     * Scene node names whose positions decide which value each label receives; entries 0 and 12
     * are the same name.
     */
    private static final String[] LABEL_KEYS;
    private Node rootNode;
    /**
     * Filled once in the constructor and kept parallel to LABEL_KEYS.
     */
    private WrappedText[] valueLabels;
    
    public PilotStatusScreen(final Pilot pilot) {
        final SceneLoader sceneLoader = new SceneLoader();
        // An IOException anywhere in this block is caught and ignored, and construction carries on
        // with whatever the loader holds.
        try {
            final ResourceReader resourceReader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
            // The two shared fonts are handed to the reader before load parses the scene file.
            resourceReader.cacheResult(ShopGlobals.normalFont);
            resourceReader.cacheResult(ShopGlobals.titleFont);
            final InputStream fileStream = ShopGlobals.resources.open("/pattern/pilot_status.ssf", (byte)(-1));
            sceneLoader.load(fileStream, resourceReader, new EntityReader());
            fileStream.close();
        }
        catch (IOException ex) {}
        this.rootNode = sceneLoader.get("root");
        final ColorBars colorBars = new ColorBars(ColorBars.activeColors, 220, true);
        colorBars.setOffset(2, 61);
        this.rootNode.addChild(colorBars);
        final ColorBars colorBars2 = new ColorBars(ColorBars.activeColors, 220, true);
        colorBars2.setOffset(2, 96);
        this.rootNode.addChild(colorBars2);
        final ColorBars colorBars3 = new ColorBars(ColorBars.inactiveColors, 60, false);
        colorBars3.setOffset(135, 98);
        this.rootNode.addChild(colorBars3);
        this.valueLabels = new WrappedText[PilotStatusScreen.LABEL_KEYS.length];
        for (int i = 0; i != PilotStatusScreen.LABEL_KEYS.length; ++i) {
            // The cast requires each named node to be a WrappedText; a node of any other type
            // throws ClassCastException.
            this.valueLabels[i] = (WrappedText)sceneLoader.get(PilotStatusScreen.LABEL_KEYS[i]);
        }
        // Slots 0 and 12 both receive friendship; slots 5 to 10 receive melee, defense, spAttack,
        // spDefense, evade and hit, in that order.
        this.valueLabels[0].setText(String.valueOf(pilot.friendship));
        this.valueLabels[1].setText(String.valueOf(pilot.experience));
        this.valueLabels[2].setText(String.valueOf(pilot.level));
        // Shows the experience left in the current 500-point band. For example, 1234 gives 1234 %
        // 500 = 234 and so shows 266, while an exact multiple such as 1000 shows 500. A negative
        // value of -100 shows 600, because Java's % keeps the sign.
        this.valueLabels[3].setText(String.valueOf(500 - pilot.experience % 500));
        this.valueLabels[4].setText(pilot.name);
        // The displayed values are the getters passed through GameUtil.fixedToShort, while the
        // highlight tests below compare raw fields with the same getters.
        this.valueLabels[5].setText(String.valueOf(GameUtil.fixedToShort(pilot.getMelee())));
        this.valueLabels[6].setText(String.valueOf(GameUtil.fixedToShort(pilot.getDefense())));
        this.valueLabels[7].setText(String.valueOf(GameUtil.fixedToShort(pilot.getSpAttack())));
        this.valueLabels[8].setText(String.valueOf(GameUtil.fixedToShort(pilot.getSpDefense())));
        this.valueLabels[9].setText(String.valueOf(GameUtil.fixedToShort(pilot.evade)));
        this.valueLabels[10].setText(String.valueOf(GameUtil.fixedToShort(pilot.getHit())));
        // Where the computed stat exceeds the stored base, the number is drawn in the
        // ShopGlobals.highlightColors colours.
        if (pilot.melee < pilot.getMelee()) {
            this.valueLabels[5].relayout(ShopGlobals.highlightColors);
        }
        if (pilot.defense < pilot.getDefense()) {
            this.valueLabels[6].relayout(ShopGlobals.highlightColors);
        }
        if (pilot.spAttack < pilot.getSpAttack()) {
            this.valueLabels[7].relayout(ShopGlobals.highlightColors);
        }
        if (pilot.spDefense < pilot.getSpDefense()) {
            this.valueLabels[8].relayout(ShopGlobals.highlightColors);
        }
        if (pilot.evade < pilot.evade) {
            this.valueLabels[9].relayout(ShopGlobals.highlightColors);
        }
        if (pilot.hit < pilot.getHit()) {
            this.valueLabels[10].relayout(ShopGlobals.highlightColors);
        }
        // Shows savedAge, a slash, then age; for example, 3 and 10 give "3/10".
        this.valueLabels[11].setText(new StringBuffer().append(pilot.savedAge).append("/").append(pilot.age).toString());
        this.valueLabels[12].setText(String.valueOf(pilot.friendship));
        // The pilot's species id selects the PilotData record whose portrait names the image; for
        // example, portrait "abc" loads /img/pilot/abc.png.
        final PilotData pilotData = Database.getPilot(pilot.speciesId);
        try {
            // Both images are loaded before any node is added, so a failed load adds neither. The
            // portrait at (13, 26) sits 2 pixels inside the frame at (11, 24).
            final Tile portrait = ShopGlobals.renderer.loadImage(new StringBuffer().append("/img/pilot/").append(pilotData.portrait).append(".png").toString(), null);
            final DelegatingCell portraitFrame = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/pilot/avatarbg.png", null));
            portraitFrame.setOffset(11, 24);
            this.rootNode.addChild(portraitFrame);
            final DelegatingCell portraitImage = new DelegatingCell(portrait);
            portraitImage.setOffset(13, 26);
            this.rootNode.addChild(portraitImage);
        }
        catch (IOException ex2) {}
        // Count the set bits first, then collect their positions
        int skillBitCount = 0;
        // The scan covers a fixed 32 bits instead of running until the value is zero, which keeps
        // the loop finite even though >>= copies the sign bit of a negative value. For example, 10
        // (binary 1010) counts 2 bits and later yields indices 1 and 3.
        int remainingBits = pilot.computeFlags(true);
        for (int j = 0; j != 32; ++j) {
            if ((remainingBits & 0x1) != 0x0) {
                ++skillBitCount;
            }
            remainingBits >>= 1;
        }
        final int[] skillIndices = new int[skillBitCount];
        int skillCount = 0;
        // computeFlags is called a second time, so the two passes agree only if it returns the
        // same value both times.
        int skillBits = pilot.computeFlags(true);
        for (int k = 0; k != 32; ++k) {
            if ((skillBits & 0x1) != 0x0) {
                skillIndices[skillCount++] = k;
            }
            skillBits >>= 1;
        }
        int l;
        for (l = 0; l != skillCount; ++l) {
            // Slots are named pilot_skill1 upward; the l-th skill found, lowest bit first, fills
            // slot l+1.
            final WrappedText skillText = (WrappedText)sceneLoader.get(new StringBuffer().append("pilot_skill").append(l + 1).toString());
            skillText.setText(PilotData.SKILL_NAMES[skillIndices[l]]);
            skillText.visible = true;
        }
        // The remaining slots up to pilot_skill6 are hidden, so only filled slots show.
        while (l != 6) {
            sceneLoader.get(new StringBuffer().append("pilot_skill").append(l + 1).toString()).visible = false;
            ++l;
        }
        int pskillBitCount = 0;
        // The same two-pass bit scan, applied to computeFlags(false) for passive skills.
        int remainingPskillBits = pilot.computeFlags(false);
        for (int bit = 0; bit != 32; ++bit) {
            if ((remainingPskillBits & 0x1) != 0x0) {
                ++pskillBitCount;
            }
            remainingPskillBits >>= 1;
        }
        final int[] pskillIndices = new int[pskillBitCount];
        int pskillCount = 0;
        int pskillBits = pilot.computeFlags(false);
        for (int bit = 0; bit != 32; ++bit) {
            if ((pskillBits & 0x1) != 0x0) {
                pskillIndices[pskillCount++] = bit;
            }
            pskillBits >>= 1;
        }
        int slot;
        for (slot = 0; slot != pskillCount; ++slot) {
            final WrappedText pskillText = (WrappedText)sceneLoader.get(new StringBuffer().append("pilot_pskill").append(slot + 1).toString());
            pskillText.setText(PilotData.PSKILL_NAMES[pskillIndices[slot]]);
            // A passive skill whose bit meetsCondition accepts is drawn in the
            // ShopGlobals.highlightColors colours.
            if (pilot.meetsCondition(1 << pskillIndices[slot])) {
                pskillText.relayout(ShopGlobals.highlightColors);
            }
            pskillText.visible = true;
        }
        // Passive skills have three slots, pilot_pskill1 to pilot_pskill3; the slots left over are
        // hidden.
        while (slot != 3) {
            sceneLoader.get(new StringBuffer().append("pilot_pskill").append(slot + 1).toString()).visible = false;
            ++slot;
        }
    }
    
    public final Node getRoot() {
        return this.rootNode;
    }
    
    static {
        (LABEL_KEYS = new String[13])[0] = "pilot_will";
        PilotStatusScreen.LABEL_KEYS[1] = "pilot_exp";
        PilotStatusScreen.LABEL_KEYS[2] = "pilot_level";
        PilotStatusScreen.LABEL_KEYS[3] = "pilot_nextexp";
        PilotStatusScreen.LABEL_KEYS[4] = "pilot_name";
        PilotStatusScreen.LABEL_KEYS[5] = "pilot_melee";
        PilotStatusScreen.LABEL_KEYS[6] = "pilot_range";
        PilotStatusScreen.LABEL_KEYS[7] = "pilot_maneuver";
        PilotStatusScreen.LABEL_KEYS[8] = "pilot_def";
        PilotStatusScreen.LABEL_KEYS[9] = "pilot_evade";
        PilotStatusScreen.LABEL_KEYS[10] = "pilot_hit";
        PilotStatusScreen.LABEL_KEYS[11] = "pilot_sp";
        PilotStatusScreen.LABEL_KEYS[12] = "pilot_will";
    }
}
