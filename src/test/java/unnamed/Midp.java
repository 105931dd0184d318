package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.calridor.shop.MidiPlayer;
import org.calridor.shop.ShopGlobals;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator's 240x320 device without a window, with its record stores in memory, and
 * the engine parts that GameBootstrap.startSession makes, over the game data the build packed.
 */
final class Midp {
	private static boolean started;

	static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Midp.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		ShopGlobals.musicPlayer = new MidiPlayer();
		ShopGlobals.imageLoader = new BundleResourceSource(new ResourceLocator(), "/data.dat");
		ShopGlobals.soundSet = new BitmapFont(ShopGlobals.imageLoader.open("/font/normal.fnt", (byte) -1), "normal");
		ShopGlobals.soundPlayer = new BitmapFont(ShopGlobals.imageLoader.open("/font/title.fnt", (byte) -1), "title");
		Database.name = "/mech";
		Database.marker = ShopGlobals.imageLoader.getSeparator();
		Database.init();
		Database.load(ShopGlobals.imageLoader.open("/mech/database.db", (byte) -1));
		ShopGlobals.renderer = new GameCanvas(ShopGlobals.imageLoader);
		ShopGlobals.fontLoader = new PlayerFactory();
		ShopGlobals.inputState = (GameCanvas) ShopGlobals.renderer;
		ShopGlobals.saveStore = new NodeTree(ShopGlobals.renderer, 10);
		ShopGlobals.screenHeightRaw = ShopGlobals.renderer.getWidth2();
		ShopGlobals.screenHeight = ShopGlobals.renderer.getHeight2();
		ShopGlobals.rootScene = ShopGlobals.saveStore.getNode(0);
		ShopGlobals.menuScene = ShopGlobals.saveStore.getNode(1);
		ShopGlobals.overlayScene = ShopGlobals.saveStore.getNode(5);
		ShopGlobals.dialogScene = ShopGlobals.saveStore.getNode(6);
		ShopGlobals.buttonScene = ShopGlobals.saveStore.getNode(7);
		ShopGlobals.labelScene = ShopGlobals.saveStore.getNode(8);
		ShopGlobals.cursorScene = ShopGlobals.saveStore.getNode(9);
		ShopGlobals.inputState.setIntWithByte(16, (byte) 1);
		ShopGlobals.inputState.setIntWithByte(64, (byte) 1);
		ShopGlobals.inputState.setIntWithByte(32, (byte) 1);
	}

	/** One frame with the key pressed in it. */
	static void press(int keyCode) {
		GameCanvas keys = (GameCanvas) ShopGlobals.inputState;
		keys.keyPressed(keyCode);
		keys.keyReleased(keyCode);
		keys.getInt();
	}

	/** One frame with no key pressed. */
	static void frame() {
		ShopGlobals.inputState.getInt();
	}
}
