/*
 * Builds one unit's status screen in the constructor, and getRoot hands it out. Named WrappedText
 * nodes from mech_status.ssf get the mech's name, HP, energy, size, stats and pilot data. The
 * skill0 to skill2 nodes show the mech's set ability bits. Code then adds a pilot portrait, HP and
 * energy gauges, color bars, and a clipped panel holding a grid and the mech's pose from its own
 * folder. Load failures are swallowed, so later lookups may find nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

/**
 * Builds the status screen for unit.forms[unit.activeIndex] from mech_status.ssf, then adds the
 * portrait, the gauges and the mech's own pose.
 */
public final class MechStatusScreen {

	/**
	 * The order fixes the labels indexes 0 to 11 used below, and each key must name a WrappedText
	 * node in the layout file.
	 */
	private static final String[] statusKeys = new String[] {
		"mech_name", "mech_hp", "mech_en",
		"mech_type", "mech_size", "mech_move",
		"mech_armor", "mech_mobi", "mech_pilotname",
		"mech_pilotlv", "mech_pilotwill", "mech_pilotexp",
	};
	private Unit unit;
	private Node root;
	private WrappedText[] labels;
	
	public MechStatusScreen(Unit unit, BitmapFont listFont, BitmapFont wrapFont) {
		this.unit = unit;
		MechData mech = unit.forms[unit.activeIndex];
	
		SceneLoader screenLoader = new SceneLoader();

		try {
			ResourceReader reader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
			// The fonts go to the reader before load, so they are in place while the layout is
			// read.
			reader.cacheResult(listFont);
			reader.cacheResult(wrapFont);
			// (byte)0xFF is -1, the same flag startSession passes when opening files.
			InputStream in = ShopGlobals.resources.open("/pattern/mech_status.ssf", (byte)0xFF);
			screenLoader.load(in, reader, new EntityReader());
			in.close();
		} catch (IOException ioe) {
		}
		// The loaded layout goes under a fresh root, so the portrait and gauges can be added
		// beside it.
		root = new EmptyWidget();
		root.addChild(screenLoader.get("root"));
		
		labels = new WrappedText[statusKeys.length];
		
		for (int i = 0; i != statusKeys.length; i++)
			labels[i] = (WrappedText)screenLoader.get(statusKeys[i]);
		
		String[] sizeCodes = new String[] { "S", "M", "L", "LL" };
		labels[0].setText(mech.description);
		// HP above 20000 is hidden, showing question marks for both current and maximum.
		if (unit.hp <= 20000)
			labels[1].setText(unit.hp + "/" + unit.getMaxHp());
		else
			labels[1].setText("?????/?????");
		labels[2].setText(unit.energy + "/" + unit.getMaxEnergy());
		// The type field is always left blank.
		labels[3].setText("");
		// mech.size indexes sizeCodes, so it must be 0 to 3.
		labels[4].setText(sizeCodes[mech.size]);
		labels[5].setText(String.valueOf(unit.getMobility()));
		labels[6].setText(String.valueOf(unit.getDefense()));
		labels[7].setText(String.valueOf(unit.getSpeed()));
		
		// Without a pilot these fields show dashes, and the portrait below is null.
		if (unit.pilot == null) {
			labels[8].setText("---");
			labels[9].setText("-");
			labels[10].setText("---");
			labels[11].setText("----");
		} else {
			labels[8].setText(unit.pilot.name);
			labels[9].setText(String.valueOf(unit.pilot.level));
			labels[10].setText(String.valueOf(unit.pilot.friendship));
			labels[11].setText(String.valueOf(unit.pilot.experience));
		}

		// count the set skill bits
		int count = 0;
		// Exactly 32 shifts, so the sign fill from >>= never gets counted. Example: abilityFlags
		// 0b101 gives count 2 and skillIndices {0, 2}.
		int flags = mech.abilityFlags;
		for (int i = 0; i != 32; i++) {
			if ((flags & 1) != 0)
				count++;
			flags >>= 1;
		}

		// collect the indices of the set skill bits
		int[] skillIndices = new int[count];
		int skillCount = 0;
		flags = mech.abilityFlags;
		for (int i = 0; i != 32; i++) {
			if ((flags & 1) != 0)
				skillIndices[skillCount++] = i;
			flags >>= 1;
		}

		int slot;
		// slot numbers the skill nodes in order and skillIndices picks the label. For example,
		// bits {0, 2} fill skill0 and skill1 and leave skill2 hidden.
		for (slot = 0; slot != skillCount; slot++) {
			WrappedText skillText = (WrappedText)screenLoader.get("skill" + slot);
			skillText.setText(MechData.labels[skillIndices[slot]]);
			// Skills the unit matches are laid out again with ShopGlobals.highlightColors.
			if (unit.matchesTrait(1 << skillIndices[slot]))
				skillText.relayout(ShopGlobals.highlightColors);
		}

		// hide the unused skill slots
		for (; slot != 3; slot++) {
			// Slots from skillCount up to skill2 are hidden.
			WrappedText skillText = (WrappedText)screenLoader.get("skill" + slot);
			skillText.visible = false;
		}

		try {
			// When there is no pilot the portrait stays null, but its DelegatingCell is still
			// added.
			Tile portrait;
			if (unit.pilot == null)
				portrait = null;
			else
				portrait  = ShopGlobals.renderer.loadImage(
					"/img/pilot/" + Database.getPilot(unit.pilot.speciesId).portrait + ".png", null);
			
			// The frame sits at (4, 118) and the portrait at (6, 120), so the portrait lies 2
			// pixels inside the frame.
			DelegatingCell portraitFrame = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/pilot/avatarbg.png", null));
			portraitFrame.setOffset(4, 118);
			root.addChild(portraitFrame);
			
			DelegatingCell portraitImage = new DelegatingCell(portrait);
			portraitImage.setOffset(6, 120);
			root.addChild(portraitImage);
		} catch (IOException ioe) {
		}
		
		// The 217 by 79 clip hangs under the layout's mech_bg node, and the grid and pose go into
		// its child.
		ClippedView clip = new ClippedView();
		clip.setBounds(0, 0, 217, 79);
		screenLoader.get("mech_bg").addChild(clip);
		
		GaugeBar hpBar = new GaugeBar();
		// The 55-pixel bar is scaled by hp over getMaxHp().
		hpBar.setWidthRatio((short)55, unit.hp, unit.getMaxHp());
		hpBar.setOffset(24, 81);
		root.addChild(hpBar);
		
		GaugeBar enBar = new GaugeBar();
		// The energy bar uses getMaxEnergy() as its maximum, matching label 2.
		enBar.setWidthRatio((short)55, unit.energy, unit.getMaxEnergy());
		enBar.setOffset(24, 92);
		root.addChild(enBar);
		
		ColorBars colorBars = new ColorBars(ColorBars.inactiveColors, 58, false);
		colorBars.setOffset(107, 100);
		root.addChild(colorBars);
		
		try {			
			// The second loader replaces the first. The status nodes stay reachable because they
			// are already attached under root.
			screenLoader = new SceneLoader();

			// The reader's base path is the mech's own folder, where defaultpose.ssf lives.
			ResourceReader reader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/mech/" + mech.title);
			InputStream in = ShopGlobals.resources.open("/mech/" + mech.title + "/defaultpose.ssf", (byte)0xFF);
			screenLoader.load(in, reader, new EntityReader());
			in.close();
		} catch (IOException ioe) {
		}
		
		clip.getChild().addChild(new GridBackground());
		
		// "opponent" is unlinked from the pose tree, so it can be attached to the clip instead.
		Node mechImage = screenLoader.get("opponent");
		mechImage.unlink();
		
		// width in the high 16 bits, height in the low 16 bits
		long mechSize = mechImage.getBounds();
		// Centers the mech on x 115 and rests its bottom on y 76; a 60 by 50 pose lands at (85,
		// 26).
		mechImage.setOffset((short)(115 - (short)(mechSize >> 16) / 2), (short)(76 - (short)mechSize));
		
		clip.getChild().addChild(mechImage);
	}
	
	public final Node getRoot() {
		return root;
	}
}
