/*
 * Lays out and paints a block of text inside a box. configure, setText and relayout all store the
 * text, then applyLayout either word-wraps it into wrappedChars with line starts and per-line x
 * offsets, or only measures it when neither wrapping nor an alignment bit is set. paint draws line
 * by line from those arrays, or the raw text in one call. setMaxChars limits how many buffered
 * characters paint shows, until the next layout resets it.
 */
package unnamed;

public final class WrappedText extends Node {
    private TextMetrics font;
    private char[] text;
    private char[] wrappedChars;
    private int[] lineStarts;
    private int[] lineOffsets;
    private byte[] colors;
    private int charCount;
    private int lineCount;
    private int textTop;
    private int maxChars;
    private short width;
    private short height;
    private boolean wrapEnabled;
    private byte alignFlags;

    public final void configure(TextMetrics font, String text, byte[] colors, int alignFlags, short width, short height, boolean wrapEnabled) {
        // 58 is 2 | 8 | 16 | 32, the alignment bits that applyLayout reads, so any alignment also
        // needs the line buffer even with wrapping off.
        boolean needsWrap = wrapEnabled || (alignFlags & 58) != 0;
        this.setChars(text == null ? null : text.toCharArray(), needsWrap);
        this.applyLayout(font, colors, alignFlags, width, height, wrapEnabled, needsWrap);
    }

    public final void setText(String text) {
        // Keeps every other layout setting and lays the new text out again, which also resets
        // maxChars when a font and text are set.
        this.configure(this.font, text, this.colors, this.alignFlags, this.width, this.height, this.wrapEnabled);
    }

    /**
     * Unlike setText, this keeps the text and changes only the colours; the line buffer is
     * allocated again before the layout.
     */
    public final void relayout(byte[] colors) {
        boolean needsWrap = this.wrapEnabled || (this.alignFlags & 58) != 0;
        this.setChars(this.text, needsWrap);
        this.applyLayout(this.font, colors, this.alignFlags, this.width, this.height, this.wrapEnabled, needsWrap);
    }

    /**
     * Only applies to wrapped or aligned text. A later layout sets the limit back to
     * Integer.MAX_VALUE.
     */
    public final void setMaxChars(int chars) {
        this.maxChars = chars;
    }

    private void setChars(char[] text, boolean wrapEnabled) {
        this.text = text;
        if (wrapEnabled && text != null) {
            this.wrappedChars = new char[text.length];
        } else {
            this.wrappedChars = null;
        }
    }

    public final void paint(GameHost host) {
        if (this.text == null) {
            return;
        }
        TextRenderer canvas = host.getTextRenderer();
        Point position = host.getPosition();
        this.font.setColors(this.colors);
        if (this.wrappedChars == null) {
            canvas.drawText(this.text, this.font, 0, this.text.length, position.x, position.y);
            return;
        }
        // Counts down from the buffer length or maxChars, whichever is smaller. Each line's span
        // includes its trailing break, so with lines "ab\n" and "cd" and maxChars 4, the rows
        // drawn are "ab\n" and "c".
        int remaining = Math.min(this.wrappedChars.length, this.maxChars);
        int row = 0;
        // Rows start textTop below the node's position and step down by the font's line height.
        short y = (short)(position.y + this.textTop);
        while (remaining > 0) {
            int length = Math.min(remaining, this.lineStarts[row + 1] - this.lineStarts[row]);
            canvas.drawText(this.wrappedChars, this.font, this.lineStarts[row], length, (short)(position.x + this.lineOffsets[row]), y);
            y += this.font.lineHeight();
            row++;
            remaining -= length;
        }
    }

    public final short getOffsetX() {
        return 0;
    }

    public final short getOffsetY() {
        return (short)this.textTop;
    }

    public final short getWidth() {
        return this.width;
    }

    public final short getHeight() {
        return this.height;
    }

