/*
 * Runs the player's side of a battle turn as a state machine that process() advances one step per
 * call. State 0 moves a free map cursor; other states show the unit action menu, the movement,
 * status, skill, item, weapon and target pickers, the battle preview dialog and the turn menu with
 * its prompts, or wait for replies. Most states build their widgets on the first step after
 * stateJustChanged is set, clear the flag, and then read keys from ShopGlobals.inputState on each
 * step. Requests leave through send(), and waiting states advance on the type of the event from
 * receive(). Fields such as activeUnit, selectedWeapon, targetUnitId and battleContext carry a
 * choice from one state to the next, and every step ends by placing the map cursor layer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import org.calridor.shop.ShopGlobals;

/**
 * The EventHandler base supplies send() and receive(); the data array given to it also holds
 * playerSide in byte 0.
 */
final class BattleTurnState extends EventHandler {
	/**
	 * Entries 0 to 3 lead to states 41, 43, 44 and 45 when picked in state 40.
	 */
	private final static String turnMenuLabels[] = new String[] { "Đổi lượt", "Nhiệm vụ", "Tùy chỉnh", "Về menu" };
	/**
	 * Shared by the prompts of states 41 and 45.
	 */
	private final static String yesNoLabels[] = new String[] { "Có", "Không" };
	private final static String onOffLabels[] = new String[] { "Bật", "Tắt" };
	/**
	 * Titles for panelTab 0 to 2 in the status window.
	 */
	private final static String statusTabLabels[] = new String[] { "Rôbốt", "Người lái", "Vũ khí" };

