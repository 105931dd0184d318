/*
 * Holds static state shared across the game: renderer, sound and resource sources, input, music
 * player, fonts, screen size, scene nodes, colour tables and a few flags. The non-final fields are
 * not assigned here and are read directly by classes such as ShopScreen and MidiPlayer; the
 * private constructor keeps the class from being instantiated.
 */
package org.calridor.shop;

import unnamed.BitmapFont;
import unnamed.GameHost;
import unnamed.IconCache;
import unnamed.Node;
import unnamed.NodeTree;
import unnamed.SoundFactory;
import unnamed.ResourceSource;
import unnamed.StatSink;

public final class ShopGlobals {
    public static boolean quitRequested;
    public static GameHost renderer;
    public static SoundFactory soundLoader;
    public static StatSink inputState;
    public static ResourceSource resources;
    public static NodeTree sceneTree;
    public static MidiPlayer musicPlayer;
    public static BitmapFont normalFont;
    public static BitmapFont titleFont;
    public static int frameTime;
    public static short screenWidth;
    public static short screenHeight;
    public static Node rootScene;
    public static Node menuScene;
    public static Node overlayScene;
    public static Node dialogScene;
    public static Node buttonScene;
    public static Node labelScene;
    public static Node cursorScene;
    /** The four steps on the map, up, right, down and left: x, then y. */
    public static final byte[] directionX = new byte[] {0, 1, 0, -1};
    /**
     * Read together with directionX by the same index, e.g. index 1 gives the step (1, 0).
     */
    public static final byte[] directionY = new byte[] {-1, 0, 1, 0};
    public static final byte[] plainColors;
    public static final byte[] highlightColors;
    public static final byte[] warningColors;
    public static final byte[] labelColors;
    public static boolean debugFlag = false;
    public static byte animationChoice;
    public static byte volumeLevel;
    public static boolean introFinished;

    private ShopGlobals() {
    }

    /**
     * Mixes line2 into line1 through IconCache.mixStrings and returns sliceWidth characters
     * starting at (length - sliceWidth) >> 1, so a 30-character line1 and width 20 give characters
     * 5 to 24. sliceWidth must not exceed line1's length and the mixed string must hold start +
     * sliceWidth characters, or substring throws.
     */
    public static String textSlice(String line1, String line2, int sliceWidth) {
        // An emptied string gives "".
        if (line1.length() == 0) {
            return "";
        }
        String combined = IconCache.mixStrings(line1, line2, null, false);
        int start = line1.length() - sliceWidth >> 1;
        return combined.substring(start, start + sliceWidth);
    }

    static {
        // The four colour tables are built once here, when the class is first used.
        plainColors = BitmapFont.packInts(new int[0x0], ((byte)0));
        highlightColors = BitmapFont.packInts(new int[0x0], ((byte)0));
        warningColors = BitmapFont.packInts(new int[0x0], ((byte)0));
        labelColors = BitmapFont.packInts(new int[0x0], ((byte)0));
    }
}
