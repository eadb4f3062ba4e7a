/*
 * Selectable list of text items, each carrying an int value, shown through a fixed set of reused
 * text blocks covering the rows from scroll onward. The selected row's block paints with
 * selectedAnimation, and arrow glyphs are drawn on either side of it. updateFlags re-lays the
 * window and arrow positions after every selection or scroll change, and setEffects must come
 * before init for the first row to get the selection effect.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends ListMenu2
{
	private final TextBlock[] items;
	private final char[][] texts;
	private final int[] textOffsets;
	private final int[] textLengths;
	private final int[] itemValues;
	private int selected;

	private int arrowLeftX;
	private int arrowRightX;
	private int arrowY;
	private int leftArrowGlyph;
	private int rightArrowGlyph;
	private Renderable selectedAnimation = null;
	private Renderable arrowAnimation = null;

	public ListMenu(BitmapFont font, int rows, int width, int height, boolean wrap)
	{
		super(font, rows, width, height, wrap);
		items = TextBlock.createArray(font, width, visibleCount);
		texts = new char[rows][];
		textOffsets = new int[rows];
		textLengths = new int[rows];
		itemValues = new int[rows];
		setArrowGlyphs('\u2191', '\u2193', '\u21A0', '\u219E');
	}

	public final void init()
	{
		selected = 0;
		for (int i = 0; i < visibleCount; i++) {
			items[i].setPainter(null);
		}
		items[0].setPainter(selectedAnimation);

		scroll = 0;
		updateFlags();
	}

	/**
	 * The item's value is its index in the list.
	 */
	public final ListMenu addItem(char[] text)
	{
		return addItem(text, 0, text.length, size);
	}

	/**
	 * Appends another item with an explicit value rather than replacing one.
	 */
	public final ListMenu setItem(char[] text, int value)
	{
		return addItem(text, 0, text.length, value);
	}

	private ListMenu addItem(char[] text, int offset, int length, int value)
	{
		// Items past capacity are dropped silently.
		if (size < capacity) {
			texts[size] = text;
			textOffsets[size] = offset;
			textLengths[size] = length;
			itemValues[size] = value;
			size++;
		}
		return this;
	}

	public final int getSelected()
	{
		return itemValues[selected];
	}

	/**
	 * The last item with a matching value wins, and an unknown value keeps the current selection.
	 * Scrolling then stops at the selected row or at the end: with 10 items, 4 visible and item 8
	 * selected, scroll ends at 6.
	 */
	public final void select(int value)
	{
		// The painter is cleared before selected changes, since its block index depends on both
		// selected and scroll.
		items[selected - scroll].setPainter(null);
		for (int i = 0; i < size; i++) {
			if (itemValues[i] == value) {
				selected = i;
			}
		}
		scroll = 0;
		while (selected > scroll && scroll + visibleCount < size) {
			scroll++;
		}
		updateFlags();
		items[selected - scroll].setPainter(selectedAnimation);
	}

	private void setArrowGlyphs(char prevChar, char nextChar, char leftChar, char rightChar)
	{
		upArrow = font.charToIndex(prevChar);
		downArrow = font.charToIndex(nextChar);
		leftArrowGlyph = font.charToIndex(leftChar);
		rightArrowGlyph = font.charToIndex(rightChar);
	}

	public final void setEffects(Renderable selectedAnimation, Renderable arrowAnimation, Renderable scrollAnimation)
	{
		this.selectedAnimation = selectedAnimation;
		this.arrowAnimation = arrowAnimation;
		this.scrollAnimation = scrollAnimation;
	}

	protected final void updateFlags()
	{
		super.updateFlags();

		for (int i = 0, j = scroll; i < visibleCount; i++, j++) {
			items[i].layout(texts[j], textOffsets[j], textLengths[j]);
			items[i].align(x, baseline + i * font.lineHeight, anchor | Graphics.BASELINE);
		}

		// Arrow offsets follow the anchor: for an item 40 wide centred at x 60 the arrows end up
		// at 36 and 84.
		int selectedItem = selected - scroll;
		arrowLeftX = 0;
		arrowRightX = items[selectedItem].width;
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				arrowRightX /= 2;
				arrowLeftX = -arrowRightX;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				arrowLeftX = -arrowRightX;
				arrowRightX = 0;
			}
		}
		// keep the arrows 4 pixels away from the item text
		arrowLeftX += x - 4;
		arrowRightX += x + 4;
		arrowY = baseline + selectedItem * font.lineHeight;
	}

	/**
	 * Only prev and next move the selection; navigate picks the new index.
	 */
	protected final boolean handleInput(boolean prev, boolean next, boolean selectUp, boolean selectDown)
	{
		if (!prev && !next) {
			return false;
		}
		items[selected - scroll].setPainter(null);
		selected = navigate(prev, next, selected);
		updateFlags();
		items[selected - scroll].setPainter(selectedAnimation);
		return true;
	}

	public final void updateSub()
	{
		super.updateSub();
		if (selectedAnimation != null) {
			selectedAnimation.tick();
		}
		if (arrowAnimation != null) {
			arrowAnimation.tick();
		}
	}

	public final void paint(Graphics g, int ox, int oy)
	{
		super.paint(g, ox, oy);

		// Paints at most size blocks, so a short list leaves its spare blocks unpainted.
		for (int i = (size < visibleCount ? size : visibleCount) - 1; i >= 0; i--) {
			items[i].paint(g, ox, oy);
		}
		if (arrowAnimation != null) {
			arrowAnimation.draw(font, g, leftArrowGlyph, ox + arrowLeftX, oy + arrowY, Graphics.BASELINE | Graphics.RIGHT);
			arrowAnimation.draw(font, g, rightArrowGlyph, ox + arrowRightX, oy + arrowY, Graphics.BASELINE | Graphics.LEFT);
		} else {
			font.drawGlyph(g, leftArrowGlyph, ox + arrowLeftX, oy + arrowY, Graphics.BASELINE | Graphics.RIGHT);
			font.drawGlyph(g, rightArrowGlyph, ox + arrowRightX, oy + arrowY, Graphics.BASELINE | Graphics.LEFT);
		}
	}
}
