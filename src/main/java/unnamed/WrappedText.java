package unnamed;

/**
 * Text node. With wrapping or any alignment flag, the text is copied into a line buffer with
 * per-line offsets.
 */
public final class WrappedText extends Node {
    private TextMetrics font;
    private char[] text;
    private char[] wrappedChars;
    private int[] lineStarts;
    private int[] lineOffsets;
    private byte[] fontData;
    private int charCount;
    private int lineCount;
    private int textTop;
    private int maxChars;
    private short width;
    private short height;
    private boolean wrapEnabled;
    private byte alignFlags;

    public final void configure(TextMetrics font, String text, byte[] fontData, int alignFlags, short width, short height, boolean wrapEnabled) {
        // 58 is 32|16|8|2, so any alignment flag forces the line buffer.
        boolean needsWrap = wrapEnabled || (alignFlags & 58) != 0;
        String value = text;
        this.setChars(value == null ? null : value.toCharArray(), needsWrap);
        this.applyLayout(font, fontData, alignFlags, width, height, wrapEnabled, needsWrap);
    }

    public final void setText(String text) {
        this.configure(this.font, text, this.fontData, this.alignFlags, this.width, this.height, this.wrapEnabled);
    }

    /**
     * Uses the stored width and height, which an earlier left- or top-aligned layout already
     * replaced with the measured size.
     */
    public final void relayout(byte[] fontData) {
        TextMetrics font = this.font;
        char[] text = this.text;
        byte alignFlags = this.alignFlags;
        short width = this.width;
        short height = this.height;
        boolean wrapEnabled = this.wrapEnabled;
        short calcHeight = height;
        short calcWidth = width;
        byte calcAlign = alignFlags;
        byte[] calcFont = fontData;
        char[] calcText = text;
        TextMetrics calcTextMetrics = font;
        WrappedText calcThis = this;
        boolean alignFlag = wrapEnabled || (calcAlign & 58) != 0;
        calcThis.setChars(calcText, alignFlag);
        calcThis.applyLayout(calcTextMetrics, calcFont, calcAlign, calcWidth, calcHeight, wrapEnabled, alignFlag);
    }

    public final void setMaxChars(int chars) {
        this.maxChars = chars;
    }

    private void setChars(char[] text, boolean wrapEnabled) {
        this.text = text;
        if (wrapEnabled && text != null) {
            // The buffer is sized to the input: layout only drops separators or turns them into
            // newlines, so the output never grows.
            this.wrappedChars = new char[text.length];
        } else {
            this.wrappedChars = null;
        }
    }

