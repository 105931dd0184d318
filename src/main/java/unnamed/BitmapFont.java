package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font whose glyphs are drawn at run time from the MIDP system font. The font file holds five
 * bytes: face, style and size (the Font constants), the spacing, and 1 for a one-pixel outline
 * around each glyph. As in a bitmap font, a glyph is as wide as the columns it draws and its
 * outline; one that draws nothing, as a space, leaves the system font's advance between the
 * glyphs beside it, their outlines included. setColors picks the colours that packInts packed.
 */
public final class BitmapFont extends TextMetrics {
	private final Font font;
	private final int spacing;
	private final int border;
	private final int cellWidth;
	private final int cellHeight;
	private final Hashtable masks = new Hashtable();
	private final int[] glyph;
	private final int[] bodyColors;
	private final int[] outlineColors;
	private byte[] colors;

	public BitmapFont(InputStream in, String name) throws IOException {
		super(name);
		DataInputStream data = new DataInputStream(in);
		font = Font.getFont(data.readByte(), data.readByte(), data.readByte());
		spacing = data.readByte();
		border = data.readByte();
		data.close();
		cellWidth = 2 * (font.charWidth('W') + border);
		cellHeight = font.getHeight() + 2 * border;
		glyph = new int[cellWidth * cellHeight];
		bodyColors = new int[cellHeight];
		outlineColors = new int[cellHeight];
		setColors(null);
	}

	/**
	 * The colour block of setColors: the mode, then each colour. Two colours are the body's,
	 * top to bottom; four are the outline's and then the body's; none keeps the defaults.
	 */
	public static byte[] packInts(int[] argb, byte mode) {
		byte[] block = new byte[1 + 4 * argb.length];
		block[0] = mode;
		for (int i = 0; i != argb.length; i++) {
			for (int b = 0; b != 4; b++) {
				block[1 + 4 * i + b] = (byte) (argb[i] >> (24 - 8 * b));
			}
		}
		return block;
	}

	public final byte getType() {
		return 3;
	}

	public final int charWidth(char ch) {
		return mask(ch)[glyph.length];
	}

	public final int lineHeight() {
		return cellHeight;
	}

	public final int spacing() {
		return spacing;
	}

	/** The high 16 bits are the scan length of the glyph array, the low ones the baseline. */
	public final int ascent() {
		return cellWidth << 16 | font.getBaselinePosition() + border;
	}

	public final void setColors(byte[] data) {
		if (data == colors && data != null) {
			return;
		}
		colors = data;
		int n = data == null ? 0 : (data.length - 1) / 4;
		int[] argb = new int[n];
		for (int i = 0; i != n; i++) {
			for (int b = 1; b != 5; b++) {
				argb[i] = argb[i] << 8 | data[4 * i + b] & 0xFF;
			}
		}
		if (n >= 4) {
			gradient(outlineColors, argb[0], argb[1]);
			gradient(bodyColors, argb[2], argb[3]);
		} else {
			gradient(outlineColors, 0xFF000000, 0xFF000000);
			if (n == 0) {
				gradient(bodyColors, 0xFFFFFFFF, 0xFFFFFFFF);
			} else {
				gradient(bodyColors, argb[0], argb[n - 1]);
			}
		}
	}

	private static void gradient(int[] rows, int top, int bottom) {
		for (int y = 0; y != rows.length; y++) {
			int color = 0;
			for (int shift = 24; shift >= 0; shift -= 8) {
				int from = top >>> shift & 0xFF;
				int to = bottom >>> shift & 0xFF;
				color |= from + (to - from) * y / Math.max(1, rows.length - 1) << shift;
			}
			rows[y] = color;
		}
	}

	/** An ARGB cell of lineHeight rows, cellWidth wide, in the current colours. */
	public final Object getGlyph(char ch) {
		byte[] mask = mask(ch);
		for (int i = 0; i != glyph.length; i++) {
			int row = i / cellWidth;
			glyph[i] = mask[i] == 0 ? 0 : mask[i] == 1 ? outlineColors[row] : bodyColors[row];
		}
		return glyph;
	}

	private byte[] mask(char ch) {
		Character key = new Character(ch);
		byte[] mask = (byte[]) masks.get(key);
		if (mask == null) {
			masks.put(key, mask = drawMask(ch));
		}
		return mask;
	}

	/**
	 * 2 where the system font draws the glyph, 1 on its outline, 0 elsewhere, moved so that the
	 * glyph starts right after the outline's column; the last byte is the glyph's width.
	 */
	private byte[] drawMask(char ch) {
		Image image = Image.createImage(cellWidth, cellHeight);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, cellWidth, cellHeight);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawChar(ch, border, border, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[cellWidth * cellHeight];
		image.getRGB(rgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
		int first = cellWidth;
		int last = -1;
		for (int i = 0; i != rgb.length; i++) {
			if ((rgb[i] & 0xFF) >= 0x80) {
				first = Math.min(first, i % cellWidth);
				last = Math.max(last, i % cellWidth);
			}
		}
		int shift = last < 0 ? 0 : first - border;
		byte[] mask = new byte[rgb.length + 1];
		mask[rgb.length] = (byte) Math.min(cellWidth, last < 0 ? font.charWidth(ch) - 2 * border : last - first + 1 + 2 * border);
		for (int i = 0; i != rgb.length; i++) {
			int x = i % cellWidth + shift;
			if (x >= 0 && x < cellWidth && (rgb[i + shift] & 0xFF) >= 0x80) {
				mask[i] = 2;
			}
		}
		for (int i = 0; border != 0 && i != rgb.length; i++) {
			int x = i % cellWidth;
			int y = i / cellWidth;
			for (int dy = -1; mask[i] == 0 && dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					if (x + dx >= 0 && x + dx < cellWidth && y + dy >= 0 && y + dy < cellHeight
							&& mask[i + dy * cellWidth + dx] == 2) {
						mask[i] = 1;
						break;
					}
				}
			}
		}
		return mask;
	}
}
