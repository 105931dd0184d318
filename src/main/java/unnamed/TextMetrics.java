package unnamed;

// 字符测量工具
public abstract class TextMetrics extends NamedEntity {
    protected TextMetrics(String name) {
        super(name);
    }

    public abstract int charWidth(char ch);

    public abstract int lineHeight();

    public abstract int spacing();

    public abstract Object getGlyph(char ch);

    public abstract int ascent();

    public abstract void loadData(byte[] data);

    // 测量多行字符串中最宽一行的宽度
    public final int measure(char[] text, int start, int length) {
        if(text == null) {
            return 0;
        }

        int end = start + length;
        if(end > text.length) {
            end = text.length;
        }

        if(end <= start) {
            return 0;
        }

        int maxLength = 0; // 最大的一行多个字符的总长度
        int lineLength = 0; // 一行多个字符的总长度
        boolean hasVisibleChar = false; // 上一个字符是否为非空格字符
        while(start != end) {
            char ch = text[start];
            if(ch == '\n') { // 换行符
                int trimmed = hasVisibleChar ? lineLength - this.spacing() : lineLength;
                if(trimmed > maxLength) {
                    maxLength = trimmed;
                }

                lineLength = 0;
                hasVisibleChar = false;
            }
            else if(ch == ' ') { // 空格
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

        char[] chars = new char[Math.min(start + length, text.length())];
        text.getChars(0, chars.length, chars, 0);
        return this.measure(chars, start, length);
    }
}
