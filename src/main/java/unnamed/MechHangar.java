/*
 * Runs the between-chapter hangar as a per-frame state machine: enter builds the background, main
 * menu, chapter/money panel and cart sprite, then update is called once per frame and dispatches
 * on the state byte to the main menu or one of the sub-screens. Each sub-screen builds its widgets
 * on the first frame after needInit is set, reads key presses from ShopGlobals.inputState, and on
 * leaving unlinks its panel, nulls its fields and sets the next state together with needInit.
 * Fields such as mech, mechIndex, chosenPilot, nextState/backState and replacedWeapon carry a pick
 * from a list screen to the screen that follows it, so the mech and pilot lists serve several
 * flows. Upgrades and equipment are previewed on copied Unit or Weapon objects, and upgrade money
 * is only taken from the GameData on confirm. update returns true once the next-chapter entry has
 * cleared both scenes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

/**
 * Hangar screen shown between chapters: mech and pilot info, mech and weapon
 * upgrades, equipment, weapon assignment, pilot changes and save/load.
 */
public final class MechHangar {

	// ── Main menu labels ──────────────────────────────────────────────
	private static final String[] menuLabels = {
			"Thông tin rôbốt", "Chỉ số nhân vật", "Nâng cấp rôbốt", "Nâng cấp vũ khí",
			"+ Vũ khí bộ", "+ Vũ khí lẻ", "Trang bị", "Đổi người",
			"Lưu game", "Nạp game", "Bài tiếp" };
	/**
	 * Parallel to menuLabels: x offset of each label. The entries at 24 sit indented below a
	 * heading entry.
	 */
	private static final short[] menuLabelXs = { 6, 8, 8, 8, 24, 24, 8, 8, 8, 8, 24 };
	/**
	 * Parallel to menuLabels: y offset of each label. State 6 reads entries 4 and 5 to place its
	 * power/accuracy menu beside the chosen weapon upgrade entry, and the weapon/equipment menu of
	 * state 10 sits at 128, which is entry 6 (120) plus 8.
	 */
	private static final short[] menuLabelYs     = { 6, 20, 51, 67, 84, 99, 120, 136, 163, 178, 201 };

	/** Tab labels of the mech info screen: mech stats / weapon list. */
	private static final String[] partTabLabels = { "Rôbốt", "Vũ khí" };

	/** Stat fields of the mech storage pattern. */
	private static final String[] storageKeys = { "mech_armor", "mech_mobi", "mech_en", "mech_move" };

	/** Upgrade cost tables, one per upgradable mech stat. */
	private static final int[][] mechTierCosts = {
			Unit.hpUpgradeCosts, Unit.energyUpgradeCosts, Unit.armorUpgradeCosts, Unit.mobilityUpgradeCosts };

	/** Fields of the mech upgrade pattern. */
	private static final String[] mechUpgradeKeys = {
			"money_total", "money_cost", "money_left",
			"org_hp", "org_en", "org_armor", "org_mobi",
			"upgrd_hp", "upgrd_en", "upgrd_armor", "upgrd_mobi" };

	/** Stat fields of the mech equipment pattern. */
	private static final String[] equipKeys = {
			"org_hp", "org_en", "org_move", "org_armor", "org_mobi",
			"upgrd_hp", "upgrd_en", "upgrd_move", "upgrd_armor", "upgrd_mobi",
			"space", "weight" };

	/** Weapon set upgrade costs, indexed by upgrade type (power / accuracy). */
	private static final int[][] setUpgradeCosts = {
			Weapon.SET_POWER_COSTS, Weapon.SET_ACCURACY_COSTS };
	/** Single weapon upgrade costs, indexed by upgrade type (power / accuracy). */
	private static final int[][] singleUpgradeCosts = {
			Weapon.POWER_COSTS, Weapon.ACCURACY_COSTS };

	/** Fields of the weapon upgrade pattern. */
	private static final String[] weaponUpgradeKeys = {
			"money_total", "money_cost", "money_left", "upgrade_content" };

	/** Weapon upgrade type choice: power / accuracy. */
	private static final String[] upgradeTypeNames = { "Mạnh", "Chính xác" };

	/** Equip choice: weapon / equipment. */
	private static final String[] partTypeNames = { "Vũ khí", "Thiết bị" };

	/** Fields of the single weapon equip pattern. */
	private static final String[] statKeys = {
			"ammo", "willreq", "will", "enreq", "en", "effect", "crit",
			"air", "grd", "wtr", "dmg", "rng", "acc", "weight", "weightcap" };

	/** Fields of the pilot select pattern. */
	private static final String[] pilotKeys = { "sub_pilot", "level" };

	/** Current save game data. */
	private GameData game;

	/** Mech chosen in the storage list. */
	private Unit mech;

	/** Index of the chosen form within {@code mech.forms}. */
	private byte mechIndex;

	// ── Main menu ─────────────────────────────────────────────────────
	private MenuPanel moneyPanel;
	/**
	 * Main menu. Its update returns the chosen entry index, or -1 while nothing is chosen.
	 */
	private Menu menu;
	/**
	 * Money and chapter values of the header panel. refreshHeader rewrites both from game.
	 */
	private WrappedText moneyText;
	private WrappedText chapterText;

	// ── Mech storage list (state 1) ───────────────────────────────────
	private MenuPanel storagePanel;
	/**
	 * One EmptyWidget per page of seven rows. Only the page at storagePage is enabled, which hides
	 * the rows of every other page.
	 */
	private Node[] storagePages;
	private CursorBar storageCursor;
	private WrappedText[] storageStats;
	private PageIndicator storageScroll;
	/**
	 * Parallel per-row arrays filled when the list is built: the unit index in game.units and the
	 * form index within that unit's forms.
	 */
	private int[] storageMechIdx;
	private int[] storageFormIdx;
	/**
	 * Page shown and the selected row (storageSel), counted over all rows. The main menu resets
	 * both to 0 before opening the list, so it opens at the top.
	 */
	private int storagePage;
	private int storagePageCount;
	private int storageSel;
	private int storageCount;
	/** State to enter once a mech is picked. */
	private byte nextState;
	/** State to return to when the list is cancelled. */
	private byte backState;

	// ── Mech upgrade (state 5) ────────────────────────────────────────
	private MenuPanel upgradePanel;
	/**
	 * Indexed as mechUpgradeKeys: 0-2 money total, pending cost and money left; 3-6 current stats;
	 * 7-10 upgraded stats.
	 */
	private WrappedText[] upgradeLabels;
	/**
	 * One ten-step bar per stat, filled to the pending level.
	 */
	private UpgradeBar[] upgradeBars;
	private WrappedText hpText;
	private WrappedText enText;
	/** Copy of the mech holding the previewed upgrade levels. */
	private Unit previewMech;
	/**
	 * These are the pending levels per stat, in the order hpLevel, energyLevel, armorLevel,
	 * mobilityLevel.
	 */
	private byte[] levels;
	/**
	 * Confirmed levels. Left never refunds below them, and back writes them into the mech.
	 */
	private byte[] origLevels;
	/**
	 * Selected stat, 0-3 in the order of levels.
	 */
	private int upgradeSel;
	/**
	 * Total cost of the pending levels. It is only subtracted from game.money on confirm.
	 */
	private int spent;

	// ── Equipment (state 11) ──────────────────────────────────────────
	private MenuPanel equipPanel;
	/**
	 * Cursor of the item list. Hidden while the slot column has focus.
	 */
	private CursorBar equipCursor;
	/**
	 * Name of the item in each of the four slots. It ends up holding the item_1..item_4 fields of
	 * the pattern.
	 */
	private WrappedText[] equipSlotNames;
	private WrappedText[] equipDetail;
	private WrappedText[] equipStockTexts;
	private WrappedText[] equipStats;
	/** Copy of the mech holding the previewed equipment. */
	private Unit mechCopy;
	/**
	 * One EmptyWidget per page of four item rows; only equipPage is enabled.
	 */
	private Node[] equipPages;
	private PageIndicator equipScroll;
	/**
	 * Item kind per list row. Row 0 is -1 for the empty choice, and the other rows are the owned
	 * kinds in ascending id order.
	 */
	private int[] equipItemIds;
	/**
	 * Selected slot 0-3 (equipSel), and the selected row of the item list (equipItemSel).
	 */
	private int equipSel;
	private int equipItemSel;
	private int equipItemCount;
	private int equipPageCount;
	private int equipPage;
	/** true while the slot column has focus, false while the item list has. */
	private boolean equipSlotFocus;

	// ── Weapon upgrades (states 7 and 9) ──────────────────────────────
	private MenuPanel wsPanel;
	/**
	 * Ten-step bar showing the pending level: the set level in state 7, the selected item's level
	 * in state 9.
	 */
	private UpgradeBar wsBar;
	/**
	 * Per-item preview text, shown only on rows whose pending level is above the confirmed one.
	 */
	private WrappedText[] wsPreviews;
	private WrappedText[] wsValues;
	/**
	 * The real weapons listed; wsItemsCopy holds one new Weapon per item whose level or bonus
	 * takes the pending value for previews.
	 */
	private Weapon[] wsItems;
	private Weapon[] wsItemsCopy;
	private Node[] wsPages;
	/**
	 * The five row arrows of the pattern. Arrows past the last item on the current page are
	 * hidden.
	 */
	private Node[] wsArrows;
	private WrappedText[] wsLabels;
	private PageIndicator wsScroll;
	private int wsPageCount;
	private int wsPage;
	/**
	 * Pending cost, not yet subtracted from game.money.
	 */
	private int wsCost;
	private int wsItemCount;
	/**
	 * Confirmed and pending level of the whole set, used in state 7 only.
	 */
	private byte wsOrigLevel;
	private byte wsLevel;
	/** 0 = power upgrade, 1 = accuracy upgrade. */
	private byte wsType;
	/** 0 = weapon set upgrade, 1 = single weapon upgrade. */
	private byte upgradeMode;
	private WrappedText[] wsItemNames;
	/**
	 * Per-item confirmed and pending levels, used in state 9 only.
	 */
	private byte[] wsOrigLevels;
	private byte[] wsLevels;
	/**
	 * Selected item across all pages in state 9.
	 */
	private int wsItemSel;

	// ── Weapon kind list (state 8) ────────────────────────────────────
	private MenuPanel listPanel;
	/**
	 * List of owned weapon kinds built by openEquipList.
	 */
	private WeaponStatusPanel kindList;
	/**
	 * The owned kinds in ascending order; only the first ownedCount entries are used.
	 */
	private byte[] ownedIds;
	private int ownedCount;
	/** State to enter after a weapon kind is picked. */
	private byte nextAfterPick;
	/** Weapon kind picked in the kind list. */
	private byte wsTargetKind;
	/** Weapon / equipment choice menu (state 10). */
	private Menu partTypeMenu;

	// ── Mech info (state 2) ───────────────────────────────────────────
	private MenuPanel gearPanel;
	/**
	 * Shows the label of the active tab, taken from partTabLabels.
	 */
	private WrappedText gearTabText;
	private MechStatusScreen gearStats;
	private WeaponStatusPanel gearList;
	/**
	 * 0 shows the mech stats, 1 shows the weapon list.
	 */
	private int gearTab;

	/** Power / accuracy choice menu (state 6). */
	private Menu upgradeTypeMenu;

	/** Set when the player leaves the hangar for the next chapter. */
	private boolean exitFlag;
	/**
	 * Set on each state change so the entered state builds its widgets on its next update, and
	 * cleared once they are built.
	 */
	private boolean needInit;
	/**
	 * Current screen; the values match the case labels in update.
	 */
	private byte state;

	// ── Mounted weapon list (state 12) ────────────────────────────────
	private MenuPanel mountedPanel;
	/**
	 * List of the chosen mech's weapons, with an empty entry at index 0.
	 */
	private WeaponStatusPanel mountedList;
	/** Mounted weapon to be replaced; null for a free slot. */
	private Weapon replacedWeapon;

	// ── Weapon kind choice with preview (state 13) ────────────────────
	/** Mount points of the mech pose. */
	private Node[] mountPoints;
	/** Weapon images shown on the mech pose. */
	private Node[] weaponImages;
	/**
	 * Root of state 13: mech pose, kind list and detail box.
	 */
	private Node mainPanel;
	/**
	 * Detail fields indexed as statKeys; index 14 shows the mech's weight after the swap against
	 * its capacity.
	 */
	private WrappedText[] statFields;
	/**
	 * One EmptyWidget per page of five kind rows.
	 */
	private Node[] statPages;
	private PageIndicator statScroll;
	/**
	 * Cursor of the kind list, moved 14 pixels per row.
	 */
	private CursorBar statCursor;
	/** Weapon kinds listed; -1 = unmount, -2 = empty placeholder. */
	private byte[] statIds;
	/**
	 * Selected row across all pages and the number of rows.
	 */
	private int statSel;
	private int statCount;
	private int statPage;
	private int statPageCount;
	/** Free weight capacity of the mech. */
	private int freeWeight;

	// ── Weapon pick of one kind (state 14) ────────────────────────────
	private byte pickKind;
	/**
	 * Root of state 14: weapon list box plus owner line.
	 */
	private Node pickPanel;
	private WeaponStatusPanel pickList;
	private WrappedText pickOwnerText;
	/** All mounted and stored weapons of {@link #pickKind}. */
	private ChainList pickItems;
	/** Owner per item; null for stored items. */
	private ChainList pickOwners;
	/**
	 * Cursor position last shown in the owner line; -1 forces the first refresh.
	 */
	private int lastPick;

	// ── Pilot select (state 3) ────────────────────────────────────────
	private MenuPanel pilotSelPanel;
	/**
	 * Fields of the pilot_select pattern, indexed as pilotKeys.
	 */
	private WrappedText[] pilotLabels;
	private Node[] pilotPages;
	private PageIndicator pilotScroll;
	/**
	 * Cursor of the pilot list, moved 14 pixels per row.
	 */
	private CursorBar pilotCursor;
	private int pilotSel;
	private int pilotCount;
	private int pilotPage;
	private int pilotPageCount;
	/**
	 * Index into game.pilots of the confirmed pilot, read back by states 4 and 17.
	 */
	private int chosenPilot;
	/**
	 * State entered on confirm (4 for pilot info, 1 for the mech list when changing pilots).
	 */
	private byte pilotNextState;
	private byte pilotBackState;

	// ── Pilot info (state 4) ──────────────────────────────────────────
	private PilotStatusScreen pilotCard;
	/**
	 * Panel holding the pilot card.
	 */
	private Node pilotFrame;

	// ── Pilot assignment (state 17) ───────────────────────────────────
	private MessageBox confirmDialog;
	/**
	 * Decided once when state 17 is built: true shows the yes/no dialog, false shows the refusal
	 * message.
	 */
	private boolean canPilot;

	/**
	 * Sub-screens of states 18, 17 and 15/16. Each is created on entry and set to null on leaving;
	 * equipment and weapon choice also use messageBox for their weight warning.
	 */
	private ShopScreen shopScreen;
	private InfoPanel messageBox;
	private SaveLoadScreen saveLoadScreen;

	/**
	 * enter must run before the first update, because update uses the menu and header texts that
	 * enter builds.
	 */
	public MechHangar(GameData g) {
		this.game = g;
		// Calls releaseAll on the save data before the hangar is entered.
		this.game.releaseAll();
	}

