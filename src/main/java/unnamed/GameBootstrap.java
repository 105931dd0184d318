/*
 * Drives the game from launch: startSession loads fonts and the mech database, builds the canvas,
 * scene tree and session, and stores the screen size and scene layers in ShopGlobals. tick then
 * runs once per frame: it sets ShopGlobals.frameTime and steps a state machine through splash,
 * title menu, hangar, stage and IntroScene. Each state builds its screen object on its first tick.
 * isFinished turns true once the title menu returns -2.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.calridor.shop.MidiPlayer;
import org.calridor.shop.ShopGlobals;

public class GameBootstrap {

	private MIDlet midlet;
	private StageController stage;
	private MechHangar hangar;
	private GameController titleMenu;
	private GameData progress;
	private BattleSession session;
	/**
	 * Every state change sets this, so the next tick builds the new state's object before updating
	 * it.
	 */
	private boolean needsInit = true;
	/**
	 * States: 0 title menu, 1 hangar, 2 stage, 3 IntroScene, 4 splash, which is where the game
	 * starts.
	 */
	private byte state = 4;
	private IntroScene animation;
	private SplashScreen transition;

	/**
	 * resources must exist before the renderer that is built from it, and the database before
	 * any GameData. sceneTree must exist before the scenes read from it. An open failure is
	 * ignored.
	 */
	public BattleSession startSession(TimingConfig config) {
		GameUtil.setSeed(System.currentTimeMillis());
		try {
			ShopGlobals.resources = new BundleResourceSource(new ResourceLocator(), "/data.dat");
			ShopGlobals.normalFont = new BitmapFont(ShopGlobals.resources.open("/font/normal.fnt", (byte) -1), "normal");
			ShopGlobals.titleFont = new BitmapFont(ShopGlobals.resources.open("/font/title.fnt", (byte) -1), "title");
			// The weapons' script paths are relative to the database's folder.
			Database.name = "/mech";
			Database.marker = ShopGlobals.resources.getSeparator();
			Database.init();
			InputStream database = ShopGlobals.resources.open("/mech/database.db", (byte) -1);
			Database.load(database);
			database.close();
		} catch (IOException ioe) {
		}

		// The renderer is built even if the loading above threw, because the failure is swallowed.
		ShopGlobals.renderer = new GameCanvas(ShopGlobals.resources);
		ShopGlobals.soundLoader = new PlayerFactory();
		ShopGlobals.inputState = (GameCanvas)ShopGlobals.renderer;

		ShopGlobals.sceneTree = new NodeTree(ShopGlobals.renderer, 10);	
		session = BattleSession.create(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.inputState, ShopGlobals.resources, ShopGlobals.sceneTree);
		// The controller is the same GameCanvas as inputState, which gets setRepeatPeriod(100)
		// later on.
		session.getController().setRepeatPeriod(0x46);
		config.drawFrames = true;
		config.minDelay = 33;
		config.maxDelay = 120;
		ShopGlobals.screenWidth = ShopGlobals.renderer.getScreenWidth();
		ShopGlobals.screenHeight = ShopGlobals.renderer.getScreenHeight();		
		// Only layers 0, 1 and 5 to 9 are kept in globals.
		ShopGlobals.rootScene = ShopGlobals.sceneTree.getNode(0);
		ShopGlobals.menuScene = ShopGlobals.sceneTree.getNode(1);
		ShopGlobals.overlayScene = ShopGlobals.sceneTree.getNode(5);
		ShopGlobals.dialogScene = ShopGlobals.sceneTree.getNode(6);
		ShopGlobals.buttonScene = ShopGlobals.sceneTree.getNode(7);
		ShopGlobals.labelScene = ShopGlobals.sceneTree.getNode(8);
		ShopGlobals.cursorScene = ShopGlobals.sceneTree.getNode(9);
		// By StatSink's key bits these are confirm (16), cancel (64) and extra (32).
		ShopGlobals.inputState.setNoRepeat(16, (byte)1);
		ShopGlobals.inputState.setNoRepeat(64, (byte)1);
		ShopGlobals.inputState.setNoRepeat(32, (byte)1);
		ShopGlobals.inputState.setRepeatPeriod(100);

		// Reset here, so isFinished is false for a new session.
		ShopGlobals.quitRequested = false;		
		return session;
	}

	public void tick(long millis) {
		// Divides millis by 1000 with both sides shifted left 16, because 65536000 is 1000 << 16;
		// 33 ms gives about 0.033. Millis above 32767 overflow the int cast.
		ShopGlobals.frameTime = GameUtil.divideFixed((int)(millis << 16), 65536000);
		switch (state) {
			case 0: {
				if (needsInit) {
					titleMenu = new GameController(midlet);
					needsInit = false;
				}
				
				// -2 quits, 0 goes straight to the stage and 1 goes to the hangar; any other
				// result keeps the menu running.
				int result = titleMenu.update();
				
				// -2 sets quitRequested, which isFinished() reports.
				if (result == -2) {
					ShopGlobals.quitRequested = true;
					break;
				}

				if (result == 0) {
					state = 2;
					needsInit = true;
					progress = titleMenu.getData();
					titleMenu = null;
				} else if (result == 1) {
					progress = titleMenu.getData();
					titleMenu = null;
					state = 1;
					needsInit = true;
					// A saved stage of 12 or more skips the hangar and goes to IntroScene.
					if (progress.stage >= 12)
						state = 3;
				}

				break;
			}

			case 1: {
				if (needsInit) {
					hangar = new MechHangar(progress);
					hangar.enter();
					// The hangar now holds the game data until getGame returns it.
					progress = null;
					needsInit = false;
				}

				if (hangar.update()) {
					progress = hangar.getGame();
					state = 2;
					needsInit = true;
				}

				break;
			}

			case 2: {
				if (needsInit) {
					stage = new StageController(progress);
					needsInit = false;
				}

				// 3 advances progress.stage and returns to the hangar; 4 or 1 returns to the title
				// menu. Any other value keeps the stage running.
				int result = stage.getStageType();

				if (result == 3) {
					stage.release();
					stage = null;
					// Example: stage 11 becomes 12, which sends state 3 instead of the hangar.
					progress.stage++;
					state = 1;
					needsInit = true;
					if (progress.stage >= 12)
						state = 3;
				} else if (result == 4 || result == 1) {
					stage.release();
					stage = null;
					state = 0;
					needsInit = true;
				}

				break;
			}

			case 3: {
				if (needsInit) {					
					animation = new IntroScene();
					needsInit = false;
				}

				if (animation.update()) {
					state = 0;
					needsInit = true;
					animation = null;
				}

				break;
			}

			case 4: {
				if (needsInit) {
					transition = new SplashScreen();
					ShopGlobals.rootScene.addChild(transition);
					needsInit = false;
				}

				if (transition.isFinished()) {
					state = 0;
					needsInit = true;
					// Removed from rootScene, where it was added when the state began.
					transition.unlink();
					transition = null;
				}

				break;
			}

			default: {

			}
		}
	}

	public boolean isFinished() {
		return ShopGlobals.quitRequested;
	}
	
	public GameBootstrap(MIDlet midlet) {
		ShopGlobals.musicPlayer = new MidiPlayer();
		this.midlet = midlet;
	}

	public BattleSession getSession() {
		return session;
	}
}
