package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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
 * the game's session as GameBootstrap.startSession makes it, over the game data the build packed,
 * with its canvas shown.
 */
final class Midp {
	private static boolean started;
	private static final Map<String, byte[]> served = new HashMap<String, byte[]>();

	/** The game's files, with the files a test serves ahead of them. */
	private static final class Served implements ResourceSource {
		private final ResourceSource bundle;

		Served(ResourceSource bundle) {
			this.bundle = bundle;
		}

		public boolean exists(String path, byte mode) {
			return served.containsKey(path) || bundle.exists(path, mode);
		}

		public InputStream open(String path, byte mode) throws IOException {
			byte[] file = served.get(path);
			return file != null ? new ByteArrayInputStream(file) : bundle.open(path, mode);
		}

		public char getSeparator() {
			return bundle.getSeparator();
		}
	}

	/** Serves a file ahead of the game's data, to the code that reads ShopGlobals.resources. */
	static void serve(String path, byte[] file) {
		if (!(ShopGlobals.resources instanceof Served)) {
			ShopGlobals.resources = new Served(ShopGlobals.resources);
		}
		served.put(path, file);
	}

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
		new GameBootstrap(null).startSession(new TimingConfig());
		Display.getDisplay(new GameMidlet()).setCurrent((Displayable) ShopGlobals.renderer);
		ShopGlobals.renderer.reset();
	}

	/** One frame with the key pressed in it. */
	static void press(int keyCode) {
		GameCanvas keys = (GameCanvas) ShopGlobals.inputState;
		keys.keyPressed(keyCode);
		keys.keyReleased(keyCode);
		frame();
	}

	/** One frame, 62 ms long, as GameThread runs it: the keys latched, the scenes painted. */
	static void frame() {
		ShopGlobals.inputState.latchKeys();
		ShopGlobals.renderer.advanceClock(false, 0, 62);
		ShopGlobals.sceneTree.traverse();
	}
}
