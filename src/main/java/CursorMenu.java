/*
 * A grid menu with one glyph per cell and a cursor glyph drawn over the selected cell. Cell values
 * decide where the cursor may land (negative values are skipped) and what getSelected returns.
 * Glyphs only decide what is drawn. The cursor moves only in refresh, so call refresh after
 * select; handleInput calls it itself.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A grid of one glyph a cell with a cursor; each cell holds a value, and -1 marks a cell that
 * the cursor skips.
 */
public final class CursorMenu extends ListMenu2
{
	private final int columns;
	private final int rows;
	private final int cursorGlyph;
	private final int[] cellGlyphs;
	private final int[] cellValues;
	private int cell = 0;
	private int cursorX;
	private int cursorY;
	private Renderable selectedPainter = null;

	private CursorMenu(BitmapFont font, int columns, int rows, int cursorGlyph, int width, int height)
	{
		super(font, columns * rows, rows, width, height, false);
		this.columns = columns;
		this.rows = rows;
		this.cursorGlyph = cursorGlyph;
		cellGlyphs = new int[columns * rows];
		cellValues = new int[columns * rows];
	}

	public static CursorMenu create(BitmapFont font, int columns, int rows, char cursorGlyph, int width, int height)
	{
		return new CursorMenu(font, columns, rows, font.charToIndex(cursorGlyph), width, height);
	}

	public final void setPainters(Renderable selected, Renderable arrows)
	{
		selectedPainter = selected;
		// The arrows painter goes into the inherited scrollAnimation, and paint uses it to draw
		// the cursor glyph.
		scrollAnimation = arrows;
	}

	/** One glyph a cell, in reading order; each cell's value becomes its index. */
	public final void setLabels(char[] text)
	{
		// text must hold at least capacity characters. Each cell gets its index as its value until
		// mapIndex changes it.
		for (int i = 0; i < capacity; i++) {
			setCell(i, text[i], i);
		}
	}

	public final void setCell(int cell, char glyph, int value)
	{
		cellGlyphs[cell] = font.charToIndex(glyph);
		cellValues[cell] = value;
	}

	public final CursorMenu mapIndex(int cell, int value)
	{
		cellValues[cell] = value;
		return this;
	}

	public final CursorMenu select(int value)
	{
		// Scans downward so the lowest cell with the value wins. With no match, the selection
		// stays as it was.
		for (int i = capacity - 1; i >= 0; i--) {
			if (cellValues[i] == value) {
				cell = i;
			}
		}
		return this;
	}

	public final int getSelected()
	{
		return cellValues[cell];
	}

	/** Places the cursor over the selected cell. */
	public final void refresh()
	{
		cursorX = cellX(cell);
		cursorY = cellY(cell);
	}

	private int cellX(int i)
	{
		int cellWidth = itemWidth / columns;
		// Gives the column centre: with itemWidth 90 and 3 columns a cell is 30 wide, so cell 4
		// (column 1) gives leftX + 45.
		return leftX + i % columns * cellWidth + cellWidth / 2;
	}

	private int cellY(int i)
	{
		int cellHeight = itemHeight / rows;
		return topY + i / columns * cellHeight + (cellHeight - font.lineHeight) / 2 - font.ascent;
	}

	protected final boolean handleInput(boolean up, boolean down, boolean left, boolean right)
	{
		int dx = (right ? 1 : 0) - (left ? 1 : 0);
		int dy = (down ? 1 : 0) - (up ? 1 : 0);
		int column = cell % columns;
		int row = cell / columns;
		// Steps at most columns * rows times, wrapping at every edge, until it finds a cell whose
		// value is 0 or more. Right from a row's last column lands on its column 0. With no such
		// cell it returns false and the cursor stays.
		for (int i = columns * rows; i > 0; i--) {
			column = (column + dx + columns) % columns;
			row = (row + dy + rows) % rows;
			if (cellValues[row * columns + column] >= 0) {
				cell = row * columns + column;
				refresh();
				return true;
			}
		}
		return false;
	}

	public final void updateSub()
	{
		super.updateSub();
		if (selectedPainter != null) {
			selectedPainter.tick();
		}
	}

	public final void paint(Graphics g, int ox, int oy)
	{
		super.paint(g, ox, oy);
		for (int i = 0; i < capacity; i++) {
			if (cellGlyphs[i] >= 0) {
				if (i == cell && selectedPainter != null) {
					selectedPainter.draw(font, g, cellGlyphs[i], ox + cellX(i), oy + cellY(i), Graphics.BASELINE | Graphics.HCENTER);
				} else {
					font.drawGlyph(g, cellGlyphs[i], ox + cellX(i), oy + cellY(i), Graphics.BASELINE | Graphics.HCENTER);
				}
			}
		}
		if (scrollAnimation != null) {
			scrollAnimation.draw(font, g, cursorGlyph, ox + cursorX, oy + cursorY, Graphics.BASELINE | Graphics.HCENTER);
		} else {
			font.drawGlyph(g, cursorGlyph, ox + cursorX, oy + cursorY, Graphics.BASELINE | Graphics.HCENTER);
		}
	}
}
