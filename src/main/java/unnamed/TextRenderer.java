package unnamed;

/**
 * Draws a range of characters glyph by glyph, skipping glyphs that fall
 * outside the area packed in the renderer's value.
 */
public abstract class TextRenderer {



    //
    // Members.
    //

    /**
     * Renderer.
     */
    private GameHost canvas;

    /**
     * Position of the cursor.
     */
    protected short curX;
    protected short curY;

    /**
     * Width of the current character, and line height.
     */
    protected short charWidth;
    protected short lineHeight;



    //
    // Constructor.
    //

    /**
     * Builds a blank drawer.
     *
     * @param canvas renderer of the platform
     */
    protected TextRenderer(GameHost canvas) {

        this.canvas = canvas;

    }



    //
    // Methods.
    //

    /**
     * Draws a glyph at the current cursor's position.
     */
    protected abstract void drawGlyph(TextMetrics metrics, char chr);



    /**
     * Draws up to {@code len} characters of the array starting at
     * {@code src}, from position {@code (x1, y1)}.
     *
     * @param dest characters to draw
     * @param metrics font used for measuring and drawing
     */
    public final void drawText(char[] dest, TextMetrics metrics
            , int src, int len, int x1, int y1) {

        char sep;
        long target;
        short clipX1;
        short clipY1;
        short clipX2;
        short clipY2;
        int end;
        boolean started;

        if (dest == null) {

            return;

        }

        // end is clamped to the array. For example, src 5, len 10 and length 8 give end 8.
        end = src + len;

        if (end > dest.length) {

            end = dest.length;

        }

        if (src >= end) {

            return;

        }

        // The clip rectangle is packed into one long: x1 in bits 63-48, y1 in 47-32, x2 in 31-16
        // and y2 in 15-0.
        target = canvas.getTime();
        // The cast to short already sign-extends, so 0xFFF0 becomes -16.
        clipX1 = (short) ((target >> 48) & 0xFFFF);

        if ((clipX1 & 0x8000) != 0) {

            clipX1 |= 0xFFFF0000;

        }

        clipY1 = (short) ((target >> 32) & 0xFFFF);

        if ((clipY1 & 0x8000) != 0) {

            clipY1 |= 0xFFFF0000;

        }

        clipX2 = (short) ((target >> 16) & 0xFFFF);

        if ((clipX2 & 0x8000) != 0) {

            clipX2 |= 0xFFFF0000;

        }

        clipY2 = (short) (target & 0xFFFF);

        if ((clipY2 & 0x8000) != 0) {

            clipY2 |= 0xFFFF0000;

        }

        started = false;

        curX = (short) x1;
        curY = (short) y1;
        lineHeight = (short) metrics.lineHeight();

        for (; src != end; src++) {

            sep = dest[src];

            // A newline returns x to x1 and moves down one line height. The next space after it
            // adds no spacing correction.
            if (sep == '\n') {

                curX = (short) x1;
                curY += lineHeight;

                started = false;

            } else if (sep == ' ') {

                // A space right after a glyph takes back the spacing added after that glyph, so
                // spacing appears only between adjacent glyphs.
                if (started) {

                    curX -= metrics.spacing();

                }

                curX += metrics.charWidth(' ');

                started = false;

            } else {

                // This is stored in the field before drawGlyph, so subclasses can read the current
                // width there.
                charWidth = (short) metrics.charWidth(sep);

                // A glyph outside the clip rectangle is not drawn, but the cursor still advances
                // past it.
                if (GameUtil.rectsOverlap(curX, curY, charWidth
                        , lineHeight, clipX1, clipY1, clipX2
                        , clipY2)) {

                    drawGlyph(metrics, sep);

                }

                curX += metrics.spacing() + charWidth;

                started = true;

            }

        }

    }



} // TextRenderer
