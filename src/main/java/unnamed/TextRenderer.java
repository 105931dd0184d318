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
     * {@code start}, from position {@code (x1, y1)}.
     *
     * @param text characters to draw
     * @param metrics font used for measuring and drawing
     */
    public final void drawText(char[] text, TextMetrics metrics
            , int start, int len, int x1, int y1) {

        char ch;
        long clip;
        short clipX;
        short clipY;
        short clipWidth;
        short clipHeight;
        int end;
        boolean started;

        if (text == null) {

            return;

        }

        // end is clamped to the array. For example, start 5, len 10 and length 8 give end 8.
        end = start + len;

        if (end > text.length) {

            end = text.length;

        }

        if (start >= end) {

            return;

        }

        // The clip rectangle is packed into one long: x in bits 63-48, y in 47-32, width in 31-16
        // and height in 15-0.
        clip = canvas.getClip();
        // The cast to short already sign-extends, so 0xFFF0 becomes -16.
        clipX = (short) ((clip >> 48) & 0xFFFF);

        if ((clipX & 0x8000) != 0) {

            clipX |= 0xFFFF0000;

        }

        clipY = (short) ((clip >> 32) & 0xFFFF);

        if ((clipY & 0x8000) != 0) {

            clipY |= 0xFFFF0000;

        }

        clipWidth = (short) ((clip >> 16) & 0xFFFF);

        if ((clipWidth & 0x8000) != 0) {

            clipWidth |= 0xFFFF0000;

        }

        clipHeight = (short) (clip & 0xFFFF);

        if ((clipHeight & 0x8000) != 0) {

            clipHeight |= 0xFFFF0000;

        }

        started = false;

        curX = (short) x1;
        curY = (short) y1;
        lineHeight = (short) metrics.lineHeight();

        for (; start != end; start++) {

            ch = text[start];

            // A newline returns x to x1 and moves down one line height. The next space after it
            // adds no spacing correction.
            if (ch == '\n') {

                curX = (short) x1;
                curY += lineHeight;

                started = false;

            } else if (ch == ' ') {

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
                charWidth = (short) metrics.charWidth(ch);

                // A glyph outside the clip rectangle is not drawn, but the cursor still advances
                // past it.
                if (GameUtil.rectsOverlap(curX, curY, charWidth
                        , lineHeight, clipX, clipY, clipWidth
                        , clipHeight)) {

                    drawGlyph(metrics, ch);

                }

                curX += metrics.spacing() + charWidth;

                started = true;

            }

        }

    }



} // TextRenderer
