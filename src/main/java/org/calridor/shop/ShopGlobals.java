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
    public static boolean musicOn;
    public static GameHost renderer;
    public static SoundFactory fontLoader;
    public static StatSink inputState;
    public static ResourceSource imageLoader;
    public static NodeTree saveStore;
    public static MidiPlayer musicPlayer;
    public static BitmapFont soundSet;
    public static BitmapFont soundPlayer;
    public static int screenWidth;
    public static short screenHeightRaw;
    public static short screenHeight;
    public static Node rootScene;
    public static Node menuScene;
    public static Node overlayScene;
    public static Node dialogScene;
    public static Node buttonScene;
    public static Node labelScene;
    public static Node cursorScene;
    /** The four steps on the map, up, right, down and left: x, then y. */
    public static final byte[] emptyBytesA = new byte[] {0, 1, 0, -1};
    public static final byte[] emptyBytesB = new byte[] {-1, 0, 1, 0};
    public static final byte[] dataBlockA;
    public static final byte[] dataBlockB;
    public static final byte[] dataBlockC;
    public static final byte[] dataBlockD;
    public static boolean debugFlag = false;
    public static byte lastKeyA;
    public static byte lastKeyB;
    public static boolean introFinished;

    private ShopGlobals() {
    }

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
        dataBlockA = BitmapFont.packInts(new int[0x0], ((byte)0));
        dataBlockB = BitmapFont.packInts(new int[0x0], ((byte)0));
        dataBlockC = BitmapFont.packInts(new int[0x0], ((byte)0));
        dataBlockD = BitmapFont.packInts(new int[0x0], ((byte)0));
    }
}
