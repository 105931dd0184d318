/*
 * Draws a whole MIDP Image as a tile at the host's current position, mirrored when flipped, and
 * reports the image's size cut to short.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSprite extends Tile {

    public ImageSprite(CutsceneController cutsceneController, Image srcImg, boolean flip) {
        super(null);
        image = srcImg;
        flipped = flip;
    }
    
    public final void draw(GameHost host) {
        Point pos = host.getPosition();
        Graphics g = (Graphics)host.getService("midp_graphics");
        // Transform 2 is the MIDP horizontal mirror and anchor 20 is TOP plus LEFT, so pos is the
        // top-left corner.
        g.drawRegion(
            image, 0, 0, image.getWidth(), image.getHeight(),
            flipped ? 2 : 0,
            pos.x, pos.y, 20
        );
    }

    public final short getWidth() { return (short) image.getWidth(); }
    public final short getHeight() { return (short) image.getHeight(); }

    private Image image;
    private boolean flipped;

    static Image getImage(ImageSprite sprite) { return sprite.image; }
}
