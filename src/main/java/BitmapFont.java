/*
 * Loads a bitmap font from a binary resource and draws its glyphs from a single atlas image. The
 * constructor reads, in order, the character range, the glyph character string, the ascent and
 * descent, seven parallel per-glyph byte arrays and the PNG-style atlas bytes. It then builds a
 * lookup table from character code to glyph index. charToIndex is the shared lookup that
 * advanceOf, stringWidth and callers of drawGlyph rely on to get a glyph index.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public BitmapFont(final String resourcePath) throws IOException {
		// The static anchorClass resolves the resource path, and the stream is closed at the end
		// of parsing.
		this(new DataInputStream(anchorClass.getResourceAsStream(resourcePath)), true);
	}

	private BitmapFont(final DataInput in, final boolean close) throws IOException {
		firstChar = in.readUnsignedShort();
		lastChar = in.readUnsignedShort();
		chars = in.readUTF();
		ascent = in.readByte();
		descent = in.readByte();
		// Ascent and descent are signed bytes, so with ascent -9 and descent 3 the line height is
		// 12.
		lineHeight = descent - ascent;
		glyphCount = in.readUnsignedShort();

		glyphX = new byte[glyphCount];
		in.readFully(glyphX);
		glyphY = new byte[glyphCount];
		in.readFully(glyphY);
		glyphWidth = new byte[glyphCount];
		in.readFully(glyphWidth);
		glyphHeight = new byte[glyphCount];
		in.readFully(glyphHeight);
		glyphOffsetX = new byte[glyphCount];
		in.readFully(glyphOffsetX);
		glyphOffsetY = new byte[glyphCount];
		in.readFully(glyphOffsetY);
		advances = new byte[glyphCount];
		in.readFully(advances);

		// The atlas length is an unsigned short, which caps the embedded image at 65535 bytes.
		final byte[] atlasData = new byte[in.readUnsignedShort()];
		in.readFully(atlasData);
		image = Image.createImage(atlasData, 0, atlasData.length);

		if (close && in instanceof DataInputStream) {
			((DataInputStream) in).close();
		}

		// The cache covers at most 128 codes starting at firstChar; other characters fall back to
		// a string search in charToIndex.
		int cacheSize = lastChar - firstChar;
		if (cacheSize > 128) {
			cacheSize = 128;
		}

		charIndex = new int[cacheSize];
		int ch = firstChar;

		for (int i = 0; i < cacheSize; i++) {
			// indexOf stores -1 for codes in the range that have no glyph, and lookups treat that
			// as missing.
			charIndex[i] = chars.indexOf((char) ch++);
		}

		defaultAdvance = minPositive(advances, glyphCount);
	}

	/**
	 * Returns the smallest strictly positive value among the first len entries, or 0x7FFFFFFF when
	 * none is positive.
	 */
	private static int minPositive(final byte[] values, final int len) {
		int min = 0x7FFFFFFF;

		for (int i = 0; i < len; i++) {
			if (values[i] > 0 && values[i] < min) {
				min = values[i];
			}
		}

		return min;
	}

	/**
	 * Returns the glyph index for c, or -1 when chars does not contain it.
	 */
	public final int charToIndex(final char c) {
		final int idx = c - firstChar;
		if (idx >= 0 && idx < charIndex.length) {
			return charIndex[idx];
		}

		return chars.lastIndexOf(c);
	}

	public final int advanceOf(final char c) {
		final int idx = charToIndex(c);
		return idx >= 0 ? advances[idx] : 0;
	}

	/**
	 * Sums advances for len characters from offset; characters without a glyph add nothing.
	 */
	public final int stringWidth(final char[] buf, final int offset, final int len) {
		int width = 0;
		int pos = offset;

		for (int i = 0; i < len; i++) {
			final int idx = charToIndex(buf[pos++]);
			if (idx >= 0) {
				width += advances[idx];
			}
		}

		return width;
	}

	public final void drawGlyph(final Graphics g, final int idx, final int x, final int y) {
		// Atlas coordinates are masked to 0..255, while size and offsets stay signed, so offsets
		// may move the glyph left or up.
		g.drawRegion(image, glyphX[idx] & 0xFF, glyphY[idx] & 0xFF, glyphWidth[idx], glyphHeight[idx], 0, x + glyphOffsetX[idx], y + glyphOffsetY[idx], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Turns anchor flags into a top-left origin: an advance of 7 with HCENTER shifts x by 3 (7 >>
	 * 1), and TOP or BOTTOM subtracts ascent or descent unless BASELINE is set.
	 */
	public final void drawGlyph(final Graphics g, final int idx, int x, int y, final int anchor) {
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= advances[idx] >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= advances[idx];
			}
		}

		if ((anchor & Graphics.BASELINE) == 0) {
			if ((anchor & Graphics.TOP) != 0) {
				y -= ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= descent;
			}
		}

		drawGlyph(g, idx, x, y);
	}

	final int firstChar;
	final int lastChar;
	final String chars;
	final int ascent;
	final int descent;
	final int lineHeight;
	final int glyphCount;
	final byte[] glyphX;
	final byte[] glyphY;
	final byte[] glyphWidth;
	final byte[] glyphHeight;
	final byte[] glyphOffsetX;
	final byte[] glyphOffsetY;
	final byte[] advances;
	final Image image;
	final int defaultAdvance;
	final int[] charIndex;
	private static final Class anchorClass;

	static {
		// Falls back to Object's class when the named class cannot be found, so anchorClass is
		// never null.
		Class cls = null;

		try {
			cls = Class.forName("BitmapFont");
		} catch (final ClassNotFoundException e) {
			cls = new Object().getClass();
		}

		anchorClass = cls;
	}
}
