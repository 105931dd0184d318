/*
 * Runs the map-side presentation of battles, moves, skills and scripted events as a state machine
 * driven once per frame through process(). In state 0 it reads events from receive(), handles
 * quick ones at once and replies with send(). Longer ones pick a numbered state, set firstFrame
 * and store their event in fields. Each state's handler builds its sprites on its first call,
 * counts down with ShopGlobals.frameTime, and then returns to state 0 or to a stored after-state.
 * Combat is rolled in state 0, shown in state 6 or 7 and applied in state 8. A second path (step,
 * run, isFinished) handles load events on a background thread and reports completion through the
 * volatile loadDone flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

/**
 * Most fields are scratch for a single state handler. They are filled when that state starts and
 * set back to null when it ends, so the next entry builds fresh objects.
 */
final class BattleScene extends EventHandler implements Tickable, Runnable {
	/**
	 * The five SKILL_ tables are parallel and indexed by the position of the lowest set bit of a
	 * PositionedEntry's skill (1 -> 0, 1048576 -> 20). They must keep the same length and order.
	 */
	private static final String[] SKILL_IMAGES = new String[] {
		"accel.png",
		"alert.png",
		"luck_bless.png",
		"enable.png",
		"focus.png",
		"gain.png",
		"guard.png",
		"luck_bless.png",
		"mercy.png",
		"snipe.png",
		"soul.png",
		"spirit.png",
		"strike.png",
		"trust_vigor.png",
		"valor.png",
		"trust_vigor.png",
		"zeal.png",
		"item.png",
		"item.png",
		"item.png",
		"item.png"
	};
	/**
	 * Frame width of each skill sheet. Together with SKILL_HEIGHTS it slices the image in state 5
	 * and centres the sprite on the 16-pixel body.
	 */
	private static final short[] SKILL_WIDTHS = new short[] {
		18,
		30,
		20,
		21,
		18,
		20,
		19,
		20,
		21,
		25,
		17,
		17,
		40,
		25,
		17,
		25,
		26,
		16,
		16,
		16,
		16
	};
	/**
	 * Frame height of each skill sheet, with the same indexing and use as SKILL_WIDTHS.
	 */
	private static final short[] SKILL_HEIGHTS = new short[] {
		18,
		20,
		20,
		22,
		18,
		20,
		25,
		20,
		20,
		25,
		20,
		20,
		20,
		25,
		20,
		25,
		26,
		18,
		18,
		18,
		18
	};
	/**
	 * A non-null entry lists which sliced frame to show at each animation step, so frames can
	 * repeat. Entry 5, {0,1,0,1,0,1,2,3}, plays 8 steps drawn from 4 frames. A null entry plays
	 * the sliced frames in sheet order. Every value must be smaller than the number of frames the
	 * sheet slices into.
	 */
	private static final byte[][] SKILL_FRAME_MAP = new byte[][] {
		null,
		null,
		null,
		null,
		null,
		new byte[] { 0, 1, 0, 1, 0, 1, 2, 3 },
		new byte[] { 0, 1, 2, 0, 3, 4, 5, 6, 7, 8, 9, 10, 7, 7 },
		null,
		null,
		new byte[] { 0, 1, 2, 3, 4, 3, 4, 5, 6, 7, 6, 1 },
		new byte[] { 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 5, 6, 7 },
		new byte[] { 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 5, 6, 7 },
		null,
		null,
		new byte[] { 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 5, 6, 7 },
		null,
		new byte[] { 0, 1, 2, 1, 2, 1, 3, 4, 5, 6, 7, 8, 9 },
		new byte[] { 0, 1, 2, 3, 4, 1, 2, 3, 5 },
		new byte[] { 0, 1, 2, 3, 4, 1, 2, 3, 5 },
		new byte[] { 0, 1, 2, 3, 4, 1, 2, 3, 5 },
		new byte[] { 0, 1, 2, 3, 4, 1, 2, 3, 5 }
	};
	/**
	 * Per-step frame delay that state 5 passes to setPlayMode for each skill animation.
	 */
	private static final int[] SKILL_FRAME_DELAYS = new int[] {
		40,
		100,
		100,
		100,
		100,
		100,
		100,
		100,
		40,
		100,
		60,
		60,
		100,
		100,
		60,
		100,
		100,
		60,
		60,
		60,
		60
	};
	private GameMap mapView;
	private GameData game;
	private EventHandler listener;
	/**
	 * Set whenever a state is entered, and cleared by the handler once it has built its objects.
	 * Helper states 13, 14, 15, 16 and 24 use their own pending flags instead. Because of that,
	 * state 7 can hand off to them and resume without repeating its own first-frame setup.
	 */
	private boolean firstFrame;
	/**
	 * Index of the handler process() runs this frame; 0 is the idle event loop.
	 */
	private byte state = 0;
	private Tile[] waterEffectFrames;
	private Interpolator moveAnim;
	private MoveEvent pendingMove;
	private int pathIndex;
	/**
	 * High nibble of the tile byte for the previous and the current tile of a move in state 3. The
	 * value 16 is the class that triggers the water effect and the animation switch.
	 */
	private byte prevTileFlag;
	private byte tileFlag;
	private IndexedEntry actionMsg;
	private Tile[] zeroTransFrames;
	private Tile[] earthEffectFrames;
	private Interpolator attackAnim;
	private PingPongSprite modeChangeSprite;
	/**
	 * State that state 4 goes to once its mode-change animation ends. Event 51 sets it to 6 or 7
	 * so the battle plays after the attacker is brought back to movement mode 1.
	 */
	private byte nextState;
	private PositionedEntry skillEvent;
	private PingPongSprite skillSprite;
	private int skillTimer;
	private TypedObject actionEvent;
	private BattleCutscene battleAnimation;
	private byte animationStep;
	/**
	 * Running damage totals per unit for the on-map battle display in state 7. They are reset on
	 * its first frame and supply the values shown on the labels.
	 */
	private int defenderDamage;
	private int guardDamage;
	private int attackerDamage;
	private int battleDelay;
	/**
	 * Sub-phase of state 7 to jump to after the counter: 8 for the support attack, 11 to finish.
	 * afterAttackPhase is the sub-phase after the main attack: 5 for the counter, or
	 * afterCounterPhase when there is no counter weapon.
	 */
	private byte afterCounterPhase;
	private byte afterAttackPhase;
	private byte subPhase;
	private Unit targetUnit;
	private PingPongSprite hitSprite;
	private Node missBanner;
	private WrappedText[] missLetters;
	private LoopPlayer[] missLetterAnims;
	private int missLetterCount;
	private int missLetterTimer;
	private int hitDisplayTimer;
	private boolean needsEffectInit;
	private boolean hasDamage;
	private boolean isHealing;
	/**
	 * State that the hit helper (state 14) returns to. The label, cover, aim and death helpers
	 * have matching after-state fields and are each entered with their pending flag set.
	 */
	private byte afterHitState;
	private Unit displayUnit;
	private Node damageLabel;
	private WrappedText[] damageDigits;
	private Motion[] digitAnims;
	private int displayStartHp;
	/**
	 * HP change shown by the label in state 15. A positive value is damage, a negative value is
	 * healing, and zero prints the miss text.
	 */
	private int hpDelta;
	private int visibleDigits;
	private int digitTimer;
	private int digitStepTimer;
	private boolean labelPending;
	private byte afterLabelState;
	private Unit coverUnit;
	private PingPongSprite coverSprite;
	private Interpolator coverAnim;
	private short coverX;
	private short coverY;
	private boolean coverPending;
	private byte afterCoverState;
	private ChainList deathQueue;
	private int deathQueueIndex;
	private IndexedEntry endTurnMsg;
	private Tile[] appearFrames;
	private MechCell retreatEvent;
	private PingPongSprite retreatSprite;
	private int retreatTimer;
	private Tile[] aimFrames;
	private DelegatingCell[] aimSprites;
	private Motion[] aimAnims;
	private IndexedEntry aimMsg;
	private int aimTimer;
	private boolean aimPending;
	private byte afterAimState;
	private Tile[] explosionFrames;
	private Unit deathUnit;
	private PingPongSprite deathSprite;
	private boolean deathPending;
	private boolean deathDone;
	private byte afterDeathState;
	private DualBarAnimator fader;
	private IndexedEntry fadeMsg;
	private boolean fadingOut;
	private boolean fadeStarted;
	private LoadingScene loader;
	private CutsceneController mapScene;
	private TitleCard titleCard;
	/**
	 * Written by the loader thread at the end of run() and read by isFinished() on the caller's
	 * thread, so it is volatile.
	 */
	private volatile boolean loadDone;
	private Unit cerberusUnit;
	private Tile[] summonFrames;
	private PingPongSprite summonSprite;
	private NamedObject alertMsg;
	private InfoPanel messageBox;
	private int blinkTimer;
	private int blinkStep;
	private boolean blinkOn;
	private byte blinkGroup;
	private Node practiceLayer;
	private DelegatingCell[] practiceSprites;
	private AcceleratedMotion[] practiceAnims;
	private int practiceTimer;
	private byte practiceStep;
	private PatternFill overlayFade;
	private PatternFill overlayFadeTwo;
	private DelegatingCell[] gameOverSprites;
	private Node gameOverLayer;
	private Node goLineSprite;
	private LoopPlayer goLineAnim;
	private int gameOverTimer;
	private byte gameOverStep;
	private PatternFill screenFlash;
	private int flashCount;
	private int flashMode;
	private InfoPanel itemMessage;
	/**
	 * Positions in lostItemKeys of the items that state 26 will announce, in order.
	 */
	private int[] itemQueueIndices;
	private int itemQueuePos;
	private boolean itemWasLost;
	private MenuPanel repairPanel;
	private PingPongSprite alertIconSprite;
	private PingPongSprite burstSprite;
	private ShapeObject burstEvent;
	private int burstIndex;
	private int burstDelay;
	/**
	 * Destroyed units not on side 1. Their prices are charged in the repair menu of state 28.
	 */
	private ChainList deadUnits;
	private Interpolator scriptedMove;
	private String pendingEffectSpec;
	private Timeline dragonScene;
	private Node dragonLayer;
	private PatternFill dragonFade;
	private byte dragonStep;
	private int waitTimer;
	private ChainList logLines;
	private int logIndex;
	private boolean aborted;
	private Tile[] itemBoxFrames;
	/**
	 * Kept in step with lostItemSprites: each dropped item has a packed key (x, y, item id) at the
	 * same index as its box node, and state 26 removes both together.
	 */
	private ChainList lostItemKeys;
	private ChainList lostItemSprites;
	private String currentMapName;

