package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatternFill extends AnimatedNode {

    private int[] pixels = new int[16 * 16];

    /**
     * Alpha 0xff gives a solid fill, alpha 0 draws nothing, and any other alpha tiles the 16x16
     * blended buffer.
     */
    public final void paint(GameHost gameHost) {
        Point point = gameHost.getPosition();
        Graphics g = (Graphics) gameHost.getService("midp_graphics");
        if ((color & 0xff000000) == 0xff000000) {
            g.setColor(color);
            g.fillRect(point.x, point.y, width, height);
            return;
        }
        if ((color & 0xff000000) != 0) {
            long clip = gameHost.getClip();
            // Tile counts round up, plus one column when width is not a multiple of 4. Width 42
            // gives 2, then 3, then 4.
            int columns = width >> 4;
            int rows = height >> 4;
            if ((width & 0xf) != 0)
                columns++;
            if ((height & 0xf) != 0)
                rows++;
            if ((width & 0x3) != 0)
                columns++;
            gameHost.setClip(point.x, point.y, width, height);
            // The tile goes through an image because MicroEmulator's drawRGB neither blends nor
            // clips, and throws for a tile that crosses the screen's edge.
            Image tile = Image.createRGBImage(pixels, 16, 16, true);
            int tileY = point.y;
            for (int row = rows; row != 0; row--) {
                int tileX = point.x;
                for (int column = columns; column != 0; column--) {
                    g.drawImage(tile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    tileX += 16;
                }
                tileY += 16;
            }
            // The saved clip is restored from its four 16-bit fields, highest first.
            gameHost.setClip((short) (clip >> 48), (short) (clip >> 32), (short) (clip >> 16), (short) clip);
        }
    }

    public final int getColor() {
        return color;
    }

    protected final void applyColor(int i) {
        // Tests the current color, not i, before refilling the buffer.
        if ((color & 0xff000000) != 0xff000000) {
            for (int j = 0; j != 256; j++)
                pixels[j] = i;
        }
        visible = (i & 0xff000000) != 0;
    }
}