    public final void paint(GameHost slot) {
        if (this.text == null) {
            return;
        }
        TextRenderer canvas = slot.getImageLoader();
        Point position = slot.getPosition();
        this.font.loadData(this.fontData);
        if (this.wrappedChars == null) {
            canvas.drawText(this.text, this.font, 0, this.text.length, position.x, position.y);
            return;
        }
        // maxChars cuts the drawing short. Each line's newline counts toward it.
        int remaining = Math.min(this.wrappedChars.length, this.maxChars);
        int row = 0;
        short y = (short)(position.y + this.textTop);
        while (remaining > 0) {
            // lineStarts holds lineCount+1 entries, so row+1 stays in range.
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

    private void applyLayout(TextMetrics font, byte[] fontData, int alignFlags, int width, int height, boolean wrapEnabled, boolean hasWrapBuffer) {
        this.font = font;
        this.fontData = fontData;
        this.alignFlags = (byte)alignFlags;
        this.width = (short)width;
        this.height = (short)height;
        this.wrapEnabled = wrapEnabled;
        // Without a font or a text, the parameters are stored but no layout is done and maxChars
        // keeps its value.
        if (this.font == null || this.text == null) {
            return;
        }
        if (hasWrapBuffer) {
            WrappedText thisRef = this;
            if (!this.wrapEnabled) {
                thisRef.lineCount = 1;
                for (int i = 0; i != thisRef.text.length; i++) {
                    if (thisRef.text[i] == '\n')
                        thisRef.lineCount++;
                }
                thisRef.charCount = thisRef.text.length;
                System.arraycopy(thisRef.text, 0, thisRef.wrappedChars, 0, thisRef.text.length);
            }
            else {
                int lineStart = 0;
                int lineEnd = 0;
                int remainingSpace = thisRef.width;
                int afterNewline = 0;
                int pendingSpace = 0;
                char ch = 0;
                thisRef.charCount = 0;
                thisRef.lineCount = 1;
                thisRef.font.loadData(thisRef.fontData);
                while (lineStart != thisRef.text.length) {
                    // lineEnd stops just past the next space or newline.
                    while (lineEnd != thisRef.text.length && (ch = thisRef.text[lineEnd++]) != ' ' && ch != '\n')
                        ;
                    // a word after an explicit line break always starts a new line
                    if (afterNewline != 0)
                        remainingSpace = -1;
                    afterNewline = ch == '\n' ? 1 : 0;
                    // wordEnd leaves out the separator unless the text ended without one.
                    int wordEnd = lineEnd == thisRef.text.length ? lineEnd : lineEnd - 1;
                    int wordWidth = thisRef.font.measure(thisRef.text, lineStart, wordEnd - lineStart);
                    if (remainingSpace < wordWidth) {
                        // Drop the space written after the previous word.
                        if (pendingSpace != 0)
                            thisRef.charCount--;
                        // If remainingSpace equals width the line is still empty, so no break is
                        // inserted before the word.
                        if (remainingSpace < thisRef.width) {
                            thisRef.wrappedChars[thisRef.charCount++] = '\n';
                            thisRef.lineCount++;
                        }
                        for (int i = lineStart; i != wordEnd; i++)
                            thisRef.wrappedChars[thisRef.charCount++] = thisRef.text[i];
                        // A word wider than the line sits alone on it, and a break is forced after
                        // it. That break takes the separator's place, so an explicit newline there
                        // adds no second one.
                        if (thisRef.width >= wordWidth) {
                            remainingSpace = thisRef.width - wordWidth;
                            pendingSpace = wordEnd != thisRef.text.length ? 1 : 0;
                        }
                        else if (lineEnd != thisRef.text.length) {
                            thisRef.wrappedChars[thisRef.charCount++] = '\n';
                            remainingSpace = thisRef.width;
                            pendingSpace = 0;
                            afterNewline = 0;
                            thisRef.lineCount++;
                        }
                    }
                    else {
                        for (int i = lineStart; i != wordEnd; i++)
                            thisRef.wrappedChars[thisRef.charCount++] = thisRef.text[i];
                        remainingSpace -= wordWidth;
                        pendingSpace = wordEnd != thisRef.text.length ? 1 : 0;
                    }
                    if (pendingSpace != 0) {
                        thisRef.wrappedChars[thisRef.charCount++] = ' ';
                        // This can go negative, which forces a break before the next word.
                        remainingSpace -= thisRef.font.charWidth(' ');
                    }
                    lineStart = lineEnd;
                }
            }
            int lineIndex = 1;
            int[] lineWidths = new int[thisRef.lineCount];
            thisRef.lineStarts = new int[thisRef.lineCount + 1];
            thisRef.lineStarts[0] = 0;
            thisRef.font.loadData(thisRef.fontData);
            for (int i = 0; i != thisRef.charCount; i++) {
                if (thisRef.wrappedChars[i] != '\n')
                    continue;
                thisRef.lineStarts[lineIndex] = i + 1;
                int lineStart = thisRef.lineStarts[lineIndex - 1];
                lineWidths[lineIndex - 1] = thisRef.font.measure(thisRef.wrappedChars, lineStart, i - lineStart);
                lineIndex++;
            }
            thisRef.lineStarts[thisRef.lineCount] = thisRef.charCount;
            int lineStart = thisRef.lineStarts[thisRef.lineCount - 1];
            lineWidths[thisRef.lineCount - 1] = thisRef.font.measure(thisRef.wrappedChars, lineStart, thisRef.charCount - lineStart);
            thisRef.lineOffsets = new int[thisRef.lineCount];
            // 16 centers and 2 right-aligns: a 60-wide line in a width of 100 gets offset 20 or
            // 40. Otherwise width shrinks to the widest line.
            if ((thisRef.alignFlags & 16) != 0) {
                for (int i = 0; i != thisRef.lineCount; i++)
                    thisRef.lineOffsets[i] = (thisRef.width - lineWidths[i]) / 2;
            }
            else if ((thisRef.alignFlags & 2) != 0) {
                for (int i = 0; i != thisRef.lineCount; i++)
                    thisRef.lineOffsets[i] = thisRef.width - lineWidths[i];
            }
            else {
                thisRef.width = 0;
                for (int i = 0; i != thisRef.lineCount; i++) {
                    thisRef.lineOffsets[i] = 0;
                    if (lineWidths[i] > thisRef.width)
                        thisRef.width = (short)lineWidths[i];
                }
            }
            // 32 centers vertically: 3 lines of 12 in a height of 60 give top 12. 8 aligns to the
            // bottom. Otherwise height shrinks to fit.
            if ((thisRef.alignFlags & 32) != 0) {
                thisRef.textTop = (thisRef.height - thisRef.lineCount * thisRef.font.lineHeight()) / 2;
            }
            else if ((thisRef.alignFlags & 8) != 0)
                thisRef.textTop = thisRef.height - thisRef.lineCount * thisRef.font.lineHeight();
            else {
                thisRef.textTop = 0;
                thisRef.height = (short)(thisRef.lineCount * thisRef.font.lineHeight());
            }
        }
        else {
            // Without a buffer, width is one measure of the whole text and height counts its
            // newlines.
            this.width = (short)this.font.measure(this.text, 0, this.text.length);
            int lineCount = 1;
            for (int i = 0; i != this.text.length; i++) {
                if (this.text[i] == '\n')
                    lineCount++;
            }
            this.height = (short)(lineCount * this.font.lineHeight());
        }
        // Every layout shows the full text again, so call setMaxChars afterwards.
        this.maxChars = Integer.MAX_VALUE;
    }
}
