/*
 * Declares the per-character metrics a font provides and derives text widths from them. measure
 * walks the characters, adding charWidth plus spacing for each visible character and removing the
 * trailing spacing of each run before a space, a newline or the end, and returns the width of the
 * widest line.
 */
package unnamed;

/** Measures the characters of a font. */
public abstract class TextMetrics extends NamedEntity {
    protected TextMetrics(String name) {
        super(name);
    }

    public abstract int charWidth(char ch);

    public abstract int lineHeight();

    public abstract int spacing();

    public abstract Object getGlyph(char ch);

    public abstract int ascent();

    public abstract void setColors(byte[] data);

    // Measures the width of the widest line of a multi-line string.
    public final int measure(char[] text, int start, int length) {
        if(text == null) {
            return 0;
        }

        int end = start + length;
        // An end past the array is clipped, and an empty or reversed range gives 0.
        if(end > text.length) {
            end = text.length;
        }

        if(end <= start) {
            return 0;
        }

        int maxLength = 0; // width of the widest line
        int lineLength = 0; // width of the current line
        boolean hasVisibleChar = false; // whether the previous character is not a space
        while(start != end) {
            char ch = text[start];
            if(ch == '\n') { // newline
                int trimmed = hasVisibleChar ? lineLength - this.spacing() : lineLength;
                if(trimmed > maxLength) {
                    maxLength = trimmed;
                }

                lineLength = 0;
                hasVisibleChar = false;
            }
            else if(ch == ' ') { // space
                // A space adds only its own width and cancels the spacing left by the visible
                // character before it. Example with every width 5 and spacing 1: "ab c" gives 6,
                // 12, then 16 after the space, 22 after c, and 21 once the end trims the last
                // spacing.
                lineLength += this.charWidth(' ');
                if(hasVisibleChar) {
                    lineLength -= this.spacing();
                }

                hasVisibleChar = false;
            }
            else {
                lineLength += this.charWidth(ch) + this.spacing();
                hasVisibleChar = true;
            }

            ++start;
        }

        if(hasVisibleChar) {
            lineLength -= this.spacing();
        }

        if(lineLength > maxLength) {
            maxLength = lineLength;
        }

        return maxLength;
    }

    public final int measure(String text, int start, int length) {
        if(text == null) {
            return 0;
        }

        // Characters are copied from index 0 up to start + length, so start keeps its meaning in
        // the array overload, which does the clipping.
        char[] chars = new char[Math.min(start + length, text.length())];
        text.getChars(0, chars.length, chars, 0);
        return this.measure(chars, start, length);
    }
}
