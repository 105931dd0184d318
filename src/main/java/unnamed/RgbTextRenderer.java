package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RgbTextRenderer extends TextRenderer {
    private Graphics graphics;

    public RgbTextRenderer(GameHost host) {
        super(host);
        this.graphics = ((GameCanvas)host).getGraphicsContext();
    }

    protected final void drawGlyph(TextMetrics metrics, char ch) {
        // The scan length is the upper 16 bits of ascent(), and alpha is processed.
        this.graphics.drawRGB((int[])metrics.getGlyph(ch), 0, metrics.ascent() >>> 16, this.curX, this.curY, this.charWidth, this.lineHeight, true);
    }
}