    private void applyLayout(TextMetrics font, byte[] colors, int alignFlags, int width, int height, boolean wrapEnabled, boolean hasWrapBuffer) {
        this.font = font;
        this.colors = colors;
        this.alignFlags = (byte)alignFlags;
        this.width = (short)width;
        this.height = (short)height;
        this.wrapEnabled = wrapEnabled;
        // Without a font or a text, the parameters are stored but no layout is done and maxChars
        // keeps its value.
        if (this.font == null || this.text == null) {
            return;
        }
        // Without wrapping, the text is copied as is and only its explicit breaks make lines.
        if (hasWrapBuffer) {
            if (!this.wrapEnabled) {
                this.lineCount = 1;
                for (int i = 0; i != this.text.length; i++) {
                    if (this.text[i] == '\n')
                        this.lineCount++;
                }
                this.charCount = this.text.length;
                System.arraycopy(this.text, 0, this.wrappedChars, 0, this.text.length);
            }
            else {
                // Greedy word wrap. Each pass takes one word up to a space or newline and puts it
                // on the current line if remainingSpace fits it, otherwise it breaks first. E.g.
                // with width 30, two words of width 20 and a space of 5, "aa bb" gives "aa " with
                // 5 left. "bb" then does not fit, so the space is dropped and a break written,
                // giving "aa\nbb".
                int lineStart = 0;
                int lineEnd = 0;
                int remainingSpace = this.width;
                int afterNewline = 0;
                int pendingSpace = 0;
                char ch = 0;
                this.charCount = 0;
                this.lineCount = 1;
                this.font.setColors(this.colors);
                while (lineStart != this.text.length) {
                    while (lineEnd != this.text.length && (ch = this.text[lineEnd++]) != ' ' && ch != '\n')
                        ;
                    // a word after an explicit line break always starts a new line
                    if (afterNewline != 0)
                        remainingSpace = -1;
                    afterNewline = ch == '\n' ? 1 : 0;
                    // When the text ends, wordEnd is the text length, so the final character is
                    // counted in the word even if it is a separator.
                    int wordEnd = lineEnd == this.text.length ? lineEnd : lineEnd - 1;
                    int wordWidth = this.font.measure(this.text, lineStart, wordEnd - lineStart);
                    if (remainingSpace < wordWidth) {
                        // The space written after the previous word is taken back, so the break
                        // takes its place.
                        if (pendingSpace != 0)
                            this.charCount--;
                        // No break is written while the line is still empty, so the text never
                        // starts with an empty line.
                        if (remainingSpace < this.width) {
                            this.wrappedChars[this.charCount++] = '\n';
                            this.lineCount++;
                        }
                        for (int i = lineStart; i != wordEnd; i++)
                            this.wrappedChars[this.charCount++] = this.text[i];
                        // A word wider than the line sits alone on it, and a break is forced after
                        // it. That break takes the separator's place, so an explicit newline there
                        // adds no second one.
                        if (this.width >= wordWidth) {
                            remainingSpace = this.width - wordWidth;
                            pendingSpace = wordEnd != this.text.length ? 1 : 0;
                        }
                        else if (lineEnd != this.text.length) {
                            this.wrappedChars[this.charCount++] = '\n';
                            remainingSpace = this.width;
                            pendingSpace = 0;
                            afterNewline = 0;
                            this.lineCount++;
                        }
                    }
                    else {
                        for (int i = lineStart; i != wordEnd; i++)
                            this.wrappedChars[this.charCount++] = this.text[i];
                        remainingSpace -= wordWidth;
                        pendingSpace = wordEnd != this.text.length ? 1 : 0;
                    }
                    // The space's width comes off the line too, so the next word must fit in what
                    // is left after it.
                    if (pendingSpace != 0) {
                        this.wrappedChars[this.charCount++] = ' ';
                        remainingSpace -= this.font.charWidth(' ');
                    }
                    lineStart = lineEnd;
                }
            }
            // lineStarts gets lineCount + 1 entries, the last being charCount, so in paint line k
            // spans lineStarts[k] to lineStarts[k + 1].
            int lineIndex = 1;
            int[] lineWidths = new int[this.lineCount];
            this.lineStarts = new int[this.lineCount + 1];
            this.lineStarts[0] = 0;
            this.font.setColors(this.colors);
            for (int i = 0; i != this.charCount; i++) {
                if (this.wrappedChars[i] != '\n')
                    continue;
                this.lineStarts[lineIndex] = i + 1;
                int lineStart = this.lineStarts[lineIndex - 1];
                // These widths leave out the break character itself.
                lineWidths[lineIndex - 1] = this.font.measure(this.wrappedChars, lineStart, i - lineStart);
                lineIndex++;
            }
            this.lineStarts[this.lineCount] = this.charCount;
            int lineStart = this.lineStarts[this.lineCount - 1];
            lineWidths[this.lineCount - 1] = this.font.measure(this.wrappedChars, lineStart, this.charCount - lineStart);
            this.lineOffsets = new int[this.lineCount];
            // Bit 16 centres each line and bit 2 right-aligns it within width; with neither, width
            // shrinks to the widest line. E.g. width 100 and a line of 60 gives offset 20 when
            // centred or 40 when right-aligned.
            if ((this.alignFlags & 16) != 0) {
                for (int i = 0; i != this.lineCount; i++)
                    this.lineOffsets[i] = (this.width - lineWidths[i]) / 2;
            }
            else if ((this.alignFlags & 2) != 0) {
                for (int i = 0; i != this.lineCount; i++)
                    this.lineOffsets[i] = this.width - lineWidths[i];
            }
            else {
                this.width = 0;
                for (int i = 0; i != this.lineCount; i++) {
                    this.lineOffsets[i] = 0;
                    if (lineWidths[i] > this.width)
                        this.width = (short)lineWidths[i];
                }
            }
            // Bit 32 centres the block and bit 8 puts it at the bottom of height; with neither,
            // height becomes the text's own height. The offset is negative when the text is taller
            // than height.
            if ((this.alignFlags & 32) != 0) {
                this.textTop = (this.height - this.lineCount * this.font.lineHeight()) / 2;
            }
            else if ((this.alignFlags & 8) != 0)
                this.textTop = this.height - this.lineCount * this.font.lineHeight();
            else {
                this.textTop = 0;
                this.height = (short)(this.lineCount * this.font.lineHeight());
            }
        }
        else {
            // With no buffer, width is the whole text measured in one run, and height counts each
            // explicit break as an extra line.
            this.width = (short)this.font.measure(this.text, 0, this.text.length);
            int lineCount = 1;
            for (int i = 0; i != this.text.length; i++) {
                if (this.text[i] == '\n')
                    lineCount++;
            }
            this.height = (short)(lineCount * this.font.lineHeight());
        }
        // Any earlier setMaxChars limit is dropped after each full layout.
        this.maxChars = Integer.MAX_VALUE;
    }
}
