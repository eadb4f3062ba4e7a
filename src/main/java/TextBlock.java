import javax.microedition.lcdui.Graphics;

/** One row of glyphs of one BitmapFont, drawn plainly or through an effect. */
public final class TextBlock extends Primitive
{
	private final BitmapFont font;
	private final int[] glyphs;
	private int length = 0;
	private Renderable painter = null;

	public TextBlock(BitmapFont font, int capacity)
	{
		this.font = font;
		glyphs = new int[capacity];
		height = font.lineHeight;
		baseline = -font.ascent;
	}

	/** A block that holds as many glyphs as the narrowest fill the width. */
	public static TextBlock create(BitmapFont font, int width)
	{
		return new TextBlock(font, width / font.defaultAdvance + 1);
	}

	public static TextBlock[] createArray(BitmapFont font, int width, int n)
	{
		TextBlock[] blocks = new TextBlock[n];
		for (int i = 0; i < n; i++) {
			blocks[i] = create(font, width);
		}
		return blocks;
	}

	public final TextBlock setChar(char c)
	{
		length = 0;
		width = 0;
		put(c);
		return this;
	}

	public final TextBlock setText(char[] text)
	{
		layout(text, 0, text.length);
		return this;
	}

	public final TextBlock setTextRange(char[] text, int offset, int count)
	{
		layout(text, offset, count);
		return this;
	}

	/** Takes the glyphs of text[offset .. offset + count); a null text empties the row. */
	public final void layout(char[] text, int offset, int count)
	{
		length = 0;
		width = 0;
		for (int i = 0; text != null && i < count; i++) {
			put(text[offset + i]);
		}
	}

	private void put(char c)
	{
		int idx = font.charToIndex(c);
		if (idx >= 0 && length < glyphs.length) {
			glyphs[length++] = idx;
			width += font.advances[idx];
		}
	}

	public final TextBlock setPainter(Renderable painter)
	{
		this.painter = painter;
		return this;
	}

	public final void clear()
	{
		length = 0;
		width = 0;
	}

	public final void paint(Graphics g, int x, int y)
	{
		x += posX;
		y += posY + baseline;
		for (int i = 0; i < length; i++) {
			int idx = glyphs[i];
			if (painter != null) {
				painter.draw(font, g, idx, x, y);
			} else {
				font.drawGlyph(g, idx, x, y);
			}
			x += font.advances[idx];
		}
	}
}