	public final void enter() {
		// Clears the key state so a key still held from the previous screen does not act in the
		// menu, and starts in the main menu with needInit set.
		ShopGlobals.inputState.clearKeys(0);
		state = 0;
		exitFlag = false;
		needInit = true;

		// Background image, centred on screen.
		try {
			// Subtraction binds tighter than the shift, so each offset is half the free space: a
			// 200-pixel-wide image on a 240-pixel screen gets x 20. If the image fails to load,
			// the hangar runs without a background.
			DelegatingCell bgCell = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/other/hangar.png", null));
			bgCell.setOffset((short) (ShopGlobals.screenWidth - bgCell.getWidth() >> 1),
					(short) (ShopGlobals.screenHeight - bgCell.getHeight() >> 1));
			ShopGlobals.rootScene.add(bgCell);
		} catch (IOException io) {
		}

		// Builds the main menu from the parallel label and position tables. Its list node goes to
		// the overlay scene above the background.
		menu = new Menu(menuLabels, ShopGlobals.normalFont, ShopGlobals.plainColors, 0,
				(short) 0, (short) 0,
				menuLabelXs, menuLabelYs, (short) 72, (short) 210, (short) 80, false);
		ShopGlobals.overlayScene.add(menu.getList());

		// Five beveled lines and three colour bars decorate the menu description at fixed y
		// offsets, framing the groups of entries.
		BeveledFrame dline0 = new BeveledFrame((short) 83);
		dline0.setOffset(4, 17);
		menu.getDescription().addChild(dline0);
		BeveledFrame dline1 = new BeveledFrame((short) 83);
		dline1.setOffset(4, 31);
		menu.getDescription().addChild(dline1);
		BeveledFrame dline2 = new BeveledFrame((short) 83);
		dline2.setOffset(4, 62);
		menu.getDescription().addChild(dline2);
		BeveledFrame dline3 = new BeveledFrame((short) 83);
		dline3.setOffset(4, 78);
		menu.getDescription().addChild(dline3);
		BeveledFrame dline4 = new BeveledFrame((short) 83);
		dline4.setOffset(4, 212);
		menu.getDescription().addChild(dline4);
		ColorBars splitBar0 = new ColorBars(ColorBars.activeColors, 86, true);
		splitBar0.setOffset(2, 43);
		menu.getDescription().addChild(splitBar0);
		ColorBars splitBar1 = new ColorBars(ColorBars.activeColors, 86, true);
		splitBar1.setOffset(2, 155);
		menu.getDescription().addChild(splitBar1);
		ColorBars splitBar2 = new ColorBars(ColorBars.activeColors, 86, true);
		splitBar2.setOffset(2, 197);
		menu.getDescription().addChild(splitBar2);

		// Chapter / money panel in the top right corner.
		moneyPanel = new MenuPanel(64, 16);
		// Right-aligns the money panel with an 8-pixel margin, 4 pixels from the top.
		moneyPanel.setOffset((short) (ShopGlobals.screenWidth - moneyPanel.getWidth() - 8), 4);
		ShopGlobals.overlayScene.add(moneyPanel);

		WrappedText chapterLabel = new WrappedText();
		chapterLabel.configure(ShopGlobals.normalFont, "Bài", ShopGlobals.plainColors, 0, (short) 0,
				(short) 0, false);
		chapterLabel.setOffset(10, 2);
		moneyPanel.addChild(chapterLabel);
		// Starts with placeholder text; refreshHeader below writes the real chapter and money.
		chapterText = new WrappedText();
		chapterText.configure(ShopGlobals.normalFont, String.valueOf(1), ShopGlobals.plainColors, 0, (short) 0,
				(short) 0, false);
		chapterText.setOffset(41, 2);
		moneyPanel.addChild(chapterText);
		WrappedText moneyLabel = new WrappedText();
		moneyLabel.configure(ShopGlobals.normalFont, "Tiền", ShopGlobals.plainColors, 0, (short) 0,
				(short) 0, false);
		moneyLabel.setOffset(10, 14);
		moneyPanel.addChild(moneyLabel);
		moneyText = new WrappedText();
		moneyText.configure(ShopGlobals.normalFont, "0", ShopGlobals.plainColors, 0, (short) 0, (short) 0,
				false);
		moneyText.setOffset(41, 14);
		moneyPanel.addChild(moneyText);
		refreshHeader();

		// Cart sprite: 18 idle frames followed by the 5 moving frames.
		try {
			// Cuts the cart strip into 30x12 cells. The frame table below reads cells 0 to 5, so
			// the strip must hold at least six.
			Tile[] masterCells = ShopGlobals.renderer
					.createImageSet(ShopGlobals.renderer.openPath("/img/other/cart.png", null), 30, 12, null);
			// Frames 0-17 repeat cell 0 and frames 18-22 use cells 1-5 (cartIndex - 17). For
			// example, frame 18 shows cell 1 and frame 22 shows cell 5.
			Tile[] cartFrames = new Tile[23];
			for (int cartIndex = 0; cartIndex != 23; cartIndex++) {
				if (cartIndex < 18) {
					cartFrames[cartIndex] = masterCells[0];
				} else {
					cartFrames[cartIndex] = masterCells[cartIndex - 17];
				}
			}
			PingPongSprite cartSprite = new PingPongSprite(cartFrames);
			cartSprite.setPlayMode(1, 0, 22, 80, -1);
			// Placed 17 pixels above the bottom edge. A load failure leaves the hangar without the
			// cart.
			cartSprite.setOffset(4, ShopGlobals.screenHeight - 17);
			ShopGlobals.overlayScene.add(cartSprite);
		} catch (IOException io) {
		}

		ShopGlobals.musicPlayer.play("hangar", -1);
	}

	public final GameData getGame() {
		return game;
	}

	/**
	 * Runs one frame of the hangar. Returns true once the player chose to go on
	 * to the next chapter. Key bits: 1 up, 4 down, 2 left, 8 right, 16 confirm,
	 * 64 back.
	 */
	public final boolean update() {
		// One frame of the current state. Each case that leaves sets state and needInit together,
		// so the next call builds the new screen first.
		switch (state) {
			// ── State 0: main menu ───────────────────────────────────
			case 0: {
				// The header is refreshed on each return to the menu, because save/load, the shop
				// and the upgrade screens can change the money or replace the game data.
				if (needInit) {
					refreshHeader();
					needInit = false;
				}
				// Key bit 32 opens the shop. It is checked before the menu and ends the frame, so
				// the menu does not act on the same frame.
				if (ShopGlobals.inputState.isPressed(32)) {
					state = 18;
					needInit = true;
					break;
				}
				int entry;
				// menu.update returns -1 while nothing is chosen, so the inner switch runs only on
				// a choice.
				if ((entry = menu.update()) != -1) {
					switch (entry) {
						case 0: // mech info: mech list → state 2
							state = 1;
							nextState = 2;
							backState = 0;
							needInit = true;
							storagePage = 0;
							storageSel = 0;
							break;
						case 1: // pilot info: pilot list → state 4
							state = 3;
							pilotNextState = 4;
							pilotBackState = 0;
							pilotPage = 0;
							pilotSel = 0;
							needInit = true;
							break;
						case 2: // mech upgrade: mech list → state 5
							state = 1;
							nextState = 5;
							backState = 0;
							needInit = true;
							storagePage = 0;
							storageSel = 0;
							break;
						case 3: // weapon upgrade heading: move on to the first entry below it
							menu.setSelected(4);
							break;
						case 4: // weapon set upgrade
							state = 6;
							needInit = true;
							upgradeMode = 0;
							break;
						case 5: // single weapon upgrade
							state = 6;
							needInit = true;
							upgradeMode = 1;
							break;
						case 6: // equip: weapon / equipment choice
							state = 10;
							needInit = true;
							storagePage = 0;
							storageSel = 0;
							break;
						case 7: // change pilot: pilot list → mech list → state 17
							state = 3;
							pilotNextState = 1;
							pilotBackState = 0;
							// The mech list confirms into state 17 and cancels back to the pilot
							// list, so the pilot is chosen first and the mech second.
							nextState = 17;
							backState = 3;
							storagePage = 0;
							storageSel = 0;
							pilotPage = 0;
							pilotSel = 0;
							needInit = true;
							break;
						case 8: // save game
							state = 15;
							needInit = true;
							break;
						case 9: // load game
							state = 16;
							needInit = true;
							break;
						case 10: // next chapter
							// exitFlag is never cleared here, so each later update returns true
							// until enter is called again.
							exitFlag = true;
							// Both scenes are emptied, music is stopped and a collection is
							// requested before the caller moves to the next chapter.
							ShopGlobals.rootScene.removeChildren();
							ShopGlobals.overlayScene.removeChildren();
							ShopGlobals.musicPlayer.play(null, 0);
							Runtime.getRuntime().gc();
							break;
						default:
							break;
					}
				}
				break;
			}

			case 1:
				updateStorage();
				break;

			// ── State 2: mech info ───────────────────────────────────
			case 2: {
				// action requests a redraw of the tab state; cancel requests a return to the mech
				// list.
				boolean action = false;
				boolean cancel = false;
				if (needInit) {
					// Both views are built for the mech chosen in the list. action is set so the
					// first frame shows the stats tab.
					gearStats = new MechStatusScreen(mech, ShopGlobals.normalFont, ShopGlobals.titleFont);
					gearList = new WeaponStatusPanel(null, mech, null, mech.getAccuracyBonus(), true);

					gearPanel = new MenuPanel(208, 144);
					gearPanel.setOffset((short) (ShopGlobals.screenWidth - gearPanel.getWidth() >> 1),
							(short) (ShopGlobals.screenHeight - gearPanel.getHeight() >> 1));
					ShopGlobals.overlayScene.add(gearPanel);

					ColorBars hdr = new ColorBars(ColorBars.activeColors, 222, true);
					hdr.setOffset(2, 18);
					gearPanel.addChild(hdr);

					CursorBar cursor = new CursorBar(72, 1);
					cursor.setOffset(75, 5);
					gearPanel.addChild(cursor);

					gearPanel.addChild(gearStats.getRoot());
					gearPanel.addChild(gearList.getRootWidget());

					gearTabText = new WrappedText();
					gearTabText.configure(ShopGlobals.normalFont, "", ShopGlobals.plainColors,
							16, (short) 71, (short) 0, false);
					gearTabText.setOffset(76, 2);
					gearPanel.addChild(gearTabText);

					gearTab = 0;
					action = true;
					needInit = false;
				}

				// gearTab 0 is the stats tab and 1 is the weapon list. The list handles its own
				// keys: -2 cancels and any pick switches back to stats.
				if (gearTab != 0) {
					// The weapon list returns -2 on cancel and a row index on a pick.
					int picked;
					if ((picked = gearList.handleInput(true)) == -2) {
						cancel = true;
					} else if (picked >= 0) {
						gearTab = 1 - gearTab;
						action = true;
					}
				} else if (ShopGlobals.inputState.isPressed(16)) {
					gearTab = 1 - gearTab;
					action = true;
				} else if (ShopGlobals.inputState.isPressed(64)) {
					cancel = true;
				}

				// Only the active view is enabled, so the other one is hidden.
				if (action) {
					boolean weaponFocus = gearTab == 1;
					gearStats.getRoot().enabled = !weaponFocus;
					gearList.getRootWidget().enabled = weaponFocus;
					gearTabText.setText(partTabLabels[gearTab]);
					if (weaponFocus)
						gearList.handleInput(true);
				}

				// Returns to the mech list with nextState 2 again, so the player can look at
				// another mech.
				if (cancel) {
					state = 1;
					nextState = 2;
					backState = 0;
					needInit = true;
					gearPanel.unlink();
					gearPanel = null;
					gearTabText = null;
					gearStats = null;
					gearList = null;
				}
				break;
			}

			case 3:
				updatePilotSelect();
				break;

			// ── State 4: pilot info ──────────────────────────────────
			case 4: {
				// Builds the pilot card for game.pilots.get(chosenPilot), the row confirmed in the
				// pilot list.
				if (needInit) {
					pilotFrame = new MenuPanel(206, 144);
					pilotFrame.setOffset((short) (ShopGlobals.screenWidth - 224 >> 1),
							(short) (ShopGlobals.screenHeight - 160 >> 1));
					ShopGlobals.overlayScene.add(pilotFrame);

					ColorBars hdr = new ColorBars(ColorBars.activeColors, 222, true);
					hdr.setOffset(2, 18);
					pilotFrame.addChild(hdr);

					CursorBar cursor = new CursorBar(72, 1);
					cursor.setOffset(75, 5);
					pilotFrame.addChild(cursor);

					WrappedText titleText = new WrappedText();
					titleText.configure(ShopGlobals.normalFont, "Người lái", ShopGlobals.plainColors,
							16, (short) 224, (short) 0, false);
					titleText.setOffset(0, 2);
					pilotFrame.addChild(titleText);

					pilotCard = new PilotStatusScreen((Pilot) game.pilots.get(chosenPilot));
					pilotFrame.addChild(pilotCard.getRoot());

					needInit = false;
				}
				// Back returns to the pilot list, still set to open pilot info.
				if (ShopGlobals.inputState.isPressed(64)) {
					state = 3;
					pilotNextState = 4;
					pilotBackState = 0;
					needInit = true;
					pilotFrame.unlink();
					pilotFrame = null;
					pilotCard = null;
				}
				break;
			}

			// ── State 5: mech upgrade ────────────────────────────────
			case 5: {
				// moved repaints the stat highlight; changed repaints money, stats and bars.
				boolean moved = false;
				boolean changed = false;
				if (needInit) {
					openUpgrade();
					changed = true;
					moved = true;
					needInit = false;
				}
				// target is the real unit; previewMech only receives the pending levels for
				// display.
				Unit target = mech;
				if (ShopGlobals.inputState.isPressed(1)) {
					if (upgradeSel != 0) {
						upgradeSel--;
						moved = true;
					}
				} else if (ShopGlobals.inputState.isPressed(4)) {
					if (upgradeSel != 3) {
						upgradeSel++;
						moved = true;
					}
				} else if (ShopGlobals.inputState.isPressed(2)) {
					if (levels[upgradeSel] != origLevels[upgradeSel]) {
						// costs[k] is the price of reaching level k. Left refunds the current
						// level, then lowers it: level 3 with a confirmed 2 gives spent -=
						// costs[3] and level 2.
						spent -= mechTierCosts[upgradeSel][levels[upgradeSel]--];
						changed = true;
					}
				} else if (ShopGlobals.inputState.isPressed(8)) {
					if (levels[upgradeSel] != 10) {
						// The next level must fit in the money after the pending cost. With money
						// 5000, spent 1000 and a next level costing 3000, 4000 <= 5000, so the
						// level rises to level+1 and spent becomes 4000.
						if (game.money >= spent + mechTierCosts[upgradeSel][levels[upgradeSel] + 1]) {
							spent = spent + mechTierCosts[upgradeSel][++levels[upgradeSel]];
						}
						// Redraws even when the level could not be afforded.
						changed = true;
					}
				} else if (ShopGlobals.inputState.isPressed(16)) {
					// Confirm fixes the pending levels as the new refund floor, writes them into
					// the unit and pays the pending cost.
					for (int i = 0; i != 4; i++) {
						origLevels[i] = levels[i];
					}
					target.hpLevel = levels[0];
					target.energyLevel = levels[1];
					target.armorLevel = levels[2];
					target.mobilityLevel = levels[3];
					game.money -= spent;
					spent = 0;
					changed = true;
				} else if (ShopGlobals.inputState.isPressed(64)) {
					// Back writes the confirmed levels into the unit, recomputes its stats and
					// returns to the mech list for another upgrade.
					state = 1;
					nextState = 5;
					backState = 0;
					needInit = true;
					target.hpLevel = origLevels[0];
					target.energyLevel = origLevels[1];
					target.armorLevel = origLevels[2];
					target.mobilityLevel = origLevels[3];
					target.refreshStats();
					upgradePanel.unlink();
					upgradePanel = null;
					upgradeLabels = null;
					levels = null;
					origLevels = null;
					upgradeBars = null;
				}
				// Labels 3-6 are the current stat values; the selected stat's label gets the
				// highlight colours.
				if (moved) {
					for (int i = 0; i != 4; i++) {
						if (upgradeSel == i) {
							upgradeLabels[i + 3].relayout(ShopGlobals.highlightColors);
						} else {
							upgradeLabels[i + 3].relayout(ShopGlobals.plainColors);
						}
					}
				}
				// Labels 7-10 compare the real unit with previewMech and are visible only where a
				// pending level changes the value.
				if (changed) {
					upgradeLabels[0].setText(String.valueOf(game.money));
					upgradeLabels[1].setText(String.valueOf(spent));
					// The money is not touched until confirm. This shows what would be left after
					// paying the pending cost.
					upgradeLabels[2].setText(String.valueOf(game.money - spent));
					previewMech.hpLevel = levels[0];
					previewMech.energyLevel = levels[1];
					previewMech.armorLevel = levels[2];
					previewMech.mobilityLevel = levels[3];
					upgradeLabels[3].setText(String.valueOf(target.getMaxHp()));
					upgradeLabels[4].setText(String.valueOf(target.getMaxEnergy()));
					upgradeLabels[5].setText(String.valueOf(target.getDefense()));
					upgradeLabels[6].setText(String.valueOf(target.getSpeed()));
					setDiffColor(upgradeLabels[7], target.getMaxHp(), previewMech.getMaxHp());
					setDiffColor(upgradeLabels[8], target.getMaxEnergy(), previewMech.getMaxEnergy());
					setDiffColor(upgradeLabels[9], target.getDefense(), previewMech.getDefense());
					setDiffColor(upgradeLabels[10], target.getSpeed(), previewMech.getSpeed());
					// The HP and EN texts show the unit's maximum as both the current and the
					// maximum value.
					int hp = target.getMaxHp();
					short en = target.getMaxEnergy();
					hpText.setText(hp + "/" + hp);
					enText.setText(en + "/" + en);
					// Each bar shows its stat's pending level, 0 to 10.
					for (int i = 0; i != 4; i++) {
						upgradeBars[i].setFilled(levels[i]);
					}
				}
				break;
			}

			// ── State 6: power / accuracy choice ─────────────────────
			case 6: {
				if (needInit) {
					upgradeTypeMenu = new Menu(upgradeTypeNames,
							ShopGlobals.normalFont, ShopGlobals.plainColors, 0,
							(short) 0, (short) 0,
							new short[]{6, 6},
							new short[]{2, 15},
							(short) 40,
							(short) 16,
							(short) 48,
							true);
					// Placed beside the chosen main menu entry: upgradeMode 1 reads menuLabelYs[5]
					// = 99 and gives y 107.
					upgradeTypeMenu.getList().setOffset(45, (short) (menuLabelYs[4 + upgradeMode] + 8));
					ShopGlobals.overlayScene.add(upgradeTypeMenu.getList());
					needInit = false;
				}
				int choice;
				// A choice of 0 or more leaves; -2 cancels back to the main menu.
				boolean leaveMenu = (choice = upgradeTypeMenu.update()) >= 0;
				if (choice == -2) {
					state = 0;
					needInit = true;
					upgradeTypeMenu = null;
				}
				if (leaveMenu) {
					if (upgradeMode == 0) { // weapon set: mech list → state 7
						state = 1;
						needInit = true;
						nextState = 7;
						backState = 0;
						storagePage = 0;
						storageSel = 0;
					} else { // single weapon: weapon kind list → state 9
						state = 8;
						needInit = true;
						nextAfterPick = 9;
						storagePage = 0;
						storageSel = 0;
					}
					// The choice index matches upgradeTypeNames, so wsType 0 is power and 1 is
					// accuracy.
					wsType = (byte) choice;
				}
				break;
			}

			case 7:
				updateWeaponUpgrade();
				break;

			// ── State 8: weapon kind list ────────────────────────────
			case 8: {
				boolean close = false;
				// Builds the list of owned weapon kinds.
				if (needInit) {
					openEquipList();
					needInit = false;
				}
				int sel;
				if ((sel = kindList.handleInput(true)) >= 0) {
					state = nextAfterPick;
					needInit = true;
					// The picked row's kind is remembered for buildWeaponPanel, which lists every
					// weapon of that kind.
					wsTargetKind = kindList.getEntries()[sel].kind;
					close = true;
				} else if (sel == -2) {
					// Cancel returns to the power/accuracy menu, which is rebuilt because needInit
					// is set.
					state = 6;
					needInit = true;
					close = true;
				}
				// Both exits drop the list panel and its arrays.
				if (close) {
					listPanel.unlink();
					listPanel = null;
					ownedIds = null;
					kindList = null;
				}
				break;
			}

			case 9:
				updateWeaponSelect();
				break;

			// ── State 10: weapon / equipment choice ──────────────────
			case 10: {
				if (needInit) {
					partTypeMenu = new Menu(partTypeNames, ShopGlobals.normalFont, ShopGlobals.plainColors, 0,
							(short) 0, (short) 0,
							new short[]{6, 6}, new short[]{2, 14}, (short) 40, (short) 16, (short) 48, true);
					// y 128 puts the menu beside main menu entry 6 (y 120) plus 8.
					partTypeMenu.getList().setOffset(45, 128);
					ShopGlobals.overlayScene.add(partTypeMenu.getList());
					needInit = false;
				}
				// Returns -2 on cancel and the entry index on a pick; other values keep the menu
				// open.
				switch (partTypeMenu.update()) {
					case -2:
						state = 0;
						needInit = true;
						partTypeMenu = null;
						break;
					case 0: // weapons: mech list → state 12
						state = 1;
						nextState = 12;
						backState = 0;
						needInit = true;
						partTypeMenu = null;
						break;
					case 1: // equipment: mech list → state 11
						state = 1;
						nextState = 11;
						backState = 0;
						needInit = true;
						partTypeMenu = null;
						break;
					default:
						break;
				}
				break;
			}

			case 11:
				updateEquipment();
				break;
			case 12:
				updateWeaponList();
				break;
			case 13:
				updateWeaponEquip();
				break;
			case 14:
				updateWeaponSwap();
				break;

			// ── States 15 / 16: save / load ──────────────────────────
			case 15:
			case 16: {
				if (needInit) {
					// State 15 opens the screen for saving and 16 for loading.
					saveLoadScreen = new SaveLoadScreen(game, state == 15);
					needInit = false;
				}
				if (saveLoadScreen.update()) {
					// After a load, the hangar works on the loaded data from then on, and the
					// header is refreshed to show its money and chapter.
					if (state == 16) {
						game = saveLoadScreen.getSaveData();
						refreshHeader();
					}
					saveLoadScreen = null;
					state = 0;
					needInit = true;
				}
				break;
			}

			// ── State 17: assign the chosen pilot to the chosen mech ──
			case 17: {
				// done drops the dialog or message once state 17 is left.
				boolean done = false;
				if (needInit) {
					Pilot pilot = (Pilot) game.pilots.get(chosenPilot);
					// The mech is named by its first form, so every form of Zero keeps to Vince.
					String mechName = mech.forms[0].description;
					// Each of five named mechs accepts only one pilot name. Any other mech accepts
					// any pilot except the two Leo pilots.
					String pilotName = pilot.name;
					// Story mechs only accept their own pilot; the Leo pilots only fly their Leo.
					canPilot = mechName.equals("Red Leo") ? pilotName.equals("Red Leo")
							: mechName.equals("Green Leo") ? pilotName.equals("Green Leo")
							: mechName.equals("Zero") ? pilotName.equals("Vince")
							: mechName.equals("Phantom") ? pilotName.equals("Logan")
							: mechName.equals("Atena") ? pilotName.equals("Lina")
							: pilotName.equals("Red Leo") ? false : !pilotName.equals("Green Leo");
					if (canPilot) {
						// The question names the form that was picked in the list (mechIndex), not
						// the first form.
						confirmDialog = new MessageBox("Bạn có chắc để " + pilot.name + " lái "
								+ mech.forms[mechIndex].description + '?',
								new String[]{"Có", "Không"}, true, ShopGlobals.normalFont);
						Node confirmPanel = confirmDialog.getPanel();
						confirmPanel.setOffset(
								(short) (ShopGlobals.screenWidth - confirmPanel.getWidth() >> 1),
								(short) (ShopGlobals.screenHeight - confirmPanel.getHeight() >> 1));
						ShopGlobals.overlayScene.add(confirmPanel);
					} else {
						// A refusal shows only a message; nothing is assigned.
						messageBox = new InfoPanel(
								pilot.name + " không thể lái " + mech.forms[mechIndex].description, 0);
					}
					needInit = false;
				}
				boolean leave = false;
				if (canPilot) {
					byte answer;
					// An answer of 1 assigns the pilot and returns to the pilot list for another
					// change. An answer of 0 or -2 goes to the else branch, which returns to the
					// mech list. Any other value does nothing this frame.
					if ((answer = confirmDialog.handleKeys()) != 0 && answer != -2) {
						if (answer == 1) {
							state = 3;
							pilotNextState = 1;
							pilotBackState = 0;
							nextState = 17;
							backState = 3;
							storagePage = 0;
							storageSel = 0;
							pilotPage = 0;
							pilotSel = 0;
							needInit = true;
							// setPilot is given the pilot at chosenPilot, the row confirmed in the
							// pilot list.
							mech.setPilot((Pilot) game.pilots.get(chosenPilot));
							done = true;
						}
					} else {
						leave = true;
					}
				} else if (messageBox.update()) {
					leave = true;
				}
				// Same flow fields as the change-pilot entry of the main menu, but entering the
				// mech list directly so the same pilot can be tried on another mech.
				if (leave) { // back to the mech list
					state = 1;
					pilotNextState = 1;
					pilotBackState = 0;
					nextState = 17;
					backState = 3;
					storagePage = 0;
					storageSel = 0;
					pilotPage = 0;
					pilotSel = 0;
					needInit = true;
					done = true;
				}
				if (done) {
					confirmDialog = null;
					messageBox = null;
				}
				break;
			}

			// ── State 18: shop ───────────────────────────────────────
			case 18: {
				// Creates the shop for the current game data; its update returns true when it
				// closes.
				if (needInit) {
					shopScreen = new ShopScreen(game);
					needInit = false;
				}
				if (shopScreen.update()) {
					state = 0;
					needInit = true;
					shopScreen = null;
				}
				break;
			}
			default:
				break;
		}
		// Stays false until the next-chapter entry is chosen.
		return exitFlag;
	}