	private GameMap battleMap;
	private GameData playerData;
	/**
	 * Selects the step process() runs; values with no case, such as 3 or 42, do nothing until
	 * changed.
	 */
	private byte state;
	private Menu actionMenu;
	/**
	 * Bit positions of the offered actions, one per action menu entry, in ascending order.
	 */
	private byte[] actionIds;
	/**
	 * Index of the adjacent event slot found when the action menu was built, or -1.
	 */
	private int eventSlot;
	/**
	 * 0 while the unit may still move from this menu; 1 after a finished move, or after a result
	 * that lets it move on. It decides which action bits are offered.
	 */
	private byte moveMode;
	private byte savedMovementMode;
	private MenuPanel turnInfoPanel;
	private Menu turnMenu;
	/**
	 * Turn menu entry to highlight on rebuild: the picked entry for choices 1 to 3, and 0 when the
	 * menu is opened from the map.
	 */
	private int turnMenuSelection;
	private byte[] reachableCells;
	private Node skillWindow;
	private Node skillCursor;
	private WrappedText[] skillTexts;
	/**
	 * Single-bit values from computeFlags(true) in ascending order; an even index is drawn in the
	 * left column and an odd one in the right.
	 */
	private int[] skillBits;
	private int skillCount;
	private int selectedSkill;
	/**
	 * Skill bit waiting for a target while state 5 runs in attackMode 1.
	 */
	private int chosenSkillBit;
	private Menu usableItemMenu;
	private byte usableItemIds[];
	private int usableItemCount;
	/**
	 * Anchor of the item list, taken from the action menu entry that opened it.
	 */
	private short menuX;
	private short menuY;
	/**
	 * Unit ids that state 5 will accept as a pick.
	 */
	private byte[] attackerTargets;
	private byte targetUnitId;
	/**
	 * 0 picks an attack target for selectedWeapon, 1 picks an ally for chosenSkillBit.
	 */
	private byte attackMode;
	private MenuPanel statusWindow;
	private MechStatusScreen mechPanel;
	private PilotStatusScreen pilotPanel;
	private WeaponStatusPanel weaponListPanel;
	private WrappedText tabTitle;
	/**
	 * Status tab 0 to 2, also the index into statusTabLabels.
	 */
	private byte panelTab;
	private MessageBox confirmDialog;
	private WeaponStatusPanel weaponPanel;
	private Node weaponWindow;
	private Weapon selectedWeapon;
	private Unit actor;
	private byte targetPickMode;
	private final static String dialogWidgetIds[] = new String[] { "def_hp", "def_en", "def_mech", "def_pilot", "def_pilotlv", "def_weapon", "def_will", "def_acc", "def_support", "atk_hp", "atk_en", "atk_mech", "atk_pilot", "atk_pilotlv", "atk_weapon", "atk_will", "atk_acc", "atk_support", "battle_cmd", "battle_support", "battle_anim", "battle_msg", "leftrole", "rightrole" };
	/**
	 * swapFromIndices[i] is exchanged with swapToIndices[i]: def labels 0 to 8 with atk labels 9
	 * to 17, and leftrole with rightrole.
	 */
	private final static int[] swapFromIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 22 };
	private final static int[] swapToIndices = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 23 };
	/**
	 * Indexed by battleContext.attackReaction, 0 to 2, which is also the choice number of the
	 * reaction submenu.
	 */
	private final static String[] fightMenuLabels = new String[] { "Đánh", "Thủ", "Né" };
	/**
	 * Indexed by ShopGlobals.animationChoice, 0 or 1.
	 */
	private final static String[] viewLabels = new String[] { "Xem", "Không" };
	private Node dialogWindow;
	private WrappedText dialogLabels[];
	private Node dialogTabCursor;
	private Node dialogLowerPanel;
	private Menu subMenu;
	/**
	 * Support candidates plus a trailing null entry for no support; null when none were found.
	 */
	private Unit[] candidateUnits;
	/**
	 * Dialog tab 0 to 3: start the battle, reaction, support and view setting.
	 */
	private int subTab;
	private boolean subMenuOpen;
	private boolean resetDialogChoices;
	private boolean rebuildDialog;
	private boolean targetOnOwnSide;
	private byte dialogRole;
	/**
	 * Last choice made in the support list.
	 */
	private byte supportIndex;
	/**
	 * Battle received in state 47, read again by dialog roles 1 and 2.
	 */
	private TypedObject pendingEvent;
	/**
	 * Battle being prepared or answered. It is shared by the dialog, by weapon list modes 1 and 2,
	 * and by the direct send to an own-side target.
	 */
	private BattleState battleContext;
	private MenuPanel missionWindow;
	private int missionTimer;
	private boolean missionRequested;
	/**
	 * 0 makes the mission window return to the turn menu, 1 makes it return to the free cursor.
	 */
	private byte missionReturn;
	private ChainList cycleUnits;
	private int cycleIndex;
	/**
	 * States that state 48 enters on reply 38 and on reply 39.
	 */
	private byte stateOnAccept;
	private byte stateOnReject;
	private Unit activeUnit;
	private int idleTimer;
	private byte startCellX;
	private byte startCellY;
	private byte playerSide;
	/**
	 * Set whenever a state should build its widgets on its next step; most states clear it once
	 * built.
	 */
	private boolean stateJustChanged;

	/**
	 * Starts in state 0 with stateJustChanged set, so the first step builds the unit cycle list;
	 * idleTimer starts at 65536, twice the value a key press restores.
	 */
	BattleTurnState(GameMap battleMap, GameData playerData, byte[] data) {
		super(data);
		playerSide = data[0];
		this.battleMap = battleMap;
		this.playerData = playerData;
		idleTimer = 65536;
		state = 0;
		stateJustChanged = true;
	}

	/**
	 * Runs one step of the current state and then positions the cursor layer; breaking out of any
	 * case still reaches that positioning.
	 */
	final void process() {
		switch (state) {
			case 0: {
				if (stateJustChanged) {
					ChainList sideUnits;
					// The units of playerSide that are neither moved nor dead form the list
					// that key 32 cycles through.
					ListCursor cursor = (sideUnits = battleMap.findSide(playerSide).units).iterator();
					ListCursor end = sideUnits.endIterator();
					cycleUnits = new ChainList();
					while (!cursor.sharesNode(end)) {
						Unit unit;
						if (!(unit = (Unit) cursor.value()).status.moved && !unit.status.inactive) {
							cycleUnits.addLast(unit);
						}

						cursor.moveNext();
					}

					if (cycleUnits.size() == 0) {
						cycleUnits = null;
					} else {
						// cycleIndex starts on the last entry, so the first cycleToNextUnit wraps
						// to index 0: with 3 units, 2 + 1 = 3 and 3 % 3 = 0. An empty side leaves
						// cycleUnits null, which makes cycling do nothing.
						cycleIndex = cycleUnits.size() - 1;
					}

					stateJustChanged = false;
				}

				// The cursor layer is enabled again on every step here, because the action menu,
				// the turn menu, the mission window and the target picker's exit hide it.
				battleMap.rootLayer.enabled = true;
				boolean showMission = false;
				GameEvent event;
				// Event 100 here, or missionRequested set in state 47, shows the mission window.
				// missionReturn 1 makes that window return to state 0 rather than to the turn
				// menu.
				if ((event = receive()) != null && event.getType() == 100) {
					showMission = true;
				}

				if (missionRequested) {
					showMission = true;
					missionRequested = false;
				}

				if (showMission) {
					state = 43;
					stateJustChanged = true;
					missionReturn = 1;
					cycleUnits = null;
					break;
				}

				// Idle cursor switches to its second mode after a while without input
				if (!ShopGlobals.inputState.isPressed(-1)) {
					// The idle countdown drops by ShopGlobals.frameTime per frame and switches
					// the cursor mode once, on reaching zero. A press resets it to 32768, half the
					// 65536 set in the constructor, so later idle waits are shorter.
					if (idleTimer > 0) {
						idleTimer -= ShopGlobals.frameTime;
						if (idleTimer <= 0) {
							battleMap.setCursorMode(1);
						}
					}
				} else {
					battleMap.setCursorMode(0);
					idleTimer = 32768;
				}

				// Key 1 moves up and wins over key 4; key 2 moves left and wins over key 8. Each
				// axis stops at the map edge, so cursorX stays in 0..width-1 and cursorY stays in
				// 0..height-1.
				if (ShopGlobals.inputState.isPressed(1)) {
					if (battleMap.cursorY != 0) {
						--battleMap.cursorY;
					}
				} else if (ShopGlobals.inputState.isPressed(4) && battleMap.cursorY < battleMap.mapData.height - 1) {
					++battleMap.cursorY;
				}

				if (ShopGlobals.inputState.isPressed(2)) {
					if (battleMap.cursorX != 0) {
						--battleMap.cursorX;
					}
				} else if (ShopGlobals.inputState.isPressed(8) && battleMap.cursorX < battleMap.mapData.width - 1) {
					++battleMap.cursorX;
				}

				// Key 16 acts on the cell under the cursor. Both an empty cell and a live unit
				// leave state 0 through enterState, which waits for a reply in state 48.
				if (ShopGlobals.inputState.isPressed(16)) {
					byte unitId;
					// An empty cell (-1) opens the turn menu through enterState: reply 38 goes to
					// state 40 and reply 39 back to 0. turnMenuSelection 0 highlights its first
					// entry.
					if ((unitId = battleMap.tileAt(battleMap.cursorX, battleMap.cursorY)) == -1) {
						enterState((byte) 40, (byte) 0, -2);
						turnMenuSelection = 0;
						cycleUnits = null;
						break;
					}

					// A press on a dead unit does nothing. startCellX/Y record the start cell so
					// a move can be undone from the action menu.
					if (!battleMap.findUnit(unitId).status.inactive) {
						enterState((byte) 1, (byte) 0, -1);
						activeUnit = battleMap.findUnit(unitId);
						startCellX = activeUnit.status.x;
						startCellY = activeUnit.status.y;
						moveMode = 0;
						cycleUnits = null;
					}
					break;
				}

				if (ShopGlobals.inputState.isPressed(32)) {
					cycleToNextUnit();
				}
				break;
			}
			case 1: {
				if (stateJustChanged) {
					Unit unit = activeUnit;
					MechData mech = unit.forms[unit.activeIndex];
					ActorState status = unit.status;
					// Bit n set means entry n of the action labels is offered
					int flags = 0;
					// A unit of another side gets only bit 1024, the view entry, whatever its own
					// flags are.
					if (status.side == playerSide) {
						// moveMode 0 always offers view (1024). After a finished move, moveMode 1
						// offers only 2048 from this block, and the form, item and terrain bits
						// are skipped.
						if (moveMode == 0) {
							flags = 1024;
							if (!unit.status.moved) {
								// 1056 is 1024 | 32, so assigning it keeps the view bit and adds
								// 32. Each moveFlags bit pairs with one movementMode test: bit 2
								// needs a nonzero mode, bit 1 needs mode 0 and bit 4 needs mode 1.
								if ((mech.moveFlags & 2) != 0 && status.movementMode != 0) {
									flags = 1056;
								}

								if ((mech.moveFlags & 1) != 0 && status.movementMode == 0) {
									flags |= 0x10;
								}

								if ((mech.moveFlags & 4) != 0 && status.movementMode == 1) {
									flags |= 0x40;
								}
							}

							// Bit 8 needs a second entry in forms. Bit 256 needs at least one
							// equipped item with flag 65536, the same count that updateItemSelect
							// later sizes its list by.
							if (activeUnit.forms.length > 1) {
								flags |= 8;
							}

							if (activeUnit.countItemsWithFlag(65536) != 0) {
								flags |= 0x100;
							}
						} else if (moveMode == 1) {
							flags = 2048;
						}

						// Bit 1 stays offered until status.moved is set, so cancelling after a
						// move, which clears moved, offers it again.
						if (!status.moved) {
							flags |= 1;
						}

						// Bit 2 is offered only while the unit has not acted and findTargets,
						// called with null filters, returns a non-null array.
						if (!status.acted && battleMap.findTargets(unit, null, null) != null) {
							flags |= 2;
						}

						// Bit 0x800 is added when exactly one of moved and acted is set.
						if ((status.moved || status.acted) && !(status.moved & status.acted)) {
							flags |= 0x800;
						}

						// The event slot and combo bits need the unit to have a move or an action
						// left; a unit that has done both gets neither.
						if (!status.acted || !status.moved) {
							if (battleMap.extraIds != null) {
								GameMap map = battleMap;
								// The id is the one this unit has in tileUnitIds, as the undo in
								// the cancel path shows.
								byte unitId = unit.status.id;
								Unit leader;
								byte leaderX = (leader = map.findUnit(unitId)).status.x;
								byte leaderY = leader.status.y;
								// slot stays -1 when no slot qualifies, which leaves bit 512 off
								// and eventSlot at -1.
								int slot = -1;
								// Find a free event slot next to the unit that the unit may trigger
								search:
								for (int index = 0; index != map.extraIds.length >> 1; index++) {
									if (!map.flags[index]) {
										for (int dir = 0; dir != 4; dir++) {
											// extraIds holds one x, y pair per slot. The slot
											// matches when its cell plus one of the four offsets
											// in ShopGlobals.directionX/Y equals the unit's cell.
											// Slots whose map.flags entry is set were skipped
											// above.
											if (map.extraIds[index << 1] + ShopGlobals.directionX[dir] == leaderX
													&& map.extraIds[(index << 1) + 1] + ShopGlobals.directionY[dir] == leaderY) {
												boolean allowed = false;
												// A null extraData table or a null row lets any unit
												// trigger the slot; otherwise the unit's id must
												// appear in that row. The first qualifying slot ends
												// the search.
												if (map.extraData == null) {
													allowed = true;
												} else if (map.extraData[index] == null) {
													allowed = true;
												} else {
													for (int entry = 0; entry != map.extraData[index].length; entry++) {
														if (map.extraData[index][entry] == unitId) {
															allowed = true;
														}
													}
												}

												if (allowed) {
													slot = index;
													break search;
												}
											}
										}
									}
								}

								eventSlot = slot;
								if (eventSlot != -1) {
									flags |= 0x200;
								}
							}

							if (battleMap.findComboPartner(unit.status.id) != null) {
								flags |= 0x80;
							}
						}

						// Bit 4 is offered only to a unit that has neither moved nor acted and
						// whose pilot reports a nonzero computeFlags(true).
						if (!status.moved && !status.acted && unit.pilot.computeFlags(true) != 0) {
							flags |= 4;
						}
					} else {
						flags = 1024;
					}

					// The set bits become the menu entries in ascending order. Example: flags 1027
					// is 1024|2|1, so count is 3 and actionIds becomes {0, 1, 10}.
					int count = 0;
					for (int bit = 0; bit != 32; bit++) {
						if ((flags >> bit & 1) != 0) {
							count++;
						}
					}

					actionIds = new byte[count];
					int next = 0;
					for (byte bit = 0; bit != 32; bit++) {
						if ((flags >> bit & 1) != 0) {
							actionIds[next++] = bit;
						}
					}

					// Label n belongs to bit n. Entry 9 is null because bit 512 shows
					// battleMap.extraNames[eventSlot] instead.
					String[] labels = new String[] { "Đi", "Đánh", "Skill", "Dạng", "Đáp", "Bay", "Ẩn", "Hợp", "Dùng", null, "Xem", "Dừng" };
					battleMap.rootLayer.enabled = false;
					String[] entries = new String[count];
					short[] entryX = new short[count];
					short[] entryY = new short[count];
					// Entries stack 14 pixels apart from y 5 at x 3, so entry 2 sits at y 33; the
					// menu height passed below is count*14 to match.
					for (int index = 0; index != count; index++) {
						if (1 << actionIds[index] == 512) {
							entries[index] = battleMap.extraNames[eventSlot];
						} else {
							entries[index] = labels[actionIds[index]];
						}

						entryX[index] = 3;
						entryY[index] = (short) (5 + index * 14);
					}

					actionMenu = new Menu(entries, ShopGlobals.normalFont, ShopGlobals.plainColors, 48, (short) 32, (short) 14, entryX, entryY, (short) 20, (short) (count * 14), (short) 32, false);
					Node list = actionMenu.getList();
					int offset;
					// sumOffsetTo packs x in the upper 16 bits and y in the lower 16. The menu is
					// pushed back inside the limits in screenWidth and screenHeight.
					int menuLeft = (offset = status.root.sumOffsetTo(null)) >> 16;
					short menuTop = (short) offset;
					if (menuLeft + list.getWidth() >= ShopGlobals.screenWidth) {
						menuLeft = (short) (ShopGlobals.screenWidth - list.getWidth());
					}

					if (menuTop + list.getHeight() >= ShopGlobals.screenHeight) {
						menuTop = (short) (ShopGlobals.screenHeight - list.getHeight());
					}

					list.setOffset(menuLeft, menuTop);
					ShopGlobals.overlayScene.show(list);
					// A type-101 entry with index 65535 goes out each time the menu is built;
					// enterState sends the same type with its request number.
					send(new IndexedEntry(this, null, 65535, (byte) 101));
					stateJustChanged = false;
				}

				boolean closeMenu = false;
				int choice;
				// -2 is cancel. With moveMode 0 it returns to the free cursor. After a move it
				// undoes the move only while the unit's moved flag is set; otherwise cancel is ignored and
				// the menu stays open.
				if ((choice = actionMenu.update()) == -2) {
					ActorState status = activeUnit.status;
					boolean reopen = true;
					switch (moveMode) {
						// Cancel from moveMode 0 returns to state 0. reopen stays true, so the
						// block below closes the menu and sets stateJustChanged.
						case 0:
							state = 0;
							break;
						case 1:
							if (status.moved) {
								// Undo the move and put the unit back on its starting cell
								state = 1;
								// movementMode comes back from savedMovementMode, which was saved
								// when "Đi" was picked. A unit that has already attacked stays in
								// moveMode 1.
								if (!status.acted) {
									moveMode = 0;
								}

								status.moved = false;
								status.movementMode = savedMovementMode;
								// tileUnitIds is indexed x + y*width. The start cell gets the id
								// back and the cell moved to is cleared, so the grid holds the
								// unit in one cell.
								battleMap.tileUnitIds[startCellX + startCellY * battleMap.mapData.width] = status.id;
								battleMap.tileUnitIds[status.x + status.y * battleMap.mapData.width] = -1;
								battleMap.cursorX = status.x = startCellX;
								battleMap.cursorY = status.y = startCellY;
								// Cells are 16 pixels wide, so a start cell of (3, 2) puts the
								// unit's root at (48, 32).
								status.root.setOffset((short) (startCellX << 4), (short) (startCellY << 4));
								battleMap.updateTerrain(activeUnit, false);
								break;
							}
							// A cancel in moveMode 1 while moved is already clear leaves the menu
							// open with its choices unchanged.
							reopen = false;
							break;
						default:
							break;
					}

					if (reopen) {
						stateJustChanged = true;
						closeMenu = true;
					}
				} else if (choice >= 0) {
					// choice indexes actionIds, and the bit it names picks the case. With
					// actionIds {0, 1, 10}, choice 1 gives 1 << 1 = 2, the attack branch.
					int action = 1 << actionIds[choice];
					closeMenu = true;
					switch (action) {
						case 1:
							// The current movementMode is saved before the move request, so a
							// later cancel in moveMode 1 can put it back.
							savedMovementMode = activeUnit.status.movementMode;
							// Each enterState call names the state to enter on reply 38 and the
							// one for reply 39. Here 2 starts the move, and 1 rebuilds this menu.
							enterState((byte) 2, (byte) 1, 0);
							break;
						case 2:
							// The weapon list of state 4 opens only after reply 38. targetPickMode
							// 0 and the actor set here make updateWeaponChoice list activeUnit's
							// weapons against any target.
							enterState((byte) 4, (byte) 1, 1);
							targetPickMode = 0;
							actor = activeUnit;
							break;
						case 4:
							// The skill window of state 11 also opens only after reply 38.
							enterState((byte) 11, (byte) 1, 2);
							break;
						// Bits 8, 16, 32 and 64 each send a type-44 entry for activeUnit with
						// their own index (4, 1, 0, 2), then wait in state 19 for the outcome.
						case 8:
							state = 19;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 4, (byte) 44));
							break;
						case 16:
							state = 19;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 1, (byte) 44));
							break;
						case 32:
							state = 19;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 0, (byte) 44));
							break;
						case 64:
							state = 19;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 2, (byte) 44));
							break;
						// Bit 128 sends type 48 for activeUnit and waits in state 20; a combo
						// partner was already found when the bit was set.
						case 128:
							state = 20;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 0, (byte) 48));
							break;
						// Items keep the action menu on screen, since closeMenu is cleared. The
						// item list is anchored at the menu's offset plus 19 across and choice*14
						// + 12 down. Example: a menu at (100, 40) with choice 2 gives menuX 119
						// and menuY 80.
						case 256:
							state = 12;
							stateJustChanged = true;
							menuX = (short) (actionMenu.getList().offsetX + 19);
							menuY = (short) (actionMenu.getList().offsetY + choice * 14 + 12);
							closeMenu = false;
							break;
						// Bit 512 sends type 52 with the eventSlot found when the menu was built,
						// then waits in state 22.
						case 512:
							state = 22;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, eventSlot, (byte) 52));
							break;
						// View asks with request 3 and opens the status window of state 10 on
						// reply 38.
						case 1024:
							enterState((byte) 10, (byte) 1, 3);
							break;
						// Stop sends type 49 and returns to the free cursor at once, without
						// waiting for a reply.
						case 2048:
							state = 0;
							stateJustChanged = true;
							send(new IndexedEntry(this, activeUnit, 0, (byte) 49));
							break;
						default:
							closeMenu = false;
							break;
					}
				}

				// Closing unlinks the list. A later return to state 1 with stateJustChanged set
				// builds a fresh menu from the unit's current flags.
				if (closeMenu) {
					actionMenu.getList().unlink();
					actionMenu = null;
					actionIds = null;
				}
				break;
			}
			case 2: {
				if (stateJustChanged) {
					// reachableCells holds one entry per map cell, with -1 for unreachable. Only
					// reachable cells with no unit on them are highlighted.
					reachableCells = battleMap.movementMap(activeUnit, -1, false);
					int count = 0;
					for (int cell = 0; cell != reachableCells.length; cell++) {
						if (reachableCells[cell] != -1 && battleMap.tileUnitIds[cell] == -1) {
							count++;
						}
					}

					byte[] cellX = new byte[count];
					byte[] cellY = new byte[count];
					int next = 0;
					for (int cell = 0; cell != reachableCells.length; cell++) {
						if (reachableCells[cell] != -1 && battleMap.tileUnitIds[cell] == -1) {
							// A flat index splits back into a cell as x = index % width and y =
							// index / width: with width 10, index 23 is cell (3, 2).
							cellX[next] = (byte) (cell % battleMap.mapData.width);
							cellY[next] = (byte) (cell / battleMap.mapData.width);
							next++;
						}
					}

					// Highlight style 0 marks movement. The markTiles(null, null, 0, 0) calls
					// below clear it on cancel or once the move is sent.
					battleMap.mapData.markTiles(cellX, cellY, next, 0);
					battleMap.rootLayer.enabled = true;
					stateJustChanged = false;
				}

				ActorState status = activeUnit.status;
				if (ShopGlobals.inputState.isPressed(1)) {
					if (battleMap.cursorY != 0) {
						--battleMap.cursorY;
					}
				} else if (ShopGlobals.inputState.isPressed(4) && battleMap.cursorY < battleMap.mapData.height - 1) {
					++battleMap.cursorY;
				}

				if (ShopGlobals.inputState.isPressed(2)) {
					if (battleMap.cursorX != 0) {
						--battleMap.cursorX;
					}
				} else if (ShopGlobals.inputState.isPressed(8) && battleMap.cursorX < battleMap.mapData.width - 1) {
					++battleMap.cursorX;
				}

				// Key 64 cancels back to the action menu and returns the cursor to the unit.
				if (ShopGlobals.inputState.isPressed(64)) {
					state = 1;
					stateJustChanged = true;
					battleMap.mapData.markTiles(null, null, 0, 0);
					reachableCells = null;
					battleMap.cursorX = status.x;
					battleMap.cursorY = status.y;
					break;
				}

				// A destination must be reachable, empty and not on terrain whose low four bits
				// are 15. Only then is tracePath asked for a path, and a null path keeps the
				// picker open.
				if (ShopGlobals.inputState.isPressed(16)) {
					boolean allowed = true;
					if (reachableCells[battleMap.cursorY * battleMap.mapData.width + battleMap.cursorX] == -1) {
						allowed = false;
					}

					if (battleMap.tileAt(battleMap.cursorX, battleMap.cursorY) != -1) {
						allowed = false;
					}

					if ((battleMap.mapData.tileAt(battleMap.cursorX, battleMap.cursorY) & 0xf) == 15) {
						allowed = false;
					}

					byte[] path;
					if (allowed && (path = GameMap.tracePath(reachableCells, battleMap.mapData.width, battleMap.cursorX, battleMap.cursorY)) != null) {
						state = 15;
						stateJustChanged = true;
						// State 15 waits for the MoveEvent reply for activeUnit, which reopens the
						// menu with moveMode 1.
						send(new MoveEvent(this, activeUnit, path, battleMap.cursorX, battleMap.cursorY, false));
						battleMap.mapData.markTiles(null, null, 0, 0);
						reachableCells = null;
					}
				}
				break;
			}
			case 4: {
				updateWeaponChoice();
				break;
			}
			case 5: {
				updateTargetChoice();
				break;
			}
			case 6: {
				updateDialogState();
				break;
			}
			case 10: {
				boolean refresh = false;
				boolean close = false;
				if (stateJustChanged) {
					// The 208 by 144 panel is centred by halving the spare width and height. All
					// three status panels are added now, and the refresh below shows only the one
					// for panelTab.
					statusWindow = new MenuPanel(208, 144);
					statusWindow.setOffset((short) (ShopGlobals.screenWidth - statusWindow.getWidth() >> 1), (short) (ShopGlobals.screenHeight - statusWindow.getHeight() >> 1));
					ShopGlobals.overlayScene.show(statusWindow);
					ColorBars divider;
					(divider = new ColorBars(ColorBars.activeColors, 222, true)).setOffset(2, 18);
					statusWindow.addChild(divider);
					mechPanel = new MechStatusScreen(activeUnit, ShopGlobals.normalFont, ShopGlobals.titleFont);
					pilotPanel = new PilotStatusScreen(activeUnit.pilot);
					weaponListPanel = new WeaponStatusPanel(null, activeUnit, null, activeUnit.getAccuracyBonus(), true);
					statusWindow.addChild(mechPanel.getRoot());
					statusWindow.addChild(pilotPanel.getRoot());
					statusWindow.addChild(weaponListPanel.getRootWidget());
					CursorBar tabCursor;
					(tabCursor = new CursorBar(72, 1)).setOffset(77, 4);
					statusWindow.addChild(tabCursor);
					tabTitle = new WrappedText();
					tabTitle.configure(ShopGlobals.normalFont, "", ShopGlobals.plainColors, 16, (short) 226, (short) 0, false);
					tabTitle.setOffset(0, 2);
					statusWindow.addChild(tabTitle);
					panelTab = 0;
					refresh = true;
					stateJustChanged = false;
				}

				if (ShopGlobals.inputState.isPressed(16)) {
					// Key 16 steps through tabs 0, 1 and 2, then wraps back to 0.
					if (++panelTab == 3) {
						panelTab = 0;
					}

					refresh = true;
				} else if (ShopGlobals.inputState.isPressed(64)) {
					// Key 64 returns to the action menu; the window is unlinked at the end of this
					// same step.
					state = 1;
					stateJustChanged = true;
					close = true;
				}

				// Only the weapon tab passes input to its panel; the other two panels get none.
				if (panelTab == 2) {
					weaponListPanel.handleInput(true);
				}

				if (refresh) {
					tabTitle.setText(statusTabLabels[panelTab]);
					mechPanel.getRoot().enabled = panelTab == 0;
					pilotPanel.getRoot().enabled = panelTab == 1;
					weaponListPanel.getRootWidget().enabled = panelTab == 2;
				}

				if (close) {
					statusWindow.unlink();
					statusWindow = null;
					mechPanel = null;
					pilotPanel = null;
					weaponListPanel = null;
					tabTitle = null;
				}
				break;
			}
			case 11: {
				boolean refresh = false;
				boolean close = false;
				if (stateJustChanged) {
					// The window is centred on a 194 by 138 area. The skill list panel sits at x
					// 16, and the description panel below it at y 90.
					skillWindow = new EmptyWidget();
					skillWindow.setOffset((short) (ShopGlobals.screenWidth - 194 >> 1), (short) (ShopGlobals.screenHeight - 138 >> 1));
					ShopGlobals.overlayScene.show(skillWindow);
					Pilot pilot = activeUnit.pilot;
					MenuPanel skillPanel;
					(skillPanel = new MenuPanel(144, 64)).setOffset(16, 0);
					skillWindow.addChild(skillPanel);
					BeveledFrame leftFrame;
					(leftFrame = new BeveledFrame((short) 66)).setOffset(9, 14);
					skillPanel.addChild(leftFrame);
					BeveledFrame rightFrame;
					(rightFrame = new BeveledFrame((short) 66)).setOffset(85, 14);
					skillPanel.addChild(rightFrame);
					ColorBars divider;
					(divider = new ColorBars(ColorBars.activeColors, 144, true)).setOffset(9, 22);
					skillPanel.addChild(divider);
					ColorBars separator;
					(separator = new ColorBars(ColorBars.inactiveColors, 15, false)).setOffset(79, 8);
					skillPanel.addChild(separator);
					WrappedText nameLabel;
					(nameLabel = new WrappedText()).configure(ShopGlobals.normalFont, activeUnit.pilot.name, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
					nameLabel.setOffset(12, 4);
					skillPanel.addChild(nameLabel);
					WrappedText spLabel;
					(spLabel = new WrappedText()).configure(ShopGlobals.titleFont, "SP", ShopGlobals.labelColors, 0, (short) 0, (short) 0, false);
					spLabel.setOffset(85, 4);
					skillPanel.addChild(spLabel);
					// The SP line shows pilot.savedAge over pilot.age; savedAge is also the value
					// each skill's lookupValue cost is compared with.
					WrappedText spValue;
					(spValue = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(activeUnit.pilot.savedAge) + '/' + String.valueOf(activeUnit.pilot.age), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
					spValue.setOffset(110, 4);
					skillPanel.addChild(spValue);
					// Counts the set bits of computeFlags(true), then fills skillBits with each
					// single-bit value in ascending order.
					skillCount = 0;
					int bit = 1;
					int skillFlags = pilot.computeFlags(true);
					for (int index = 0; index != 32; index++) {
						if ((bit & skillFlags) != 0) {
							skillCount++;
						}

						bit <<= 1;
					}

					skillBits = new int[skillCount];
					bit = 1;
					skillCount = 0;
					for (int index = 0; index != 32; index++) {
						if ((bit & skillFlags) != 0) {
							skillBits[skillCount++] = bit;
						}

						bit <<= 1;
					}

					byte[] lockedColors = BitmapFont.packInts(new int[]{-4671304, -4671304}, (byte) 0);
					BitmapFont.packInts(new int[]{-1974492, -1974492}, (byte) 0);
					// Names go two per row, 14 pixels apart: index 0 at x 12, odd indexes at x 95
					// and later even ones at x 13. Example: index 2 sits at (13, 44) and index 3
					// at (95, 44).
					int labelX = 12;
					short labelY = 30;
					byte column = 1;
					for (int index = 0; index != skillCount; index++) {
						// Skills the pilot cannot afford yet are drawn in the locked colours
						byte[] colors = pilot.savedAge >= pilot.lookupValue(skillBits[index]) ? ShopGlobals.plainColors : lockedColors;
						int skill;
						// skill becomes the position of the single set bit: skillBits 8 gives
						// skill 3, which indexes SKILL_NAMES and SKILL_TEXTS. The cost is drawn 45
						// pixels to the right of the name.
						for (skill = 0; (1 << skill & skillBits[index]) == 0; skill++) {
						}

						WrappedText skillName;
						(skillName = new WrappedText()).configure(ShopGlobals.normalFont, PilotData.SKILL_NAMES[skill], colors, 0, (short) 0, (short) 0, false);
						skillName.setOffset(labelX, labelY);
						skillPanel.addChild(skillName);
						WrappedText skillCost;
						(skillCost = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(pilot.lookupValue(1 << skill)), colors, 0, (short) 0, (short) 0, false);
						skillCost.setOffset((short) (labelX + 45), labelY);
						skillPanel.addChild(skillCost);
						if (--column == 0) {
							labelX = 95;
						} else {
							labelX = 13;
							labelY += 14;
							column = 1;
						}
					}

					skillCursor = new CursorBar(64, 0);
					skillPanel.addChild(skillCursor);
					selectedSkill = 0;
					MenuPanel descriptionPanel;
					(descriptionPanel = new MenuPanel(176, 32)).setOffset(0, 90);
					skillWindow.addChild(descriptionPanel);
					skillTexts = new WrappedText[skillCount];
					for (int index = 0; index != skillCount; index++) {
						int skill;
						for (skill = 0; (1 << skill & skillBits[index]) == 0; skill++) {
						}

						skillTexts[index] = new WrappedText();
						skillTexts[index].configure(ShopGlobals.normalFont, PilotData.SKILL_TEXTS[skill], ShopGlobals.plainColors, 0, (short) 176, (short) 0, true);
						skillTexts[index].setOffset(9, 8);
						descriptionPanel.addChild(skillTexts[index]);
					}

					refresh = true;
					stateJustChanged = false;
				}

				// Up and down move by two, one row, and wrap within the same column. Example with
				// 5 skills: up from 0 goes to 4 because 5 + 0 is odd, up from 1 goes to 3, and
				// down from 3 goes to 1 because 3 is not below 5 - 2.
				if (ShopGlobals.inputState.isPressed(1)) {
					if (selectedSkill > 1) {
						selectedSkill -= 2;
					} else if ((skillCount + selectedSkill & 1) == 0) {
						selectedSkill = skillCount - 2;
					} else {
						selectedSkill = skillCount - 1;
					}

					refresh = true;
				} else if (ShopGlobals.inputState.isPressed(4)) {
					if (selectedSkill < skillCount - 2) {
						selectedSkill += 2;
					} else {
						selectedSkill &= 1;
					}

					refresh = true;
				} else if (ShopGlobals.inputState.isPressed(2)) {
					// Left and right both switch column. An even index moves to the right-hand
					// entry if one exists, and an odd index moves back to the left one.
					if ((selectedSkill & 1) == 0) {
						if (selectedSkill < skillCount - 1) {
							++selectedSkill;
							refresh = true;
						}
					} else {
						--selectedSkill;
						refresh = true;
					}
				} else if (ShopGlobals.inputState.isPressed(8)) {
					if ((selectedSkill & 1) == 0) {
						if (selectedSkill < skillCount - 1) {
							++selectedSkill;
							refresh = true;
						}
					} else {
						--selectedSkill;
						refresh = true;
					}
				} else if (ShopGlobals.inputState.isPressed(16)) {
					// Picking does nothing unless savedAge covers the skill's cost.
					Pilot pilot = activeUnit.pilot;
					int skillBit = skillBits[selectedSkill];
					if (pilot.savedAge >= pilot.lookupValue(skillBit)) {
						int skill;
						for (skill = 0; (1 << skill & skillBit) == 0; skill++) {
						}

						// Bits inside 0x1dff3 act on activeUnit at once and wait in state 18. The
						// rest, such as 4, 8 and 0x2000, go to state 5 for a target.
						if ((skillBit & 0x1dff3) != 0) {
							// The self skill is refused when the unit already has every bit of its
							// SKILL_MASKS entry and that mask is nonzero. The window then stays
							// open, because close is still false.
							if ((activeUnit.status.skillFlags & PilotData.SKILL_MASKS[skill]) != PilotData.SKILL_MASKS[skill] || PilotData.SKILL_MASKS[skill] == 0) {
								state = 18;
								stateJustChanged = true;
								// -1 is passed where updateItemSelect passes the equipped slot of
								// the item used.
								send(new PositionedEntry(this, activeUnit.pilot, activeUnit, skillBit, -1, false));
								close = true;
							}
						} else {
							// Skill needs a target: collect the side-0 units that do not have it yet
							state = 5;
							attackMode = 1;
							stateJustChanged = true;
							ChainList allies;
							ListCursor cursor = (allies = battleMap.findSide(0).units).iterator();
							ListCursor end = allies.endIterator();
							int count = 0;
							while (!cursor.sharesNode(end)) {
								// Two passes over side 0 first count, then fill in, the ids of
								// units lacking skillBit; these are the only units state 5 will
								// accept.
								if ((((Unit) cursor.value()).status.skillFlags & skillBit) != skillBit) {
									count++;
								}

								cursor.moveNext();
							}

							attackerTargets = new byte[count];
							int next = 0;
							ListCursor fillCursor = allies.iterator();
							while (!fillCursor.sharesNode(end)) {
								if ((((Unit) fillCursor.value()).status.skillFlags & skillBit) != skillBit) {
									attackerTargets[next++] = ((Unit) fillCursor.value()).status.id;
								}

								fillCursor.moveNext();
							}

							close = true;
						}

						if (close) {
							chosenSkillBit = skillBit;
						}
					}
				} else if (ShopGlobals.inputState.isPressed(64)) {
					state = 1;
					stateJustChanged = true;
					close = true;
				}

				// The cursor goes to x 7 for the left column or x 90 for the right, and to y 32 +
				// 14 * row: index 3 gives (90, 46).
				if (refresh) {
					int cursorX;
					if ((selectedSkill & 1) == 0) {
						cursorX = 7;
					} else {
						cursorX = 90;
					}

					short cursorY = (short) (32 + 14 * (selectedSkill / 2));
					skillCursor.setOffset(cursorX, cursorY);
					// All descriptions share the offset (9, 8), so only the selected one is made
					// visible.
					for (int index = 0; index != skillCount; index++) {
						skillTexts[index].visible = index == selectedSkill;
					}
				}

				if (close) {
					skillWindow.unlink();
					skillWindow = null;
					skillCursor = null;
					skillTexts = null;
					skillBits = null;
				}
				break;
			}
			case 12: {
				updateItemSelect();
				break;
			}
			case 15: {
				GameEvent event;
				// A MoveEvent for activeUnit means the move has finished, so the menu returns with
				// moveMode 1. Event 39 returns without changing moveMode.
				if ((event = receive()).getType() == 1) {
					if (((MoveEvent) event).unit == activeUnit) {
						state = 1;
						stateJustChanged = true;
						moveMode = 1;
					}
					break;
				}

				if (event.getType() == 39) {
					state = 1;
					stateJustChanged = true;
				}
				break;
			}
			case 16: {
				GameEvent event;
				if ((event = receive()) != null) {
					switch (event.getType()) {
						case 4: {
							TypedObject result;
							// Results whose attacker is not activeUnit are ignored, and the wait
							// goes on.
							if ((result = (TypedObject) event).battle.attacker == activeUnit) {
								// After the result, pilot flag 0x400 on an ungrounded unit reopens
								// its menu with moveMode 1. Otherwise control returns to the free
								// cursor.
								if ((activeUnit.pilot.computeFlags(false) & 0x400) != 0 && !activeUnit.status.moved) {
									state = 1;
									stateJustChanged = true;
									moveMode = 1;
									break;
								}

								state = 0;
								stateJustChanged = true;
							}
							break;
						}
						case 20: {
							TypedObject result = (TypedObject) event;
							// targetOnOwnSide is set when the target was on playerSide. The battle
							// is then sent back with mode 0 and with no right-side weapon or
							// support.
							if (targetOnOwnSide) {
								BattleState battle;
								(battle = result.battle).attackReaction = 0;
								battle.counterWeapon = null;
								battle.guard = null;
								send(new TypedObject(this, battle, 1));
								send(new IndexedEntry(this, null, 0, (byte) 51));
							}
							break;
						}
						case 39:
							state = 1;
							stateJustChanged = true;
							break;
						default:
							break;
					}
				}
				break;
			}
			case 17: {
				GameEvent event;
				if ((event = receive()) != null) {
					// Reached after an incoming battle was answered. Result type 4 goes on to
					// state 47, while 39 reopens the dialog from scratch with its choices reset.
					switch (event.getType()) {
						case 4:
							state = 47;
							stateJustChanged = true;
							break;
						case 39:
							state = 6;
							stateJustChanged = true;
							rebuildDialog = true;
							resetDialogChoices = true;
							break;
						default:
							break;
					}
				}
				break;
			}
			case 18: {
				GameEvent event;
				// Event 6 or 39 returns to the free cursor; other types keep waiting.
				if ((event = receive()).getType() != 6 && event.getType() != 39) {
					break;
				}

				state = 0;
				stateJustChanged = true;
				break;
			}
			case 19: {
				byte type;
				// Replies to the type-44 request: 22 returns to the free cursor, 21, 23, 24 and 39
				// rebuild the action menu, and other types keep waiting.
				if ((type = receive().getType()) != 21 && type != 23 && type != 24 && type != 22 && type != 39) {
					break;
				}

				if (type == 22) {
					state = 0;
				} else {
					state = 1;
				}

				stateJustChanged = true;
				break;
			}
			case 20: {
				// Replies to the combo request: 39 rebuilds the action menu and 25 returns to the
				// free cursor.
				byte type;
				if ((type = receive().getType()) == 39) {
					state = 1;
					stateJustChanged = true;
					break;
				}

				if (type == 25) {
					state = 0;
					stateJustChanged = true;
				}
				break;
			}
			case 21: {
				GameEvent event;
				switch ((event = receive()).getType()) {
					case 2: {
						// After the end-turn request, type 2 naming playerSide moves on to the
						// waiting state 47, and 39 returns to the turn menu.
						if (((IndexedEntry) event).index == playerSide) {
							state = 47;
							stateJustChanged = true;
						}
						break;
					}
					case 39:
						state = 40;
						stateJustChanged = true;
						break;
					default:
						break;
				}
				break;
			}
			case 22: {
				// Replies to the event slot request: 31 returns to the free cursor and 39 to the
				// action menu.
				switch (receive().getType()) {
					case 31:
						state = 0;
						stateJustChanged = true;
						break;
					case 39:
						state = 1;
						stateJustChanged = true;
						break;
					default:
						break;
				}
				break;
			}
			case 40: {
				boolean close = false;
				if (stateJustChanged) {
					buildTurnMenu();
					stateJustChanged = false;
				}

				int choice;
				// Cancel closes the menu. Other picks leave it on screen under the next state,
				// where state 41 or the next buildTurnMenu unlinks it. turnMenuSelection keeps
				// the highlighted entry when the menu is rebuilt.
				if ((choice = turnMenu.update()) == -2) {
					state = 0;
					stateJustChanged = true;
					close = true;
				} else {
					switch (choice) {
						case 0:
							state = 41;
							stateJustChanged = true;
							break;
						case 1:
							// missionReturn 0 makes the mission window come back to this menu.
							state = 43;
							stateJustChanged = true;
							missionReturn = 0;
							turnMenuSelection = 1;
							break;
						case 2:
							state = 44;
							stateJustChanged = true;
							turnMenuSelection = 2;
							break;
						case 3:
							state = 45;
							stateJustChanged = true;
							turnMenuSelection = 3;
							break;
						default:
							break;
					}
				}

				if (close) {
					turnInfoPanel.unlink();
					turnMenu.getList().unlink();
					turnMenu = null;
					turnInfoPanel = null;
				}
				break;
			}
			case 41: {
				if (stateJustChanged) {
					confirmDialog = new MessageBox("Bạn có muốn kết thúc lượt chơi?", yesNoLabels, true, ShopGlobals.normalFont);
					Node panel;
					(panel = confirmDialog.getPanel()).setOffset((short) (ShopGlobals.screenWidth - panel.getWidth() >> 1), (short) (ShopGlobals.screenHeight - panel.getHeight() >> 1));
					ShopGlobals.overlayScene.show(panel);
					stateJustChanged = false;
				}

				byte answer;
				// Answer 1 sends type 50 with playerSide and removes the turn menu and info panel,
				// then waits in state 21.
				if ((answer = confirmDialog.handleKeys()) == 1) {
					state = 21;
					stateJustChanged = true;
					send(new IndexedEntry(this, null, playerSide, (byte) 50));
					turnMenu.getList().unlink();
					turnInfoPanel.unlink();
					turnMenu = null;
					turnInfoPanel = null;
					confirmDialog = null;
					break;
				}

				// Any answer other than 1, 0 or -2, such as -1 while the box is still open, keeps
				// asking.
				if (answer != 0 && answer != -2) {
					break;
				}

				// 0 or -2 goes back with stateJustChanged false, so state 40 keeps using the turn
				// menu still on screen instead of building another.
				state = 40;
				stateJustChanged = false;
				confirmDialog = null;
				break;
			}
			case 43: {
				if (stateJustChanged) {
					battleMap.rootLayer.enabled = false;
					byte[] titleColors = BitmapFont.packInts(new int[]{-16777216, -16777216, -345550, -1}, (byte) 0);
					// The window is 44 pixels narrower than the screen and 128 high, and the
					// divider at y 75 splits its two headed sections.
					missionWindow = new MenuPanel((short) (ShopGlobals.screenWidth - 44), 128);
					ColorBars divider;
					(divider = new ColorBars(ColorBars.activeColors, missionWindow.getWidth() - 6, true)).setOffset(3, 75);
					missionWindow.addChild(divider);
					WrappedText title;
					(title = new WrappedText()).configure(ShopGlobals.normalFont, "Nhiệm vụ", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
					title.setOffset((short) (missionWindow.getWidth() - title.getWidth() >> 1), 4);
					missionWindow.addChild(title);
					WrappedText winTitle;
					(winTitle = new WrappedText()).configure(ShopGlobals.titleFont, "Thắng", titleColors, 0, (short) 0, (short) 0, false);
					winTitle.setOffset(9, 16);
					missionWindow.addChild(winTitle);
					// The first section's text is battleMap.mapPath and the second's is
					// battleMap.mapName, each wrapped to the window width minus 18.
					WrappedText winText;
					(winText = new WrappedText()).configure(ShopGlobals.normalFont, battleMap.mapPath, ShopGlobals.plainColors, 0, (short) (missionWindow.getWidth() - 18), (short) 0, true);
					winText.setOffset(9, 32);
					missionWindow.addChild(winText);
					WrappedText loseTitle;
					(loseTitle = new WrappedText()).configure(ShopGlobals.titleFont, "Thua", titleColors, 0, (short) 0, (short) 0, false);
					loseTitle.setOffset(9, 79);
					missionWindow.addChild(loseTitle);
					WrappedText loseText;
					(loseText = new WrappedText()).configure(ShopGlobals.normalFont, battleMap.mapName, ShopGlobals.plainColors, 0, (short) (missionWindow.getWidth() - 18), (short) 0, true);
					loseText.setOffset(9, 95);
					missionWindow.addChild(loseText);
					missionWindow.setOffset((short) (ShopGlobals.screenWidth - missionWindow.getWidth() >> 1), (short) (ShopGlobals.screenHeight - missionWindow.getHeight() >> 1));
					ShopGlobals.overlayScene.show(missionWindow);
					missionTimer = 65536;
					stateJustChanged = false;
				}

				// Keys are ignored until missionTimer runs out; it counts down from 65536 by
				// frameTime per frame. 80 is 16|64, so either key closes the window.
				if (missionTimer > 0) {
					missionTimer -= ShopGlobals.frameTime;
					break;
				}

				if (ShopGlobals.inputState.isPressed(80)) {
					state = missionReturn == 0 ? (byte) 40 : (byte) 0;
					stateJustChanged = true;
					missionWindow.unlink();
					missionWindow = null;
				}
				break;
			}
			case 44: {
				if (stateJustChanged) {
					// The prompt and its answer go through the static helpers below, and leaving
					// always returns to a rebuilt turn menu in state 40.
					confirmDialog = openSoundBox();
					stateJustChanged = false;
				}

				byte answer;
				// -1 means no answer yet.
				if ((answer = confirmDialog.handleKeys()) != -1) {
					applySoundAnswer(answer);
					state = 40;
					stateJustChanged = true;
				}
				break;
			}
			case 45: {
				if (stateJustChanged) {
					confirmDialog = new MessageBox("Bạn có muốn thoát về menu chính?", yesNoLabels, true, ShopGlobals.normalFont);
					Node panel;
					(panel = confirmDialog.getPanel()).setOffset((short) (ShopGlobals.screenWidth - panel.getWidth() >> 1), (short) (ShopGlobals.screenHeight - panel.getHeight() >> 1));
					ShopGlobals.overlayScene.show(panel);
					stateJustChanged = false;
				}

				byte answer;
				if ((answer = confirmDialog.handleKeys()) != -1) {
					state = 40;
					stateJustChanged = true;
					confirmDialog = null;
					// Answer 1 also sends type 11; any answer returns to a rebuilt turn menu.
					if (answer == 1) {
						send(new IndexedEntry(this, null, 0, (byte) 11));
					}
				}
				break;
			}
			case 47: {
				GameEvent event;
				if ((event = receive()) != null) {
					switch (event.getType()) {
						// Type 3 naming playerSide starts this side's turn again in state 0, where
						// a fresh cycle list is built.
						case 3: {
							if (((IndexedEntry) event).index == playerSide) {
								state = 0;
								stateJustChanged = true;
							}
							break;
						}
						case 20: {
							TypedObject result;
							// An incoming battle whose defender is out is sent back with event
							// 51 without a dialog. Otherwise the dialog opens: as dialogRole 1
							// when the defender is on playerSide, else as 2.
							if ((result = (TypedObject) event).battle.defender.status != null) {
								BattleState battle;
								if ((battle = result.battle).defender.status.inactive) {
									send(new TypedObject(this, battle, 1));
									send(new IndexedEntry(this, null, 0, (byte) 51));
									break;
								}

								state = 6;
								stateJustChanged = true;
								rebuildDialog = true;
								pendingEvent = result;
								dialogRole = (byte) (battle.defender.status.side == playerSide ? 1 : 2);
								resetDialogChoices = true;
							}
							break;
						}
						case 100:
							missionRequested = true;
							break;
						default:
							break;
					}
				}
				break;
			}
			case 48: {
				// Waits for the answer to the request sent by enterState
				GameEvent event;
				if ((event = receive()).getType() == 39) {
					state = stateOnReject;
					stateJustChanged = true;
					break;
				}

				// Reply 39 goes to stateOnReject and 38 to stateOnAccept; any other event
				// keeps waiting.
				if (event.getType() == 38) {
					state = stateOnAccept;
					stateJustChanged = true;
				}
				break;
			}
			default:
				break;
		}

		// The cursor layer sits at the cursor cell times 16 and is raised 10 pixels over a unit
		// whose movementMode is 0: cursorY 5 gives 80, or 70 over such a unit.
		short cursorPixelY = (short) (battleMap.cursorY << 4);
		if (battleMap.tileAt(battleMap.cursorX, battleMap.cursorY) != -1
				&& battleMap.findUnit(battleMap.tileAt(battleMap.cursorX, battleMap.cursorY)).status.movementMode == 0) {
			cursorPixelY -= 10;
		}

		battleMap.rootLayer.setOffset((short) (battleMap.cursorX << 4), cursorPixelY);
	}

	private void enterState(byte stateOnAccept, byte stateOnReject, int request) {
		// Events already queued are discarded first, so state 48 sees only events queued after
		// this request.
		while (receive() != null) {
		}

		state = 48;
		this.stateOnAccept = stateOnAccept;
		this.stateOnReject = stateOnReject;
		stateJustChanged = true;
		// Request numbers used by callers: -2 for the turn menu, -1 for unit selection, 0 for a
		// move, 1 for an attack, 2 for skills and 3 for the view.
		send(new IndexedEntry(this, null, request, (byte) 101));
	}

	/**
	 * Lists the equipped items of activeUnit whose Database entry has flags bit 0x10000. The
	 * array is sized by countItemsWithFlag(65536), which is the same bit, so the four equipped
	 * slots must yield that many items for the fill to fit. The action menu stays on screen under
	 * this list and is closed here only when an item is used.
	 */
	private void updateItemSelect() {
		if (stateJustChanged) {
			int next = 0;
			// Equipped slots are scanned in order 0 to 3, skipping empty ones (-1).
			usableItemCount = activeUnit.countItemsWithFlag(65536);
			usableItemIds = new byte[usableItemCount];
			for (int slot = 0; slot != 4; slot++) {
				if (activeUnit.equipped[slot] != -1 && (Database.getItem(activeUnit.equipped[slot]).flags & 0x10000) != 0) {
					usableItemIds[next++] = activeUnit.equipped[slot];
				}
			}

			String[] names = new String[usableItemCount];
			short[] entryX = new short[usableItemCount];
			short[] entryY = new short[usableItemCount];
			int maxWidth = 0;
			// The widest name, measured with the plain colours set, becomes the menu width.
			// Entries are 12 pixels apart from y 3, and the height is count*12 - 6, for example 30
			// for three items.
			ShopGlobals.normalFont.setColors(ShopGlobals.plainColors);
			for (int index = 0; index != usableItemCount; index++) {
				names[index] = Database.getItem(usableItemIds[index]).name;
				int width;
				if ((width = ShopGlobals.normalFont.measure(names[index], 0, names[index].length())) > maxWidth) {
					maxWidth = width;
				}

				entryX[index] = 9;
				entryY[index] = (short) (3 + index * 12);
			}

			usableItemMenu = new Menu(names, ShopGlobals.normalFont, ShopGlobals.plainColors, 0, (short) 0, (short) 0, entryX, entryY, (short) maxWidth, (short) (usableItemCount * 12 - 6), (short) maxWidth, true);
			long bounds;
			// getBounds packs the width in the upper 16 bits and the height in the lower 16.
			short menuWidth = (short) ((bounds = usableItemMenu.getList().getBounds()) >> 16);
			short menuHeight = (short) bounds;
			int left;
			// The list opens at menuX/menuY. It is flipped to the left or upward when it would
			// pass the limits in screenWidth or screenHeight.
			if (menuWidth + menuX > ShopGlobals.screenWidth) {
				// Example: menuX 200 with a 60-pixel list on a 240-pixel screen gives 260 > 240,
				// so the list opens at x 140, ending at the anchor.
				left = menuX - menuWidth;
			} else {
				left = menuX;
			}

			int top;
			if (menuHeight + menuY > ShopGlobals.screenHeight) {
				top = menuY - menuHeight;
			} else {
				top = menuY;
			}

			usableItemMenu.getList().setOffset((short) left, (short) top);
			ShopGlobals.overlayScene.show(usableItemMenu.getList());
			stateJustChanged = false;
		}

		int choice = usableItemMenu.update();
		boolean close = false;
		// Cancel returns to state 1 without setting stateJustChanged, so the action menu left on
		// screen is used again as it is.
		if (choice == -2) {
			close = true;
			state = 1;
			stateJustChanged = false;
		} else if (choice >= 0) {
			int skillBit = 0;
			// Item ids 10 to 13 map to skill bits 0x20000 to 0x100000; any other id sends skill
			// bit 0.
			switch (usableItemIds[choice]) {
				case 10:
					skillBit = 131072;
					break;
				case 11:
					skillBit = 262144;
					break;
				case 12:
					skillBit = 524288;
					break;
				case 13:
					skillBit = 1048576;
					break;
				default:
					break;
			}

			int slot = 0;
			// slot is the last equipped index holding the chosen id, or 0 if none matches.
			for (int index = 0; index != 4; index++) {
				if (activeUnit.equipped[index] == usableItemIds[choice]) {
					slot = index;
				}
			}

			// Using an item closes both lists, including the action menu kept open under it, and
			// waits in state 18.
			send(new PositionedEntry(this, activeUnit.pilot, activeUnit, skillBit, slot, false));
			close = true;
			actionMenu.getList().unlink();
			actionMenu = null;
			actionIds = null;
			state = 18;
			stateJustChanged = true;
		}

		if (close) {
			usableItemMenu = null;
			usableItemIds = null;
		}
	}

	/**
	 * Weapon list for actor. In targetPickMode 0, activeUnit may attack anything in reach. In mode
	 * 1, the defender picks a counter against battleContext.attacker. In mode 2, the supporter
	 * picks a weapon against battleContext.defender. Weapons that the map returns as in reach are marked
	 * usable, matched by reference.
	 */
	private void updateWeaponChoice() {
		if (stateJustChanged) {
			Unit unit = actor;
			Weapon[] weapons;
			// usable runs parallel to getAllWeapons() and is handed to the WeaponStatusPanel along
			// with the unit.
			boolean[] usable = new boolean[(weapons = unit.getAllWeapons()).length];
			Weapon[] inRange;
			if (targetPickMode == 0) {
				inRange = battleMap.usableWeapons(unit, null, null);
			} else if (targetPickMode == 1) {
				inRange = battleMap.usableWeapons(unit, null, new byte[]{battleContext.attacker.status.id});
			} else {
				inRange = battleMap.usableWeapons(unit, null, new byte[]{battleContext.defender.status.id});
			}

			// A null result from usableWeapons leaves every entry false.
			if (inRange != null) {
				for (int index = 0; index != weapons.length; index++) {
					for (int candidate = 0; candidate != inRange.length; candidate++) {
						if (inRange[candidate] == weapons[index]) {
							usable[index] = true;
							break;
						}
					}
				}
			}

			weaponWindow = new MenuPanel(208, 144);
			ColorBars divider;
			(divider = new ColorBars(ColorBars.activeColors, 222, true)).setOffset(2, 18);
			weaponWindow.addChild(divider);
			CursorBar titleCursor;
			(titleCursor = new CursorBar(72, 1)).setOffset(75, 4);
			weaponWindow.addChild(titleCursor);
			WrappedText title;
			(title = new WrappedText()).configure(ShopGlobals.normalFont, "Vũ khí", ShopGlobals.plainColors, 16, (short) 71, (short) 0, false);
			title.setOffset(76, 2);
			weaponWindow.addChild(title);
			weaponPanel = new WeaponStatusPanel(null, unit, usable, unit.getAccuracyBonus(), true);
			weaponWindow.addChild(weaponPanel.getRootWidget());
			weaponWindow.setOffset((short) (ShopGlobals.screenWidth - weaponWindow.getWidth() >> 1), (short) (ShopGlobals.screenHeight - weaponWindow.getHeight() >> 1));
			ShopGlobals.overlayScene.show(weaponWindow);
			stateJustChanged = false;
		}

		// handleInput returns -2 on cancel and an entry index on a pick; other values leave the
		// window open.
		int choice = weaponPanel.handleInput(true);
		boolean close = false;
		// Cancelling from modes 1 and 2 returns to the dialog that is still open, with
		// rebuildDialog false so its choices are kept.
		if (choice == -2) {
			switch (targetPickMode) {
				case 0:
					state = 1;
					stateJustChanged = true;
					selectedWeapon = null;
					break;
				default:
					state = 6;
					rebuildDialog = false;
					stateJustChanged = true;
					break;
			}

			close = true;
		} else if (choice >= 0) {
			Weapon weapon = weaponPanel.getEntries()[choice];
			switch (targetPickMode) {
				case 0:
					state = 5;
					attackMode = 0;
					stateJustChanged = true;
					selectedWeapon = weapon;
					// attackerTargets is recomputed for just this weapon, so state 5 accepts only
					// the units findTargets reports for it.
					attackerTargets = battleMap.findTargets(activeUnit, new Weapon[]{selectedWeapon}, null);
					break;
				case 1:
					state = 6;
					rebuildDialog = false;
					stateJustChanged = true;
					// Modes 1 and 2 write into the battleContext the dialog already shows, and the
					// refresh in state 6 then displays the new weapon.
					battleContext.counterWeapon = weapon;
					break;
				case 2:
					state = 6;
					rebuildDialog = false;
					stateJustChanged = true;
					battleContext.supportWeapon = weapon;
					break;
				default:
					break;
			}

			close = true;
		}

		if (close) {
			weaponWindow.unlink();
			weaponWindow = null;
			weaponPanel = null;
		}
	}

	/**
	 * Lets the cursor pick a unit in state 5: an attack target for selectedWeapon in attackMode 0,
	 * or an ally for chosenSkillBit in attackMode 1. Only ids in attackerTargets are accepted, and
	 * every exit returns the cursor to activeUnit.
	 */
	private void updateTargetChoice() {
		boolean done = false;
		if (stateJustChanged) {
			if (attackMode == 0) {
				WeaponData range;
				// The weapon's WeaponData gives the range. Distances up to minRange-1 are left
				// out and maxRange is the farthest ring. Skill flag 0x80 together with attackType 1
				// adds 2 to the far end.
				int minRange = (range = Database.getWeapon(selectedWeapon.kind)).minRange - 1;
				int maxRange = range.maxRange;
				if ((activeUnit.status.skillFlags & 0x80) != 0 && range.attackType == 1) {
					maxRange += 2;
				}

				int size;
				// The arrays hold the rings minRange+1 to maxRange, ring d having 4d cells, so
				// size is 2(b*b + b - a*a - a). Ranges 1 to 3 give a = 0, b = 3 and 24 = 4 + 8 +
				// 12.
				byte[] cellX = new byte[size = 2 * (maxRange * maxRange + maxRange - minRange * minRange - minRange)];
				byte[] cellY = new byte[size];
				byte[] stepX = new byte[]{1, -1, -1, 1};
				byte[] stepY = new byte[]{1, 1, -1, -1};
				int count = 0;
				// Walk each diamond ring around the unit from the minimum to the maximum range
				for (int distance = minRange + 1; distance <= maxRange; distance++) {
					// Each ring starts distance cells above the unit and walks its four sides with
					// the steps in stepX/stepY. Off-map cells are skipped but still walked
					// through, so count can end below size.
					byte x = activeUnit.status.x;
					byte y = (byte) (activeUnit.status.y - distance);
					for (int side = 0; side != 4; side++) {
						for (int step = distance; step != 0; step--) {
							if (x >= 0 && x < battleMap.mapData.width && y >= 0 && y < battleMap.mapData.height) {
								cellX[count] = x;
								cellY[count] = y;
								count++;
							}

							x += stepX[side];
							y += stepY[side];
						}
					}
				}

				int highlight;
				// The highlight style comes from range.targetFlags: 2 when bits 2 and 4 are both
				// set, 1 when only bit 2 is set, else 0.
				if ((range.targetFlags & 6) == 6) {
					highlight = 2;
				} else if ((range.targetFlags & 2) != 0) {
					highlight = 1;
				} else {
					highlight = 0;
				}

				battleMap.mapData.markTiles(cellX, cellY, count, highlight);
				byte[] targets;
				// Key 32 then cycles through these targets from index 0, because cycleIndex starts
				// on the last one and wraps on the first step.
				if ((targets = battleMap.findTargets(activeUnit, new Weapon[]{selectedWeapon}, null)).length != 0) {
					cycleUnits = new ChainList();
					cycleIndex = targets.length - 1;
					for (int index = 0; index != targets.length; index++) {
						cycleUnits.addLast(battleMap.findUnit(targets[index]));
					}
				}
			}

			battleMap.rootLayer.enabled = true;
			stateJustChanged = false;
		}

		if (ShopGlobals.inputState.isPressed(1)) {
			if (battleMap.cursorY != 0) {
				--battleMap.cursorY;
			}
		} else if (ShopGlobals.inputState.isPressed(4) && battleMap.cursorY < battleMap.mapData.height - 1) {
			++battleMap.cursorY;
		}

		if (ShopGlobals.inputState.isPressed(2)) {
			if (battleMap.cursorX != 0) {
				--battleMap.cursorX;
			}
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (battleMap.cursorX < battleMap.mapData.width - 1) {
				++battleMap.cursorX;
			}
		} else if (ShopGlobals.inputState.isPressed(32)) {
			// Key 32 is read only when neither left nor right is pressed. It jumps through the
			// targets listed when the picker was built, if there are any.
			cycleToNextUnit();
		} else if (ShopGlobals.inputState.isPressed(16)) {
			// Key 16 on an occupied cell accepts a live unit that canTarget allows for an attack,
			// or one on activeUnit's side for a skill. Even then, its id must be in
			// attackerTargets.
			byte unitId;
			if ((unitId = battleMap.tileAt(battleMap.cursorX, battleMap.cursorY)) != -1) {
				Unit target;
				boolean valid;
				if (!(target = battleMap.findUnit(unitId)).status.inactive) {
					if (attackMode == 0) {
						valid = battleMap.canTarget(activeUnit, target, selectedWeapon);
					} else if (activeUnit.status.side == target.status.side) {
						valid = true;
					} else {
						valid = false;
					}
				} else {
					valid = false;
				}

				if (valid) {
					for (int index = 0; index != attackerTargets.length; index++) {
						if (attackerTargets[index] == unitId) {
							switch (attackMode) {
								case 0:
									// A target on playerSide skips the dialog: a new battle goes
									// out as a TypedObject with 0, and state 16 waits for its
									// result. Other targets open the dialog in state 6 as
									// dialogRole 0.
									if (target.status.side == playerSide) {
										battleContext = new BattleState();
										battleContext.attacker = activeUnit;
										battleContext.defender = target;
										battleContext.attackWeapon = selectedWeapon;
										send(new TypedObject(this, battleContext, 0));
										targetOnOwnSide = true;
										state = 16;
										dialogRole = 0;
									} else {
										state = 6;
										dialogRole = 0;
										rebuildDialog = true;
										resetDialogChoices = true;
									}

									done = true;
									break;
								case 1: {
									int skill;
									for (skill = 0; (1 << skill & chosenSkillBit) == 0; skill++) {
									}

									// The skill is not applied to a target that already has every
									// bit of its nonzero mask; done stays false and the picker
									// stays open.
									if ((target.status.skillFlags & PilotData.SKILL_MASKS[skill]) == PilotData.SKILL_MASKS[skill] && PilotData.SKILL_MASKS[skill] != 0) {
										break;
									}

									state = 18;
									done = true;
									send(new PositionedEntry(this, activeUnit.pilot, target, chosenSkillBit, -1, false));
									break;
								}
								default:
									break;
							}

							if (done) {
								stateJustChanged = true;
								// updateDialogState reads the target from targetUnitId.
								targetUnitId = unitId;
							}
							break;
						}
					}
				}
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Key 64 backs out one step: an attack goes back to the weapon list, a skill back to
			// the skill window.
			switch (attackMode) {
				case 0:
					state = 4;
					targetPickMode = 0;
					actor = activeUnit;
					battleMap.cursorX = activeUnit.status.x;
					battleMap.cursorY = activeUnit.status.y;
					break;
				case 1:
					state = 11;
					break;
				default:
					break;
			}

			stateJustChanged = true;
			done = true;
		}

		// On any exit the cursor layer is hidden and returned to activeUnit. Range marks exist
		// only for attacks, so only attacks clear them.
		if (done) {
			attackerTargets = null;
			battleMap.rootLayer.enabled = false;
			battleMap.cursorX = activeUnit.status.x;
			battleMap.cursorY = activeUnit.status.y;
			if (attackMode == 0) {
				battleMap.mapData.markTiles(null, null, 0, 0);
			}
		}
	}

	/**
	 * Shows the battle preview for battleContext and lets the player set reaction, support and the
	 * view option on four tabs before the battle is sent. It may hand over to the weapon list in
	 * state 4 and then resume with rebuildDialog false, keeping the widgets built here.
	 */
	private void updateDialogState() {
		boolean refreshTab = false;
		boolean refreshWeapons = false;
		boolean refreshSupport = false;
		boolean refreshAnimation = false;
		if (stateJustChanged) {
			// When rebuildDialog is false, the dialog is still on screen under the weapon list
			// of state 4, so only the labels below are refreshed. resetDialogChoices clears the
			// tab, the support choice and the submenu only on a fresh entry.
			if (rebuildDialog) {
				if (resetDialogChoices) {
					supportIndex = 0;
					subTab = 0;
					subMenuOpen = false;
					resetDialogChoices = false;
				}

				// dialogRole says whose dialog this is. With 0, activeUnit attacks the unit
				// whose id is in targetUnitId. With 1 or 2, the battle was received in state 47:
				// 1 when its defender is on playerSide, 2 otherwise. Only 0 builds a new
				// BattleState; 1 and 2 edit the received one.
				switch (dialogRole) {
					case 0:
						battleContext = new BattleState();
						battleContext.attacker = activeUnit;
						battleContext.defender = battleMap.findUnit(targetUnitId);
						if (battleContext.attackWeapon == null) {
							battleContext.attackWeapon = selectedWeapon;
						}

						if (battleContext.supportWeapon == null) {
							battleContext.supporter = null;
						}
						break;
					case 1: {
						battleContext = pendingEvent.battle;
						Weapon[] counters;
						// If the defender has no weapon that reaches the attacker, attackReaction
						// becomes 1 and no counter weapon is chosen. Otherwise bestWeapon picks
						// one and attackReaction becomes 0.
						if ((counters = battleMap.usableWeapons(battleContext.defender, null, new byte[]{battleContext.attacker.status.id})) == null) {
							battleContext.attackReaction = 1;
							break;
						}

						battleContext.attackReaction = 0;
						battleContext.counterWeapon = battleMap.bestWeapon(battleContext.defender, battleContext.attacker, -1, -1, counters);
						break;
					}
					case 2:
						battleContext = pendingEvent.battle;
						break;
					default:
						break;
				}

				dialogWindow = new EmptyWidget();
				dialogWindow.setOffset((short) (ShopGlobals.screenWidth - 226 >> 1), (short) (ShopGlobals.screenHeight - 160 >> 1));
				ShopGlobals.overlayScene.show(dialogWindow);
				SceneLoader scene = new SceneLoader();
				try {
					ResourceReader reader;
					(reader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern")).cacheResult(ShopGlobals.normalFont);
					reader.cacheResult(ShopGlobals.titleFont);
					InputStream stream = ShopGlobals.resources.open("/pattern/battle_dialog.ssf", (byte) -1);
					scene.load(stream, reader, new EntityReader());
					stream.close();
				} catch (IOException ex) {
				}

				// After root's children are removed, the named widgets are looked up by id and
				// placed into the panels built below.
				scene.get("root").removeChildren();
				dialogLabels = new WrappedText[dialogWidgetIds.length];
				for (int index = 0; index != dialogWidgetIds.length; index++) {
					dialogLabels[index] = (WrappedText) scene.get(dialogWidgetIds[index]);
				}

				// The attacker's details go on the side of its team
				if (battleContext.attacker.status.side != 0) {
					dialogLabels[23].setText("Thủ");
					dialogLabels[22].setText("Công");
					// dialogLabels follows dialogWidgetIds: 0–8 are def_*, 9–17 atk_*, 18–21
					// battle_*, and 22 and 23 are the role captions. Swapping the pairs moves the
					// widgets to the other side, while indexes 0–8 still receive the defender
					// text below. The captions above are set before the swap, on the
					// widgets still named leftrole and rightrole.
					for (int index = 0; index != swapFromIndices.length; index++) {
						WrappedText swapped = dialogLabels[swapFromIndices[index]];
						dialogLabels[swapFromIndices[index]] = dialogLabels[swapToIndices[index]];
						dialogLabels[swapToIndices[index]] = swapped;
					}
				}

				// The upper panel holds the scene's above_panel, with bars at y 24, 54, 69 and 84
				// on both halves, at x 2 and x 114.
				Node upperPanel = new MenuPanel(208, 96);
				dialogWindow.addChild(upperPanel);
				upperPanel.addChild(scene.get("above_panel"));
				ColorBars bar;
				(bar = new ColorBars(ColorBars.inactiveColors, 108, false)).setOffset(112, 2);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 111, true)).setOffset(2, 24);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 110, true)).setOffset(114, 24);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 111, true)).setOffset(2, 54);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 110, true)).setOffset(114, 54);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 111, true)).setOffset(2, 69);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 110, true)).setOffset(114, 69);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 111, true)).setOffset(2, 84);
				upperPanel.addChild(bar);
				(bar = new ColorBars(ColorBars.activeColors, 110, true)).setOffset(114, 84);
				upperPanel.addChild(bar);
				// The gauges scale current over maximum HP to 62 pixels and energy to 24 pixels.
				GaugeBar defenderHp;
				(defenderHp = new GaugeBar()).setWidthRatio((short) 62, battleContext.defender.hp, battleContext.defender.getMaxHp());
				upperPanel.addChild(defenderHp);
				GaugeBar defenderEnergy;
				(defenderEnergy = new GaugeBar()).setWidthRatio((short) 24, battleContext.defender.energy, battleContext.defender.getMaxEnergy());
				upperPanel.addChild(defenderEnergy);
				GaugeBar attackerHp;
				(attackerHp = new GaugeBar()).setWidthRatio((short) 62, battleContext.attacker.hp, battleContext.attacker.getMaxHp());
				upperPanel.addChild(attackerHp);
				GaugeBar attackerEnergy;
				(attackerEnergy = new GaugeBar()).setWidthRatio((short) 24, battleContext.attacker.energy, battleContext.attacker.getMaxEnergy());
				upperPanel.addChild(attackerEnergy);
				// The gauges follow the same side rule as the label swap: a side-0 attacker has
				// its gauges at x 156 and the defender's at x 46, otherwise the two trade places.
				if (battleContext.attacker.status.side == 0) {
					defenderHp.setOffset(46, 13);
					defenderEnergy.setOffset(84, 19);
					attackerHp.setOffset(156, 13);
					attackerEnergy.setOffset(194, 19);
				} else {
					defenderHp.setOffset(156, 13);
					defenderEnergy.setOffset(194, 19);
					attackerHp.setOffset(46, 13);
					attackerEnergy.setOffset(84, 19);
				}

				// HP above 20000 is shown as question marks instead of numbers, while energy is
				// shown as numbers in every case.
				if (battleContext.defender.hp <= 20000) {
					dialogLabels[0].setText(new StringBuffer().append(battleContext.defender.hp).append("/").append(battleContext.defender.getMaxHp()).toString());
				} else {
					dialogLabels[0].setText("?????/?????");
				}

				dialogLabels[1].setText(new StringBuffer().append(battleContext.defender.energy).append("/").append(battleContext.defender.getMaxEnergy()).toString());
				dialogLabels[2].setText(battleContext.defender.forms[battleContext.defender.activeIndex].description);
				dialogLabels[3].setText(battleContext.defender.pilot.name);
				dialogLabels[4].setText(String.valueOf(battleContext.defender.pilot.level));
				dialogLabels[6].setText(String.valueOf(battleContext.defender.pilot.friendship));
				if (battleContext.guard == null) {
					dialogLabels[8].setText("--------");
				} else {
					dialogLabels[8].setText(battleContext.guard.forms[battleContext.guard.activeIndex].description);
				}

				if (battleContext.attacker.hp <= 20000) {
					dialogLabels[9].setText(new StringBuffer().append(battleContext.attacker.hp).append("/").append(battleContext.attacker.getMaxHp()).toString());
				} else {
					dialogLabels[9].setText("?????/?????");
				}

				dialogLabels[10].setText(new StringBuffer().append(battleContext.attacker.energy).append("/").append(battleContext.attacker.getMaxEnergy()).toString());
				dialogLabels[11].setText(battleContext.attacker.forms[battleContext.attacker.activeIndex].description);
				dialogLabels[12].setText(battleContext.attacker.pilot.name);
				dialogLabels[13].setText(String.valueOf(battleContext.attacker.pilot.level));
				dialogLabels[15].setText(String.valueOf(battleContext.attacker.pilot.friendship));
				Node lowerPanel;
				(lowerPanel = new MenuPanel(189, 32)).setOffset(10, 112);
				dialogWindow.addChild(lowerPanel);
				ColorBars footerBar;
				(footerBar = new ColorBars(ColorBars.activeColors, 202, true)).setOffset(2, 30);
				lowerPanel.addChild(footerBar);
				short slotX = 54;
				Tile cursorBackground = null;
				try {
					cursorBackground = ShopGlobals.renderer.loadImage("/img/other/cursorbg.png", null);
				} catch (IOException ex) {
				}

				// Three slot frames go at x 54, 104 and 154. The tab cursor for tabs 1 to 3 lands
				// 3 pixels to the right of each, at 57 + (subTab - 1) * 50.
				for (int slot = 0; slot != 3; slot++) {
					ColorBars slotBar;
					(slotBar = new ColorBars(ColorBars.inactiveColors, 29, false)).setOffset(slotX, 2);
					lowerPanel.addChild(slotBar);
					DelegatingCell slotIcon;
					(slotIcon = new DelegatingCell(cursorBackground)).setOffset((short) (slotX + 3), 6);
					lowerPanel.addChild(slotIcon);
					slotX += 50;
				}

				lowerPanel.addChild(scene.get("below_panel"));
				dialogTabCursor = new CursorBar(48, 0);
				lowerPanel.addChild(dialogTabCursor);
				dialogLowerPanel = lowerPanel;
				// Role 0 looks for supporters of the attacker against the defender, and role 1 for
				// guards of the received defender; role 2 gets no list.
				Unit supportSeeker = null;
				Unit opponent = null;
				switch (dialogRole) {
					case 0:
						supportSeeker = battleContext.attacker;
						opponent = battleContext.defender;
						break;
					case 1:
						supportSeeker = pendingEvent.battle.defender;
						break;
					default:
						break;
				}

				byte[] supporters = null;
				if (dialogRole != 2) {
					supporters = battleMap.supportersAround(supportSeeker, supportSeeker.status.x, supportSeeker.status.y, opponent, dialogRole == 0);
				}

				if (supporters != null) {
					if (dialogRole == 0) {
						// By default the first adjacent ally supports. For an own attack it
						// becomes the supporter, and bestWeapon picks its weapon from its own
						// cell.
						battleContext.supporter = battleMap.findUnit(supporters[0]);
						battleContext.supportWeapon = battleMap.bestWeapon(battleContext.supporter, battleContext.defender, battleContext.supporter.status.x, battleContext.supporter.status.y, null);
					} else if (dialogRole == 1) {
						// For role 1, the first candidate becomes the guard by default.
						battleContext.guard = battleMap.findUnit(supporters[0]);
					}

					// The extra last entry stands for "no support"
					candidateUnits = new Unit[supporters.length + 1];
					for (int index = 0; index != supporters.length; index++) {
						candidateUnits[index] = battleMap.findUnit(supporters[index]);
					}
				}

				// The target's userData must be a UnitPlanner; it chooses the defender's mode,
				// weapon and support unit. Targets on playerSide never get here, because
				// updateTargetChoice sends those battles without the dialog.
				if (dialogRole == 0) {
					UnitPlanner planner;
					(planner = (UnitPlanner) battleMap.findUnit(targetUnitId).status.planner).initTarget(battleContext);
					battleContext.attackReaction = planner.getPriority();
					battleContext.counterWeapon = planner.getCounterWeapon();
					battleContext.guard = planner.getSupporter();
				}
			}

			refreshAnimation = true;
			refreshSupport = true;
			refreshWeapons = true;
			refreshTab = true;
			stateJustChanged = false;
		}

		boolean close = false;
		if (subMenuOpen) {
			// The submenu is created disabled and enabled here, so it starts taking input on the
			// step after it opened.
			subMenu.getList().enabled = true;
			int choice;
			// Cancel or a pick closes the submenu, and the tab keys are ignored while it is open.
			if ((choice = subMenu.update()) == -2) {
				subMenu = null;
				subMenuOpen = false;
			} else if (choice >= 0) {
				switch (subTab) {
					case 1:
						// battleContext.mode indexes fightMenuLabels. Mode 0 sends the defender to
						// the weapon list (targetPickMode 1, aimed at attacker); any other mode
						// drops its weapon.
						battleContext.attackReaction = (byte) choice;
						refreshWeapons = true;
						if (choice == 0) {
							// The weapon list opens over the dialog without closing it, and comes
							// back to state 6 with rebuildDialog false.
							state = 4;
							stateJustChanged = true;
							actor = pendingEvent.battle.defender;
							targetPickMode = 1;
							break;
						}

						battleContext.counterWeapon = null;
						break;
					case 2:
						// candidateUnits ends with a null entry, so picking the last line, drawn
						// as dashes, clears the supporter or the guard.
						supportIndex = (byte) choice;
						if (dialogRole == 0) {
							if (candidateUnits == null) {
								battleContext.supporter = null;
							} else if (supportIndex == candidateUnits.length) {
								battleContext.supporter = null;
							} else {
								battleContext.supporter = candidateUnits[supportIndex];
							}

							// A chosen supporter goes straight to the weapon list with
							// targetPickMode 2, and its pick is stored as battleContext.supportWeapon.
							if (battleContext.supporter != null) {
								state = 4;
								stateJustChanged = true;
								actor = battleContext.supporter;
								targetPickMode = 2;
							}
						} else if (dialogRole == 1) {
							if (candidateUnits == null) {
								battleContext.guard = null;
							} else {
								battleContext.guard = candidateUnits[supportIndex];
							}
						}

						refreshSupport = true;
						break;
					case 3:
						ShopGlobals.animationChoice = (byte) choice;
						refreshAnimation = true;
						break;
					default:
						break;
				}

				subMenuOpen = false;
			}
		} else if (ShopGlobals.inputState.isPressed(2)) {
			// subTab cycles 0 to 3 in both directions.
			if (--subTab == -1) {
				subTab = 3;
			}

			refreshTab = true;
		} else if (ShopGlobals.inputState.isPressed(8)) {
			if (++subTab == 4) {
				subTab = 0;
			}

			refreshTab = true;
		} else if (ShopGlobals.inputState.isPressed(16)) {
			// Tab 0 starts the battle. Tab 1 opens the mode menu, but only when dialogRole is
			// 1. Tab 2 opens the support list, and tab 3 toggles the view setting.
			switch (subTab) {
				case 0:
					// animationChoice is 0 or 1 and indexes viewLabels; 0 ("Xem") means the animation is
					// shown.
					battleContext.showAnimation = ShopGlobals.animationChoice == 0;
					// An own attack is sent and then waits for its result in state 16. With
					// dialogRole 1 the battle goes back with the player's choices plus event
					// 51. With 2 only event 51 is sent. Both incoming cases then wait in state 17.
					if (dialogRole == 0) {
						send(new TypedObject(this, battleContext, 0));
						state = 16;
						targetOnOwnSide = battleContext.defender.status.side == playerSide;
					} else if (dialogRole == 1) {
						send(new TypedObject(this, battleContext, 1));
						send(new IndexedEntry(this, null, 0, (byte) 51));
						state = 17;
					} else {
						send(new IndexedEntry(this, null, 0, (byte) 51));
						state = 17;
					}

					stateJustChanged = true;
					close = true;
					break;
				case 1:
					if (dialogRole == 1) {
						short[] entryX = new short[]{3, 3, 3};
						short[] entryY = new short[]{5, 19, 33};
						// The reaction menu opens inside the lower panel at (54, 20), below the
						// first slot frame.
						subMenu = new Menu(fightMenuLabels, ShopGlobals.normalFont, ShopGlobals.plainColors, 48, (short) 42, (short) 14, entryX, entryY, (short) 30, (short) 42, (short) 40, true);
						subMenu.getList().setOffset(54, 20);
						dialogLowerPanel.addChild(subMenu.getList());
						subMenu.getList().enabled = false;
						subMenuOpen = true;
					}
					break;
				case 2:
					// The support list needs candidates. Its lines are the units' form
					// descriptions plus a dashed last line, 14 pixels apart.
					if (dialogRole != 2 && candidateUnits != null) {
						int length;
						short[] entryX = new short[length = candidateUnits.length];
						short[] entryY = new short[length];
						String[] names = new String[length];
						for (int index = 0; index != length; index++) {
							entryX[index] = 6;
							entryY[index] = (short) (5 + index * 14);
							if (index == length - 1) {
								names[length - 1] = "--------";
							} else {
								Unit candidate = candidateUnits[index];
								names[index] = candidate.forms[candidate.activeIndex].description;
							}
						}

						subMenu = new Menu(names, ShopGlobals.normalFont, ShopGlobals.plainColors, 32, (short) 0, (short) 14, entryX, entryY, (short) 98, (short) (length * 14), (short) 108, true);
						subMenu.getList().setOffset(118, 100);
						dialogWindow.addChild(subMenu.getList());
						subMenu.getList().enabled = false;
						subMenuOpen = true;
					}
					break;
				case 3:
					ShopGlobals.animationChoice = (byte) (1 - ShopGlobals.animationChoice);
					refreshAnimation = true;
					break;
				default:
					break;
			}
		} else if (ShopGlobals.inputState.isPressed(64)) {
			// Only an own attack can be backed out, to the target picker with attackerTargets
			// rebuilt; incoming battles ignore key 64.
			switch (dialogRole) {
				case 0:
					state = 5;
					attackMode = 0;
					stateJustChanged = true;
					attackerTargets = battleMap.findTargets(activeUnit, new Weapon[]{selectedWeapon}, null);
					close = true;
					break;
				default:
					break;
			}
		}

		// Tab 0 puts the cursor at (4, 5), and label 21 shows only while tab 0 is selected.
		if (refreshTab) {
			if (subTab == 0) {
				dialogTabCursor.setOffset(4, 5);
			} else {
				dialogTabCursor.setOffset((short) (57 + (subTab - 1) * 50), 5);
			}

			dialogLabels[21].visible = subTab == 0;
		}

		if (refreshWeapons) {
			dialogLabels[18].setText(fightMenuLabels[battleContext.attackReaction]);
			if (battleContext.counterWeapon == null) {
				dialogLabels[5].setText("--------");
				dialogLabels[7].setText("--%");
			} else {
				dialogLabels[5].setText(Database.getWeapon(battleContext.counterWeapon.kind).title);
				// The defender's chance is computed with a last argument of 0 and the attacker's
				// with attackReaction, so changing the reaction in tab 1 changes only the
				// attacker's figure.
				int hitChance = ScenarioLoader.computeHitChance(battleContext.defender, -1, -1, battleContext.attacker, battleContext.counterWeapon, battleMap.mapData, 0);
				// Fixed-point chance scaled to a whole percentage
				dialogLabels[7].setText(new StringBuffer().append(GameUtil.fixedToShort(GameUtil.multiplyFixed(hitChance, 6553600))).append("%").toString());
			}

			if (battleContext.attackWeapon == null) {
				dialogLabels[14].setText("--------");
				dialogLabels[16].setText("--%");
			} else {
				dialogLabels[14].setText(Database.getWeapon(battleContext.attackWeapon.kind).title);
				int hitChance = ScenarioLoader.computeHitChance(battleContext.attacker, -1, -1, battleContext.defender, battleContext.attackWeapon, battleMap.mapData, battleContext.attackReaction);
				dialogLabels[16].setText(new StringBuffer().append(GameUtil.fixedToShort(GameUtil.multiplyFixed(hitChance, 6553600))).append("%").toString());
			}
		}

		if (refreshSupport) {
			// The support label reads dashes when there are no candidates. Otherwise it says yes
			// or no, depending on whether this role's own pick is set: the supporter for role 0,
			// the guard for role 1.
			if (candidateUnits == null) {
				dialogLabels[19].setText("---");
			} else if (dialogRole == 0 && battleContext.supporter != null || dialogRole == 1 && battleContext.guard != null) {
				dialogLabels[19].setText("Có");
			} else {
				dialogLabels[19].setText("Không");
			}

			// The supporter and guard names are rewritten on every refresh, so label 8 here
			// replaces the text set when the dialog was built.
			if (battleContext.supporter == null) {
				dialogLabels[17].setText("------");
			} else {
				dialogLabels[17].setText(battleContext.supporter.forms[battleContext.supporter.activeIndex].description);
			}

			if (battleContext.guard == null) {
				dialogLabels[8].setText("------");
			} else {
				dialogLabels[8].setText(battleContext.guard.forms[battleContext.guard.activeIndex].description);
			}
		}

		if (refreshAnimation) {
			dialogLabels[20].setText(viewLabels[ShopGlobals.animationChoice]);
		}

		if (close) {
			// Setting rebuildDialog makes the next entry into state 6 build the dialog anew.
			rebuildDialog = true;
			dialogWindow.unlink();
			dialogWindow = null;
			dialogTabCursor = null;
			dialogLowerPanel = null;
			subMenu = null;
			candidateUnits = null;
			dialogLabels = null;
		}
	}

	/**
	 * Builds the turn menu at the cursor and a small info panel with the turn number,
	 * playerData.money and playerData.stage, then hides the cursor layer.
	 */
	private void buildTurnMenu() {
		// A menu still on screen, as when a sub-state returns to state 40 with a rebuild, is
		// unlinked with its info panel before the new one is made.
		if (turnMenu != null) {
			turnMenu.getList().unlink();
			turnInfoPanel.unlink();
			turnMenu = null;
		}

		// Captions sit 13 pixels apart from y 2 at x 10, and their values sit at x 40, one pixel
		// lower.
		turnInfoPanel = new MenuPanel(64, 32);
		String[] captions = new String[] { "Lượt", "Tiền", "Bài" };
		for (int index = 0; index != captions.length; index++) {
			WrappedText caption;
			(caption = new WrappedText()).configure(ShopGlobals.normalFont, captions[index], ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
			caption.setOffset(10, (short) (2 + index * 13));
			turnInfoPanel.addChild(caption);
		}

		WrappedText turnValue;
		(turnValue = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(battleMap.turnNumber), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
		turnValue.setOffset(40, 3);
		turnInfoPanel.addChild(turnValue);
		WrappedText scoreValue;
		(scoreValue = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(playerData.money), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
		scoreValue.setOffset(40, 16);
		turnInfoPanel.addChild(scoreValue);
		WrappedText versionValue;
		(versionValue = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(playerData.stage), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
		versionValue.setOffset(40, 29);
		turnInfoPanel.addChild(versionValue);
		short[] entryX = new short[4];
		short[] entryY = new short[4];
		for (int index = 0; index != 4; index++) {
			entryX[index] = 3;
			entryY[index] = (short) (5 + index * 14);
		}

		// setSelected restores the entry last chosen, which turnMenuSelection keeps.
		turnMenu = new Menu(turnMenuLabels, ShopGlobals.normalFont, ShopGlobals.plainColors, 16, (short) 48, (short) 0, entryX, entryY, (short) 36, (short) 56, (short) 48, false);
		turnMenu.setSelected(turnMenuSelection);
		long bounds = turnMenu.getList().getBounds();
		int offset;
		// The menu opens at the cursor layer's absolute offset, unpacked with x in the upper 16
		// bits and y in the lower 16, and is pulled back inside the screen.
		int left = (offset = battleMap.rootLayer.sumOffsetTo(null)) >> 16;
		short top = (short) offset;
		if (left + (short) (bounds >> 16) >= ShopGlobals.screenWidth) {
			left = (short) (ShopGlobals.screenWidth - (short) (bounds >> 16));
		}

		if (top + (short) bounds >= ShopGlobals.screenHeight) {
			top = (short) (ShopGlobals.screenHeight - (short) bounds);
		}

		turnMenu.getList().setOffset(left, top);
		ShopGlobals.overlayScene.show(turnMenu.getList());
		// The info panel starts 90 pixels from the right and 56 from the bottom. It moves to (8,
		// 8) when its box, reaching to 8 pixels from those edges, overlaps the menu.
		short panelX = (short) (ShopGlobals.screenWidth - 90);
		short panelY = (short) (ShopGlobals.screenHeight - 56);
		// Move the info panel to the top-left corner when it would cover the menu
		if (GameUtil.rectsOverlap(panelX, panelY, (short) (ShopGlobals.screenWidth - 8), (short) (ShopGlobals.screenHeight - 8), left, top,
				(short) (left + (short) (bounds >> 16)), (short) (top + (short) bounds))) {
			panelY = 8;
			panelX = 8;
		}

		turnInfoPanel.setOffset(panelX, panelY);
		ShopGlobals.overlayScene.show(turnInfoPanel);
		battleMap.rootLayer.enabled = false;
	}

	/**
	 * Moves the cursor to the next unit in cycleUnits, wrapping at the end. Does nothing when the
	 * list is null.
	 */
	private void cycleToNextUnit() {
		if (cycleUnits == null) {
			return;
		}

		cycleIndex++;
		cycleIndex %= cycleUnits.size();
		ActorState status = ((Unit) cycleUnits.get(cycleIndex)).status;
		battleMap.cursorX = status.x;
		battleMap.cursorY = status.y;
		// As with a key press in state 0, a jump sets cursor mode 0.
		battleMap.setCursorMode(0);
	}

	/** The sound prompt, centred on the overlay: the left label is on, the right off. */
	static MessageBox openSoundBox() {
		MessageBox box = new MessageBox("Tùy chỉnh âm thanh", onOffLabels, !ShopGlobals.musicPlayer.isMuted(), ShopGlobals.normalFont);
		Node panel;
		(panel = box.getPanel()).setOffset((short) (ShopGlobals.screenWidth - panel.getWidth() >> 1), (short) (ShopGlobals.screenHeight - panel.getHeight() >> 1));
		ShopGlobals.overlayScene.show(panel);
		return box;
	}

	/**
	 * Applies the sound prompt's answer; -2 leaves the setting as it is. The volume argument is
	 * 327680 over 720896, i.e. 5<<16 over 11<<16.
	 */
	static void applySoundAnswer(byte answer) {
		if (answer != -2) {
			ShopGlobals.musicPlayer.setMuted(answer == 0);
			// Answer 0 mutes and answer 1 unmutes. Only unmuting while volumeLevel is 0 also sets
			// level 5 and its volume.
			if (answer == 1 && ShopGlobals.volumeLevel == 0) {
				ShopGlobals.volumeLevel = 5;
				ShopGlobals.musicPlayer.setVolume(GameUtil.divideFixed(327680, 720896));
			}
		}
	}
}