	/**
	 * Passes null to EventHandler. The three ChainLists are created here because states 24, 26 and
	 * 28 add to them and read them across many battles.
	 */
	BattleScene(GameData game, GameMap mapView, EventHandler listener) {
		super(null);
		firstFrame = true;
		this.mapView = mapView;
		this.game = game;
		lostItemKeys = new ChainList();
		lostItemSprites = new ChainList();
		deadUnits = new ChainList();
		this.listener = listener;
	}
	/**
	 * Clears loadDone and runs run() on a new thread; the caller polls isFinished() until the
	 * loader sees event 68.
	 */
	public final void step() {
		loadDone = false;
		new Thread(this).start();
	}
	public final boolean isFinished() {
		return loadDone;
	}
	/**
	 * Background load loop: handles load events 60, 61 and 71 and ignores all others until it
	 * receives type 68. An IOException from loadResources ends the loop early, but loadDone is
	 * still set, so the caller stops polling.
	 */
	public final void run() {
		GameEvent e = receive();
		try {
			while(e.getType() != 68) {
				switch(e.getType()) {
					case 60:
						loadMap((NamedObject)e);
						break;
					case 61:
						loadResources(((NamedObject)e).name);
						break;
					case 71:
						titleCard = new TitleCard(((IndexedEntry)e).index);
						break;
					default:
						break;
				}
				e = receive();
			}
		} catch(IOException e2) {
		}
		loadDone = true;
	}
	public final boolean isAborted() {
		return aborted;
	}
	/**
	 * Releases the previous map scene and root layer, loads the map resource name into mapView and
	 * attaches its scene to the root scene. The shared effect frame sets are loaded only while
	 * waterEffectFrames is still null. An IOException partway through is swallowed and leaves the
	 * later sets unloaded.
	 */
	private void loadResources(String name) throws IOException {
		GameMap view;
		if((view = mapView).mapData != null) {
			view.mapData.scene.release();
			view.mapData = null;
		}
		if(view.rootLayer != null) {
			view.rootLayer.release();
			view.rootLayer = null;
		}
		InputStream stream = ShopGlobals.resources.open(name, (byte)-1);
		mapView.load(stream);
		stream.close();
		ShopGlobals.rootScene.addChild(mapView.mapData.scene);
		if(waterEffectFrames == null) {
			try {
				TextEntity image = ShopGlobals.renderer.openPath("/img/other/water_effect.png", null);
				Tile[] frames = ShopGlobals.renderer.createImageSet(image, 16, 16, null);
				waterEffectFrames = new Tile[10];
				// The water splash has 10 steps: frames 0 to 5, then frames 2 to 5 again (i - 4
				// for i from 6 to 9).
				for(int i = 0; i != 6; i++) {
					waterEffectFrames[i] = frames[i];
				}
				for(int i = 6; i != 10; i++) {
					waterEffectFrames[i] = frames[i - 4];
				}
				image = ShopGlobals.renderer.openPath("/img/other/earth_effect.png", null);
				earthEffectFrames = ShopGlobals.renderer.createImageSet(image, 16, 16, null);
				image = ShopGlobals.renderer.openPath("/img/other/zero_trans.png", null);
				zeroTransFrames = ShopGlobals.renderer.createImageSet(image, 20, 20, null);
				image = ShopGlobals.renderer.openPath("/img/other/appear_effect.png", null);
				frames = ShopGlobals.renderer.createImageSet(image, 16, 23, null);
				appearFrames = new Tile[4];
				// Copies the first three sliced appear frames into appearFrames.
				System.arraycopy(frames, 0, appearFrames, 0, 3);
				image = ShopGlobals.renderer.openPath("/img/other/zero_trans.png", null);
				summonFrames = ShopGlobals.renderer.createImageSet(image, 20, 20, null);
				image = ShopGlobals.renderer.openPath("/img/other/itemboxes.png", null);
				itemBoxFrames = ShopGlobals.renderer.createImageSet(image, 11, 11, null);
				image = ShopGlobals.renderer.openPath("/img/other/mapexplosion.png", null);
				explosionFrames = ShopGlobals.renderer.createImageSet(image, 43, 38, null);
				image = ShopGlobals.renderer.openPath("/img/other/mapaim.png", null);
				aimFrames = ShopGlobals.renderer.createImageSet(image, 17, 17, null);
			}
			catch(IOException e) {
			}
		}
	}
	/**
	 * Releases any previous cutscene controller and loads a script named by the dialogue text
	 * "<script> <index>". For example, "intro 3" loads /map/intro.txt at entry 3. The text must
	 * contain a space.
	 */
	private void loadMap(NamedObject dialogue) {
		if(mapScene != null) {
			mapScene.getRootNode().release();
			mapScene = null;
		}
		mapScene = new CutsceneController(mapView);
		String name = dialogue.name.substring(0, dialogue.name.indexOf(' '));
		int index = Integer.parseInt(dialogue.name.substring(dialogue.name.indexOf(' ') + 1));
		mapScene.loadScript("/map/" + name + ".txt", index);
	}
	/**
	 * Called once per frame. In state 0 it reads events in a loop. A case that leaves next false
	 * consumes its event and ends this frame's reading. Cases that set next true, including the
	 * default, read another event in the same frame. A null event means there is no input, and the
	 * method returns with aborted set. Every other state runs one frame of its effect.
	 */
	final void process() {
		switch(state) {
			case 0: {
				GameEvent event = receive();
				boolean next = true;
				// aborted is cleared on each state-0 call and set only when receive() returns
				// null.
				aborted = false;
				while(next) {
					if(event == null) {
						aborted = true;
						return;
					}
					next = false;
					switch(event.getType()) {
						case 11:
							// Events 11 and 13 are answered with a new entry of the same type and
							// no unit.
							send(new IndexedEntry(this, null, 0, (byte)11));
							break;
						case 13:
							send(new IndexedEntry(this, null, 0, (byte)13));
							break;
						case 14:
							state = 23;
							firstFrame = true;
							break;
						case 40: {
							MoveEvent spawn;
							// A move starts only when the target differs from the unit's tile. A
							// zero-distance move is consumed with no reply.
							if((spawn = (MoveEvent)event).unit.manhattanDistance(spawn.posX, spawn.posY) != 0) {
								state = 3;
								firstFrame = true;
								pendingMove = spawn;
								if(pendingMove.path == null) {
									// A missing path is traced from the unit's movement map back
									// from the target, giving the direction list that state 3
									// walks step by step.
									pendingMove.path = GameMap.tracePath(mapView.movementMap(pendingMove.unit, 49, false), mapView.mapData.width, pendingMove.posX, pendingMove.posY);
								}
							}
							break;
						}
						case 41: {
							TypedObject battleEvent;
							byte attackerSide = (battleEvent = (TypedObject)event).battle.attacker.status.side;
							byte defenderSide = battleEvent.battle.defender.status.side;
							// Event 41 replies with the battle as type 4 and a type-8 entry for
							// the defender's side. A second type-8 entry for side 0 is sent only
							// when neither combatant is on side 0.
							send(new TypedObject(this, battleEvent.battle, 4));
							send(new IndexedEntry(this, null, defenderSide, (byte)8));
							if(attackerSide != 0 && defenderSide != 0) {
								send(new IndexedEntry(this, null, 0, (byte)8));
							}
							break;
						}
						case 42:
							// Event 42 only stores the battle; event 51 reads actionEvent later,
							// so 42 must arrive first.
							actionEvent = (TypedObject)event;
							break;
						case 43:
							state = 5;
							firstFrame = true;
							skillEvent = (PositionedEntry)event;
							break;
						case 44:
						case 45:
						case 46:
						case 47:
							state = 4;
							firstFrame = true;
							nextState = 0;
							actionMsg = (IndexedEntry)event;
							break;
						case 48:
							cerberusUnit = ((IndexedEntry)event).unit;
							state = 17;
							firstFrame = true;
							break;
						case 49:
							finishUnitTurn(((IndexedEntry)event).unit);
							break;
						case 50:
							endTurnMsg = (IndexedEntry)event;
							state = 10;
							firstFrame = true;
							break;
						case 51: {
							BattleState battle = actionEvent.battle;
							boolean sameSide = false;
							if(battle.attackWeapon.kind == 15 && battle.attacker.status.side == battle.defender.status.side) {
								sameSide = true;
							}
							// Goes to 6 only when this is not a same-side kind-15 action, the
							// defender is active, and the battle asks for its animation; otherwise it
							// goes to 7. An attacker in movement mode 2 first passes through state 4
							// with value 3, which returns it to mode 1.
							int nextAnim = !sameSide && !battle.defender.status.inactive ? battle.showAnimation ? 6 : 7 : 7;
							if(battle.attacker.status.movementMode == 2) {
								state = 4;
								nextState = (byte)nextAnim;
								actionMsg = new IndexedEntry(this, battle.attacker, 3, (byte)44);
							}
							else {
								state = (byte)nextAnim;
							}
							firstFrame = true;
							// A battle with a fixed result keeps the damage it already holds and skips every
							// roll.
							if(!battle.fixedResult) {
								// Terrain per combatant: a unit in movement mode 0 uses the
								// map-wide kind, and any other unit uses the tile flag at index y
								// * width + x. For example, (3, 2) on a 20-wide map is index 43.
								int attackerIndex = battle.attacker.status.y * mapView.mapData.width + battle.attacker.status.x;
								if(battle.attacker.status.movementMode == 0) {
									battle.attackerTerrain = mapView.mapData.kind;
								}
								else {
									battle.attackerTerrain = mapView.mapData.tileFlags[attackerIndex];
								}
								int defenderIndex = battle.defender.status.y * mapView.mapData.width + battle.defender.status.x;
								if(battle.defender.status.movementMode == 0) {
									battle.defenderTerrain = mapView.mapData.kind;
								}
								else {
									battle.defenderTerrain = mapView.mapData.tileFlags[defenderIndex];
								}
								Unit hitUnit = battle.defender;
								// Each roll compares GameUtil.nextInt(65536) with a chance on the
								// same scale, so a chance of 32768 hits about half the time. The
								// reaction roll (<= 16384, a chance of 16385 in 65536) is made
								// only on a hit against a pilot whose computeFlags(false) has bit
								// 1. Otherwise it draws no number.
								int hitChance = ScenarioLoader.computeHitChance(battle.attacker, -1, -1, battle.defender, battle.attackWeapon, mapView.mapData, battle.attackReaction);
								boolean hit;
								if((hit = GameUtil.nextInt(65536) < hitChance) && (battle.defender.pilot.computeFlags(false) & 1) != 0 && GameUtil.nextInt(65536) <= 16384) {
									battle.attackReaction = 1;
								}
								// mode is read after the possible forced reaction. A guard
								// overrides it to 1 only for the damage calculation.
								byte mode = battle.attackReaction;
								if(hit) {
									// A hit with a guard present lands on the guard in mode 1. A
									// miss drops the guard, so later phases treat the defender as
									// the only target.
									if(battle.guard != null) {
										hitUnit = battle.guard;
										mode = 1;
									}
								}
								else {
									battle.guard = null;
								}
								int critChance = ScenarioLoader.computeCritChance(battle.attacker, hitUnit, battle.attackWeapon);
								// Critical is rolled only on a hit. A miss forces the attack damage to 0
								// and leaves the critical flag as it was.
								if(hit) {
									boolean critical = GameUtil.nextInt(65536) < critChance;
									battle.attackDamage = ScenarioLoader.computeDamage(battle.attacker, -1, -1, hitUnit, battle.attackWeapon, mapView.mapData, mode, critical);
									battle.attackCritical = critical;
								}
								else {
									battle.attackDamage = 0;
								}
								// The counter's hit chance uses reaction 0. On a hit,
								// counterReaction starts at 0 and can become 1 through the
								// attacker pilot's flags. On a miss only counterDamage is set to
								// 0, and the reaction and critical fields keep their old values.
								if(battle.counterWeapon != null) {
									int counterHit = ScenarioLoader.computeHitChance(battle.defender, -1, -1, battle.attacker, battle.counterWeapon, mapView.mapData, 0);
									int counterCrit = ScenarioLoader.computeCritChance(battle.defender, battle.attacker, battle.counterWeapon);
									if(GameUtil.nextInt(65536) < counterHit) {
										battle.counterReaction = 0;
										if((battle.attacker.pilot.computeFlags(false) & 1) != 0 && GameUtil.nextInt(65536) <= 16384) {
											battle.counterReaction = 1;
										}
										boolean critical = GameUtil.nextInt(65536) < counterCrit;
										battle.counterDamage = ScenarioLoader.computeDamage(battle.defender, -1, -1, battle.attacker, battle.counterWeapon, mapView.mapData, battle.counterReaction, critical);
										battle.counterCritical = critical;
									}
									else {
										battle.counterDamage = 0;
									}
								}
								// The support attack starts from the main attack's reaction and
								// can be forced to 1 by the defender pilot's flags, in the same
								// way as the main attack.
								if(battle.supporter != null) {
									int supportHit = ScenarioLoader.computeHitChance(battle.supporter, -1, -1, battle.defender, battle.supportWeapon, mapView.mapData, battle.attackReaction);
									int supportCrit = ScenarioLoader.computeCritChance(battle.supporter, battle.defender, battle.supportWeapon);
									if(GameUtil.nextInt(65536) < supportHit) {
										battle.supportReaction = battle.attackReaction;
										if((battle.defender.pilot.computeFlags(false) & 1) != 0 && GameUtil.nextInt(65536) <= 16384) {
											battle.supportReaction = 1;
										}
										boolean critical = GameUtil.nextInt(65536) < supportCrit;
										battle.supportDamage = ScenarioLoader.computeDamage(battle.supporter, -1, -1, battle.defender, battle.supportWeapon, mapView.mapData, battle.supportReaction, critical);
										battle.supportCritical = critical;
									}
									else {
										battle.supportDamage = 0;
									}
								}
							}
							// The battle is sent as type 2 only after rolling, so receivers see
							// the final damages. A type-8 entry for the attacker's side follows.
							send(new TypedObject(this, battle, 2));
							send(new IndexedEntry(this, null, battle.attacker.status.side, (byte)8));
							break;
						}
						case 52: {
							IndexedEntry found = (IndexedEntry)event;
							// Event 52 marks the flag index, reports it as type 31 and ends the
							// unit's turn. next stays true, so another event is read this frame.
							mapView.flags[found.index] = true;
							send(new IndexedEntry(this, found.unit, found.index, (byte)31));
							finishUnitTurn(found.unit);
							next = true;
							break;
						}
						case 60:
							loadMap((NamedObject)event);
							next = true;
							break;
						case 61:
							// Event 61 loads on this thread, unlike the loader thread, and replies
							// with type 7 whether or not loading succeeded.
							try {
								loadResources(((NamedObject)event).name);
							}
							catch(IOException e) {
							}
							send(new IndexedEntry(this, null, 0, (byte)7));
							break;
						case 62:
							retreatEvent = (MechCell)event;
							state = 11;
							firstFrame = true;
							break;
						case 63:
							retreatEvent = (MechCell)event;
							state = 12;
							firstFrame = true;
							break;
						case 64:
							aimMsg = (IndexedEntry)event;
							state = 13;
							aimPending = true;
							afterAimState = 0;
							break;
						case 65:
							alertMsg = (NamedObject)event;
							state = 18;
							firstFrame = true;
							break;
						case 66: {
							NamedObject cutscene;
							// Event 66 with param 1 starts the cutscene and puts its root in the
							// button scene. Param 0 waits in state 19 for it to finish, and param
							// 2 discards it. Params 1 and 2 go on reading events.
							if((cutscene = (NamedObject)event).param == 1) {
								mapScene.isComplete(0);
								ShopGlobals.buttonScene.add(mapScene.getRootNode());
								next = true;
								break;
							}
							if(cutscene.param == 0) {
								state = 19;
								firstFrame = true;
								break;
							}
							if(cutscene.param == 2) {
								mapScene.getRootNode().release();
								mapScene = null;
								next = true;
							}
							break;
						}
						case 67:
							state = 2;
							firstFrame = true;
							break;
						case 69:
						case 70:
							fadeMsg = (IndexedEntry)event;
							state = 20;
							firstFrame = true;
							break;
						case 72: {
							IndexedEntry title;
							// Value 0 waits in state 1 for the title card to finish; any other
							// value dismisses it at once. titleCard must have been set by event
							// 71.
							if((title = (IndexedEntry)event).index == 0) {
								state = 1;
								firstFrame = true;
								titleCard.setShown(true);
								break;
							}
							titleCard.setShown(false);
							titleCard = null;
							break;
						}
						case 73:
							state = 21;
							firstFrame = true;
							blinkGroup = (byte)((IndexedEntry)event).index;
							break;
						case 74:
							state = 22;
							firstFrame = true;
							break;
						case 76:
							state = 24;
							deathPending = true;
							afterDeathState = 0;
							deathUnit = ((IndexedEntry)event).unit;
							break;
						case 77:
							state = 25;
							firstFrame = true;
							flashMode = ((IndexedEntry)event).index;
							break;
						case 78:
							collectItemsAt(null);
							break;
						case 79:
							state = 28;
							firstFrame = true;
							break;
						case 80:
							state = 27;
							firstFrame = true;
							burstEvent = (ShapeObject)event;
							break;
						case 82: {
							int position = ((IndexedEntry)event).index;
							// The position packs x in the high 16 bits and y in the low 16. For
							// example, 0x00050003 puts the cursor at (5, 3) and the layer offset
							// at (80, 48), at 16 pixels per tile.
							mapView.cursorX = (short)(position >> 16);
							mapView.cursorY = (short)position;
							mapView.rootLayer.setOffset(mapView.cursorX << 4, mapView.cursorY << 4);
							break;
						}
						case 83:
							state = 29;
							firstFrame = true;
							break;
						case 84:
							state = 30;
							firstFrame = true;
							pendingEffectSpec = ((NamedObject)event).name;
							break;
						case 85:
							state = 31;
							firstFrame = true;
							break;
						case 86: {
							NamedObject toggle = (NamedObject)event;
							// Param 0 enables the named resource node; any other value disables
							// it.
							mapView.mapData.resources.get(toggle.name).enabled = toggle.param == 0;
							break;
						}
						case 87:
							state = 32;
							firstFrame = true;
							waitTimer = ((IndexedEntry)event).index;
							break;
						case 88:
							state = 33;
							firstFrame = true;
							break;
						case 89: {
							NamedObject music = (NamedObject)event;
							ShopGlobals.musicPlayer.play(music.name, music.param);
							// Only param -1 records the track as the map music, which
							// runTransition plays again with -1 when a new round starts.
							if(music.param == -1) {
								currentMapName = music.name;
							}
							break;
						}
						default:
							next = true;
							break;
					}
					if(next) {
						event = receive();
					}
				}
				return;
			}
			case 1:
				// State 1 waits for the title card shown by event 72, then sends type 15.
				if(titleCard.isFinished()) {
					send(new IndexedEntry(this, null, 0, (byte)15));
					state = 0;
					firstFrame = true;
				}
				return;
			case 2:
				if(firstFrame) {
					// The loader gets this handler as its target. When it reports done, the last
					// paint happens before it is dropped and type 7 is sent.
					loader = new LoadingScene(this, 196608, false);
					firstFrame = false;
				}
				if(loader.update()) {
					state = 0;
					firstFrame = true;
					loader.paint();
					loader = null;
					send(new IndexedEntry(this, null, 0, (byte)7));
				}
				return;
			case 3: {
				if(firstFrame) {
					Unit unit;
					ActorState status = (unit = pendingMove.unit).status;
					pathIndex = 0;
					// tileFlag is the class of the tile the unit stands on. prevTileFlag starts
					// equal to it, so the first step sees no change of class behind the unit.
					prevTileFlag = tileFlag = (byte)(mapView.mapData.tileAt(status.x, status.y) & 0xf0);
					// The unit's cell in tileUnitIds is cleared for the whole walk and written
					// back with its id only on arrival.
					mapView.tileUnitIds[status.y * mapView.mapData.width + status.x] = -1;
					// A unit in mode 2 plays the dust effect and is switched to mode 1 before it
					// starts moving.
					if(status.movementMode == 2) {
						PingPongSprite dust;
						(dust = new PingPongSprite(earthEffectFrames)).setPlayMode(21, 0, 7, 75, 7);
						dust.setOffset(status.x << 4, status.y << 4);
						mapView.mapData.effectNode.addChild(dust);
						status.movementMode = 1;
						mapView.updateTerrain(unit, false);
					}
					moveAnim = new Interpolator();
					mapView.attachToken(unit, true);
					mapView.rootLayer.enabled = false;
					firstFrame = false;
				}
				Unit unit;
				ActorState status = (unit = pendingMove.unit).status;
				moveAnim.advance(ShopGlobals.frameTime);
				// isRunning() stays true while a step animates, and then the camera follows the
				// unit. When it clears, the logical position advances one tile before the sprite
				// is sent there.
				if(!moveAnim.isRunning()) {
					byte oldX = status.x;
					byte oldY = status.y;
					byte flag;
					if(pathIndex != pendingMove.path.length) {
						// Each path entry is a direction index into ShopGlobals.directionX and
						// directionY. The logical position moves first, and the tile class is then
						// read at the new cell.
						status.x += ShopGlobals.directionX[pendingMove.path[pathIndex]];
						status.y += ShopGlobals.directionY[pendingMove.path[pathIndex]];
						flag = (byte)(mapView.mapData.tileAt(status.x, status.y) & 0xf0);
					}
					else {
						flag = tileFlag;
					}
					// Units not in mode 0 react to tile class 16. Stepping from a class-16 tile to
					// another class resets animation 0. Standing on class 16 after arriving from
					// another class sets animation 2. The splash is drawn at the cell held before
					// this step, one pixel in.
					if(status.movementMode != 0) {
						boolean splash = false;
						if(tileFlag == 16 && flag != 16) {
							status.setAnimation(0);
							splash = true;
						}
						else if(prevTileFlag != 16 && tileFlag == 16) {
							status.setAnimation(2);
							splash = true;
						}
						if(splash) {
							PingPongSprite water;
							(water = new PingPongSprite(waterEffectFrames)).setPlayMode(21, 0, 9, 75, 9);
							water.setOffset((oldX << 4) + 1, (oldY << 4) + 1);
							mapView.mapData.effectNode.addChild(water);
						}
					}
					if(pathIndex != pendingMove.path.length) {
						// Starts the next one-tile slide of the root node to the new pixel
						// position (tile times 16). The remaining steps wait until the
						// interpolator stops.
						moveAnim.start(status.root, 8388608, 0, (short)(status.x << 4), (short)(status.y << 4));
						prevTileFlag = tileFlag;
						tileFlag = flag;
						pathIndex++;
						return;
					}
					// On arrival the move is reported as a MoveEvent with final flag true. The
					// unit is marked moved, and the cursor and tile id are restored at the final
					// cell.
					state = 0;
					firstFrame = true;
					send(new MoveEvent(this, unit, null, status.x, status.y, true));
					status.moved = true;
					moveAnim = null;
					pendingMove = null;
					mapView.cursorX = status.x;
					mapView.cursorY = status.y;
					mapView.tileUnitIds[status.y * mapView.mapData.width + status.x] = status.id;
					mapView.attachToken(unit, false);
				}
				else {
					// While a step animates, the view layer follows the unit's root offset plus
					// one pixel.
					mapView.rootLayer.setOffset(status.root.offsetX + 1, status.root.offsetY + 1);
				}
				return;
			}
			// Plays a movement-mode change for actionMsg.unit. Index 0 lifts the body to -10 and
			// sets mode 0, and index 1 lowers it back and sets mode 1. Indexes 2 and 3 play the
			// dust effect. Index 4 switches to the next form and picks the lift or lower
			// transition from bit 2 of that form's moveFlags.
			case 4: {
				if(firstFrame) {
					Unit unit;
					ActorState status = (unit = actionMsg.unit).status;
					boolean splash = false;
					int transition = 0;
					switch(actionMsg.index) {
						case 0:
							transition = 1;
							break;
						case 1:
							transition = 2;
							break;
						case 2:
						case 3:
							modeChangeSprite = new PingPongSprite(earthEffectFrames);
							modeChangeSprite.setPosition(0);
							modeChangeSprite.setPlayMode(21, 0, 7, 75, 7);
							modeChangeSprite.setOffset(status.x << 4, status.y << 4);
							mapView.mapData.effectNode.addChild(modeChangeSprite);
							break;
						case 4: {
							modeChangeSprite = new PingPongSprite(zeroTransFrames);
							modeChangeSprite.setOffset(-2, -2);
							modeChangeSprite.setPosition(0);
							modeChangeSprite.setPlayMode(21, 0, 7, 75, 7);
							status.root.addChild(modeChangeSprite);
							// activeIndex wraps to 0 after the last form; with 3 forms, index 2
							// becomes 0.
							if(++unit.activeIndex == unit.forms.length) {
								unit.activeIndex = 0;
							}
							MechData form = unit.forms[unit.activeIndex];
							status.setAnimation(0);
							if((form.moveFlags & 2) != 0) {
								if(status.movementMode == 1) {
									transition = 1;
								}
								status.movementMode = 0;
								break;
							}
							if(status.movementMode == 0) {
								transition = 2;
							}
							status.movementMode = 1;
							break;
						}
						default:
							break;
					}
					if(transition == 1) {
						attackAnim = new Interpolator();
						attackAnim.start(status.body, 786432, 0, 0, -10);
						status.setAnimation(0);
						status.movementMode = 0;
						// Bit 0x10 of the tile byte adds the water splash to the lift or lower
						// transition.
						if((mapView.mapData.tileAt(status.x, status.y) & 0x10) != 0) {
							splash = true;
						}
					}
					else if(transition == 2) {
						attackAnim = new Interpolator();
						attackAnim.start(status.body, 786432, 0, 0, 0);
						status.movementMode = 1;
						if((mapView.mapData.tileAt(status.x, status.y) & 0x10) != 0) {
							status.setAnimation(2);
							splash = true;
						}
					}
					if(splash) {
						PingPongSprite water;
						(water = new PingPongSprite(waterEffectFrames)).setPlayMode(21, 0, 9, 75, 9);
						water.setOffset(status.x << 4, status.y << 4);
						mapView.mapData.effectNode.addChild(water);
					}
					firstFrame = false;
				}
				Unit unit;
				ActorState status = (unit = actionMsg.unit).status;
				boolean done = true;
				if(attackAnim != null && attackAnim.isRunning()) {
					done = false;
				}
				// The dust and form sprites play up to frame 7, so reaching it means they are
				// finished.
				if(modeChangeSprite != null && modeChangeSprite.getFrameIndex() != 7) {
					done = false;
				}
				if(done) {
					// Index 2 leaves the unit in mode 2 with skill flag 0x800, ends its turn and
					// replies with type 22. Index 3 returns it to mode 1 with no reply. Indexes 0,
					// 1 and 4 reply with types 23, 24 and 21.
					if(actionMsg.index == 2) {
						status.moved = true;
						status.acted = true;
						status.movementMode = 2;
						status.skillFlags |= 0x800;
						mapView.updateTerrain(unit, true);
						send(new IndexedEntry(this, unit, 0, (byte)22));
					}
					else if(actionMsg.index == 3) {
						status.movementMode = 1;
						mapView.updateTerrain(unit, false);
					}
					else if(actionMsg.index == 0) {
						send(new IndexedEntry(this, unit, 0, (byte)23));
					}
					else if(actionMsg.index == 1) {
						send(new IndexedEntry(this, unit, 0, (byte)24));
					}
					else if(actionMsg.index == 4) {
						send(new IndexedEntry(this, unit, 0, (byte)21));
					}
					if(actionMsg.index == 2) {
						finishUnitTurn(unit);
					}
					attackAnim = null;
					modeChangeSprite = null;
					mapView.attachToken(unit, false);
					// nextState is 0 for direct events 44 to 47, and 6 or 7 when event 51 came
					// through here.
					state = nextState;
					firstFrame = true;
					return;
				}
				if(attackAnim != null) {
					attackAnim.advance(ShopGlobals.frameTime);
				}
				return;
			}
			case 5: {
				if(firstFrame) {
					int skillIndex = 0;
					// skillIndex is the position of the lowest set bit of the skill, so skill 512
					// gives index 9. The skill must be nonzero, because with 0 the loop never ends.
					// It must also stay below 1 << 21 to index the 21-entry tables.
					for(int bits = skillEvent.skill; (bits & 1) == 0; bits >>>= 1) {
						skillIndex++;
					}
					Tile[] images = null;
					try {
						TextEntity image = ShopGlobals.renderer.openPath("/img/skills/" + SKILL_IMAGES[skillIndex], null);
						images = ShopGlobals.renderer.createImageSet(image, SKILL_WIDTHS[skillIndex], SKILL_HEIGHTS[skillIndex], null);
					}
					catch(IOException e) {
					}
					Tile[] frames;
					if(SKILL_FRAME_MAP[skillIndex] == null) {
						frames = images;
					}
					else {
						byte[] order;
						// Builds the play list through the frame map. For example, the map for
						// index 5 shows images 0,1,0,1,0,1,2,3.
						frames = new Tile[(order = SKILL_FRAME_MAP[skillIndex]).length];
						for(int i = 0; i != order.length; i++) {
							frames[i] = images[order[i]];
						}
					}
					int loops;
					// Skills 1 and 256 repeat their frames 5 and 6 times. The last setPlayMode
					// argument is the final step, so 10 frames looped 5 times end at step 49.
					if(skillEvent.skill == 1) {
						loops = 5;
					}
					else if(skillEvent.skill == 256) {
						loops = 6;
					}
					else {
						loops = 1;
					}
					skillSprite = new PingPongSprite(frames);
					skillSprite.setPlayMode(21, 0, frames.length - 1, SKILL_FRAME_DELAYS[skillIndex], frames.length * loops - 1);
					Node body = skillEvent.unit.status.body;
					// Centres the effect on the 16-pixel body, since the subtraction binds before
					// the shift. For example, width 40 gives (16 - 40) >> 1 = -12.
					skillSprite.setOffset(16 - SKILL_WIDTHS[skillIndex] >> 1, 16 - SKILL_HEIGHTS[skillIndex] >> 1);
					body.addChild(skillSprite);
					mapView.rootLayer.enabled = false;
					// Once the sprite stops, a further 32768 of frame time must pass before the
					// effect applies.
					skillTimer = 32768;
					if(skillEvent.pilot != null && skillEvent.skill < 0x20000) {
						// Spirit cost is paid when the animation starts, not when the effect
						// applies. Items (bits 17 to 20) cost none.
						skillEvent.pilot.savedAge -= skillEvent.pilot.lookupValue(skillEvent.skill);
					}
					firstFrame = false;
				}
				if(!skillSprite.isPlaying() && skillTimer != 0) {
					skillTimer -= ShopGlobals.frameTime;
					if(skillTimer < 0) {
						skillTimer = 0;
					}
				}
				if(skillTimer == 0) {
					ActorState status = skillEvent.unit.status;
					int heal = 0;
					int energy = 0;
					int spirit = 0;
					// Most skills set one bit in status.skillFlags for later code. 0x400 is the
					// extra-action buff used up in finishUnitTurn, 0x100 is cleared once the unit
					// has moved, and 0x20 and 0x10 double exp and credits in applyBattleResult.
					switch(skillEvent.skill) {
						case 1:
							status.skillFlags |= 0x100;
							break;
						case 2:
							status.skillFlags |= 8;
							break;
						case 4:
						case 128:
							status.skillFlags |= 0x10;
							break;
						case 8:
							// Skill 8 on a unit that has moved clears its moved flag instead of setting
							// buff 0x400.
							if(status.moved) {
								status.moved = false;
								status.acted = false;
								mapView.updateTerrain(skillEvent.unit, false);
								break;
							}
							status.skillFlags |= 0x400;
							break;
						case 16:
							status.skillFlags |= 2;
							break;
						case 32:
							status.skillFlags |= 0x20;
							break;
						case 64:
							status.skillFlags |= 0x200;
							break;
						case 256:
							status.skillFlags |= 0x400;
							break;
						case 512:
							status.skillFlags |= 0x80;
							break;
						case 1024:
							status.skillFlags |= 0x40;
							break;
						case 2048:
							skillEvent.unit.pilot.adjustFriendship(10);
							break;
						case 4096:
							status.skillFlags |= 4;
							break;
						case 8192:
							heal = 2000;
							break;
						case 16384:
							status.skillFlags |= 1;
							break;
						case 32768:
							// Heals 30% of max HP, rounded down; a max of 4500 gives 1350.
							heal = skillEvent.unit.getMaxHp() * 3 / 10;
							break;
						case 65536:
							status.skillFlags |= 0x400;
							break;
						case 131072:
							heal = 2000;
							break;
						case 262144:
							energy = 50;
							break;
						case 524288:
							energy = 100;
							break;
						case 1048576:
							spirit = 50;
							break;
						default:
							break;
					}
					if(heal != 0) {
						// Pilot flag bit 0x200 raises healing by a fifth, so 2000 becomes 2400.
						if(skillEvent.pilot != null && (skillEvent.pilot.computeFlags(false) & 0x200) != 0) {
							heal = heal * 6 / 5;
						}
						displayUnit = skillEvent.unit;
						displayStartHp = skillEvent.unit.hp;
						afterLabelState = 0;
						labelPending = true;
						// hpDelta is negative for healing so the label shows a plus sign, and the
						// bar starts from the HP before the heal.
						hpDelta = -heal;
						skillEvent.unit.hp = Math.min(skillEvent.unit.hp + heal, skillEvent.unit.getMaxHp());
					}
					if(energy != 0) {
						skillEvent.unit.energy = Math.min(skillEvent.unit.energy + energy, skillEvent.unit.getMaxEnergy());
					}
					if(spirit != 0) {
						skillEvent.unit.pilot.savedAge = (short)Math.min(skillEvent.unit.pilot.savedAge + spirit, skillEvent.unit.pilot.age);
					}
					// A slot other than -1 is an inventory slot, which is emptied once the
					// skill resolves.
					if(skillEvent.slot != -1 && skillEvent.pilot != null && skillEvent.pilot.owner != null) {
						skillEvent.pilot.owner.equipped[skillEvent.slot] = -1;
					}
					// A heal passes through state 15 to show its label, which then returns to 0.
					// Every other skill returns to state 0 directly.
					state = heal == 0 ? (byte)0 : (byte)15;
					firstFrame = true;
					skillSprite = null;
					send(new PositionedEntry(this, skillEvent.pilot, skillEvent.unit, skillEvent.skill, -1, true));
				}
				return;
			}
			// Full-screen battle animation. Step 0 loads it behind a bar fade and fades back in.
			// Step 1 plays it and fades out when it ends. Step 2 fades back to the map and goes to
			// state 8, where the result is applied.
			case 6:
				if(firstFrame) {
					battleAnimation = new BattleCutscene(actionEvent.battle);
					loader = new LoadingScene(battleAnimation, 196608, false);
					animationStep = 0;
					fadeStarted = false;
					firstFrame = false;
				}
				switch(animationStep) {
					case 0:
						if(!fadeStarted) {
							if(loader.update()) {
								fader = new DualBarAnimator();
								fader.start();
								fadingOut = true;
								fadeStarted = true;
							}
						}
						else if(fadingOut) {
							// The loader keeps updating while the bars close, and its last paint
							// happens once they have closed.
							loader.update();
							if(fader.advance()) {
								loader.paint();
								fader.startReverse();
								fadingOut = false;
							}
						}
						else {
							battleAnimation.update();
							if(fader.advance()) {
								fader = null;
								fadeStarted = false;
								loader = null;
								fader = null;
								animationStep = 1;
							}
						}
						break;
					case 1:
						if(fadeStarted) {
							battleAnimation.update();
							if(fader.advance()) {
								fader.startReverse();
								battleAnimation.release();
								animationStep = 2;
							}
						}
						else if(battleAnimation.update()) {
							fader = new DualBarAnimator();
							fader.start();
							fadingOut = true;
							fadeStarted = true;
						}
						break;
					case 2:
						if(fader.advance()) {
							state = 8;
							firstFrame = true;
							fader = null;
							battleAnimation = null;
							Runtime.getRuntime().gc();
						}
						break;
					default:
						break;
				}
				return;
			case 7:
				if(firstFrame) {
					mapView.rootLayer.enabled = false;
					battleDelay = 65536;
					subPhase = 0;
					attackerDamage = 0;
					guardDamage = 0;
					defenderDamage = 0;
					mapView.rootLayer.enabled = false;
					BattleState battle;
					// afterCounterPhase is 11 unless a supporter exists and the counter leaves the
					// attacker alive. With 900 HP and counter damage 900, the support attack is
					// skipped.
					if((battle = actionEvent.battle).supporter == null) {
						afterCounterPhase = 11;
					}
					else if(battle.counterDamage >= battle.attacker.hp) {
						afterCounterPhase = 11;
					}
					else {
						afterCounterPhase = 8;
					}
					if(battle.counterWeapon == null) {
						afterAttackPhase = afterCounterPhase;
					}
					else {
						afterAttackPhase = 5;
					}
					firstFrame = false;
				}
				// Each sub-phase hands off to a helper state (13 aim, 14 hit or miss, 15 label, 16
				// cover) whose after-state is 7. subPhase is advanced before handing off, so the
				// next visit to state 7 resumes at the following step. HP is only displayed here
				// and is changed in state 8.
				switch(subPhase) {
					case 0:
						// Opening pause: waits until 65536 of frame time has passed before the
						// first aim.
						if(battleDelay <= 0) {
							battleDelay = 16384;
							subPhase = 1;
							break;
						}
						battleDelay -= ShopGlobals.frameTime;
						break;
					case 1:
						// Builds an aim request of the same shape as event 64, from the attacker
						// to the defender's id, and returns here through afterAimState.
						aimMsg = new IndexedEntry(null, actionEvent.battle.attacker, actionEvent.battle.defender.status.id, (byte)64);
						state = 13;
						aimPending = true;
						afterAimState = 7;
						if(actionEvent.battle.guard == null) {
							subPhase = 3;
							break;
						}
						subPhase = 2;
						break;
					case 2: {
						coverUnit = actionEvent.battle.guard;
						// sumOffsetTo packs the pixel position as x in the high 16 bits and y in
						// the low 16. The guard's copy therefore flies to the defender's position.
						int position = actionEvent.battle.defender.status.body.sumOffsetTo(mapView.mapData.rootNode);
						coverX = (short)(position >> 16);
						coverY = (short)position;
						afterCoverState = 7;
						coverPending = true;
						state = 16;
						subPhase = 3;
						break;
					}
					case 3: {
						BattleState battle;
						if((battle = actionEvent.battle).guard == null) {
							targetUnit = battle.defender;
							defenderDamage += battle.attackDamage;
						}
						else {
							targetUnit = battle.guard;
							guardDamage += battle.attackDamage;
						}
						hasDamage = battle.attackDamage != 0;
						afterHitState = 7;
						needsEffectInit = true;
						// A negative attack damage plays the heal effect instead of the hit
						// effect.
						isHealing = battle.attackDamage < 0;
						state = 14;
						if(hasDamage) {
							subPhase = 4;
							break;
						}
						// A miss has no label, so it goes straight to the counter or the finish.
						subPhase = afterAttackPhase;
						break;
					}
					case 4:
						if(actionEvent.battle.guard == null) {
							displayUnit = actionEvent.battle.defender;
							hpDelta = defenderDamage;
						}
						else {
							displayUnit = actionEvent.battle.guard;
							hpDelta = guardDamage;
						}
						displayStartHp = displayUnit.hp;
						afterLabelState = 7;
						labelPending = true;
						state = 15;
						// A lethal main hit on the defender skips the counter and support
						// phases. When the guard took the hit instead, the sequence carries on.
						if(displayUnit.hp <= actionEvent.battle.attackDamage) {
							if(actionEvent.battle.guard == null) {
								subPhase = 11;
								break;
							}
							subPhase = afterAttackPhase;
							break;
						}
						subPhase = afterAttackPhase;
						break;
					case 5:
						aimMsg = new IndexedEntry(null, actionEvent.battle.defender, actionEvent.battle.attacker.status.id, (byte)64);
						state = 13;
						aimPending = true;
						afterAimState = 7;
						subPhase = 6;
						break;
					case 6:
						targetUnit = actionEvent.battle.attacker;
						attackerDamage += actionEvent.battle.counterDamage;
						hasDamage = actionEvent.battle.counterDamage != 0;
						afterHitState = 7;
						needsEffectInit = true;
						state = 14;
						if(hasDamage) {
							subPhase = 7;
							break;
						}
						subPhase = afterCounterPhase;
						break;
					case 7:
						displayUnit = actionEvent.battle.attacker;
						displayStartHp = displayUnit.hp;
						hpDelta = attackerDamage;
						afterLabelState = 7;
						labelPending = true;
						state = 15;
						subPhase = afterCounterPhase;
						break;
					case 8:
						aimMsg = new IndexedEntry(null, actionEvent.battle.supporter, actionEvent.battle.defender.status.id, (byte)64);
						state = 13;
						aimPending = true;
						afterAimState = 7;
						subPhase = 9;
						break;
					case 9:
						targetUnit = actionEvent.battle.defender;
						defenderDamage += actionEvent.battle.supportDamage;
						subPhase = 10;
						hasDamage = actionEvent.battle.supportDamage != 0;
						afterHitState = 7;
						needsEffectInit = true;
						state = 14;
						break;
					case 10:
						// defenderDamage includes the main hit when no guard was present. A missed
						// support can then still show a label with hpDelta 0, which prints the
						// miss text.
						if(defenderDamage != 0) {
							displayUnit = actionEvent.battle.defender;
							// The unit's HP has not been reduced yet, because damage is applied
							// later in applyBattleResult. The bar therefore starts from HP minus the
							// main attack's damage so that it follows on from the first label.
							displayStartHp = displayUnit.hp - actionEvent.battle.attackDamage;
							hpDelta = actionEvent.battle.supportDamage;
							afterLabelState = 7;
							labelPending = true;
							state = 15;
						}
						subPhase = 11;
						break;
					case 11:
						state = 8;
						firstFrame = true;
						break;
					default:
						break;
				}
				return;
			case 8:
				applyBattleResult();
				return;
			case 9:
				runDeathExplosions();
				return;
			case 10:
				runTransition();
				return;
			// Places retreatEvent.unit hidden on the free cell that findFreeCell returns for the
			// requested tile, packed as x high and y low. It plays the appear frames and shows the
			// unit when they stop. After 13107 it replies with a type-1 MechCell carrying the
			// adjusted position.
			case 11: {
				if(firstFrame) {
					int tile = mapView.findFreeCell(retreatEvent.x, retreatEvent.y);
					retreatEvent.x = (byte)(tile >> 16);
					retreatEvent.y = (byte)tile;
					mapView.placeUnit(retreatEvent.unit, retreatEvent.slot, retreatEvent.x, retreatEvent.y);
					retreatEvent.unit.status.dropItem = retreatEvent.dropItem;
					retreatEvent.unit.status.root.enabled = false;
					retreatSprite = new PingPongSprite(appearFrames);
					retreatSprite.setPlayMode(21, 0, 2, 40, 2);
					int position = retreatEvent.unit.status.root.sumOffsetTo(mapView.mapData.rootNode);
					retreatSprite.setOffset(position >> 16, (short)position - 5);
					mapView.mapData.effectNode.addChild(retreatSprite);
					retreatEvent.unit.status.planner = retreatEvent.planner;
					mapView.rootLayer.enabled = false;
					mapView.moveCursor(retreatEvent.x, retreatEvent.y);
					firstFrame = false;
				}
				if(retreatSprite == null) {
					if(retreatTimer <= 0) {
						send(new MechCell(this, retreatEvent.unit, retreatEvent.slot, retreatEvent.x, retreatEvent.y, retreatEvent.planner, retreatEvent.dropItem, 1));
						retreatEvent = null;
						state = 0;
						firstFrame = true;
						return;
					}
					retreatTimer -= ShopGlobals.frameTime;
					return;
				}
				if(!retreatSprite.isPlaying()) {
					retreatEvent.unit.status.root.enabled = true;
					retreatSprite = null;
					retreatTimer = 13107;
				}
				return;
			}
			case 12:
				runRetreatEffect();
				return;
			case 13:
				runAimEffect();
				return;
			case 14:
				runHitEffect();
				return;
			case 15:
				runDamageNumbers();
				return;
			case 16:
				runGuardCover();
				return;
			case 17:
				runSummonBoss();
				return;
			case 18:
				runMessageBox();
				return;
			case 19:
				// Waits for the cutscene to finish and replies with its selected index as type 16.
				if(mapScene.isComplete(ShopGlobals.frameTime)) {
					send(new IndexedEntry(this, null, mapScene.getSelectedIndex(), (byte)16));
					state = 0;
					firstFrame = true;
				}
				return;
			case 20:
				if(firstFrame) {
					// Index 0 starts a new bar fade-out and replies with type 9. Index 1 reverses
					// the fader kept from an earlier index-0 fade, then drops it and replies with
					// type 10.
					if(fadeMsg.index == 0) {
						fader = new DualBarAnimator();
						fader.start();
						fadingOut = true;
					}
					else {
						fader.startReverse();
						fadingOut = false;
					}
					fadeStarted = true;
					firstFrame = false;
				}
				if(fader.advance()) {
					if(fadeMsg.index == 1) {
						fader = null;
						fadeStarted = false;
						send(new IndexedEntry(this, null, 0, (byte)10));
					}
					else {
						send(new IndexedEntry(this, null, 0, (byte)9));
					}
					state = 0;
					firstFrame = true;
				}
				return;
			case 21:
				runSideBlink();
				return;
			case 22:
				runPracticeBanner();
				return;
			case 23:
				runGameOver();
				return;
			case 24:
				runExplosionEffect();
				return;
			case 25:
				runScreenFlash();
				return;
			case 26:
				runItemDropNotice();
				return;
			case 27:
				runExplosionBurst();
				return;
			case 28:
				runRepairMenu();
				return;
			case 29:
				runAlertIcon();
				return;
			case 30:
				runScriptedMove();
				return;
			case 31:
				runDragonIntro();
				return;
			case 32:
				runWait();
				return;
			case 33:
				runLogPlayback();
				break;
			default:
				break;
		}
	}
	/**
	 * Applies the outcome that state 7 only displayed. The attack lands first. The counter runs
	 * only while the defender still has HP, and the support attack runs only if the attacker
	 * also survived the counter. Both unit's spirit buffs are read before any applyDamage call,
	 * because applyDamage clears the attacker's buffs and the reward doubling below needs the
	 * values from before the fight.
	 */
	private void applyBattleResult() {
		BattleState battle;
		int leftConditions = (battle = actionEvent.battle).attacker.status.skillFlags;
		int rightConditions = battle.defender.status.skillFlags;
		applyDamage(battle.attacker, battle.guard == null ? battle.defender : battle.guard, battle.attacker.pilot, battle.attackWeapon, battle.attackDamage);
		// A guard that took nonzero damage uses up one support. A supporter always uses one when
		// it attacks.
		if(battle.guard != null && battle.attackDamage != 0) {
			battle.guard.status.supports--;
		}
		if(battle.defender.hp != 0) {
			if(battle.counterWeapon != null) {
				applyDamage(battle.defender, battle.attacker, battle.defender.pilot, battle.counterWeapon, battle.counterDamage);
			}
			if(battle.attacker.hp != 0 && battle.supporter != null) {
				applyDamage(battle.supporter, battle.defender, battle.attacker.pilot, battle.supportWeapon, battle.supportDamage);
				battle.supporter.status.supports--;
			}
		}
		// Rewards go only to a unit on side 0. When both combatants are on side 0, the attacker is
		// credited.
		if(battle.attacker.status.side == 0 || battle.defender.status.side == 0) {
			Pilot pilot;
			long reward;
			int conditions;
			if(battle.attacker.status.side == 0) {
				pilot = battle.attacker.pilot;
				reward = evaluateCombat(battle, true);
				conditions = leftConditions;
			}
			else {
				pilot = battle.defender.pilot;
				reward = evaluateCombat(battle, false);
				conditions = rightConditions;
			}
			if(reward != 0L) {
				// Unpacks what evaluateCombat packed: exp from the high word, credits from the low
				// word. Buff bit 0x20 doubles exp and bit 0x10 doubles credits.
				int unitExp = (int)(reward >> 32);
				int credits = (int)reward;
				if((conditions & 0x20) != 0) {
					unitExp <<= 1;
				}
				if((conditions & 0x10) != 0) {
					credits <<= 1;
				}
				game.money += credits;
				// Sends exp and credits as one text, for example "167 300", as a type-65 message
				// with param 1. Each level-up line follows with param 0.
				send(new NamedObject(this, new StringBuffer().append(unitExp).append(" ").append(credits).toString(), 1, (byte)65));
				String[] messages;
				if((messages = levelUpLines(pilot, unitExp)) != null) {
					for(int i = 0; i != messages.length; i++) {
						send(new NamedObject(this, messages[i], 0, (byte)65));
					}
				}
			}
		}
		// Status icons are rebuilt from every unit's condition flags after the damage has been
		// applied.
		refreshTileSprites();
		state = 9;
		firstFrame = true;
		send(new TypedObject(this, actionEvent.battle, 3));
		actionEvent.battle.resolved = true;
	}
	/**
	 * Adds exp to the pilot and raises its level to (experience + exp) / 500 + 1. For example, 480
	 * plus 167 gives 647, which is level 2. Returns one line for a level change and one per newly
	 * gained bit in either flag set, or null when none changed. The experience is added in both
	 * cases.
	 */
	private static String[] levelUpLines(Pilot pilot, int exp) {
		ChainList lines = new ChainList();
		byte oldLevel = pilot.level;
		int oldSkills = pilot.computeFlags(true);
		int oldSpirits = pilot.computeFlags(false);
		int level = (pilot.experience + exp) / 500 + 1;
		pilot.experience += exp;
		pilot.levelUp(level - pilot.level);
		if(oldLevel != pilot.level) {
			lines.addLast(new StringBuffer().append(pilot.name).append(" đạt cấp ").append(pilot.level).append('.').toString());
		}
		if(oldSkills != pilot.computeFlags(true)) {
			int skills = pilot.computeFlags(true);
			int bit = 1;
			// Checks each of 32 bits, so only bits that turned on produce a line. The bit index
			// names an entry in the matching PilotData table.
			for(int i = 0; i != 32; i++) {
				if((skills & bit) != 0 && (oldSkills & bit) == 0) {
					lines.addLast(new StringBuffer().append(pilot.name).append(" học được: ").append(PilotData.SKILL_NAMES[i]).toString());
				}
				bit <<= 1;
			}
		}
		if(oldSpirits != pilot.computeFlags(false)) {
			int spirits = pilot.computeFlags(false);
			int bit = 1;
			for(int i = 0; i != 32; i++) {
				if((spirits & bit) != 0 && (oldSpirits & bit) == 0) {
					lines.addLast(new StringBuffer().append(pilot.name).append(" học được: ").append(PilotData.PSKILL_NAMES[i]).toString());
				}
				bit <<= 1;
			}
		}
		if(lines.size() == 0) {
			return null;
		}
		String[] result = new String[lines.size()];
		for(int i = 0; i != lines.size(); i++) {
			result[i] = (String)lines.get(i);
		}
		return result;
	}
	/**
	 * Computes the reward for the chosen unit and packs exp in the high 32 bits and credits in the
	 * low 32. A surviving unit that destroyed its opponent, or (as attacker) the guard, earns
	 * killExp and the victim's price. Otherwise it earns 5 exp per counted hit or miss. A
	 * destroyed unit earns 0.
	 */
	private long evaluateCombat(BattleState battle, boolean attacker) {
		int hits = 0;
		int misses = 0;
		int exp = 0;
		int credits = 0;
		Unit unit;
		Unit opponent;
		if(attacker) {
			unit = battle.attacker;
			opponent = battle.defender;
			// For the attacker, its own damaging attack is a hit and a counter that missed it is a
			// miss. For the defender, a damaging counter is a hit and each missed attack or
			// support against it is a miss. For example, an attacker that hit and dodged the
			// counter earns 10 exp.
			if(battle.attackDamage != 0) {
				hits++;
			}
			if(battle.counterWeapon != null && battle.counterDamage == 0) {
				misses++;
			}
		}
		else {
			unit = battle.defender;
			opponent = battle.attacker;
			if(battle.counterWeapon != null && battle.counterDamage != 0) {
				hits++;
			}
			if(battle.attackDamage == 0) {
				misses++;
			}
			if(battle.supporter != null && battle.supportDamage == 0) {
				misses++;
			}
		}
		if(unit.hp == 0) {
			return 0L;
		}
		boolean killed = false;
		if(opponent.hp == 0) {
			exp = killExp(unit.pilot.level, opponent.pilot.level);
			credits = opponent.price;
			killed = true;
		}
		// Only the attacker also earns exp and credits for destroying the guard.
		if(attacker && battle.guard != null && battle.guard.hp == 0) {
			exp += killExp(unit.pilot.level, battle.guard.pilot.level);
			credits += battle.guard.price;
			killed = true;
		}
		if(!killed) {
			exp += 5 * (hits + misses);
		}
		// credits is masked to 32 bits so a negative value cannot spill into the exp word. For
		// example, exp 167 and credits 300 give 0x000000A70000012C.
		return (long)exp << 32 | credits & 0xFFFFFFFFL;
	}
	/**
	 * Exp for destroying an enemy, by level gap. Equal levels give 167. An enemy 1, 2 or 3 levels
	 * higher gives 250, 500 or 750, and 4 or more higher gives 1000. An enemy 1 or 2 levels lower
	 * gives 125 or 84, and anything lower gives 10. For example, level 5 against level 8 gives
	 * 750.
	 */
	private static int killExp(int level, int enemyLevel) {
		int exp;
		if(level == enemyLevel) {
			exp = 167;
		}
		else if(level == enemyLevel - 1) {
			exp = 250;
		}
		else if(level == enemyLevel - 2) {
			exp = 500;
		}
		else if(level == enemyLevel - 3) {
			exp = 750;
		}
		else if(level < enemyLevel) {
			exp = 1000;
		}
		else if(level == enemyLevel + 1) {
			exp = 125;
		}
		else if(level == enemyLevel + 2) {
			exp = 84;
		}
		else {
			exp = 10;
		}
		return exp;
	}
	/**
	 * pilot is the pilot whose friendship the attack is credited to. When null it falls back to
	 * the attacker's own pilot; for support attacks the main attacker's pilot is passed.
	 */
	private void applyDamage(Unit attacker, Unit defender, Pilot pilot, Weapon weapon, int damage) {
		if(pilot == null) {
			pilot = attacker.pilot;
		}
		// The weapon's energy cost, and one ammo when it has a maximum, are spent even on a miss.
		WeaponData stats = Database.getWeapon(weapon.kind);
		attacker.energy -= stats.energyCost;
		if(stats.maxAmmo != 0) {
			weapon.ammo--;
		}
		// Damage is subtracted and the HP clamped to 0..max, so negative damage heals up to the
		// maximum.
		defender.hp -= damage;
		if(defender.hp < 0) {
			defender.hp = 0;
		}
		else if(defender.hp > defender.getMaxHp()) {
			defender.hp = defender.getMaxHp();
		}
		// Friendship changes read per-species stat bytes. A miss uses bytes 1 and 3 (attacker,
		// defender). A kill uses byte 4 for the attacker plus allied bytes 6 and 5. Any other hit
		// uses bytes 0 and 2.
		if(damage == 0) {
			pilot.adjustFriendship(Database.getPilot(attacker.pilot.speciesId).statBytes[1]);
			defender.pilot.adjustFriendship(Database.getPilot(defender.pilot.speciesId).statBytes[3]);
		}
		else if(defender.hp == 0) {
			pilot.adjustFriendship(Database.getPilot(attacker.pilot.speciesId).statBytes[4]);
			adjustAllyFriendship(attacker, true);
			adjustAllyFriendship(defender, false);
		}
		else {
			pilot.adjustFriendship(Database.getPilot(attacker.pilot.speciesId).statBytes[0]);
			defender.pilot.adjustFriendship(Database.getPilot(defender.pilot.speciesId).statBytes[2]);
		}
		boolean friendly = false;
		// A kind-15 weapon used on the same side keeps both units' conditions. Any other attack
		// clears the attacker's conditions and the defender's minor status.
		if(attacker.status.side == defender.status.side && weapon.kind == 15) {
			friendly = true;
		}
		if(!friendly) {
			attacker.clearConditions();
			defender.clearMinorStatus();
		}
		if(damage != 0) {
			// Effects of a damaging hit: 1, 2, 3 and 7 set a condition bit with timer 3, 4 lowers
			// the defender's friendship by 10, and 5 drains 30 energy, clamped at 0.
			switch(stats.effect) {
				case 1:
					defender.applyTimedFlag(0x1000000, 3);
					return;
				case 2:
					defender.applyTimedFlag(0x2000000, 3);
					return;
				case 3:
					defender.applyTimedFlag(0x4000000, 3);
					return;
				case 4:
					defender.pilot.adjustFriendship(-10);
					return;
				case 5:
					defender.energy -= 30;
					if(defender.energy < 0) {
						defender.energy = 0;
						return;
					}
					break;
				case 7:
					defender.applyTimedFlag(0x8000000, 3);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Rebuilds every unit's status icon from its condition flags. With no flags the icon is
	 * hidden. Otherwise it cycles through one frame per set bit, filling icons for 0x1000000,
	 * 0x4000000 and 0x8000000 in that order.
	 */
	private void refreshTileSprites() {
		ListCursor sideIt = mapView.sides.iterator();
		ListCursor sideEnd = mapView.sides.endIterator();
		while(!sideIt.sharesNode(sideEnd)) {
			Side team;
			ListCursor unitIt = (team = (Side)sideIt.value()).units.iterator();
			ListCursor unitEnd = team.units.endIterator();
			while(!unitIt.sharesNode(unitEnd)) {
				ActorState status = ((Unit)unitIt.value()).status;
				IconCache icons = mapView.tileSet;
				if(status.conditionFlags == 0) {
					status.statusIcon.setFrames((Tile[])null);
					status.statusIcon.visible = false;
				}
				else {
					int count = 0;
					for(int i = 0; i != 32; i++) {
						if((status.conditionFlags & 1 << i) != 0) {
							count++;
						}
					}
					// A single flag is padded to two frames, leaving the second slot null so the
					// lone icon alternates with an empty frame.
					if(count == 1) {
						count++;
					}
					Tile[] frames = new Tile[count];
					Tile[] conditionIcons = icons.getIcons(-1);
					int index = 0;
					if((status.conditionFlags & 0x1000000) != 0) {
						index++;
						frames[0] = conditionIcons[0];
					}
					if((status.conditionFlags & 0x4000000) != 0) {
						frames[index++] = conditionIcons[1];
					}
					if((status.conditionFlags & 0x8000000) != 0) {
						frames[index] = conditionIcons[2];
					}
					status.statusIcon.setFrames(frames);
					status.statusIcon.setPosition(0);
					status.statusIcon.setPlayMode(1, 0, count - 1, 300, 0);
					status.statusIcon.visible = true;
				}
				unitIt.moveNext();
			}
			sideIt.moveNext();
		}
	}
	/**
	 * Adds stat byte 6 on victory, otherwise byte 5, to the pilot of every unit other than unit.
	 * This covers each side whose id own.isAllied accepts, using each pilot's own species data.
	 */
	private void adjustAllyFriendship(Unit unit, boolean victory) {
		ListCursor sideIt = mapView.sides.iterator();
		ListCursor sideEnd = mapView.sides.endIterator();
		Side own = mapView.findSide(unit.status.side);
		while(!sideIt.sharesNode(sideEnd)) {
			Side team = (Side)sideIt.value();
			if(own.isAllied(team.id)) {
				ListCursor unitIt = team.units.iterator();
				ListCursor unitEnd = team.units.endIterator();
				while(!unitIt.sharesNode(unitEnd)) {
					if(unitIt.value() != unit) {
						Pilot pilot;
						PilotData data = Database.getPilot((pilot = ((Unit)unitIt.value()).pilot).speciesId);
						pilot.adjustFriendship(victory ? data.statBytes[6] : data.statBytes[5]);
					}
					unitIt.moveNext();
				}
			}
			sideIt.moveNext();
		}
	}
	/**
	 * State 9 plays a death explosion (state 24, returning here) for each destroyed unit among the
	 * defender, attacker and guard, one at a time.
	 */
	private void runDeathExplosions() {
		if(firstFrame) {
			ChainList units;
			(units = new ChainList()).addLast(actionEvent.battle.defender);
			units.addLast(actionEvent.battle.attacker);
			if(actionEvent.battle.guard != null) {
				units.addLast(actionEvent.battle.guard);
			}
			deathQueue = new ChainList();
			ListCursor it = units.iterator();
			ListCursor end = units.endIterator();
			while(!it.sharesNode(end)) {
				if(((Unit)it.value()).hp == 0) {
					deathQueue.addLast(it.value());
				}
				it.moveNext();
			}
			deathQueueIndex = 0;
			firstFrame = false;
		}
		if(deathQueueIndex == deathQueue.size()) {
			state = 0;
			firstFrame = true;
			deathQueue = null;
			Unit attacker;
			if((attacker = actionEvent.battle.attacker).status != null) {
				// Pilot spirit bit 0x400 lets an attacker that has not moved act again instead
				// of ending its turn.
				if((attacker.pilot.computeFlags(false) & 0x400) != 0 && !attacker.status.moved) {
					attacker.status.acted = true;
				}
				else {
					finishUnitTurn(attacker);
				}
			}
			send(new TypedObject(this, actionEvent.battle, 5));
			System.gc();
			return;
		}
		state = 24;
		deathPending = true;
		afterDeathState = 9;
		// The index advances before state 24 runs, so returning to state 9 picks up the next unit.
		deathUnit = (Unit)deathQueue.get(deathQueueIndex++);
	}
	/**
	 * End-of-turn fade for side endTurnMsg.index. Once the bars close, the ending side's units
	 * apply their tile status. Once the bars reopen, the next side that has units starts its turn,
	 * and its units at 0 HP are queued as type-76 events.
	 */
	private void runTransition() {
		if(firstFrame) {
			fader = new DualBarAnimator();
			fader.start();
			fadingOut = true;
			send(new IndexedEntry(this, null, endTurnMsg.index, (byte)2));
			firstFrame = false;
		}
		if(fadingOut) {
			if(fader.advance()) {
				fadingOut = false;
				fader.startReverse();
				applySideTurn(endTurnMsg.index, false);
				Runtime.getRuntime().gc();
			}
		}
		else if(fader.advance()) {
			state = 0;
			firstFrame = true;
			fader = null;
			byte side;
			// skip sides that have no units left
			for(side = mapView.nextSide(endTurnMsg.index).id; mapView.findSide(side).units.size() == 0; side = mapView.nextSide(side).id) {
			}
			// Reaching a side id no greater than the one that ended means a full round has passed,
			// so turnNumber grows and the map music restarts. For example, side 2 ending with side
			// 0 next counts a new turn.
			if(side <= endTurnMsg.index) {
				mapView.turnNumber++;
				ShopGlobals.musicPlayer.play(currentMapName, -1);
			}
			applySideTurn(side, true);
			ListCursor it = mapView.findSide(side).units.iterator();
			ListCursor end = mapView.findSide(side).units.endIterator();
			while(!it.sharesNode(end)) {
				if(((Unit)it.value()).hp == 0) {
					send(new IndexedEntry(this, (Unit)it.value(), 0, (byte)76));
				}
				it.moveNext();
			}
			// Sends type 3 and then type 8 with the side that now starts.
			send(new IndexedEntry(this, null, side, (byte)3));
			send(new IndexedEntry(this, null, side, (byte)8));
		}
	}
	/**
	 * Explosion for deathUnit. Once the sprite reaches frame 3, the unit is removed a single time
	 * (deathDone guards this) and its drop item is left as a box. When the sprite stops, the state
	 * returns to afterDeathState.
	 */
	private void runExplosionEffect() {
		if(deathPending) {
			deathSprite = new PingPongSprite(explosionFrames);
			deathSprite.setPlayMode(21, 0, 6, 60, 6);
			int position = deathUnit.status.body.sumOffsetTo(mapView.mapData.rootNode);
			deathSprite.setOffset((position >> 16) - 13, (short)position - 14);
			mapView.mapData.effectNode.addChild(deathSprite);
			deathDone = false;
			mapView.moveCursor(deathUnit.status.x, deathUnit.status.y);
			deathPending = false;
		}
		if(deathSprite.isPlaying()) {
			if(deathSprite.getFrameIndex() >= 3 && !deathDone) {
				if(deathUnit.status.dropItem != -1) {
					byte x = deathUnit.status.x;
					byte y = deathUnit.status.y;
					// packs the tile position and the dropped item id into one key
					long key = (long)x << 48 | (y & 0xFFFFL) << 32 | deathUnit.status.dropItem & 0xff;
					// For example, tile (3, 7) with item 5 gives key 0x0003000700000005. The box
					// frame is 1 when the active form's description is "Arachnida", otherwise 0.
					int boxIndex = deathUnit.forms[deathUnit.activeIndex].description.equals("Arachnida") ? 1 : 0;
					Node itemBox = new DelegatingCell(mapView.tileSet.getShadow());
					DelegatingCell box;
					(box = new DelegatingCell(itemBoxFrames[boxIndex])).setOffset(2, 4);
					itemBox.addChild(box);
					itemBox.setOffset(x << 4, y << 4);
					mapView.mapData.itemNode.addChild(itemBox);
					lostItemKeys.addLast(new Long(key));
					lostItemSprites.addLast(itemBox);
				}
				// Units on side 1 are not queued for the repair menu.
				if(deathUnit.status.side != 1) {
					deadUnits.addLast(deathUnit);
				}
				mapView.removeUnit(deathUnit.status.id);
				send(new IndexedEntry(this, deathUnit, 0, (byte)29));
				deathUnit.inBattle = true;
				deathDone = true;
			}
		}
		else {
			deathSprite.release();
			deathSprite = null;
			deathUnit = null;
			state = afterDeathState;
		}
	}
	/**
	 * Plays the appear frames over the unit, removes it from the map when they stop, waits 13107
	 * and replies with a type-3 MechCell.
	 */
	private void runRetreatEffect() {
		if(firstFrame) {
			retreatSprite = new PingPongSprite(appearFrames);
			retreatSprite.setPlayMode(21, 0, 3, 40, 3);
			ActorState status;
			int position = (status = retreatEvent.unit.status).root.sumOffsetTo(mapView.mapData.rootNode);
			retreatSprite.setOffset(position >> 16, (short)position - 5);
			mapView.mapData.effectNode.addChild(retreatSprite);
			mapView.rootLayer.enabled = false;
			mapView.moveCursor(status.x, status.y);
			firstFrame = false;
		}
		if(retreatSprite == null) {
			if(retreatTimer <= 0) {
				send(new MechCell(this, retreatEvent.unit, retreatEvent.slot, retreatEvent.x, retreatEvent.y, retreatEvent.planner, retreatEvent.dropItem, 3));
				retreatEvent = null;
				state = 0;
				firstFrame = true;
			}
			else {
				retreatTimer -= ShopGlobals.frameTime;
			}
		}
		else if(!retreatSprite.isPlaying()) {
			mapView.removeUnit(retreatEvent.unit.status.id);
			retreatSprite = null;
			retreatTimer = 13107;
		}
	}
	/**
	 * Four aim markers travel from the source body to the target body and stay there. Markers are
	 * built from 3 down to 0, and the delay pair drops by 1536 and 1024 for each. Marker 3 gets
	 * 4608/19456 and marker 0 gets 0/16384, so they are staggered. placeCursor is given marker 0
	 * and is given rootLayer back when all are done.
	 */
	private void runAimEffect() {
		if(aimPending) {
			Unit source = aimMsg.unit;
			Unit target = mapView.findUnit(aimMsg.index);
			int from = source.status.body.sumOffsetTo(mapView.mapData.rootNode);
			int to = target.status.body.sumOffsetTo(mapView.mapData.rootNode);
			int delayA = 4608;
			int delayB = 19456;
			short[] path = new short[]{(short)((from >> 16) - 1), (short)((short)from - 1), (short)((to >> 16) - 1), (short)((short)to - 1), (short)((to >> 16) - 1), (short)((short)to - 1), (short)((to >> 16) - 1), (short)((short)to - 1)};
			int[] speeds = new int[]{8388608, 8388608, 65536};
			aimSprites = new DelegatingCell[4];
			aimAnims = new Motion[4];
			for(int i = 3; i != -1; i--) {
				aimSprites[i] = new DelegatingCell(i == 0 ? aimFrames[0] : aimFrames[1]);
				mapView.mapData.effectNode.addChild(aimSprites[i]);
				int[] delays;
				(delays = new int[3])[0] = delayA;
				delays[1] = delayB;
				delayA -= 1536;
				delayB -= 1024;
				aimAnims[i] = new LoopPlayer();
				((LoopPlayer)aimAnims[i]).start(aimSprites[i], path, speeds, delays, -2, 1, 2, true);
			}
			mapView.mapData.placeCursor(aimSprites[0], ShopGlobals.screenWidth, ShopGlobals.screenHeight);
			mapView.rootLayer.enabled = false;
			aimPending = false;
		}
		if(aimAnims != null) {
			boolean done = true;
			for(int i = 0; i != aimAnims.length; i++) {
				aimAnims[i].advance(ShopGlobals.frameTime);
				// isRunning() stays true while the animation runs. A marker is released once its run
				// is over, and the aim step ends when all four are over.
				if(aimAnims[i].isRunning()) {
					done = false;
				}
				else {
					aimSprites[i].release();
				}
			}
			if(done) {
				mapView.mapData.placeCursor(mapView.rootLayer, ShopGlobals.screenWidth, ShopGlobals.screenHeight);
				aimAnims = null;
				aimSprites = null;
				// Holds for 32768 after the markers finish before returning to
				// afterAimState.
				aimTimer = 32768;
			}
			return;
		}
		if(aimTimer <= 0) {
			state = afterAimState;
			return;
		}
		aimTimer -= ShopGlobals.frameTime;
	}
	/**
	 * Plays the hit or heal sprite on targetUnit, or shows the miss text one letter every 5243 of
	 * frame time. It then holds for 32768 and returns to afterHitState.
	 */
	private void runHitEffect() {
		if(needsEffectInit) {
			if(hasDamage) {
				Tile[] frames = null;
				try {
					if(isHealing) {
						frames = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/heal_effect.png", null), 20, 20, null);
					}
					else {
						frames = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/maphit.png", null), 26, 28, null);
					}
				}
				catch(IOException e) {
				}
				hitSprite = new PingPongSprite(frames);
				hitSprite.setPlayMode(21, 0, frames.length - 1, 100, frames.length - 1);
				int position = targetUnit.status.body.sumOffsetTo(mapView.mapData.rootNode);
				// Centres the effect frame on the 16-pixel body; a 26 by 28 hit frame is offset by
				// -5, -6.
				hitSprite.setOffset((position >> 16) - (frames[0].getWidth() - 16) / 2, (short)position - (frames[0].getHeight() - 16) / 2);
				mapView.mapData.effectNode.addChild(hitSprite);
			}
			else {
				String text = "Miss";
				byte[] colors = BitmapFont.packInts(new int[]{-16777216, -16777216, -1, -1}, (byte)0);
				int[] speeds = new int[]{9830400, 3276800, 6553600, 6553600, 65536};
				short[] offsets = new short[]{0, 0, 0, -6, 0, 0, 0, -4, 0, 0, 0, 0};
				short x = 0;
				missLetters = new WrappedText[4];
				missLetterAnims = new LoopPlayer[4];
				missBanner = new EmptyWidget();
				missLetterCount = 0;
				missLetterTimer = 5243;
				for(int i = 0; i != 4; i++) {
					missLetters[i] = new WrappedText();
					missLetters[i].configure(ShopGlobals.titleFont, String.valueOf(text.charAt(i)), colors, 0, (short)0, (short)0, false);
					missLetters[i].offsetX = x;
					missLetters[i].visible = false;
					missBanner.addChild(missLetters[i]);
					missLetterAnims[i] = new LoopPlayer();
					short[] path = new short[offsets.length];
					System.arraycopy(offsets, 0, path, 0, path.length);
					// Each letter keeps its own x and bounces through the y offsets 0, -6, 0, -4,
					// 0, 0.
					for(int j = 0; j != 6; j++) {
						path[j << 1] = x;
					}
					missLetterAnims[i].start(missLetters[i], path, speeds, null, 12398, 1, 4, true);
					x += missLetters[i].getWidth();
				}
				long bounds;
				short width = (short)((bounds = missBanner.getBounds()) >> 16);
				short height = (short)bounds;
				int position = targetUnit.status.body.sumOffsetTo(mapView.mapData.rootNode);
				missBanner.setOffset((16 - width >> 1) + (position >> 16), (16 - height >> 1) + (short)position);
				mapView.mapData.effectNode.addChild(missBanner);
			}
			needsEffectInit = false;
		}
		if(targetUnit != null) {
			boolean done;
			if(hasDamage) {
				done = !hitSprite.isPlaying();
			}
			else {
				if(missLetterCount != 4) {
					if(missLetterTimer <= 0) {
						// Carrying the overshoot keeps the letters evenly spaced; a timer of -300
						// becomes 4943.
						missLetterTimer = 5243 + missLetterTimer;
						missLetters[missLetterCount++].visible = true;
					}
					missLetterTimer -= ShopGlobals.frameTime;
				}
				for(int i = 0; i < missLetterCount; i++) {
					missLetterAnims[i].advance(ShopGlobals.frameTime);
				}
				// The miss ends when the bounce of the fourth and last letter ends.
				done = !missLetterAnims[3].isRunning();
			}
			if(done) {
				if(hasDamage) {
					hitSprite = null;
				}
				targetUnit = null;
				hitDisplayTimer = 32768;
			}
		}
		else {
			hitDisplayTimer -= ShopGlobals.frameTime;
			if(hitDisplayTimer <= 0) {
				state = afterHitState;
				if(!hasDamage) {
					missBanner.release();
					missBanner = null;
					missLetterAnims = null;
					missLetters = null;
				}
			}
		}
	}
	/**
	 * Builds a label from an HP bar and bouncing characters for hpDelta and reveals one character
	 * every 2048. After 131072 it removes the label and returns to afterLabelState.
	 */
	private void runDamageNumbers() {
		if(labelPending) {
			String text;
			if(hpDelta == 0) {
				text = "Miss";
			}
			else {
				text = hpDelta < 0 ? "+" : "-";
				int value = Math.abs(hpDelta);
				boolean started = false;
				// Digits are produced from the ten-thousands place down, skipping leading zeros.
				// For example, 1350 becomes "-1350" and -2400 becomes "+2400".
				for(int divisor = 10000; divisor != 0; divisor /= 10) {
					int digit;
					if((digit = value / divisor) != 0) {
						started = true;
					}
					if(started) {
						text = new StringBuffer().append(text).append((char)(digit + 48)).toString();
					}
					else if(digit != 0) {
						text = new StringBuffer().append(text).append((char)(digit + 48)).toString();
					}
					value -= digit * divisor;
				}
			}
			EmptyWidget digits = new EmptyWidget();
			int[] speeds = new int[]{9830400, 3276800, 6553600, 6553600, 65536};
			short[] offsets = new short[]{0, 0, 0, -6, 0, 0, 0, -4, 0, 0, 0, 0};
			byte[] colors = BitmapFont.packInts(new int[]{-16777216, -16777216, -1, -16777216}, (byte)0);
			short x = 0;
			damageDigits = new WrappedText[text.length()];
			digitAnims = new Motion[text.length()];
			for(int i = 0; i != text.length(); i++) {
				damageDigits[i] = new WrappedText();
				damageDigits[i].configure(ShopGlobals.titleFont, String.valueOf(text.charAt(i)), colors, 0, (short)0, (short)0, false);
				damageDigits[i].offsetX = x;
				damageDigits[i].visible = false;
				short[] path = new short[12];
				for(int j = 0; j != 6; j++) {
					path[j << 1] = x;
					path[(j << 1) + 1] = offsets[(j << 1) + 1];
				}
				digitAnims[i] = new LoopPlayer();
				((LoopPlayer)digitAnims[i]).start(damageDigits[i], path, speeds, null, 12398, 1, 1, true);
				x += damageDigits[i].getWidth();
				digits.addChild(damageDigits[i]);
			}
			HealthBar bar = new HealthBar();
			// The bar runs from displayStartHp to displayStartHp - hpDelta, clamped to 0..max. For
			// example, a start of 500 with delta 800 ends at 0.
			int hp = displayStartHp - hpDelta;
			damageLabel = new EmptyWidget();
			if(hp < 0) {
				hp = 0;
			}
			else if(hp > displayUnit.getMaxHp()) {
				hp = displayUnit.getMaxHp();
			}
			bar.setValues(displayStartHp, hp, displayUnit.getMaxHp());
			damageLabel.addChild(bar);
			short width = (short)(digits.getBounds() >> 16);
			digits.setOffset(bar.getWidth() - width >> 1, 20);
			damageLabel.addChild(digits);
			// When the digits are wider than the bar, the bar moves right instead, so the left
			// edge of the label stays at 0.
			if(digits.offsetX < 0) {
				bar.offsetX -= digits.offsetX;
				digits.offsetX = 0;
			}
			short labelWidth = (short)(damageLabel.getBounds() >> 16);
			int position = displayUnit.status.body.sumOffsetTo(mapView.mapData.rootNode);
			// The label is centred over the unit and placed 40 pixels above its body.
			damageLabel.setOffset((16 - labelWidth >> 1) + (position >> 16), (short)position - 40);
			mapView.mapData.effectNode.addChild(damageLabel);
			visibleDigits = 0;
			digitStepTimer = 0;
			digitTimer = 131072;
			labelPending = false;
		}
		if(digitTimer <= 0) {
			state = afterLabelState;
			damageLabel.release();
			damageLabel = null;
			digitAnims = null;
			damageDigits = null;
		}
		else {
			digitTimer -= ShopGlobals.frameTime;
			if(digitStepTimer <= 0) {
				if(visibleDigits != damageDigits.length) {
					damageDigits[visibleDigits++].visible = true;
					digitStepTimer = 2048;
				}
			}
			else {
				digitStepTimer -= ShopGlobals.frameTime;
			}
			for(int i = 0; i != visibleDigits; i++) {
				digitAnims[i].advance(ShopGlobals.frameTime);
			}
		}
	}
	private void runGuardCover() {
		if(coverPending) {
			// The second frame is null, so the copied body frame blinks while it flies to coverX
			// and coverY.
			coverSprite = new PingPongSprite(new Tile[]{coverUnit.status.body.getFrames()[coverUnit.status.body.getFrameIndex()], null});
			coverSprite.setPlayMode(0, 0, 1, 40, -1);
			int position;
			int x = (position = coverUnit.status.body.sumOffsetTo(mapView.mapData.rootNode)) >> 16;
			coverSprite.setOffset(x, position & 0xffff);
			mapView.mapData.effectNode.addChild(coverSprite);
			coverAnim = new Interpolator();
			coverAnim.start(coverSprite, 3145728, 0, coverX, coverY);
			coverPending = false;
		}
		if(coverAnim != null) {
			coverAnim.advance(ShopGlobals.frameTime);
			if(!coverAnim.isRunning()) {
				coverAnim = null;
				// On arrival the copy keeps playing its two frames until step 6, and the state
				// ends when it stops.
				coverSprite.setPlayMode(21, 0, 1, 100, 6);
			}
		}
		else if(!coverSprite.isPlaying()) {
			coverSprite = null;
			coverUnit = null;
			state = afterCoverState;
		}
	}
	/**
	 * Replaces cerberusUnit and its combo partner with one new unit on the first unit's tile. The
	 * pilot level is the two levels averaged and rounded down. The upgrade levels and weapon stats
	 * are averaged and rounded up, so 3 and 4 give (3+4+1)>>1 = 4. The unit starts hidden, appears
	 * once the summon sprite passes frame 0, and type 25 is sent when the sprite stops.
	 */
	private void runSummonBoss() {
		if(firstFrame) {
			Unit partner = mapView.findComboPartner(cerberusUnit.status.id);
			byte x = cerberusUnit.status.x;
			byte y = cerberusUnit.status.y;
			mapView.removeUnit(cerberusUnit.status.id);
			mapView.removeUnit(partner.status.id);
			Unit boss = Unit.create(new int[]{5}, 20000);
			Pilot pilot = Pilot.create("Cerberus", (cerberusUnit.pilot.level + partner.pilot.level) / 2, 20, 4);
			boss.setPilot(pilot);
			boss.hpLevel = (byte)(cerberusUnit.hpLevel + partner.hpLevel + 1 >> 1);
			boss.mobilityLevel = (byte)(cerberusUnit.mobilityLevel + partner.mobilityLevel + 1 >> 1);
			boss.energyLevel = (byte)(cerberusUnit.energyLevel + partner.energyLevel + 1 >> 1);
			boss.armorLevel = (byte)(cerberusUnit.armorLevel + partner.armorLevel + 1 >> 1);
			Weapon weapon = (Weapon)boss.forms[0].entries.get(0);
			Weapon first = (Weapon)cerberusUnit.forms[0].entries.get(0);
			Weapon second = (Weapon)partner.forms[0].entries.get(0);
			weapon.bonus = (byte)(first.bonus + second.bonus + 1 >> 1);
			weapon.level = (byte)(first.level + second.level + 1 >> 1);
			boss.refreshStats();
			pilot.reset();
			mapView.placeUnit(boss, 2, x, y);
			UnitPlanner planner;
			(planner = new UnitPlanner(mapView, boss, listener)).configure(null, null, null, -1, true, true);
			boss.status.planner = planner;
			boss.status.conditionFlags |= 0x10000000;
			boss.status.stateTimers[4] = 4;
			boss.status.root.enabled = false;
			summonSprite = new PingPongSprite(summonFrames);
			summonSprite.setPlayMode(21, 0, 9, 80, 10);
			int position = boss.status.body.sumOffsetTo(mapView.mapData.rootNode);
			summonSprite.setOffset((position >> 16) - 4, (short)position - 4);
			mapView.mapData.effectNode.addChild(summonSprite);
			cerberusUnit = boss;
			firstFrame = false;
		}
		if(cerberusUnit.status.root.enabled) {
			if(!summonSprite.isPlaying()) {
				summonSprite = null;
				state = 0;
				firstFrame = true;
				send(new IndexedEntry(this, cerberusUnit, 0, (byte)25));
			}
		}
		else if(summonSprite.getFrameIndex() > 0) {
			cerberusUnit.status.root.enabled = true;
		}
	}
	private void runMessageBox() {
		if(firstFrame) {
			messageBox = new InfoPanel(alertMsg.name, alertMsg.param);
			alertMsg = null;
			firstFrame = false;
		}
		if(messageBox.update()) {
			messageBox = null;
			state = 0;
			firstFrame = true;
		}
	}
	/**
	 * Toggles the body and status icon of every unit on side blinkGroup every 13107 of frame time,
	 * for 196608 in total. At the end all of them are left visible.
	 */
	private void runSideBlink() {
		if(firstFrame) {
			blinkTimer = 196608;
			blinkStep = 0;
			blinkOn = false;
			firstFrame = false;
		}
		if(blinkTimer <= 0) {
			ChainList units;
			ListCursor it = (units = mapView.findSide(blinkGroup).units).iterator();
			ListCursor end = units.endIterator();
			while(!it.sharesNode(end)) {
				ActorState status;
				(status = ((Unit)it.value()).status).body.enabled = true;
				status.statusIcon.enabled = true;
				it.moveNext();
			}
			state = 0;
			firstFrame = true;
		}
		else if(blinkStep <= 0) {
			// Adds whole periods, so a long frame keeps the toggling on schedule.
			while(blinkStep < 0) {
				blinkStep += 13107;
			}
			ChainList units;
			ListCursor it = (units = mapView.findSide(blinkGroup).units).iterator();
			ListCursor end = units.endIterator();
			while(!it.sharesNode(end)) {
				ActorState status;
				(status = ((Unit)it.value()).status).body.enabled = blinkOn;
				status.statusIcon.enabled = blinkOn;
				it.moveNext();
			}
			blinkOn = !blinkOn;
		}
		blinkTimer -= ShopGlobals.frameTime;
		blinkStep -= ShopGlobals.frameTime;
	}
	/**
	 * Slides eight letter images from x = -13 into slots centred on screen, staggered by their
	 * delays. It holds for 65536, slides them off to the right, holds again and releases the
	 * layer. The targets are recomputed on every call; a 240-wide screen offsets them by 70.
	 */
	private void runPracticeBanner() {
		short[] targetX = new short[]{0, 11, 23, 35, 47, 67, 75, 84};
		short[] rowY = new short[]{2, 6, 6, 0, 5, 2, 0, 5};
		int[] delays = new int[]{65536, 57344, 49152, 40960, 32768, 16384, 8192, 0};
		int offsetX = ShopGlobals.screenWidth - 100 >> 1;
		int offsetY = ShopGlobals.screenHeight - 22 >> 1;
		for(int i = 0; i != targetX.length; i++) {
			targetX[i] += offsetX;
		}
		for(int i = 0; i != rowY.length; i++) {
			rowY[i] += offsetY;
		}
		if(firstFrame) {
			TextEntity image = null;
			try {
				image = ShopGlobals.renderer.openPath("/img/other/practice.png", null);
			}
			catch(IOException e) {
			}
			short[] sourceY = new short[]{0, 15, 26, 41, 62, 74, 90, 111};
			short[] widths = new short[]{10, 13, 13, 12, 13, 8, 11, 13};
			short[] heights = new short[]{15, 11, 15, 21, 12, 16, 21, 16};
			practiceSprites = new DelegatingCell[8];
			practiceAnims = new AcceleratedMotion[8];
			practiceLayer = new EmptyWidget();
			ShopGlobals.overlayScene.add(practiceLayer);
			for(int i = 0; i != 8; i++) {
				practiceSprites[i] = new DelegatingCell(null);
				practiceSprites[i].setDelegate(ShopGlobals.renderer.createImage(image, 0, sourceY[i], widths[i], heights[i], 0, 0, null));
				practiceAnims[i] = new AcceleratedMotion();
				practiceAnims[i].start(practiceSprites[i], -13, rowY[i], targetX[i], rowY[i], 33554432, 0, -8388608, 0, delays[i]);
				practiceLayer.addChild(practiceSprites[i]);
			}
			practiceStep = 0;
			firstFrame = false;
		}
		if(practiceStep == 0) {
			boolean done = true;
			for(int i = 0; i != 8; i++) {
				practiceAnims[i].advance(ShopGlobals.frameTime);
				if(practiceAnims[i].isRunning()) {
					done = false;
				}
			}
			if(done) {
				practiceTimer = 65536;
				practiceStep = 1;
			}
		}
		else if(practiceStep == 1) {
			if(practiceTimer < 0) {
				for(int i = 0; i != 8; i++) {
					practiceAnims[i].start(practiceSprites[i], targetX[i], rowY[i], ShopGlobals.screenWidth, rowY[i], 33554432, 0, -8388608, 0, delays[i]);
				}
				practiceStep = 2;
			}
			practiceTimer -= ShopGlobals.frameTime;
		}
		else if(practiceStep == 2) {
			boolean done = true;
			for(int i = 0; i != 8; i++) {
				practiceAnims[i].advance(ShopGlobals.frameTime);
				if(practiceAnims[i].isRunning()) {
					done = false;
				}
			}
			if(done) {
				practiceTimer = 65536;
				practiceStep = 3;
			}
		}
		else if(practiceStep == 3) {
			if(practiceTimer < 0) {
				practiceLayer.release();
				practiceLayer = null;
				practiceSprites = null;
				practiceAnims = null;
				state = 0;
				firstFrame = true;
			}
			practiceTimer -= ShopGlobals.frameTime;
		}
	}
	/**
	 * Runs in four steps. It fades in an overlay and waits 32768, then opens the two halves with
	 * timed offsets while gameOverTimer counts up. It then loops the line sprite until key 16 is
	 * pressed. Finally it fades to black, resets the scene tree and sends type 14.
	 */
	private void runGameOver() {
		if(firstFrame) {
			gameOverLayer = new EmptyWidget();
			ShopGlobals.overlayScene.add(gameOverLayer);
			overlayFade = new PatternFill();
			overlayFade.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
			overlayFade.tweenTo(0, 2141063951, 131072);
			gameOverLayer.addChild(overlayFade);
			try {
				TextEntity image = ShopGlobals.renderer.openPath("/img/other/gameover.png", null);
				gameOverSprites = new DelegatingCell[3];
				gameOverSprites[0] = new DelegatingCell(ShopGlobals.renderer.createImage(image, 0, 0, 137, 15, 0, 0, null));
				gameOverSprites[1] = new DelegatingCell(ShopGlobals.renderer.createImage(image, 0, 20, 137, 16, 0, 0, null));
				gameOverSprites[2] = new DelegatingCell(ShopGlobals.renderer.createImage(image, 0, 15, 137, 5, 0, 0, null));
				goLineSprite = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/other/goline.png", null));
			}
			catch(IOException e) {
			}
			ClippedView top;
			(top = new ClippedView()).setBounds(0, 0, 137, 18);
			top.setOffset(ShopGlobals.screenWidth - 137 >> 1, (ShopGlobals.screenHeight >> 1) - 18);
			top.getChild().addChild(gameOverSprites[0]);
			gameOverSprites[0].setOffset(0, 18);
			gameOverLayer.addChild(top);
			ClippedView bottom;
			(bottom = new ClippedView()).setBounds(0, 0, 137, 18);
			bottom.setOffset(ShopGlobals.screenWidth - 137 >> 1, ShopGlobals.screenHeight >> 1);
			bottom.getChild().addChild(gameOverSprites[1]);
			gameOverSprites[1].setOffset(0, -16);
			gameOverLayer.addChild(bottom);
			gameOverSprites[2].setOffset(ShopGlobals.screenWidth - 137 >> 1, ShopGlobals.screenHeight >> 1);
			gameOverSprites[2].visible = false;
			gameOverLayer.addChild(gameOverSprites[2]);
			gameOverLayer.addChild(goLineSprite);
			goLineSprite.visible = false;
			gameOverStep = 0;
			gameOverTimer = 32768;
			ShopGlobals.musicPlayer.play(null, 0);
			firstFrame = false;
		}
		if(gameOverStep == 0) {
			if(overlayFade.advance(ShopGlobals.frameTime)) {
				gameOverTimer -= ShopGlobals.frameTime;
				if(gameOverTimer <= 0) {
					gameOverStep = 1;
					gameOverTimer = 0;
				}
			}
		}
		else if(gameOverStep == 1) {
			// Thresholds are checked from the lowest up, so each branch covers one window of the
			// rising timer. Past 20968 the line animation starts and the step ends.
			if(gameOverTimer <= 2621) {
				gameOverSprites[0].setOffset(0, 16);
				gameOverSprites[1].setOffset(0, -14);
			}
			else if(gameOverTimer <= 5241) {
				gameOverSprites[0].setOffset(0, 14);
				gameOverSprites[1].setOffset(0, -12);
			}
			else if(gameOverTimer <= 7863) {
				gameOverSprites[0].setOffset(0, 0);
				gameOverSprites[1].setOffset(0, 2);
			}
			else if(gameOverTimer <= 20968) {
				gameOverSprites[0].setOffset(0, 3);
				gameOverSprites[1].setOffset(0, 0);
			}
			else {
				goLineSprite.visible = true;
				goLineSprite.setOffset((ShopGlobals.screenWidth - 137 >> 1) + 2, (ShopGlobals.screenHeight >> 1) - 13);
				goLineAnim = new LoopPlayer();
				goLineAnim.start(goLineSprite, new short[]{goLineSprite.offsetX, goLineSprite.offsetY, goLineSprite.offsetX, (short)(goLineSprite.offsetY + 27)}, new int[]{786432, 786432}, null, -1, 1, 0, false);
				ShopGlobals.musicPlayer.play("gameover", 1);
				gameOverStep = 2;
			}
			gameOverSprites[2].visible = gameOverTimer <= 7863 && gameOverTimer > 5241;
			gameOverTimer += ShopGlobals.frameTime;
		}
		else if(gameOverStep == 2) {
			goLineAnim.advance(ShopGlobals.frameTime);
			if(ShopGlobals.inputState.isPressed(16)) {
				overlayFadeTwo = new PatternFill();
				overlayFadeTwo.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
				overlayFadeTwo.tweenTo(0, -16777216, 131072);
				gameOverLayer.addChild(overlayFadeTwo);
				gameOverStep = 3;
			}
		}
		else if(gameOverStep == 3) {
			goLineAnim.advance(ShopGlobals.frameTime);
			if(overlayFadeTwo.advance(ShopGlobals.frameTime)) {
				state = 0;
				firstFrame = true;
				gameOverLayer.release();
				goLineSprite = null;
				gameOverLayer = null;
				overlayFade = null;
				overlayFadeTwo = null;
				goLineAnim = null;
				gameOverSprites = null;
				ShopGlobals.sceneTree.reset();
				ShopGlobals.musicPlayer.play(null, 0);
				send(new IndexedEntry(this, null, 0, (byte)14));
			}
		}
	}
	/**
	 * Tweens a full-screen fill six times, choosing the colour by whether the remaining count is
	 * odd or even. In mode 1 the last tween goes to 0 and the fill is released. Other modes leave
	 * it in the root scene.
	 */
	private void runScreenFlash() {
		if(firstFrame) {
			screenFlash = new PatternFill();
			screenFlash.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
			screenFlash.tweenTo(7929856, 2138636288, 32768);
			ShopGlobals.rootScene.addChild(screenFlash);
			mapView.rootLayer.enabled = false;
			flashCount = 6;
			firstFrame = false;
		}
		if(screenFlash.advance(ShopGlobals.frameTime)) {
			if(--flashCount == 0) {
				state = 0;
				firstFrame = true;
				if(flashMode == 1) {
					screenFlash.release();
				}
				screenFlash = null;
			}
			else {
				int color = flashCount % 2 == 0 ? 2138636288 : -1358954496;
				if(flashMode == 1 && flashCount == 1) {
					color = 0;
				}
				screenFlash.tweenTo(screenFlash.getColor(), color, 32768);
			}
		}
	}
	/**
	 * Finds dropped items on the unit's tile, or every dropped item when unit is null, and queues
	 * their list positions for state 26. itemWasLost is true for a null unit or a side-0 unit; it
	 * makes state 26 add each item to game.flags and name it, while false shows the other notice.
	 */
	private void collectItemsAt(Unit unit) {
		byte x = 0;
		byte y = 0;
		if(unit != null) {
			ActorState status;
			x = (status = unit.status).x;
			y = status.y;
		}
		if(lostItemKeys.size() != 0) {
			int[] found = new int[lostItemKeys.size()];
			int count = 0;
			for(int i = 0; i < lostItemKeys.size(); i++) {
				long key = ((Long)lostItemKeys.get(i)).longValue();
				boolean match;
				if(unit == null) {
					match = true;
				}
				else {
					// Compares the x and y unpacked as 16-bit values from the key.
					match = x == (short)(key >> 48) && y == (short)(key >> 32);
				}
				if(match) {
					found[count++] = i;
				}
			}
			if(count != 0) {
				state = 26;
				firstFrame = true;
				itemQueueIndices = new int[count];
				System.arraycopy(found, 0, itemQueueIndices, 0, count);
				if(unit == null) {
					itemWasLost = true;
				}
				else {
					itemWasLost = unit.status.side == 0;
				}
			}
		}
	}
	/**
	 * Shows one notice per queued item and removes its box from both lists. Removal shifts later
	 * entries down, so queued positions above the removed one are lowered. For example, queue [1,
	 * 3] becomes [1, 2] after position 1 is removed, and still points at the same items.
	 */
	private void runItemDropNotice() {
		if(firstFrame) {
			itemQueuePos = -1;
			firstFrame = false;
		}
		boolean next = false;
		if(itemQueuePos == -1) {
			next = true;
		}
		else if(itemMessage.update()) {
			next = true;
		}
		if(next) {
			if(++itemQueuePos == itemQueueIndices.length) {
				state = 0;
				firstFrame = true;
				itemMessage = null;
				itemQueueIndices = null;
			}
			else {
				int index = itemQueueIndices[itemQueuePos];
				long key;
				byte item = (byte)(key = ((Long)lostItemKeys.get(index)).longValue());
				mapView.moveCursor((short)(key >> 48), (short)(key >> 32));
				if(itemWasLost) {
					game.flags[item]++;
				}
				((Node)lostItemSprites.get(index)).release();
				String text = itemWasLost ? new StringBuffer().append(Database.getItem(item).name).append(" x 1").toString() : "Vật phẩm đã bị mất";
				itemMessage = new InfoPanel(text, 2);
				lostItemSprites.removeAt(index);
				lostItemKeys.removeAt(index);
				for(int i = itemQueuePos; i != itemQueueIndices.length; i++) {
					if(itemQueueIndices[i] > index) {
						itemQueueIndices[i]--;
					}
				}
			}
		}
	}
	/**
	 * Lists each unit in deadUnits with its price and deducts every price from game.money, floored
	 * at 0, when the panel opens. The panel closes on key 16. With no dead units it returns to
	 * state 0 at once.
	 */
	private void runRepairMenu() {
		if(firstFrame) {
			if(deadUnits.size() == 0) {
				state = 0;
				return;
			}
			else {
				repairPanel = new MenuPanel(102, 96);
				repairPanel.setOffset(ShopGlobals.screenWidth - 120 >> 1, ShopGlobals.screenHeight - 90 >> 1);
				ShopGlobals.overlayScene.add(repairPanel);
				WrappedText title;
				(title = new WrappedText()).configure(ShopGlobals.normalFont, "Sửa chữa", ShopGlobals.plainColors, 0, (short)0, (short)0, false);
				title.setOffset(repairPanel.getWidth() - title.getWidth() >> 1, 3);
				repairPanel.addChild(title);
				ColorBars separator;
				(separator = new ColorBars(ColorBars.activeColors, 116, true)).setOffset(2, 18);
				repairPanel.addChild(separator);
				ListCursor it = deadUnits.iterator();
				ListCursor end = deadUnits.endIterator();
				int row = 0;
				while(!it.sharesNode(end)) {
					Unit unit = (Unit)it.value();
					game.money -= unit.price;
					WrappedText name;
					(name = new WrappedText()).configure(ShopGlobals.normalFont, unit.forms[unit.activeIndex].description, ShopGlobals.plainColors, 0, (short)0, (short)0, false);
					name.setOffset(8, row * 14 + 20);
					repairPanel.addChild(name);
					WrappedText cost;
					(cost = new WrappedText()).configure(ShopGlobals.normalFont, String.valueOf(unit.price), ShopGlobals.plainColors, 0, (short)0, (short)0, false);
					cost.setOffset(86, row * 14 + 20);
					repairPanel.addChild(cost);
					row++;
					it.moveNext();
				}
				if(game.money < 0) {
					game.money = 0;
				}
				firstFrame = false;
			}
		}
		if(ShopGlobals.inputState.isPressed(16)) {
			state = 0;
			firstFrame = false;
			repairPanel.release();
			repairPanel = null;
		}
	}
	/**
	 * Plays an explosion at each (x, y) pair in burstEvent.points, starting the next one
	 * burstEvent.count of frame time after the last. Once all have started and the last sprite
	 * stops, it sends type 81. For example, points {10, 20, 50, 60} play two explosions.
	 */
	private void runExplosionBurst() {
		if(firstFrame) {
			burstSprite = null;
			burstIndex = 0;
			burstDelay = 0;
			firstFrame = false;
		}
		if(burstDelay <= 0) {
			if(burstIndex != burstEvent.points.length >> 1) {
				burstSprite = new PingPongSprite(explosionFrames);
				burstSprite.setPlayMode(21, 0, 6, 60, 6);
				// Offsets by about half of the 43 by 38 frame, so each point is the centre of its
				// explosion.
				burstSprite.setOffset(burstEvent.points[burstIndex << 1] - 21, burstEvent.points[(burstIndex << 1) + 1] - 19);
				mapView.mapData.effectNode.addChild(burstSprite);
				burstIndex++;
				burstDelay += burstEvent.count;
			}
			else if(!burstSprite.isPlaying()) {
				state = 0;
				firstFrame = true;
				burstEvent = null;
				burstSprite = null;
				send(new IndexedEntry(this, null, 0, (byte)81));
			}
		}
		else {
			burstDelay -= ShopGlobals.frameTime;
		}
	}
	private void runAlertIcon() {
		if(firstFrame) {
			try {
				Tile[] images = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/alert.png", null), 15, 15, null);
				Tile[] frames;
				(frames = new Tile[4])[0] = images[0];
				frames[1] = images[1];
				frames[2] = images[2];
				frames[3] = images[1];
				PingPongSprite first;
				(first = new PingPongSprite(frames)).setPlayMode(21, 0, 2, 150, 15);
				first.setOffset(80, 48);
				mapView.mapData.effectNode.addChild(first);
				PingPongSprite second;
				(second = new PingPongSprite(frames)).setPlayMode(21, 0, 2, 150, 15);
				second.setOffset(64, 64);
				mapView.mapData.effectNode.addChild(second);
				alertIconSprite = second;
			}
			catch(IOException e) {
			}
			firstFrame = false;
		}
		// Both icons use the same play mode, so watching the second one tells when both have
		// finished.
		if(!alertIconSprite.isPlaying()) {
			state = 0;
			firstFrame = true;
			alertIconSprite = null;
		}
	}
	private void runScriptedMove() {
		if(firstFrame) {
			// spec format: "<sprite name> <x> <y> <hex speed>"
			String spec = pendingEffectSpec;
			// For example, "door 32 48 80000" moves the resource node named door to (32, 48) at
			// speed 0x80000.
			Node sprite = mapView.mapData.resources.get(spec.substring(0, spec.indexOf(' ')));
			String rest;
			short targetX = Short.parseShort((rest = spec.substring(spec.indexOf(' ') + 1)).substring(0, rest.indexOf(' ')));
			String tail;
			short targetY = Short.parseShort((tail = rest.substring(rest.indexOf(' ') + 1)).substring(0, tail.indexOf(' ')));
			// The speed is parsed as a hex long, so a value with the top bit set still fits after
			// the cast to int.
			int speed = (int)Long.parseLong(tail.substring(tail.indexOf(' ') + 1), 16);
			scriptedMove = new Interpolator();
			scriptedMove.start(sprite, speed, 0, targetX, targetY);
			firstFrame = false;
		}
		scriptedMove.advance(ShopGlobals.frameTime);
		if(!scriptedMove.isRunning()) {
			state = 0;
			firstFrame = true;
			scriptedMove = null;
			pendingEffectSpec = null;
		}
	}
	/**
	 * Loads a scenario animation and its tile data and fades in a full-screen overlay. It runs the
	 * Timeline until step() reports done, then fades the overlay out and releases it.
	 */
	private void runDragonIntro() {
		if(firstFrame) {
			try {
				ScenarioLoader animation;
				(animation = new ScenarioLoader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources)).loadScenario("/mech/dragonfang.ssf", null, null, false);
				DataInputStream stream;
				(stream = new DataInputStream(ShopGlobals.resources.open("/mech/dragonfang.saf", (byte)-1))).readUTF();
				stream.skip(13L);
				animation.setTiles(new RecordReader().readAll(stream));
				stream.close();
				EventProcessor target = new EventProcessor();
				dragonScene = new Timeline();
				dragonScene.addListener(target);
				target.setup(animation, false);
				dragonScene.start(animation, false);
				dragonLayer = animation.getObject("grd");
				// The grd object is detached from the animation tree before it is added to the
				// overlay scene.
				dragonLayer.release();
				dragonLayer.setOffset(ShopGlobals.screenWidth >> 1, ShopGlobals.screenHeight - 112);
				dragonFade = new PatternFill();
				dragonFade.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
				dragonFade.tweenTo(0, 2130706432, 98304);
				dragonStep = 0;
				ShopGlobals.overlayScene.add(dragonFade);
				ShopGlobals.overlayScene.add(dragonLayer);
			}
			catch(IOException e) {
			}
			firstFrame = false;
		}
		if(dragonStep == 0) {
			if(dragonFade.advance(ShopGlobals.frameTime)) {
				dragonStep = 1;
			}
		}
		else if(dragonStep == 1) {
			if(dragonScene.step(ShopGlobals.frameTime)) {
				dragonStep = 2;
				dragonLayer.release();
				dragonLayer = null;
				dragonScene = null;
				dragonFade.tweenTo(2130706432, 0, 98304);
			}
		}
		else if(dragonFade.advance(ShopGlobals.frameTime)) {
			state = 0;
			firstFrame = true;
			dragonFade.release();
			dragonFade = null;
		}
	}
	/**
	 * Counts waitTimer down and ends on the first call after it has gone negative, so a wait of 0
	 * lasts two calls.
	 */
	private void runWait() {
		if(waitTimer < 0) {
			state = 0;
			firstFrame = true;
		}
		waitTimer -= ShopGlobals.frameTime;
	}
	/**
	 * Grants 250 exp to every side-0 pilot, and to game pilots 2 and 3 when side 2 still has
	 * units. All exp is added on the first frame, and the resulting lines are then shown one per
	 * InfoPanel.
	 */
	private void runLogPlayback() {
		if(firstFrame) {
			logLines = new ChainList();
			ListCursor it = mapView.findSide(0).units.iterator();
			ListCursor end = mapView.findSide(0).units.endIterator();
			while(!it.sharesNode(end)) {
				addLogLines(((Unit)it.value()).pilot);
				it.moveNext();
			}
			if(mapView.findSide(2).units.size() != 0) {
				addLogLines((Pilot)game.pilots.get(2));
				addLogLines((Pilot)game.pilots.get(3));
			}
			logIndex = -1;
			firstFrame = false;
		}
		boolean next = false;
		if(logIndex == -1) {
			next = true;
		}
		else if(messageBox.update()) {
			next = true;
		}
		if(next) {
			if(++logIndex == logLines.size()) {
				state = 0;
				firstFrame = true;
				logLines = null;
				messageBox = null;
			}
			else {
				messageBox = new InfoPanel((String)logLines.get(logIndex), 0);
			}
		}
	}
	private void addLogLines(Pilot pilot) {
		logLines.addLast(new StringBuffer().append(pilot.name).append(" được thưởng 250 EXP").toString());
		String[] lines;
		if((lines = levelUpLines(pilot, 250)) != null) {
			for(int i = 0; i != lines.length; i++) {
				logLines.addLast(lines[i]);
			}
		}
	}
	/**
	 * With starting false, each unit applies the status of its current tile and refreshes its
	 * terrain display. With starting true, each unit updates its turn, the cursor moves to the
	 * first active unit and the status icons are rebuilt.
	 */
	private void applySideTurn(int side, boolean starting) {
		Side team;
		ListCursor it = (team = mapView.findSide(side)).units.iterator();
		ListCursor end = team.units.endIterator();
		while(!it.sharesNode(end)) {
			Unit unit = (Unit)it.value();
			byte terrain = mapView.mapData.tileAt(unit.status.x, unit.status.y);
			if(starting) {
				unit.updateTurn();
			}
			else {
				unit.applyStatus(terrain);
				mapView.updateTerrain(unit, false);
			}
			it.moveNext();
		}
		if(starting) {
			Unit first = null;
			ListCursor scan = team.units.iterator();
			while(!scan.sharesNode(end)) {
				if(!((Unit)scan.value()).status.inactive) {
					first = (Unit)scan.value();
					break;
				}
				scan.moveNext();
			}
			if(first != null) {
				mapView.moveCursor(first.status.x, first.status.y);
			}
			refreshTileSprites();
		}
	}
	/**
	 * Buff 0x400 grants one more action: it clears the unit's moved and acted flags and is consumed. Otherwise
	 * both are set. Items on its tile are collected afterwards, which can switch the state to 26.
	 */
	private void finishUnitTurn(Unit unit) {
		ActorState status;
		if((status = unit.status).moved) {
			// Buff 0x100 is cleared once the unit has moved, before the extra-action check.
			status.skillFlags &= ~0x100;
		}
		if((status.skillFlags & 0x400) != 0) {
			status.moved = false;
			status.acted = false;
			mapView.updateTerrain(unit, false);
			status.skillFlags &= ~0x400;
		}
		else {
			status.moved = true;
			status.acted = true;
			mapView.updateTerrain(unit, true);
		}
		collectItemsAt(unit);
		// Type 26 is sent after the items are collected, even when collection has switched the
		// state to 26.
		send(new IndexedEntry(this, unit, 0, (byte)26));
	}
}