	/** Shows the current money and chapter. */
	private void refreshHeader() {
		// Reads money and chapter from game, so it must follow any change of game, such as a load.
		moneyText.setText(String.valueOf(game.money));
		chapterText.setText(String.valueOf(game.stage));
	}

	/** Shows {@code after}; the cell is visible only when it differs from {@code before}. */
	private static void setDiffColor(WrappedText cell, int before, int after) {
		// Always writes the new value, but only shows it when it differs, so unchanged stats show
		// a blank column.
		cell.setText(String.valueOf(after));
		cell.visible = before != after;
	}

	/** Builds the mech upgrade panel. */
	private void openUpgrade() {
		// Builds the panel for the chosen mech: level bars, pattern texts, HP/EN gauges, the pose,
		// and previewMech with the current levels.
		upgradePanel = new MenuPanel(208, 144);
		upgradePanel.setOffset((short) (ShopGlobals.screenWidth - upgradePanel.getWidth() >> 1),
				(short) (ShopGlobals.screenHeight - upgradePanel.getHeight() >> 1));
		ShopGlobals.overlayScene.add(upgradePanel);

		CursorBar cursor = new CursorBar(80, 1);
		cursor.setOffset(70, 5);
		upgradePanel.addChild(cursor);

		ColorBars hdr = new ColorBars(ColorBars.activeColors, 220, true);
		hdr.setOffset(2, 18);
		upgradePanel.addChild(hdr);

		// four level bars
		short ty = 102;
		// Each stat block is 14 pixels tall: divider, 3 pixels down the bar, 8 more the lower
		// divider, 3 more the next block. From ty 102, the bars land at y 105, 119, 133 and 147.
		upgradeBars = new UpgradeBar[4];
		for (int i = 0; i != 4; i++) {
			ColorBars divider = new ColorBars(ColorBars.activeColors, 99, true);
			divider.setOffset(117, ty);
			upgradePanel.addChild(divider);

			ty = (short) (ty + 3);
			upgradeBars[i] = new UpgradeBar((byte) 10);
			upgradeBars[i].setOffset(108, ty);
			upgradePanel.addChild(upgradeBars[i]);

			ty = (short) (ty + 8);
			divider = new ColorBars(ColorBars.activeColors, 99, true);
			divider.setOffset(107, ty);
			upgradePanel.addChild(divider);
			ty = (short) (ty + 3);
		}

		// The two shared fonts are registered with the reader before mech_upgrade.ssf is loaded. A
		// load failure is ignored, which leaves the named nodes below unfound.
		SceneLoader patternTree = new SceneLoader();
		ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
		res.cacheResult(ShopGlobals.normalFont);
		res.cacheResult(ShopGlobals.titleFont);
		try {
			InputStream ssf = ShopGlobals.resources.open("/pattern/mech_upgrade.ssf", (byte) -1);
			patternTree.load(ssf, res, new EntityReader());
			ssf.close();
		} catch (IOException e) {
		}

		// activeIndex was set to the chosen form when the mech list confirmed, so this is the
		// picked form.
		MechData record = mech.forms[mech.activeIndex];

		upgradePanel.addChild(patternTree.get("root"));
		Node bg = patternTree.get("bg");
		// The grid background and the pose are children of the pattern's bg node.
		bg.addChild(new GridBackground());

		WrappedText mechNameText = (WrappedText) patternTree.get("mech_name");
		mechNameText.setText(record.description);

		hpText = (WrappedText) patternTree.get("mech_hp");
		enText = (WrappedText) patternTree.get("mech_en");

		GaugeBar hpBar = new GaugeBar();
		hpBar.setWidthRatio((short) 55, 10, 10);
		hpBar.setOffset(24, 81);
		upgradePanel.addChild(hpBar);

		GaugeBar enBar = new GaugeBar();
		enBar.setWidthRatio((short) 55, 10, 10);
		enBar.setOffset(24, 92);
		upgradePanel.addChild(enBar);

		// Filled in mechUpgradeKeys order, which the indices used in update follow.
		upgradeLabels = new WrappedText[11];
		for (int i = 0; i != 11; i++)
			upgradeLabels[i] = (WrappedText) patternTree.get(mechUpgradeKeys[i]);

		levels = new byte[4];
		origLevels = new byte[4];
		// levels and origLevels start equal, so no refund is possible until a level is raised.
		levels[0] = origLevels[0] = mech.hpLevel;
		levels[1] = origLevels[1] = mech.energyLevel;
		levels[2] = origLevels[2] = mech.armorLevel;
		levels[3] = origLevels[3] = mech.mobilityLevel;
		upgradeSel = 0;
		spent = 0;

		// mech pose
		MechData rec = mech.forms[mech.activeIndex];
		SceneLoader poseTree = new SceneLoader();
		// The pose is read from the form's own folder under /mech/, named by its title.
		ResourceReader poseRes = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources,
				"/mech/" + rec.title);
		try {
			InputStream ssf = ShopGlobals.resources.open("/mech/" + rec.title + '/' + "defaultpose.ssf",
					(byte) -1);
			poseTree.load(ssf, poseRes, new EntityReader());
			ssf.close();
		} catch (IOException e) {
		}

		// The opponent node is taken out of its loaded tree so it can be placed in this panel.
		Node pose = poseTree.get("opponent");
		pose.unlink();
		long bounds = pose.getBounds();
		// The upper 16 bits of getBounds are halved and subtracted from x 115, and the lower 16
		// bits are subtracted from y 76. For example, 40 and 50 place the pose at (95, 26).
		pose.setOffset((short) (115 - (short) (bounds >> 16) / 2), (short) (76 - (short) bounds));
		bg.addChild(pose);

		// copy of the chosen form used for the upgraded values
		Unit src = mech;
		// A new unit with only the chosen form and the same equipment slots, so preview stats
		// include the equipment bonuses but not the pending changes of the real unit.
		previewMech = new Unit();
		previewMech.hpLevel = src.hpLevel;
		previewMech.energyLevel = src.energyLevel;
		previewMech.armorLevel = src.armorLevel;
		previewMech.mobilityLevel = src.mobilityLevel;
		previewMech.forms = new MechData[1];
		previewMech.forms[0] = src.forms[mechIndex];
		for (int i = 0; i != 4; i++)
			previewMech.equipped[i] = src.equipped[i];

