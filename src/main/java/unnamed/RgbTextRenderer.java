package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RgbTextRenderer extends TextRenderer {
    private Graphics graphics;

    public RgbTextRenderer(GameHost host) {
        super(host);
        this.graphics = ((GameCanvas)host).getGraphicsContext();
    }

    protected final void drawGlyph(TextMetrics metrics, char ch) {
        // The scan length is the upper 16 bits of ascent(), and alpha is processed. The glyph goes
        // through an image because MicroEmulator's drawRGB neither blends nor clips, and throws
        // for a glyph that crosses the screen's edge.
        this.graphics.drawImage(Image.createRGBImage((int[])metrics.getGlyph(ch), metrics.ascent() >>> 16, this.lineHeight, true), this.curX, this.curY, Graphics.TOP | Graphics.LEFT);
    }
}
