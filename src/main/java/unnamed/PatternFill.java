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
        if ((frame & 0xff000000) == 0xff000000) {
            g.setColor(frame);
            g.fillRect(point.x, point.y, width, height);
            return;
        }
        if ((frame & 0xff000000) != 0) {
            long l = gameHost.getTime();
            // Tile counts round up, plus one column when width is not a multiple of 4. Width 42
            // gives 2, then 3, then 4.
            int x2 = width >> 4;
            int y2 = height >> 4;
            if ((width & 0xf) != 0)
                x2++;
            if ((height & 0xf) != 0)
                y2++;
            if ((width & 0x3) != 0)
                x2++;
            gameHost.fillArea(point.x, point.y, width, height);
            // The tile goes through an image because MicroEmulator's drawRGB neither blends nor
            // clips, and throws for a tile that crosses the screen's edge.
            Image tile = Image.createRGBImage(pixels, 16, 16, true);
            int z2 = point.y;
            for (int l2 = y2; l2 != 0; l2--) {
                int w2 = point.x;
                for (int i2 = x2; i2 != 0; i2--) {
                    g.drawImage(tile, w2, z2, Graphics.TOP | Graphics.LEFT);
                    w2 += 16;
                }
                z2 += 16;
            }
            // The time value is split into four 16-bit fields, highest first.
            gameHost.fillArea((short) (int) (l >> 48), (short) (int) (l >> 32), (short) (int) (l >> 16), (short) (int) l);
        }
    }

    public final int getColor() {
        return frame;
    }

    protected final void applyFrame(int i) {
        // Tests the current frame, not i, before refilling the buffer.
        if ((frame & 0xff000000) != 0xff000000) {
            for (int j = 0; j != 256; j++)
                pixels[j] = i;
        }
        visible = (i & 0xff000000) != 0;
    }
}