		Runtime.getRuntime().gc();
	}

	/** State 7: upgrades all weapons of one mech at once. */
	private void updateWeaponUpgrade() {
		// Four flags mark what to repaint; confirmed tells the label pass to write the new level
		// into the weapons.
		boolean redrawRows = false;
		boolean refreshLabels = false;
		boolean refreshTotals = false;
		boolean confirmed = false;
		// The first frame builds the panel for the chosen mech's form and repaints everything.
		if (needInit) {
			buildWeaponPanel(true);
			refreshTotals = true;
			refreshLabels = true;
			redrawRows = true;
			needInit = false;
		}
		// State 7 has no paging keys, so wsPage stays at the 0 set by buildWeaponPanel.
		int first = wsPage * 5;

		if (ShopGlobals.inputState.isPressed(2)) {
			if (wsLevel != wsOrigLevel) {
				// Refunds the current set level and lowers it, never below the confirmed level.
				wsCost -= setUpgradeCosts[wsType][wsLevel--];
				refreshTotals = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			// The next level must fit in the money: with cost 500, a next level of 300 and money
			// 900, 800 <= 900, so the level rises. Level 10 is the top.
			if (wsLevel != 10 && wsCost + setUpgradeCosts[wsType][wsLevel + 1] <= this.game.money) {
				wsCost += setUpgradeCosts[wsType][++wsLevel];
				refreshTotals = true;
			}
		} else if (ShopGlobals.inputState.isPressed(16)) {
			// Pays the pending cost. The label pass then makes the current level the refund floor.
			this.game.money -= wsCost;
			wsCost = 0;
			confirmed = true;
			refreshTotals = true;
			refreshLabels = true;
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Back returns to the mech list for state 7. Levels that were not confirmed were only
			// held in wsLevel and the copies.
			state = 1;
			nextState = 7;
			backState = 0;
			needInit = true;
			wsPanel.unlink();
			wsPanel = null;
			wsLabels = null;
			wsPreviews = null;
			wsValues = null;
			wsPages = null;
			wsBar = null;
			wsItemsCopy = null;
			wsItems = null;
		}

		// Shows only the current page and sets the arrows for the rows on it. With three items on
		// one page, shown is 3 and arrows 4 and 5 are hidden.
		if (redrawRows) {
			for (int i = 0; i != wsPageCount; i++)
				wsPages[i].enabled = false;
			wsPages[wsPage].enabled = true;
			wsScroll.updatePage((short) 20, wsPage + 1, wsPageCount);
			int shown = wsPage == wsPageCount - 1
					? wsItemCount - first
					: 5;
			int i;
			for (i = 0; i != shown; i++)
				wsArrows[i].visible = true;
			for (; i != 5; i++)
				wsArrows[i].visible = false;
		}

		if (refreshLabels) {
			// After confirm the current level becomes the refund floor, and it is written to every
			// weapon: level for power, bonus for accuracy. On opening, each weapon shows its own.
			wsOrigLevel = wsLevel;
			// Every form of the mech shares the set's level, the one level the save keeps.
			for (int r = 0; confirmed && r != mech.forms.length; r++) {
				// Writes the confirmed level into every weapon of every form, not only the listed
				// form.
				for (int i = 0; i != mech.forms[r].entries.size(); i++) {
					Weapon w = (Weapon) mech.forms[r].entries.get(i);
					if (wsType == 0)
						w.level = wsOrigLevel;
					else
						w.bonus = wsOrigLevel;
				}
			}

			// The value column shows the real weapons: total power for power upgrades, hit bonus
			// as a percentage for accuracy.
			if (wsType == 0) {
				for (int i = 0; i != wsItemCount; i++) {
					Weapon w = wsItems[i];
					wsValues[i].setText(String.valueOf(GameUtil.fixedToShort(w.totalPower())));
				}
			} else {
				for (int i = 0; i != wsItemCount; i++) {
					Weapon w = wsItems[i];
					wsValues[i].setText("+" + GameUtil.fixedToShort(w.getHitBonus() * 100) + '%');
				}
			}

			// All previews are hidden, since nothing is pending after opening or confirm.
			for (int i = 0; i != wsItemCount; i++)
				wsPreviews[i].visible = false;
		}

		if (refreshTotals) {
			// Previews appear only while the pending level is above the confirmed one; each copy
			// takes the pending level and shows its resulting value.
			if (wsOrigLevel < wsLevel) {
				if (wsType == 0) {
					for (int i = 0; i != wsItemCount; i++) {
						wsItemsCopy[i].level = wsLevel;
						wsPreviews[i].visible = true;
						wsPreviews[i].setText(String.valueOf(GameUtil.fixedToShort(wsItemsCopy[i].totalPower())));
					}
				} else {
					for (int i = 0; i != wsItemCount; i++) {
						wsItemsCopy[i].bonus = wsLevel;
						wsPreviews[i].visible = true;
						wsPreviews[i].setText("+" + GameUtil.fixedToShort(100 * wsItemsCopy[i].getHitBonus()) + '%');
					}
				}
			} else {
				for (int i = 0; i != wsItemCount; i++)
					wsPreviews[i].visible = false;
			}

			// Money labels show the total, the pending cost and the money left after it.
			wsBar.setFilled(wsLevel);
			wsLabels[0].setText(String.valueOf(this.game.money));
			wsLabels[1].setText(String.valueOf(wsCost));
			wsLabels[2].setText(String.valueOf(this.game.money - wsCost));
		}
	}

	/**
	 * Builds the weapon upgrade panel, either for the weapons of the chosen mech
	 * ({@code mechSet}) or for every weapon of the chosen kind.
	 */
	private void buildWeaponPanel(boolean mechSet) {
		// Shared by states 7 and 9. The flag chooses the source list and whether per-item arrays
		// and the page indicator are used.
		wsPanel = new MenuPanel(208, 144);
		wsPanel.setOffset((short) (ShopGlobals.screenWidth - wsPanel.getWidth() >> 1),
				(short) (ShopGlobals.screenHeight - wsPanel.getHeight() >> 1));
		ShopGlobals.overlayScene.add(wsPanel);
		CursorBar cursor = new CursorBar(88, 1);
		cursor.setOffset(68, 5);
		wsPanel.addChild(cursor);
		ColorBars bar1 = new ColorBars(ColorBars.activeColors, 220, true);
		bar1.setOffset(2, 17);
		wsPanel.addChild(bar1);
		ColorBars bar2 = new ColorBars(ColorBars.activeColors, 220, true);
		bar2.setOffset(2, 110);
		wsPanel.addChild(bar2);
		ColorBars bar3 = new ColorBars(ColorBars.activeColors, 46, false);
		bar3.setOffset(128, 112);
		wsPanel.addChild(bar3);
		ColorBars bar4 = new ColorBars(ColorBars.activeColors, 99, true);
		bar4.setOffset(19, 131);
		wsPanel.addChild(bar4);
		ColorBars bar5 = new ColorBars(ColorBars.activeColors, 99, true);
		bar5.setOffset(10, 142);
		wsPanel.addChild(bar5);
		wsScroll = new PageIndicator(ShopGlobals.normalFont, ShopGlobals.plainColors);
		wsScroll.getRoot().setOffset(188, 8);
		wsPanel.addChild(wsScroll.getRoot());
		// The page indicator is shown only for the single-weapon list.
		wsScroll.getRoot().enabled = !mechSet;
		wsBar = new UpgradeBar((byte) 10);
		wsBar.setOffset(11, 134);
		wsPanel.addChild(wsBar);
		try {
			SceneLoader tree = new SceneLoader();
			ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
			res.cacheResult(ShopGlobals.normalFont);
			res.cacheResult(ShopGlobals.titleFont);
			// Loads weapset_upgrade.ssf into the panel and picks up its money labels, the upgrade
			// type label and the five row arrows. An I/O failure skips all of this.
			InputStream ssf = ShopGlobals.resources.open("/pattern/weapset_upgrade.ssf", (byte) -1);
			tree.load(ssf, res, new EntityReader());
			ssf.close();
			wsPanel.addChild(tree.get("root"));
			wsLabels = new WrappedText[weaponUpgradeKeys.length];
			for (int i = 0; i != weaponUpgradeKeys.length; i++) {
				wsLabels[i] = (WrappedText) tree.get(weaponUpgradeKeys[i]);
			}
			wsArrows = new Node[5];
			for (int i = 0; i != 5; i++) {
				wsArrows[i] = tree.get("arrow_" + (i + 1));
			}
			if (!mechSet) {
				((WrappedText) tree.get("name_label")).setText("Rôbốt");
			}
		} catch (IOException e) {
		}
		// Power upgrades set the type label; accuracy leaves the pattern's own text.
		if (wsType == 0) {
			wsLabels[3].setText("Mạnh");
		}
		MechData record = null;
		ChainList found = null;
		ChainList owners = null;
		if (mechSet) {
			// Set mode lists the entries of the chosen form.
			record = mech.forms[mechIndex];
			wsItemCount = record.entries.size();
		} else {
			// every mounted and stored weapon of the chosen kind
			found = new ChainList();
			// found and owners are parallel: each weapon of the kind, with its mounting unit, or
			// null for a stored one. Mounted weapons come first, then stored ones.
			owners = new ChainList();
			wsItemCount = 0;
			for (int i = 0; i != game.units.size(); i++) {
				Unit owner;
				ListCursor cur = (owner = (Unit) game.units.get(i)).extraWeapons.iterator();
				ListCursor end = owner.extraWeapons.endIterator();
				while (!cur.sharesNode(end)) {
					Weapon w;
					if ((w = (Weapon) cur.value()).kind == wsTargetKind) {
						found.addLast(w);
						owners.addLast(owner);
						wsItemCount++;
					}
					cur.moveNext();
				}
			}
			for (int i = 0; i != game.storedWeapons.size(); i++) {
				Weapon w;
				if ((w = (Weapon) game.storedWeapons.get(i)).kind == wsTargetKind) {
					found.addLast(w);
					owners.addLast(null);
					wsItemCount++;
				}
			}
			// Per-item levels and name texts exist only in single-weapon mode.
			wsLevels = new byte[wsItemCount];
			wsOrigLevels = new byte[wsItemCount];
			wsItemNames = new WrappedText[wsItemCount];
		}
		// Rounds up to whole pages of five: 12 items give 2 full pages plus 1 for the rest, so 3.
		wsPageCount = wsItemCount / 5;
		if (wsItemCount % 5 != 0) {
			wsPageCount++;
		}
		wsPages = new Node[wsPageCount];
		wsValues = new WrappedText[wsItemCount];
		wsPreviews = new WrappedText[wsItemCount];
		wsItems = new Weapon[wsItemCount];
		wsItemsCopy = new Weapon[wsItemCount];
		Tile[] icons = null;
		try {
			icons = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/weap_icon.png", null), 8, 8, null);
		} catch (IOException e) {
		}
		Weapon item = null;
		Node page = null;
		int pageIndex = 0;
		// rowsLeft starts at 1, so the first item creates page 0. After that, a new page starts
		// every five rows at y 35, with rows 14 pixels apart.
		int rowsLeft = 1;
		short y = 0;
		for (int i = 0; i != wsItemCount; i++) {
			if (--rowsLeft == 0) {
				wsPages[pageIndex++] = page = new EmptyWidget();
				wsPanel.addChild(page);
				rowsLeft = 5;
				y = 35;
			}
			if (mechSet) {
				item = (Weapon) record.entries.get(i);
			} else {
				item = (Weapon) found.get(i);
			}
			wsItems[i] = item;
			// The copy carries kind, bonus and level only, enough to compute power or hit bonus
			// for previews without touching the real weapon.
			wsItemsCopy[i] = new Weapon();
			wsItemsCopy[i].kind = item.kind;
			wsItemsCopy[i].bonus = item.bonus;
			wsItemsCopy[i].level = item.level;
			WeaponData info = Database.getWeapon(item.kind);
			// The icon cell is chosen by the weapon's attack type from the 8x8 icon strip.
			DelegatingCell icon = new DelegatingCell(icons[info.attackType]);
			icon.setOffset(7, (short) (y + 4));
			page.addChild(icon);
			WrappedText nameText = new WrappedText();
			String name;
			// Set rows are named by weapon, single rows by the owning mech's first form, or by the
			// not-equipped text for a stored weapon.
			if (mechSet) {
				name = info.title;
			} else {
				wsItemNames[i] = nameText;
				Unit owner;
				if ((owner = (Unit) owners.get(i)) == null) {
					name = "Chưa trang bị";
				} else {
					name = owner.forms[0].description;
				}
			}
			nameText.configure(ShopGlobals.normalFont, name, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			nameText.setOffset(18, y);
			page.addChild(nameText);
			WrappedText valueText = new WrappedText();
			valueText.configure(ShopGlobals.normalFont, "", ShopGlobals.plainColors, 2, (short) 20, (short) 0, false);
			valueText.setOffset(125, y);
			page.addChild(valueText);
			wsValues[i] = valueText;
			WrappedText previewText = new WrappedText();
			previewText.configure(ShopGlobals.normalFont, "", ShopGlobals.highlightColors, 0, (short) 20, (short) 0, false);
			previewText.setOffset(182, y);
			page.addChild(previewText);
			wsPreviews[i] = previewText;
			y += 14;
			if (!mechSet) {
				// Each item's own power level or bonus is both its confirmed and its pending
				// level.
				wsLevels[i] = wsOrigLevels[i] = wsType == 0 ? item.level : item.bonus;
			}
		}
		if (mechSet) {
			// Set mode starts from the level of the last weapon read in the loop.
			byte level = wsType == 0 ? item.level : item.bonus;
			wsLevel = level;
			wsOrigLevel = level;
		} else {
			wsItemSel = 0;
		}
		wsPage = 0;
		// Each panel opens on page 0 with nothing pending.
		wsCost = 0;
		Runtime.getRuntime().gc();
	}

	/** State 9: upgrades single weapons of the chosen kind. */
	private void updateWeaponSelect() {
		boolean selectionMoved = false;
		boolean refreshPreviews = false;
		boolean refreshRows = false;
		boolean pageChanged = false;
		boolean moneyChanged = false;
		boolean left = false;
		// The first frame builds the list of the chosen kind and repaints everything.
		if (needInit) {
			buildWeaponPanel(false);
			moneyChanged = true;
			pageChanged = true;
			refreshPreviews = true;
			refreshRows = true;
			selectionMoved = true;
			needInit = false;
		}

		int first = wsPage * 5;
		// Index range of the current page: page 1 with 7 items gives first 5 and last min(9, 6) =
		// 6.
		int last = Math.min(first + 5 - 1, wsItemCount - 1);

		if (ShopGlobals.inputState.isPressed(1)) {
			if (wsItemSel != 0) {
				// Stepping above the first row of the page shows the previous page.
				if (--wsItemSel < first) {
					wsPage--;
					pageChanged = true;
				}
				selectionMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(4)) {
			if (wsItemSel < wsItemCount - 1) {
				// Stepping below the last row of the page shows the next page.
				if (++wsItemSel > last) {
					wsPage++;
					pageChanged = true;
				}
				selectionMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			// wsOrigLevels holds the confirmed level of each item. Left only refunds levels raised
			// since the last confirm.
			if (wsLevels[wsItemSel] != wsOrigLevels[wsItemSel]) {
				// Refunds the selected item's current level and lowers both the pending level and
				// its copy, so the preview follows.
				wsCost -= singleUpgradeCosts[wsType][wsLevels[wsItemSel]--];
				if (wsType == 0)
					wsItemsCopy[wsItemSel].level--;
				else
					wsItemsCopy[wsItemSel].bonus--;
				refreshPreviews = true;
				moneyChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			// Same affordability rule as state 7, applied to the selected item's next level in the
			// single-weapon cost table.
			if (wsLevels[wsItemSel] != 10 && game.money >= wsCost + singleUpgradeCosts[wsType][wsLevels[wsItemSel] + 1]) {
				wsCost = wsCost + singleUpgradeCosts[wsType][++wsLevels[wsItemSel]];
				if (wsType == 0)
					wsItemsCopy[wsItemSel].level++;
				else
					wsItemsCopy[wsItemSel].bonus++;
				refreshPreviews = true;
				moneyChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(16)) {
			// wsCost is set to 0 in the first pass, so the total is deducted from the money only
			// once. With no items nothing is deducted.
			for (int i = 0; i != wsItemCount; i++) {
				// Confirmed levels are written into the real weapons: level for power, bonus for
				// accuracy.
				wsOrigLevels[i] = wsLevels[i];
				if (wsType == 0)
					wsItems[i].level = wsOrigLevels[i];
				else
					wsItems[i].bonus = wsOrigLevels[i];
				game.money -= wsCost;
				wsCost = 0;
				refreshRows = true;
				moneyChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Back returns to the kind list (state 8), which rebuilds it; pending levels are
			// dropped with the arrays.
			state = 8;
			needInit = true;
			left = true;
		}

		if (moneyChanged) {
			wsLabels[0].setText(String.valueOf(game.money));
			wsLabels[1].setText(String.valueOf(wsCost));
			wsLabels[2].setText(String.valueOf(game.money - wsCost));
		}

		if (pageChanged) {
			for (int i = 0; i != wsPageCount; i++)
				wsPages[i].enabled = false;
			wsPages[wsPage].enabled = true;
			int pageFirst = wsPage * 5;
			// Rows on the page: page 1 of 7 items has min(9, 6) - 5 + 1 = 2 rows, so arrows 3 to 5
			// are hidden.
			int shown = Math.min(pageFirst + 5 - 1, wsItemCount - 1) - pageFirst + 1;
			int i;
			for (i = 0; i != shown; i++)
				wsArrows[i].visible = true;
			for (; i != 5; i++)
				wsArrows[i].visible = false;
			wsScroll.updatePage((short) 20, wsPage + 1, wsPageCount);
		}

		if (selectionMoved) {
			// Only the selected item's name is highlighted.
			for (int i = 0; i != wsItemCount; i++)
				wsItemNames[i].relayout(ShopGlobals.plainColors);

			wsItemNames[wsItemSel].relayout(ShopGlobals.highlightColors);

			// The bar follows the selected item's pending level.
			wsBar.setFilled(wsLevels[wsItemSel]);
		}

		// After opening or confirm, the value column shows the real weapons and all previews are
		// hidden.
		if (refreshRows) {
			for (int i = 0; i != wsItemCount; i++) {
				Weapon w = wsItems[i];
				String s = wsType == 0 ? String.valueOf(GameUtil.fixedToShort(w.totalPower()))
						: "+" + GameUtil.fixedToShort(w.getHitBonus() * 100) + '%';
				wsValues[i].setText(s);
				wsPreviews[i].visible = false;
			}
		}

		if (refreshPreviews) {
			// preview only on rows whose level was raised
			for (int i = 0; i != wsItemCount; i++) {
				if (wsOrigLevels[i] != wsLevels[i]) {
					Weapon w = wsItemsCopy[i];
					String s = wsType == 0
							? String.valueOf(GameUtil.fixedToShort(w.totalPower()))
							: "+" + GameUtil.fixedToShort(w.getHitBonus() * 100) + '%';
					wsPreviews[i].setText(s);
					wsPreviews[i].visible = true;
				} else {
					wsPreviews[i].visible = false;
				}
			}

			// The bar is repainted because left or right changed the selected item's level.
			wsBar.setFilled(wsLevels[wsItemSel]);
		}

		// Drops the panel and every per-item array of the single-weapon list.
		if (left) {
			wsPanel.unlink();
			wsPanel = null;
			wsLabels = null;
			wsPreviews = null;
			wsValues = null;
			wsPages = null;
			wsBar = null;
			wsItemsCopy = null;
			wsItems = null;
			wsItemNames = null;
			wsLevels = null;
			wsOrigLevels = null;
		}
	}

	/** State 11: equips the four equipment slots of the chosen mech. */
	private void updateEquipment() {
		// cursorMoved previews the hovered item; slotChanged repaints the slot names and detail;
		// pageChanged switches the visible item page.
		boolean cursorMoved = false;
		boolean slotChanged = false;
		boolean pageChanged = false;
		Unit target = this.mech;
		// The first frame builds the panel, the owned item list and mechCopy.
		if (needInit) {
			equipPanel = new MenuPanel(208, 144);
			equipPanel.setOffset((short) (ShopGlobals.screenWidth - equipPanel.getWidth() >> 1),
					(short) (ShopGlobals.screenHeight - equipPanel.getHeight() >> 1));
			ShopGlobals.overlayScene.add(equipPanel);
			CursorBar cursor = new CursorBar(72, 1);
			cursor.setOffset(76, 5);
			equipPanel.addChild(cursor);
			ColorBars bar1 = new ColorBars(ColorBars.activeColors, 222, true);
			bar1.setOffset(2, 17);
			equipPanel.addChild(bar1);
			ColorBars bar2 = new ColorBars(ColorBars.inactiveColors, 16, false);
			bar2.setOffset(72, 2);
			equipPanel.addChild(bar2);
			ColorBars bar3 = new ColorBars(ColorBars.inactiveColors, 16, false);
			bar3.setOffset(147, 2);
			equipPanel.addChild(bar3);
			ColorBars bar4 = new ColorBars(ColorBars.inactiveColors, 139, false);
			bar4.setOffset(104, 19);
			equipPanel.addChild(bar4);
			ColorBars bar5 = new ColorBars(ColorBars.activeColors, 103, true);
			bar5.setOffset(2, 117);
			equipPanel.addChild(bar5);
			ColorBars bar6 = new ColorBars(ColorBars.activeColors, 118, true);
			bar6.setOffset(106, 70);
			equipPanel.addChild(bar6);
			ColorBars bar7 = new ColorBars(ColorBars.activeColors, 118, true);
			bar7.setOffset(106, 140);
			equipPanel.addChild(bar7);
			SceneLoader tree = new SceneLoader();
			ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
			res.cacheResult(ShopGlobals.normalFont);
			res.cacheResult(ShopGlobals.titleFont);
			try {
				InputStream ssf = ShopGlobals.resources.open("/pattern/mech_equip.ssf", (byte) -1);
				tree.load(ssf, res, new EntityReader());
				ssf.close();
			} catch (IOException e) {
			}
			// The pattern is loaded from mech_equip.ssf; a load failure is ignored.
			equipPanel.addChild(tree.get("root"));
			((WrappedText) tree.get("mech_name")).setText(mech.forms[mech.activeIndex].description);
			equipSlotNames = new WrappedText[equipKeys.length];
			for (int i = 0; i != equipSlotNames.length; i++) {
				equipSlotNames[i] = (WrappedText) tree.get(equipKeys[i]);
			}
			// Up to three detail lines filled by showEquipmentDetail.
			equipDetail = new WrappedText[3];
			for (int i = 0; i != 3; i++) {
				equipDetail[i] = (WrappedText) tree.get("detail_" + (i + 1));
			}
			equipSlotNames = new WrappedText[4];
			for (int i = 0; i != 4; i++) {
				equipSlotNames[i] = (WrappedText) tree.get("item_" + (i + 1));
			}
			// Stat fields indexed as equipKeys: 0-4 current values, 5-9 values with the hovered
			// item, 10 weight/capacity, 11 item weight.
			equipStats = new WrappedText[equipKeys.length];
			for (int i = 0; i != equipStats.length; i++) {
				equipStats[i] = (WrappedText) tree.get(equipKeys[i]);
			}
			// owned count per equipment kind: stored plus mounted on any mech
			int kindCount = Database.itemRegistry.items.size();
			ListCursor cur = game.units.iterator();
			int[] counts = new int[kindCount];
			for (int i = 0; i != kindCount; i++) {
				counts[i] = game.flags[i];
			}
			for (int i = 0; i != game.units.size(); i++) {
				Unit owner = (Unit) cur.value();
				for (int s = 0; s != 4; s++) {
					// -1 marks an empty slot.
					if (owner.equipped[s] != -1) {
						counts[owner.equipped[s]]++;
					}
				}
				cur.moveNext();
			}
			// Starts at 1 for the empty choice row, then adds one row per owned kind.
			equipItemCount = 1;
			for (int i = 0; i != kindCount; i++) {
				if (counts[i] != 0) {
					equipItemCount++;
				}
			}
			// Rounds up to whole pages of four: 6 rows give 2 pages.
			equipPageCount = equipItemCount / 4;
			if (equipItemCount % 4 != 0) {
				equipPageCount++;
			}
			equipItemIds = new int[equipItemCount];
			equipItemIds[0] = -1;
			// Reset to 1 and counted again while filling the ids, so it ends equal to the row
			// total.
			equipItemCount = 1;
			for (int i = 0; i != game.flags.length; i++) {
				if (counts[i] != 0) {
					equipItemIds[equipItemCount++] = i;
				}
			}
			equipPages = new Node[equipPageCount];
			for (int i = 0; i != equipPageCount; i++) {
				equipPages[i] = new EmptyWidget();
				equipPanel.addChild(equipPages[i]);
			}
			equipStockTexts = new WrappedText[equipItemCount];
			Node page = equipPages[0];
			int nextPage = 1;
			// Four rows per page from y 88, 12 pixels apart; the page switches after every fourth
			// row while pages remain.
			int rowsLeft = 4;
			short y = 88;
			for (int i = 0; i != equipItemCount; i++) {
				int id;
				String name = (id = equipItemIds[i]) == -1 ? "None" : Database.getItem(id).name;
				WrappedText nameText = new WrappedText();
				nameText.configure(ShopGlobals.normalFont, name, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
				nameText.setOffset(115, y);
				page.addChild(nameText);
				// The right column shows the owned total, stored plus mounted; the middle column
				// shows the stored stock, which confirm updates.
				String count = id == -1 ? "-" : String.valueOf(counts[id]);
				WrappedText countText = new WrappedText();
				countText.configure(ShopGlobals.normalFont, count, ShopGlobals.plainColors, 16, (short) 8, (short) 0, false);
				countText.setOffset(205, y);
				page.addChild(countText);
				String stock = id == -1 ? "-" : String.valueOf(game.flags[id]);
				equipStockTexts[i] = new WrappedText();
				equipStockTexts[i].configure(ShopGlobals.normalFont, stock, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
				equipStockTexts[i].setOffset(186, y);
				page.addChild(equipStockTexts[i]);
				if (--rowsLeft == 0) {
					if (nextPage != equipPageCount) {
						rowsLeft = 4;
						y = 88;
						page = equipPages[nextPage++];
					}
				} else {
					y += 12;
				}
			}
			// Hidden until the item list gets focus.
			equipCursor = new CursorBar(112, 0);
			equipCursor.visible = false;
			equipPanel.addChild(equipCursor);
			equipPage = 0;
			equipItemSel = 0;
			equipSel = 0;
			equipSlotFocus = true;
			Unit src = mech;
			// mechCopy holds the chosen form and the current slots. Hovering an item writes it
			// into the selected slot so the stats show its effect.
			mechCopy = new Unit();
			mechCopy.hpLevel = src.hpLevel;
			mechCopy.energyLevel = src.energyLevel;
			mechCopy.armorLevel = src.armorLevel;
			mechCopy.mobilityLevel = src.mobilityLevel;
			mechCopy.forms = new MechData[1];
			mechCopy.forms[0] = src.forms[mechIndex];
			for (int i = 0; i != 4; i++) {
				mechCopy.equipped[i] = src.equipped[i];
			}
			equipScroll = new PageIndicator(ShopGlobals.normalFont, ShopGlobals.plainColors);
			equipScroll.getRoot().setOffset(110, 78);
			equipPanel.addChild(equipScroll.getRoot());
			// The first frame shows page 1 and the slot names.
			pageChanged = true;
			slotChanged = true;
			needInit = false;
		}
		// While a message is open it takes all input, and nothing else runs this frame.
		if (messageBox != null) {
			if (messageBox.update()) {
				messageBox = null;
			}
			return;
		}
		// first is the page's first row (page * 4); last bounds the row after which moving down
		// flips the page.
		int first = equipPage << 2;
		int last = Math.min(equipItemCount, first + 4 - 1);
		// With slot focus, up/down picks one of the four slots, confirm moves focus to the item
		// list at row 0, and back leaves for the mech list.
		if (equipSlotFocus) {
			if (ShopGlobals.inputState.isPressed(1)) {
				if (equipSel != 0) {
					equipSel--;
					slotChanged = true;
				}
			} else if (ShopGlobals.inputState.isPressed(4)) {
				if (equipSel != 3) {
					equipSel++;
					slotChanged = true;
				}
			} else if (ShopGlobals.inputState.isPressed(16)) {
				equipItemSel = 0;
				equipPage = 0;
				equipCursor.visible = true;
				equipSlotFocus = false;
				cursorMoved = true;
				pageChanged = true;
			} else if (ShopGlobals.inputState.isPressed(64)) {
				state = 1;
				nextState = 11;
				backState = 0;
				needInit = true;
				equipPanel.unlink();
				equipPanel = null;
				equipItemIds = null;
				equipPages = null;
				mechCopy = null;
				equipCursor = null;
				equipScroll = null;
				equipStats = null;
				equipStockTexts = null;
				equipSlotNames = null;
				equipDetail = null;
			}
		} else if (ShopGlobals.inputState.isPressed(1)) {
			// Stepping above the page's first row shows the previous page.
			if (equipItemSel != 0) {
				if (equipItemSel == first) {
					equipPage--;
					pageChanged = true;
				}
				equipItemSel--;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(4)) {
			if (equipItemSel != equipItemCount - 1) {
				// Stepping past the page's last row shows the next page.
				if (equipItemSel == last) {
					equipPage++;
					pageChanged = true;
				}
				equipItemSel++;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			if (equipPage != 0) {
				equipPage--;
				// Left keeps the same row position on the previous page.
				equipItemSel -= 4;
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (equipPage < equipPageCount - 1) {
				equipPage++;
				// Right keeps the row position but stops at the last row on a short last page.
				equipItemSel = Math.min(equipItemSel + 4, equipItemCount - 1);
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(16)) {
			int id = equipItemIds[equipItemSel];
			boolean tooHeavy = false;
			boolean canEquip;
			// Row 0 (empty) is always accepted. An item needs stock and must fit: with weight 40,
			// capacity 50, an item of 8 replacing one of 3 gives 45 <= 50.
			if (equipItemSel != 0) {
				int weight = Database.getItem(id).weight + this.mech.getWeight();
				byte current;
				if ((current = this.mech.equipped[equipSel]) != -1) {
					weight -= Database.getItem(current).weight;
				}
				canEquip = this.game.flags[id] != 0 && weight <= this.mech.getCapacity();
				tooHeavy = weight > this.mech.getCapacity();
			} else {
				canEquip = true;
			}
			if (canEquip) {
				byte previous = target.equipped[equipSel];
				// The slot is set in both the unit and the preview copy.
				mechCopy.equipped[equipSel] = target.equipped[equipSel] = (byte) id;
				if (id != -1) {
					// The new item leaves storage, and its row's stock text shows the new count.
					equipStockTexts[equipItemSel].setText(String.valueOf(--this.game.flags[id]));
				}
				if (previous != -1) {
					// the removed item goes back to storage
					int row;
					// Finds the row of the removed item. It was mounted, so its kind was counted,
					// which puts it in the list from row 1 on.
					for (row = 1; equipItemIds[row] != previous; row++) {
					}
					equipStockTexts[row].setText(String.valueOf(++this.game.flags[previous]));
				}
				// After equipping, focus returns to the slot column with the item list reset to
				// row 0.
				equipItemSel = 0;
				equipPage = 0;
				equipSlotFocus = true;
				equipCursor.visible = false;
				pageChanged = true;
				slotChanged = true;
			} else if (tooHeavy) {
				// Only a weight failure shows a message; an item without stock is silently
				// refused.
				messageBox = new InfoPanel("Không đủ sức chứa", 0);
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Back drops the hovered preview by copying the real slot into mechCopy again.
			mechCopy.equipped[equipSel] = target.equipped[equipSel];
			equipItemSel = 0;
			equipPage = 0;
			equipSlotFocus = true;
			equipCursor.visible = false;
			pageChanged = true;
			slotChanged = true;
		}
		if (cursorMoved) {
			int pageFirst = equipPage << 2;
			// The cursor sits at y 90 plus 12 per row within the page.
			equipCursor.setOffset(110, (short) (90 + (equipItemSel - pageFirst) * 12));
			// Previews the hovered item by putting it in the selected slot of mechCopy only.
			mechCopy.equipped[equipSel] = (byte) equipItemIds[equipItemSel];
			showEquipmentDetail(equipItemIds[equipItemSel]);
		}
		if (slotChanged) {
			// Slot names come from the real unit; the selected slot is highlighted.
			for (int s = 0; s != 4; s++) {
				byte id = target.equipped[s];
				byte[] colors = s == equipSel ? ShopGlobals.highlightColors : ShopGlobals.plainColors;
				String name = id == -1 ? "None" : Database.getItem(id).name;
				equipSlotNames[s].setText(name);
				equipSlotNames[s].relayout(colors);
			}
			// Shows the detail of the item already in the selected slot.
			showEquipmentDetail(target.equipped[equipSel]);
		}
		// Only the current item page stays enabled.
		if (pageChanged) {
			for (int i = 0; i != equipPageCount; i++) {
				equipPages[i].enabled = false;
			}
			equipPages[equipPage].enabled = true;
			equipScroll.updatePage((short) 20, (byte) (equipPage + 1), (byte) equipPageCount);
		}
	}

	/** Shows the bonuses of equipment {@code id} (-1 = none) and the resulting mech stats. */
	private void showEquipmentDetail(int id) {
		// Fills the three detail lines from the item's bonuses and title, then the stat columns
		// from mech and mechCopy.
		for (int i = 0; i != 3; i++) {
			this.equipDetail[i].visible = id != -1;
		}
		ItemRecord info;
		if (id != -1) {
			info = Database.getItem(id);
		} else {
			// The empty choice uses a new ItemRecord, which shows no bonus lines.
			info = new ItemRecord();
		}
		// Each non-zero bonus takes the next free detail line, in the order HP, EN, armour, dodge,
		// move, accuracy.
		int row = 0;
		if (info.hpBonus != 0) {
			this.equipDetail[row++].setText("HP + " + info.hpBonus);
		}
		if (info.energyBonus != 0) {
			this.equipDetail[row++].setText("EN + " + info.energyBonus);
		}
		if (info.armorBonus != 0) {
			this.equipDetail[row++].setText("Giáp + " + info.armorBonus);
		}
		if (info.speedBonus != 0) {
			this.equipDetail[row++].setText("Né + " + info.speedBonus);
		}
		if (info.moveBonus != 0) {
			this.equipDetail[row++].setText("Đi + " + info.moveBonus);
		}
		if (info.accuracyBonus != 0) {
			this.equipDetail[row++].setText("Chính xác + " + info.accuracyBonus + '%');
		}
		if (info.title != null) {
			// one detail line per '|'-separated part
			int separators = 0;
			// A title with n '|' separators gives n + 1 lines: "A|B" has one separator, so the
			// loop runs twice and writes "A" and "B". An empty title writes none.
			if (info.title.length() != 0) {
				for (int i = 0; i != info.title.length(); i++) {
					if (info.title.charAt(i) == '|') {
						separators++;
					}
				}
				int start = 0;
				while (separators-- != -1) {
					int end;
					if ((end = info.title.indexOf('|', start)) == -1) {
						end = info.title.length();
					}
					this.equipDetail[row++].setText(info.title.substring(start, end));
					start = end + 1;
				}
			}
		}
		// Unused detail lines are hidden.
		for (; row != 3; row++) {
			this.equipDetail[row].visible = false;
		}
		// The left columns show the real unit. The right columns show mechCopy, coloured higher,
		// lower or equal by setCompareColor.
		equipStats[0].setText(String.valueOf(mech.getMaxHp()));
		equipStats[1].setText(String.valueOf(mech.getMaxEnergy()));
		equipStats[2].setText(String.valueOf(mech.getMobility()));
		equipStats[3].setText(String.valueOf(mech.getDefense()));
		equipStats[4].setText(String.valueOf(mech.getSpeed()));
		setCompareColor(equipStats[5], mech.getMaxHp(), mechCopy.getMaxHp());
		setCompareColor(equipStats[6], mech.getMaxEnergy(), mechCopy.getMaxEnergy());
		setCompareColor(equipStats[7], mech.getMobility(), mechCopy.getMobility());
		setCompareColor(equipStats[8], mech.getDefense(), mechCopy.getDefense());
		setCompareColor(equipStats[9], mech.getSpeed(), mechCopy.getSpeed());
		int capacity = mech.getCapacity();
		int weight = mech.getWeight();
		byte currentWeight = 0;
		if (mech.equipped[equipSel] != -1) {
			currentWeight = Database.getItem(mech.equipped[equipSel]).weight;
		}
		// The weight after the swap is the current weight, plus the hovered item, minus the item
		// in the slot. With 40 + 8 - 3 = 45 against 50 the plain colours are used, and with 55 the
		// warning colours.
		equipStats[10].setText((weight + info.weight - currentWeight) + "/" + capacity);
		equipStats[10].relayout(weight + info.weight - currentWeight > capacity ? ShopGlobals.warningColors : ShopGlobals.plainColors);
		equipStats[11].setText(String.valueOf(info.weight));
	}

	/** Shows {@code after}, coloured by whether it is equal, higher or lower than {@code before}. */
	private static void setCompareColor(WrappedText cell, int before, int after) {
		// Higher values use the highlight colours, lower values the warning colours, equal values
		// the plain colours.
		byte[] colors;
		if (before == after) {
			colors = ShopGlobals.plainColors;
		} else if (before < after) {
			colors = ShopGlobals.highlightColors;
		} else {
			colors = ShopGlobals.warningColors;
		}
		cell.setText(String.valueOf(after));
		cell.relayout(colors);
	}

	/** State 1: list of all mech forms; confirm goes to {@link #nextState}. */
	private void updateStorage() {
		// The mech list shared by most flows: confirm sets mech, mechIndex and the unit's active
		// form, then enters nextState; back enters backState.
		boolean cursorMoved = false;
		boolean pageChanged = false;
		boolean close = false;
		// The first frame counts the rows, builds the pages and row texts, and shows page 1.
		if (needInit) {
			storagePanel = new MenuPanel(208, 144);
			storagePanel.setOffset((short) (ShopGlobals.screenWidth - 226 >> 1), (short) (ShopGlobals.screenHeight - 160 >> 1));
			ShopGlobals.overlayScene.add(storagePanel);
			ColorBars bar1 = new ColorBars(ColorBars.activeColors, 222, true);
			bar1.setOffset(2, 17);
			storagePanel.addChild(bar1);
			ColorBars bar2 = new ColorBars(ColorBars.activeColors, 222, true);
			bar2.setOffset(2, 140);
			storagePanel.addChild(bar2);
			CursorBar cursor = new CursorBar(72, 1);
			cursor.setOffset(76, 5);
			storagePanel.addChild(cursor);
			// Only the normal font is registered for mech_storage.ssf.
			SceneLoader tree = new SceneLoader();
			ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
			res.cacheResult(ShopGlobals.normalFont);
			try {
				InputStream ssf = ShopGlobals.resources.open("/pattern/mech_storage.ssf", (byte) -1);
				tree.load(ssf, res, new EntityReader());
				ssf.close();
			} catch (IOException e) {
			}
			storagePanel.addChild(tree.get("root"));
			// The four stat fields of the pattern, indexed as storageKeys.
			storageStats = new WrappedText[4];
			for (int i = 0; i != 4; i++) {
				storageStats[i] = (WrappedText) tree.get(storageKeys[i]);
			}
			storageScroll = new PageIndicator(ShopGlobals.normalFont, ShopGlobals.plainColors);
			storageScroll.getRoot().setOffset(186, 8);
			storagePanel.addChild(storageScroll.getRoot());
			ListCursor cur = game.units.iterator();
			storageCount = 0;
			for (int remaining = game.units.size(); remaining != 0; remaining--) {
				// Each of a unit's forms gets its own row, so the row count is the sum of
				// the units' form counts.
				storageCount += ((Unit) cur.value()).forms.length;
				cur.moveNext();
			}
			// Rounds up to whole pages of seven: 15 rows give 3 pages.
			storagePageCount = storageCount / 7;
			if (storageCount % 7 != 0) {
				storagePageCount++;
			}
			storagePages = new Node[storagePageCount];
			for (int i = 0; i != storagePageCount; i++) {
				storagePages[i] = new EmptyWidget();
				storagePanel.addChild(storagePages[i]);
			}
			// Rows start at y 33, 14 pixels apart, seven per page.
			Node page = storagePages[0];
			int rowsLeft = 7;
			int row = 0;
			short y = 33;
			ListCursor mechCursor = game.units.iterator();
			// reused as the index of the next page to fill
			storagePageCount = 1;
			// These are parallel arrays per row: the mech index in game.units and the form index
			// within its forms.
			storageMechIdx = new int[storageCount];
			// Filled in list order, so row r maps back to its unit and form.
			storageFormIdx = new int[storageCount];
			for (int m = 0; m != game.units.size(); m++) {
				Unit owner;
				MechData[] records = (owner = (Unit) mechCursor.value()).forms;
				// The unit's active form is saved here and restored after its rows, since each row
				// sets activeIndex to read that form's values.
				byte form = owner.activeIndex;
				byte[] colors = ShopGlobals.plainColors;
				for (int k = 0; k != records.length; k++) {
					storageMechIdx[row] = m;
					storageFormIdx[row++] = k;
					WrappedText nameText = new WrappedText();
					nameText.configure(ShopGlobals.normalFont, owner.forms[k].description, colors, 0, (short) 0, (short) 0, false);
					nameText.setOffset(18, y);
					page.addChild(nameText);
					// activeIndex is set to the form so that getMaxHp reports that form's value.
					// It is put back after the mech's rows, and set to the chosen one on confirm.
					owner.activeIndex = (byte) k;
					WrappedText hpCell = new WrappedText();
					hpCell.configure(ShopGlobals.normalFont, String.valueOf(owner.getMaxHp()), colors, 2, (short) 30, (short) 0, false);
					hpCell.setOffset(75, y);
					page.addChild(hpCell);
					WrappedText pilotText = new WrappedText();
					// A unit without a pilot shows dashes for the pilot name and level.
					String pilotName = owner.pilot == null ? "----" : owner.pilot.name;
					pilotText.configure(ShopGlobals.normalFont, pilotName, colors, 0, (short) 0, (short) 0, false);
					pilotText.setOffset(120, y);
					page.addChild(pilotText);
					WrappedText levelText = new WrappedText();
					String level = owner.pilot == null ? "--" : String.valueOf(owner.pilot.level);
					levelText.configure(ShopGlobals.normalFont, level, colors, 16, (short) 20, (short) 0, false);
					levelText.setOffset(187, y);
					page.addChild(levelText);
					if (--rowsLeft == 0) {
						// Moves to the next page after the seventh row, unless no page is left.
						if (storagePageCount != storagePages.length) {
							y = 33;
							page = storagePages[storagePageCount++];
							rowsLeft = 7;
						}
					} else {
						y += 14;
					}
				}
				owner.activeIndex = form;
				mechCursor.moveNext();
			}
			// The row cursor spans the width of the list.
			storageCursor = new CursorBar(216, 0);
			storagePanel.addChild(storageCursor);
			cursorMoved = true;
			pageChanged = true;
			needInit = false;
		}
		int first = storagePage * 7;
		int last = Math.min(first + 7 - 1, storageCount);
		if (ShopGlobals.inputState.isPressed(1)) {
			if (storageSel != 0) {
				// Stepping above the page's first row shows the previous page.
				if (storageSel == first) {
					storagePage--;
					pageChanged = true;
				}
				storageSel--;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(4)) {
			if (storageSel != storageCount - 1) {
				// Stepping past the page's last row shows the next page.
				if (storageSel == last) {
					storagePage++;
					pageChanged = true;
				}
				storageSel++;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			if (storagePage != 0) {
				storagePage--;
				// Left keeps the row position on the previous page.
				storageSel -= 7;
				pageChanged = true;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (storagePage != storagePageCount - 1) {
				storagePage++;
				// Right keeps the row position but stops at the last row on a short last page.
				storageSel = Math.min(storageCount - 1, storageSel + 7);
				pageChanged = true;
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(16)) {
			state = nextState;
			needInit = true;
			// The picked form stays active on the unit, which the later screens read through
			// activeIndex or mechIndex.
			mech = (Unit) this.game.units.get(storageMechIdx[storageSel]);
			mechIndex = (byte) storageFormIdx[storageSel];
			mech.activeIndex = mechIndex;
			close = true;
		} else if (ShopGlobals.inputState.isPressed(64)) {
			state = backState;
			needInit = true;
			// Back clears the pick; mechIndex -1 marks no form.
			mech = null;
			mechIndex = -1;
			close = true;
		}
		if (cursorMoved) {
			Unit selected = (Unit) this.game.units.get(storageMechIdx[storageSel]);
			// The cursor sits at y 35 plus 14 per row within the page.
			storageCursor.setOffset(5, (short) (35 + (storageSel - storagePage * 7) * 14));
			// The stats are those of the row's form.
			byte form = selected.activeIndex;
			// The stats are read with the row's form active, then the unit's form is put back.
			selected.activeIndex = (byte) storageFormIdx[storageSel];
			storageStats[0].setText(String.valueOf(selected.getDefense()));
			storageStats[1].setText(String.valueOf(selected.getSpeed()));
			storageStats[2].setText(String.valueOf(selected.getMaxEnergy()));
			storageStats[3].setText(String.valueOf(selected.getMobility()));
			selected.activeIndex = form;
		}
		// Only the current page stays enabled; the indicator shows page/total.
		if (pageChanged) {
			for (int i = 0; i != storagePageCount; i++) {
				storagePages[i].enabled = false;
			}
			storagePages[storagePage].enabled = true;
			storageScroll.updatePage((short) 20, (byte) (storagePage + 1), (byte) storagePageCount);
		}
		// Drops the panel and its nodes. The row index arrays are kept until the list is rebuilt.
		if (close) {
			storagePanel.unlink();
			storagePanel = null;
			storageCursor = null;
			storagePages = null;
			storageStats = null;
		}
	}

	/** Builds the list of weapon kinds the player owns (state 8). */
	private void openEquipList() {
		// Builds the kind list for state 8: every weapon kind held in storage or mounted as an
		// extra weapon on any unit.
		listPanel = new MenuPanel(208, 144);
		listPanel.setOffset((short) (ShopGlobals.screenWidth - listPanel.getWidth() >> 1),
				(short) (ShopGlobals.screenHeight - listPanel.getHeight() >> 1));
		ShopGlobals.overlayScene.add(listPanel);
		CursorBar cursor = new CursorBar(96, 1);
		cursor.setOffset(64, 5);
		listPanel.addChild(cursor);
		ColorBars hdr = new ColorBars(ColorBars.activeColors, 222, true);
		hdr.setOffset(2, 18);
		listPanel.addChild(hdr);
		WrappedText title = new WrappedText();
		title.configure(ShopGlobals.normalFont, "Danh sách vũ khí", ShopGlobals.plainColors, 16, (short) 226,
				(short) 0, false);
		title.setOffset(0, 2);
		listPanel.addChild(title);
		int kindCount = Database.weaponRegistry.items.size();
		ownedIds = new byte[kindCount];
		ownedCount = 0;
		// For each kind, storage is checked first; the units' extra weapons are searched only if
		// storage has none of it.
		for (int kind = 0; kind != kindCount; kind++) {
			boolean owned = false;
			for (int i = 0; i != this.game.storedWeapons.size(); i++) {
				if (((Weapon) this.game.storedWeapons.get(i)).kind == kind) {
					owned = true;
					break;
				}
			}
			if (!owned) {
				for (int i = 0; i != this.game.units.size(); i++) {
					Unit owner;
					ListCursor cur = (owner = (Unit) this.game.units.get(i)).extraWeapons.iterator();
					ListCursor end = owner.extraWeapons.endIterator();
					while (!cur.sharesNode(end)) {
						if (((Weapon) cur.value()).kind == kind) {
							owned = true;
							break;
						}
						cur.moveNext();
					}
					if (owned) {
						break;
					}
				}
			}
			if (owned) {
				ownedIds[ownedCount++] = (byte) kind;
			}
		}
		// The list shows one new Weapon per owned kind, given full ammo, rather than the player's
		// own weapons.
		Weapon[] kinds = new Weapon[ownedCount];
		for (int i = 0; i != ownedCount; i++) {
			kinds[i] = new Weapon();
			kinds[i].kind = ownedIds[i];
			kinds[i].refillAmmo();
		}
		// The list rows come from the kinds array built above. Its handleInput returns -2 on
		// cancel and a row index on a pick.
		kindList = new WeaponStatusPanel(kinds, null, null, 0, true);
		listPanel.addChild(kindList.getRootWidget());
		Runtime.getRuntime().gc();
	}

	/** State 13: picks the weapon kind to mount, with a preview on the mech pose. */
	private void updateWeaponEquip() {
		// State 13 lists every owned weapon kind, sorted by power and paged by five, and previews
		// some kinds on the mech pose. Confirm checks the weight and then unmounts or moves on to
		// state 14.
		boolean cursorMoved = false;
		boolean pageChanged = false;
		boolean close = false;
		if (needInit) {
			// The root is centred as a 224x175 area.
			mainPanel = new EmptyWidget();
			mainPanel.setOffset((short) (ShopGlobals.screenWidth - 224 >> 1), (short) (ShopGlobals.screenHeight - 175 >> 1));
			ShopGlobals.overlayScene.add(mainPanel);
			GridWidget frame = new GridWidget();
			frame.setOffset(110, 71);
			mainPanel.addChild(frame);
			SceneLoader poseTree = null;
			// The pose is read from the folder of the form picked in the list.
			MechData record = mech.forms[mechIndex];
			try {
				ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources,
						"/mech/" + record.title);
				InputStream ssf = ShopGlobals.resources.open("/mech/" + record.title + '/' + "defaultpose.ssf", (byte) -1);
				(poseTree = new SceneLoader()).load(ssf, res, new EntityReader());
				ssf.close();
			} catch (IOException e) {
			}
			try {
				// Image index i shows weapon kind 39 + i. Index 0 has no file, so it is left null.
				String[] files = {null, "railgun.png", "dagger.png", "beamsabre.png"};
				weaponImages = new Node[files.length];
				for (int i = 0; i != files.length; i++) {
					if (files[i] != null) {
						weaponImages[i] = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/mech/equipable/" + files[i], null));
					}
				}
			} catch (IOException e) {
			}
			// Mount nodes of the pose: shoulder is index 0, right hand is index 1.
			String[] mounts = {"ew_shoulder", "ew_rhand"};
			mountPoints = new Node[mounts.length];
			for (int i = 0; i != mounts.length; i++) {
				mountPoints[i] = poseTree.get(mounts[i]);
			}
			Node pose = poseTree.get("opponent");
			pose.unlink();
			// The pose is placed to the right of the list box.
			pose.setOffset(178, 36);
			mainPanel.addChild(pose);
			MenuPanel listBox = new MenuPanel(128, 96);
			mainPanel.addChild(listBox);
			ColorBars hdr = new ColorBars(ColorBars.activeColors, 142, true);
			hdr.setOffset(2, 18);
			listBox.addChild(hdr);
			WrappedText title = new WrappedText();
			title.configure(ShopGlobals.normalFont, "Vũ khí", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			// Centres the title in a 130-pixel width.
			title.setOffset((short) (130 - title.getWidth() >> 1), 2);
			listBox.addChild(title);
			statScroll = new PageIndicator(ShopGlobals.normalFont, ShopGlobals.plainColors);
			statScroll.getRoot().setOffset(106, 8);
			listBox.addChild(statScroll.getRoot());
			// count mounted and stored weapons per kind
			byte[] mounted = new byte[Database.weaponRegistry.items.size()];
			// Counts per weapon kind: mounted as extra weapons on all units, and held in storage.
			byte[] stored = new byte[mounted.length];
			ListCursor cur = game.units.iterator();
			ListCursor end = game.units.endIterator();
			while (!cur.sharesNode(end)) {
				ChainList weapons = ((Unit) cur.value()).extraWeapons;
				ListCursor wcur = weapons.iterator();
				ListCursor wend = weapons.endIterator();
				while (!wcur.sharesNode(wend)) {
					mounted[((Weapon) wcur.value()).kind]++;
					wcur.moveNext();
				}
				cur.moveNext();
			}
			ListCursor scur = game.storedWeapons.iterator();
			ListCursor send = game.storedWeapons.endIterator();
			while (!scur.sharesNode(send)) {
				stored[((Weapon) scur.value()).kind]++;
				scur.moveNext();
			}
			statCount = 0;
			// A kind gets a row when it is owned anywhere.
			for (int i = 0; i != mounted.length; i++) {
				if (mounted[i] + stored[i] != 0) {
					statCount++;
				}
			}
			boolean placeholder = false;
			// Replacing adds a first row to unmount (-1). With nothing to replace and no kind
			// owned, a single placeholder row (-2) keeps the list non-empty.
			if (replacedWeapon != null) {
				statCount++;
			} else if (statCount == 0) {
				statCount++;
				placeholder = true;
			}
			statIds = new byte[statCount];
			int row = 0;
			if (replacedWeapon != null) {
				statIds[row++] = -1;
			} else if (placeholder) {
				statIds[row++] = -2;
			}
			for (int i = 0; i != mounted.length; i++) {
				if (mounted[i] + stored[i] != 0) {
					statIds[row++] = (byte) i;
				}
			}
			// sort the weapon kinds by damage
			for (int i = 0; i < statIds.length - 1; i++) {
				// A selection sort by ascending power. The -1 or -2 row is at index 0, where the
				// outer step skips it, and the inner loop starts at 1, so it stays first.
				if (statIds[i] >= 0) {
					int lowest = Database.getWeapon(statIds[i]).power;
					int lowestIndex = i;
					for (int k = i + 1; k < statIds.length; k++) {
						WeaponData info;
						if ((info = Database.getWeapon(statIds[k])).power < lowest) {
							lowest = info.power;
							lowestIndex = k;
						}
					}
					if (i != lowestIndex) {
						byte id = statIds[i];
						statIds[i] = statIds[lowestIndex];
						statIds[lowestIndex] = id;
					}
				}
			}
			// Rounds up to whole pages of five.
			statPageCount = statCount / 5;
			if (statCount % 5 != 0) {
				statPageCount++;
			}
			statPages = new Node[statPageCount];
			int pageIndex = 0;
			// rowsLeft starts at 1, so the first row creates page 0. A new page starts every five
			// rows at y 24, with rows 14 pixels apart.
			int rowsLeft = 1;
			Node page = null;
			short y = 0;
			Tile[] icons = null;
			try {
				icons = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/weap_icon.png", null), 8, 8, null);
			} catch (IOException e) {
			}
			for (int i = 0; i != statCount; i++) {
				if (--rowsLeft == 0) {
					statPages[pageIndex++] = page = new EmptyWidget();
					listBox.addChild(page);
					rowsLeft = 5;
					y = 24;
				}
				if (statIds[i] == -1) {
					WrappedText text = new WrappedText();
					text.configure(ShopGlobals.normalFont, "Tháo vũ khí", ShopGlobals.plainColors, 0, (short) 0,
							(short) 0, false);
					text.setOffset(18, y);
					page.addChild(text);
				} else if (statIds[i] == -2) {
					WrappedText text = new WrappedText();
					text.configure(ShopGlobals.normalFont, "----------", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
					text.setOffset(18, y);
					page.addChild(text);
				} else {
					WeaponData info = Database.getWeapon(statIds[i]);
					DelegatingCell icon = new DelegatingCell(icons[info.attackType]);
					icon.setOffset(7, (short) (y + 5));
					page.addChild(icon);
					WrappedText nameText = new WrappedText();
					nameText.configure(ShopGlobals.normalFont, info.title, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
					nameText.setOffset(18, y);
					page.addChild(nameText);
					WrappedText countText = new WrappedText();
					// Shows the count as (stored/total): 2 stored and 1 mounted give "(2/3)".
					countText.configure(ShopGlobals.normalFont,
							"(" + stored[statIds[i]] + '/' + (stored[statIds[i]] + mounted[statIds[i]]) + ')',
							ShopGlobals.plainColors, 2, (short) 120, (short) 0, false);
					countText.setOffset(18, y);
					page.addChild(countText);
				}
				y += 14;
			}
			// The cursor is moved 14 pixels per row from y 26.
			statCursor = new CursorBar(136, 0);
			listBox.addChild(statCursor);
			statPage = 0;
			statSel = 0;
			MenuPanel detailBox = new MenuPanel(206, 60);
			detailBox.setOffset(0, 115);
			mainPanel.addChild(detailBox);
			// Loads weapsgl_equip.ssf into the detail box; a load failure is ignored.
			SceneLoader statTree = new SceneLoader();
			try {
				ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
				res.cacheResult(ShopGlobals.normalFont);
				res.cacheResult(ShopGlobals.titleFont);
				InputStream ssf = ShopGlobals.resources.open("/pattern/weapsgl_equip.ssf", (byte) -1);
				statTree.load(ssf, res, new EntityReader());
				ssf.close();
			} catch (IOException e) {
			}
			detailBox.addChild(statTree.get("root"));
			ColorBars bar1 = new ColorBars(ColorBars.activeColors, 220, true);
			bar1.setOffset(2, 17);
			detailBox.addChild(bar1);
			ColorBars bar2 = new ColorBars(ColorBars.inactiveColors, 16, true);
			bar2.setOffset(68, 2);
			detailBox.addChild(bar2);
			statFields = new WrappedText[statKeys.length];
			for (int i = 0; i != statKeys.length; i++) {
				statFields[i] = (WrappedText) statTree.get(statKeys[i]);
			}
			// The weight of the weapon being replaced does not count: weight 45 with capacity 50,
			// minus a replaced 6, gives 39/50 and 11 free.
			int weight = mech.getWeight();
			int capacity = mech.getCapacity();
			if (replacedWeapon != null) {
				weight -= Database.getWeapon(replacedWeapon.kind).weight;
			}
			statFields[14].setText(weight + "/" + capacity);
			freeWeight = capacity - weight;
			pageChanged = true;
			cursorMoved = true;
			needInit = false;
		}
		// While a message is open it takes all input, and nothing else runs this frame.
		if (messageBox != null) {
			if (messageBox.update()) {
				messageBox = null;
			}
			return;
		}
		// Row range of the current page: page 1 of 7 rows gives first 5 and last min(9, 6) = 6.
		int first = statPage * 5;
		int last = Math.min(first + 4, statCount - 1);
		if (ShopGlobals.inputState.isPressed(1)) {
			if (statSel != 0) {
				if (--statSel < first) {
					statPage--;
					pageChanged = true;
				}
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(4)) {
			if (statSel < statCount - 1) {
				if (++statSel > last) {
					statPage++;
					pageChanged = true;
				}
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			if (statPage != 0) {
				// Left keeps the row position on the previous page.
				statPage--;
				statSel -= 5;
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (statPage < statPageCount - 1) {
				statPage++;
				// Right keeps the row position but stops at the last row on a short last page.
				statSel = Math.min(statSel + 5, statCount - 1);
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(16)) {
			boolean tooHeavy = false;
			boolean accept;
			// The unmount row is always accepted and the placeholder never. A kind is accepted
			// when its weight fits freeWeight, and refused with a message otherwise.
			if (this.statIds[statSel] == -1) {
				accept = true;
			} else if (this.statIds[statSel] == -2) {
				accept = false;
			} else {
				accept = freeWeight >= Database.getWeapon(this.statIds[statSel]).weight;
				tooHeavy = !accept;
			}
			if (accept) {
				if (this.statIds[statSel] == -1) {
					// unmount the selected weapon into storage
					state = 12;
					// Unmounting moves replacedWeapon from the mech's extra weapons to storage,
					// then returns to the weapon list, which rebuilds.
					needInit = true;
					mech.extraWeapons.remove(replacedWeapon);
					game.storedWeapons.addLast(replacedWeapon);
				} else {
					// A kind was chosen: state 14 lists every weapon of that kind to pick from.
					state = 14;
					needInit = true;
					pickKind = this.statIds[statSel];
				}
				close = true;
			} else if (tooHeavy) {
				messageBox = new InfoPanel("Không đủ sức chứa", 0);
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Back returns to the mounted weapon list.
			state = 12;
			needInit = true;
			close = true;
		}
		if (pageChanged) {
			// Recomputed so the cursor placement below uses the new page.
			first = statPage * 5;
			for (int i = 0; i != statPageCount; i++) {
				statPages[i].enabled = false;
			}
			statPages[statPage].enabled = true;
			// Shows at least one page in the indicator.
			statScroll.updatePage((short) 20, statPage + 1, Math.max(1, statPageCount));
		}
		if (cursorMoved) {
			statCursor.setOffset(4, (short) ((statSel - first) * 14 + 26));
			// Every weapon image is removed first, so at most one is shown on the pose.
			for (int i = 0; i != weaponImages.length; i++) {
				if (weaponImages[i] != null) {
					weaponImages[i].unlink();
				}
			}
			if (this.statIds[statSel] < 0) {
				// The unmount and placeholder rows show dashes in all detail fields.
				statFields[0].setText("--/--");
				statFields[1].setText("---");
				statFields[2].setText("(---)");
				statFields[3].setText("---");
				statFields[4].setText("(---)");
				statFields[5].setText("----");
				statFields[6].setText("");
				statFields[7].setText("-");
				statFields[8].setText("-");
				statFields[9].setText("-");
				statFields[10].setText("");
				statFields[11].setText("");
				statFields[12].setText("");
				statFields[13].setText("");
			} else {
				// weapons from kind 39 on have an image shown on the mech pose
				int image;
				// Kinds 39 and above map to image index kind - 39 and are drawn only when that
				// image exists.
				if ((image = this.statIds[statSel] - 39) >= 0 && weaponImages[image] != null) {
					// Per image index: offset from the mount point and which mount to use. For
					// example, kind 41 gives image 2, drawn at (-28, -17) on the right-hand mount.
					short[] xs = {0, -15, -28, -38};
					short[] ys = {0, -9, -17, -34};
					int[] mountIndex = {0, 0, 1, 1};
					weaponImages[image].setOffset(xs[image], ys[image]);
					mountPoints[mountIndex[image]].addChild(weaponImages[image]);
				}
				WeaponData info;
				String ammo;
				// Weapons without ammo show dashes; others show full ammo over full ammo.
				if ((info = Database.getWeapon(this.statIds[statSel])).maxAmmo != 0) {
					ammo = info.maxAmmo + "/" + info.maxAmmo;
				} else {
					ammo = "--/--";
				}
				statFields[0].setText(ammo);
				statFields[1].setText(String.valueOf(info.minMorale));
				statFields[2].setText("(---)");
				statFields[3].setText(String.valueOf(info.energyCost));
				statFields[4].setText("(---)");
				String[] effects = {"--------", "-Armor", "-Armor", "-Move", "-Will", "-EN", "NullArmor", "Bleed"};
				// The effect text is taken from info.effect as an index into the table.
				statFields[5].setText(effects[info.effect]);
				statFields[6].setText("+" + info.critBonus);
				String[] ranks = {"D", "C", "B", "A", "S", "-"};
				// Air, ground and water ranks index the rank letters, filling fields air, grd and
				// wtr.
				statFields[7].setText(ranks[info.terrainRanks[0]]);
				statFields[8].setText(ranks[info.terrainRanks[1]]);
				statFields[9].setText(ranks[info.terrainRanks[2]]);
				statFields[10].setText(String.valueOf(info.power));
				String range;
				// A single range value when min equals max, otherwise min-max.
				if (info.minRange == info.maxRange) {
					range = String.valueOf(info.minRange);
				} else {
					range = info.minRange + "-" + info.maxRange;
				}
				statFields[11].setText(range);
				String accuracy;
				// A negative bonus already carries its sign; others get a plus.
				if (info.hitBonus < 0) {
					accuracy = info.hitBonus + "%";
				} else {
					accuracy = "+" + info.hitBonus + '%';
				}
				statFields[12].setText(accuracy);
				statFields[13].setText(String.valueOf(info.weight));
			}
		}
		// Drops the whole state-13 tree, including the pose and the weapon images.
		if (close) {
			mainPanel.unlink();
			mainPanel = null;
			statCursor = null;
			statFields = null;
			statPages = null;
			statScroll = null;
			this.statIds = null;
			mountPoints = null;
			weaponImages = null;
		}
	}

	/** State 12: picks a mounted weapon to replace, or a free slot (entry 0). */
	private void updateWeaponList() {
		// State 12 lists the chosen mech's weapons after an empty entry at index 0; picking an
		// entry moves on to state 13 with replacedWeapon set.
		if (needInit) {
			Weapon[] mounted;
			// Entry 0 is left null, and the mech's weapons follow from index 1.
			Weapon[] entries = new Weapon[(mounted = mech.getAllWeapons()).length + 1];
			System.arraycopy(mounted, 0, entries, 1, mounted.length);
			MechData record = mech.forms[mech.activeIndex];
			boolean[] locked;
			(locked = new boolean[entries.length])[0] = !record.description.equals("Red Leo") && !record.description.equals("Green Leo");
			for (int i = 1; i < locked.length; i++) {
				// Row 0 is flagged for every form except the two Leo forms. After it, the flag is
				// false for the first record.entries.size() weapon rows and true for the rest:
				// with 3 built-in and 2 extra weapons the flags are [x, F, F, F, T, T].
				locked[i] = i > record.entries.size();
			}
			// The flags and the mech's accuracy bonus are passed to the list.
			mountedList = new WeaponStatusPanel(entries, mech, locked, mech.getAccuracyBonus(), true);
			mountedPanel = new MenuPanel(208, 144);
			mountedPanel.setOffset((short) (ShopGlobals.screenWidth - 226 >> 1), (short) (ShopGlobals.screenHeight - 160 >> 1));
			ShopGlobals.overlayScene.add(mountedPanel);
			CursorBar cursor = new CursorBar(72, 1);
			cursor.setOffset(76, 5);
			mountedPanel.addChild(cursor);
			mountedPanel.addChild(mountedList.getRootWidget());
			ColorBars hdr = new ColorBars(ColorBars.activeColors, 220, true);
			hdr.setOffset(2, 18);
			mountedPanel.addChild(hdr);
			WrappedText title = new WrappedText();
			title.configure(ShopGlobals.normalFont, "Vũ khí", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			title.setOffset((short) (226 - title.getWidth() >> 1), 2);
			mountedPanel.addChild(title);
			needInit = false;
		}
		boolean close = false;
		int sel;
		// -2 returns to the mech list for state 12.
		if ((sel = mountedList.handleInput(true)) == -2) {
			state = 1;
			nextState = 12;
			backState = 0;
			needInit = true;
			close = true;
		} else if (sel >= 0) {
			state = 13;
			needInit = true;
			if (sel == 0) {
				// A null replacedWeapon means a free slot is being filled and nothing is replaced.
				replacedWeapon = null;
			} else {
				// The picked row's weapon will be replaced by the weapon picked in state 14.
				replacedWeapon = mountedList.getEntries()[sel];
			}
			close = true;
		}
		if (close) {
			mountedPanel.unlink();
			mountedPanel = null;
			mountedList = null;
		}
	}

	/** State 14: picks which weapon of the chosen kind to mount. */
	private void updateWeaponSwap() {
		// State 14 lists every weapon of pickKind, mounted or stored, and moves the picked one
		// onto the chosen mech.
		boolean close = false;
		if (needInit) {
			pickPanel = new EmptyWidget();
			pickPanel.setOffset((short) (ShopGlobals.screenWidth - 224 >> 1), (short) (ShopGlobals.screenHeight - 176 >> 1));
			ShopGlobals.overlayScene.add(pickPanel);
			// pickItems and pickOwners are parallel: each weapon with the unit it is mounted on,
			// or null when it is in storage. Mounted weapons come first, then stored ones.
			pickItems = new ChainList();
			pickOwners = new ChainList();
			ListCursor cur = game.units.iterator();
			ListCursor end = game.units.endIterator();
			while (!cur.sharesNode(end)) {
				Unit owner = (Unit) cur.value();
				ListCursor wcur = owner.extraWeapons.iterator();
				ListCursor wend = owner.extraWeapons.endIterator();
				while (!wcur.sharesNode(wend)) {
					Weapon w;
					if ((w = (Weapon) wcur.value()).kind == pickKind) {
						pickItems.addLast(w);
						pickOwners.addLast(owner);
					}
					wcur.moveNext();
				}
				cur.moveNext();
			}
			ListCursor scur = game.storedWeapons.iterator();
			ListCursor send = game.storedWeapons.endIterator();
			while (!scur.sharesNode(send)) {
				Weapon w;
				if ((w = (Weapon) scur.value()).kind == pickKind) {
					pickItems.addLast(w);
					pickOwners.addLast(null);
				}
				scur.moveNext();
			}
			Weapon[] entries = new Weapon[pickItems.size()];
			ListCursor icur = pickItems.iterator();
			for (int i = 0; i != entries.length; i++) {
				entries[i] = (Weapon) icur.value();
				icur.moveNext();
			}
			// The list is built for the chosen mech.
			pickList = new WeaponStatusPanel(entries, mech, null, 0, false);
			MenuPanel listBox = new MenuPanel(208, 144);
			CursorBar cursor = new CursorBar(88, 1);
			cursor.setOffset(68, 5);
			listBox.addChild(cursor);
			ColorBars hdr = new ColorBars(ColorBars.activeColors, 220, true);
			hdr.setOffset(2, 18);
			listBox.addChild(hdr);
			WrappedText title = new WrappedText();
			title.configure(ShopGlobals.normalFont, "Vũ khí", ShopGlobals.plainColors, 16, (short) 71, (short) 0, false);
			title.setOffset(75, 2);
			listBox.addChild(title);
			pickPanel.addChild(listBox);
			listBox.addChild(pickList.getRootWidget());
			// The owner line names the unit holding the weapon under the cursor.
			MenuPanel ownerBox = new MenuPanel(206, 0);
			ownerBox.setOffset(0, 160);
			pickPanel.addChild(ownerBox);
			WrappedText ownerLabel = new WrappedText();
			ownerLabel.configure(ShopGlobals.normalFont, "Rôbốt:", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			ownerLabel.setOffset(6, 0);
			ownerBox.addChild(ownerLabel);
			WrappedText ownerText = new WrappedText();
			ownerText.configure(ShopGlobals.normalFont, "", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			ownerText.setOffset(40, 0);
			ownerBox.addChild(ownerText);
			pickOwnerText = ownerText;
			// -1 makes the first frame fill the owner line.
			lastPick = -1;
			needInit = false;
		}
		// The cursor is read after handleInput, so the owner line follows the move made this
		// frame.
		int sel = pickList.handleInput(true);
		int cursor = pickList.getCursor();
		// Cancel returns to the kind choice, which rebuilds its list.
		if (sel == -2) {
			state = 13;
			needInit = true;
			close = true;
		} else if (sel >= 0) {
			state = 12;
			needInit = true;
			close = true;
			Unit owner = (Unit) pickOwners.get(sel);
			Weapon weapon = (Weapon) pickItems.get(sel);
			// The weapon is taken off its current unit. A stored weapon has a null owner, and its
			// storage entry is removed below.
			if (owner != null) {
				owner.extraWeapons.remove(weapon);
			}
			// The weapon being replaced goes to storage before the new one is mounted.
			if (replacedWeapon != null) {
				mech.extraWeapons.remove(replacedWeapon);
				game.storedWeapons.addLast(replacedWeapon);
			}
			// The picked weapon is mounted as an extra weapon on the chosen mech and removed from
			// storage.
			mech.extraWeapons.addLast(weapon);
			game.storedWeapons.remove(weapon);
		}
		// The owner line is rewritten only when the cursor changed.
		if (cursor != lastPick) {
			lastPick = cursor;
			Unit owner = (Unit) pickOwners.get(lastPick);
			pickOwnerText.setText(owner == null ? "----" : owner.forms[0].description);
		}
		// Drops the state-14 tree and both parallel lists.
		if (close) {
			pickPanel.unlink();
			pickPanel = null;
			pickOwnerText = null;
			pickItems = null;
			pickOwners = null;
			pickList = null;
		}
	}

	/** State 3: pilot list; confirm goes to {@link #pilotNextState}. */
	private void updatePilotSelect() {
		// State 3 lists every pilot with the mech they fly and their level. Confirm stores
		// chosenPilot and enters pilotNextState.
		boolean cursorMoved = false;
		boolean pageChanged = false;
		boolean close = false;
		if (needInit) {
			pilotSelPanel = new MenuPanel(208, 144);
			pilotSelPanel.setOffset((short) (ShopGlobals.screenWidth - 224 >> 1), (short) (ShopGlobals.screenHeight - 160 >> 1));
			ShopGlobals.overlayScene.add(pilotSelPanel);
			ColorBars bar1 = new ColorBars(ColorBars.activeColors, 220, true);
			bar1.setOffset(2, 18);
			pilotSelPanel.addChild(bar1);
			ColorBars bar2 = new ColorBars(ColorBars.activeColors, 220, true);
			bar2.setOffset(2, 140);
			pilotSelPanel.addChild(bar2);
			CursorBar cursor = new CursorBar(88, 1);
			cursor.setOffset(68, 5);
			pilotSelPanel.addChild(cursor);
			SceneLoader tree = new SceneLoader();
			try {
				ResourceReader res = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
				res.cacheResult(ShopGlobals.normalFont);
				res.cacheResult(ShopGlobals.titleFont);
				InputStream ssf = ShopGlobals.resources.open("/pattern/pilot_select.ssf", (byte) -1);
				tree.load(ssf, res, new EntityReader());
				ssf.close();
			} catch (IOException e) {
			}
			pilotSelPanel.addChild(tree.get("root"));
			pilotLabels = new WrappedText[pilotKeys.length];
			for (int i = 0; i != pilotKeys.length; i++) {
				pilotLabels[i] = (WrappedText) tree.get(pilotKeys[i]);
			}
			// Rounds up to whole pages of seven.
			pilotCount = game.pilots.size();
			pilotPageCount = pilotCount / 7;
			if (pilotCount % 7 != 0) {
				pilotPageCount++;
			}
			pilotPages = new Node[pilotPageCount];
			Node page = null;
			ListCursor cur = game.pilots.iterator();
			ListCursor end = game.pilots.endIterator();
			int pageIndex = 0;
			// rowsLeft starts at 1, so the first pilot creates page 0. A new page starts every
			// seven rows at y 34, with rows 14 pixels apart.
			int rowsLeft = 1;
			short y = 0;
			while (!cur.sharesNode(end)) {
				if (--rowsLeft == 0) {
					page = pilotPages[pageIndex++] = new EmptyWidget();
					pilotSelPanel.addChild(page);
					y = 34;
					rowsLeft = 7;
				}
				Pilot pilot = (Pilot) cur.value();
				WrappedText nameText = new WrappedText();
				nameText.configure(ShopGlobals.normalFont, pilot.name, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
				nameText.setOffset(12, y);
				page.addChild(nameText);
				// name of the mech this pilot flies, if any
				String mechName = "----";
				// The pilot's mech is the first unit whose pilot is the same object, named by its
				// first form.
				for (int i = 0; i != game.units.size(); i++) {
					Unit owner;
					if ((owner = (Unit) game.units.get(i)).pilot == pilot) {
						mechName = owner.forms[0].description;
						break;
					}
				}
				WrappedText mechText = new WrappedText();
				mechText.configure(ShopGlobals.normalFont, mechName, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
				mechText.setOffset(83, y);
				page.addChild(mechText);
				WrappedText levelText = new WrappedText();
				levelText.configure(ShopGlobals.normalFont, String.valueOf(pilot.level), ShopGlobals.plainColors, 2, (short) 10,
						(short) 0, false);
				levelText.setOffset(191, y);
				page.addChild(levelText);
				y += 14;
				cur.moveNext();
			}
			// Page indicator and full-width row cursor.
			pilotScroll = new PageIndicator(ShopGlobals.normalFont, ShopGlobals.plainColors);
			pilotScroll.getRoot().setOffset(180, 8);
			pilotSelPanel.addChild(pilotScroll.getRoot());
			pilotCursor = new CursorBar(216, 0);
			pilotSelPanel.addChild(pilotCursor);
			pageChanged = true;
			cursorMoved = true;
			needInit = false;
		}
		int first = pilotPage * 7;
		// Row range of the current page: page 1 of 10 pilots gives first 7 and last min(13, 9) =
		// 9.
		int last = Math.min(first + 6, pilotCount - 1);
		if (ShopGlobals.inputState.isPressed(1)) {
			if (pilotSel != 0) {
				// Stepping above the page's first row shows the previous page.
				if (--pilotSel < first) {
					pilotPage--;
					pageChanged = true;
				}
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(4)) {
			if (pilotSel < pilotCount - 1) {
				// Stepping past the page's last row shows the next page.
				if (++pilotSel > last) {
					pilotPage++;
					pageChanged = true;
				}
				cursorMoved = true;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			if (pilotPage != 0) {
				pilotPage--;
				// Left keeps the row position on the previous page.
				pilotSel -= 7;
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (pilotPage < pilotPageCount - 1) {
				pilotPage++;
				// Right keeps the row position but stops at the last pilot on a short last page.
				pilotSel = Math.min(pilotSel + 7, pilotCount - 1);
				cursorMoved = true;
				pageChanged = true;
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Back always returns to the main menu.
			state = 0;
			needInit = true;
			close = true;
		} else if (ShopGlobals.inputState.isPressed(16)) {
			state = pilotNextState;
			needInit = true;
			close = true;
			// This is the index into game.pilots, which states 4 and 17 read back.
			chosenPilot = pilotSel;
		}
		if (pageChanged) {
			for (int i = 0; i != pilotPages.length; i++) {
				pilotPages[i].enabled = false;
			}
			pilotPages[pilotPage].enabled = true;
			pilotScroll.updatePage((short) 20, pilotPage + 1, pilotPageCount);
			// Recomputed so the cursor placement below uses the new page.
			first = pilotPage * 7;
		}
		if (cursorMoved) {
			// The cursor sits at y 36 plus 14 per row within the page. The first pattern field
			// shows dashes and the second the level of the pilot under the cursor.
			pilotCursor.setOffset(4, (short) (36 + (pilotSel - first) * 14));
			pilotLabels[0].setText("------");
			pilotLabels[1].setText(String.valueOf(((Pilot) game.pilots.get(pilotSel)).level));
		}
		// Drops the panel and its nodes when the list is left.
		if (close) {
			pilotSelPanel.unlink();
			pilotSelPanel = null;
			pilotCursor = null;
			pilotLabels = null;
			pilotScroll = null;
			pilotPages = null;
		}
	}
}
