package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneLayers {

	private Node[] layers;
	private TileLayer[] mapLayers;
	private int[] scrollRatesX;
	private int[] scrollRatesY;
	private int scroll;

	/**
	 * Reads the layer descriptor at path, then loads the scene file it names from basePath.
	 * layerNames fixes the order used by getLayer and clearLayers: index 0 is root, 1 is activelayer0,
	 * 9 and 10 are frontbg and backbg.
	 */
	public SceneLayers(GameHost renderer, SoundFactory factory, ResourceSource loader, String path, String basePath, byte frameIndex, short screenWidth) {
		final String[] layerNames;
		{
			layerNames = new String[] {"root", "activelayer0", "activelayer1", "activelayer2", "activelayer3",
                "shadowlayer", "blanklayer", "flashlayer", "effectlayer", "frontbg", "backbg", };
		}
		try {
			DataInputStream descriptor;
			(descriptor = new DataInputStream(loader.open(path, (byte) -1))).skip(24);
			descriptor.skip(4);
			// Each earlier entry starts with its own int length, so skipping that many bytes lands
			// on the next entry.
			for (int i = 0; i != frameIndex; ++i) {
				descriptor.skip(descriptor.readInt());
			}
			// Skips the 4-byte length of the chosen entry before reading its fields.
			descriptor.skip(4);
			final String sceneName;
			sceneName = descriptor.readUTF();
			final int layerCount;
			// Each map layer record is a name followed by two ints. setScroll later scales those
			// two ints.
			final String[] mapLayerNames = new String[layerCount = descriptor.readInt()];
			this.scrollRatesX = new int[layerCount];
			this.scrollRatesY = new int[layerCount];
			for (int i = 0; i != layerCount; ++i) {
				mapLayerNames[i] = descriptor.readUTF();
				this.scrollRatesX[i] = descriptor.readInt();
				this.scrollRatesY[i] = descriptor.readInt();
			}
			descriptor.close();
			final SceneLoader sceneContent = new SceneLoader();
			final ResourceReader resourceReader = new ResourceReader(renderer, factory, loader, basePath);
			final InputStream scene = loader.open(basePath + loader.getSeparator() + sceneName, (byte) -1);
			sceneContent.load(scene, resourceReader, new EntityReader());
			scene.close();
			this.mapLayers = new TileLayer[layerCount];
			for (int i = 0; i != layerCount; ++i) {
				this.mapLayers[i] = (TileLayer) sceneContent.get(mapLayerNames[i]);
			}
			this.layers = new Node[layerNames.length];
			for (int i = 0; i != this.layers.length; ++i) {
				this.layers[i] = sceneContent.get(layerNames[i]);
			}
			// Centres root on a 320-wide layout. A screen 480 wide gives (480 - 320) >> 1 = 80,
			// and one 240 wide gives -40.
			this.layers[0].offsetX = (short) (screenWidth - 320 >> 1);
			// Only screens narrower than 320 shift activelayer0, for example 240 gives 40. Wider
			// screens clamp to 0.
			this.layers[1].offsetX = (short) Math.max(320 - screenWidth >> 1, 0);
		} catch (IOException thrown) {
			thrown.printStackTrace();
		}
	}

	/**
	 * Clears the children of every layer except root (0), frontbg (9) and backbg (10).
	 */
	public final void clearLayers() {
		for (int i = 1; i != this.layers.length; ++i) {
			if (i != 9 && i != 10) {
				this.layers[i].removeChildren();
			}
		}
	}

	public final Node getLayer(byte target) {
		return this.layers[target];
	}

	/**
	 * Stores the scroll for getScroll and scales each map layer's two stored ints by it to get that
	 * layer's scroll speeds.
	 */
	public final void setScroll(int target) {
		this.scroll = target;
		for (int i = 0; i != this.mapLayers.length; ++i) {
			this.mapLayers[i].setScrollSpeed(GameUtil.multiplyFixed(this.scrollRatesX[i], target),
			GameUtil.multiplyFixed(this.scrollRatesY[i], target));
		}
	}

	public final int getScroll() {
		return this.scroll;
	}

}
