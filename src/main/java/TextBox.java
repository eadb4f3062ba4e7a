/*
 * Scrollable block of text rows, each a range of a char array with an optional animation, viewed
 * through reused text blocks from scroll onward. append word-wraps text into rows, and handleInput
 * moves the window one row at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBox extends ListMenu2
{
	private final TextBlock[] items;
	private final char[][] texts;
	private final int[] textOffsets;
	private final int[] textLengths;
	private final Renderable[] animations;

	public TextBox(BitmapFont font, int rows, int width, int height, boolean wrap)
	{
		super(font, rows, width, height, wrap);
		items = TextBlock.createArray(font, width, visibleCount);
		texts = new char[rows][];
		textOffsets = new int[rows];
		textLengths = new int[rows];
		animations = new Renderable[rows];
	}

	public final void reset()
	{
		for (int i = 0; i < size; i++) {
			texts[i] = null;
			animations[i] = null;
		}
		super.reset();
	}

	public final int addText(char[] text)
	{
		return addTextRange(text, 0, text.length);
	}

	/**
	 * Returns the new row's index, or -1 when the box is full.
	 */
	public final int addTextRange(char[] text, int offset, int length)
	{
		if (size < capacity) {
			texts[size] = text;
			textOffsets[size] = offset;
			textLengths[size] = length;
			return ++size - 1;
		}
		return -1;
	}

	public final void setAnimation(int i, Renderable ani)
	{
		animations[i] = ani;
	}

	public final void append(char[] text)
	{
		wrapRange(text, 0, text.length);
	}

	/**
	 * Rows break at spaces, zero-width spaces and newlines once a word would reach itemWidth.
	 * Counting one unit per character with itemWidth 6, "ab cd ef" yields the rows "ab cd" and
	 * "ef".
	 */
	private void wrapRange(char[] text, int offset, int length)
	{
		char c;
		int row = 0; // offset of the new item
		int i = offset;
		int left = length;
		int prevEnd = 0; // offset at the end of the previous word
		int itemEnd; // offset at the end of the current item

		while (i < left) {
			itemEnd = i;
			while (itemEnd < left && (c = text[itemEnd]) != ' ' && c != '\u200B' && c != '\n') {
				itemEnd++;
			}

			// check if we've exceeded the row's width...
			if (super.font.stringWidth(text, row, itemEnd - row) >= itemWidth) {
				addTextRange(text, row, prevEnd - row);
				row = i;
			}

			// check for manual row breaks...
			if (itemEnd < left && text[itemEnd] == '\n') {
				addTextRange(text, row, itemEnd - row);
				row = itemEnd + 1;
			}

			if (itemEnd == left && itemEnd - row > 0) {
				addTextRange(text, row, itemEnd - row);
			}

			i = itemEnd + 1;
			prevEnd = itemEnd;
		}
	}

	/**
	 * Blocks past the last row are cleared, and each shown block takes its row's animation.
	 */
	protected final void updateFlags()
	{
		super.updateFlags();

		for (int i = 0, j = scroll; i < visibleCount; i++, j++) {
			if (j < size) {
				items[i].layout(texts[j], textOffsets[j], textLengths[j]);
				items[i].setPainter(animations[j]).align(x, baseline + i * font.lineHeight, anchor | Graphics.BASELINE);
			} else {
				items[i].clear();
			}
		}
	}

	/**
	 * With wrap, scrolling wraps between row 0 and size - 1; without it, 10 rows with 4 visible
	 * stop scrolling down at 6. The result reports a key press even if scroll did not move.
	 */
	protected final boolean handleInput(boolean prev, boolean next, boolean selectUp, boolean selectDown)
	{
		if (prev && (scroll > 0 || wrap)) {
			scroll--;
			if (scroll < 0) {
				scroll = size - 1;
			}
		}
		if (next && (scroll + visibleCount < size || wrap)) {
			scroll++;
			if (scroll >= size) {
				scroll = 0;
			}
		}

		updateFlags();
		return prev || next;
	}

	public final void paint(Graphics g, int ox, int oy)
	{
		super.paint(g, ox, oy);

		for (int i = (size < visibleCount ? size : visibleCount) - 1; i >= 0; i--) {
			items[i].paint(g, ox, oy);
		}
	}
}
