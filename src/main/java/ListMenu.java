import javax.microedition.lcdui.Graphics;

public final class ListMenu extends ListMenu2
{
	private final TextBlock[] items;
	private final char[][] texts;
	private final int[] textOffsets;
	private final int[] textLengths;
	private final int[] itemValues;
	private int selected2;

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
		setArrowGlyphs('\u2191', '\u2193', '\u21A0', '\u219E'); // TODO magic numbers!
	}

	public final void init()
	{
		selected2 = 0;
		for (int i = 0; i < visibleCount; i++) {
			items[i].setPainter((Renderable) null);
		}
		items[0].setPainter(selectedAnimation);

		scroll = 0;
		updateFlags();
	}

	public final ListMenu addItem(char[] text)
	{
		return addItem(text, 0, text.length, selected);
	}

	public final ListMenu setItem(char[] text, int value)
	{
		return addItem(text, 0, text.length, value);
	}

	private ListMenu addItem(char[] text, int offset, int length, int value)
	{
		if (selected < count) {
			texts[selected] = text;
			textOffsets[selected] = offset;
			textLengths[selected] = length;
			itemValues[selected] = value;
			selected++;
		}
		return this;
	}

	public final int getSelected()
	{
		return itemValues[selected2];
	}

	public final void select(int value)
	{
		items[selected2 - scroll].setPainter((Renderable) null);
		for (int i = 0; i < selected; i++) {
			if (itemValues[i] == value) {
				selected2 = i;
			}
		}
		scroll = 0;
		while (selected2 > scroll && scroll + visibleCount < selected) {
			scroll++;
		}
		updateFlags();
		items[selected2 - scroll].setPainter(selectedAnimation);
	}

	private void setArrowGlyphs(char prevChar, char nextChar, char leftChar, char rightChar)
	{
		upArrow = font.charToIndex(prevChar);
		downArrow = font.charToIndex(nextChar);
		leftArrowGlyph = font.charToIndex(leftChar);
		rightArrowGlyph = font.charToIndex(rightChar);
	}

	public final void setEffects(Renderable _selectedAnimation, Renderable _arrowAnimation, Renderable _listener)
	{
		selectedAnimation = _selectedAnimation;
		arrowAnimation = _arrowAnimation;
		listener = _listener;
	}

	protected final void updateFlags()
	{
		super.updateFlags();

		for (int i = 0, j = scroll; i < visibleCount; i++, j++) {
			items[i].layout(texts[j], textOffsets[j], textLengths[j]);
			items[i].align(x, cursor + i * font.spacing, delay | 64); // TODO magic number
		}

		int selectedItem = selected2 - scroll;
		arrowLeftX = 0;
		arrowRightX = items[selectedItem].width;
		if ((delay & 4) == 0) {
			if ((delay & 1) != 0) {
				arrowRightX /= 2;
				arrowLeftX = -arrowRightX;
			} else if ((delay & 8) != 0) {
				arrowLeftX = -arrowRightX;
				arrowRightX = 0;
			}
		}
		// keep the arrows 4 pixels away from the item text
		arrowLeftX += x - 4;
		arrowRightX += x + 4;
		arrowY = cursor + selectedItem * font.spacing;
	}

	protected final boolean handleInput(boolean prev, boolean next, boolean selectUp, boolean selectDown)
	{
		if (!prev && !next) {
			return false;
		}
		items[selected2 - scroll].setPainter((Renderable) null);
		selected2 = navigate(prev, next, selected2);
		updateFlags();
		items[selected2 - scroll].setPainter(selectedAnimation);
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

		for (int i = (selected < visibleCount ? selected : visibleCount) - 1; i >= 0; i--) {
			items[i].paint(g, ox, oy);
		}
		if (arrowAnimation != null) {
			arrowAnimation.draw(font, g, leftArrowGlyph, ox + arrowLeftX, oy + arrowY, 72); // TODO magic numbers
			arrowAnimation.draw(font, g, rightArrowGlyph, ox + arrowRightX, oy + arrowY, 68);
		} else {
			font.drawString(g, leftArrowGlyph, ox + arrowLeftX, oy + arrowY, 72);
			font.drawString(g, rightArrowGlyph, ox + arrowRightX, oy + arrowY, 68);
		}
	}
}
