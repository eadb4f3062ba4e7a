/*
 * A base for scrolling lists drawn with a bitmap font. It keeps a window of visibleCount rows over
 * size items and places itself from a Graphics anchor. It paints up and down arrows, optionally
 * through a Renderable animation, whenever items lie above or below the window. Subclasses
 * implement handleInput, and navigate moves a selection index while scrolling to keep it in view.
 * handleInputDelayed throttles held keys before handleInput runs.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ListMenu2 implements Label {

	protected final BitmapFont font;
	protected final int itemWidth;
	protected final int itemHeight;
	protected final int capacity;
	protected final int visibleCount;
	protected int size;
	protected final boolean wrap;
	protected int scroll = 0;
	protected boolean canScrollUp = false;
	protected boolean canScrollDown = false;
	protected int x = 0;
	protected int leftX = 0;
	protected int baseline = 0;
	protected int anchor = Graphics.TOP | Graphics.LEFT;
	protected int centerX;
	protected int topY = 0;
	protected int bottomY = 0;
	protected int upArrow;
	protected int downArrow;
	private int pressCount = 0;
	public Renderable scrollAnimation = null;

	public ListMenu2(BitmapFont fnt, int capacity, int visible, int w, int h, boolean wrap) {
		font = fnt;
		this.capacity = capacity;
		if (visible < capacity)
			visibleCount = visible;
		else
			visibleCount = capacity;
		itemWidth = w;
		itemHeight = h;
		this.wrap = wrap;
		setArrows('\u2191', '\u2193');
	}

	public ListMenu2(BitmapFont fnt, int capacity, int w, int h, boolean wrap) {
		// The row count and height are whole lines: h = 50 with lineHeight 12 gives 4 rows and a
		// height of 48.
		this(fnt, capacity, h / fnt.lineHeight, w, h / fnt.lineHeight * fnt.lineHeight, wrap);
	}

	public void reset() {
		size = 0;
	}

	public void init() {
		pressCount = 0;
		scroll = 0;
		updateFlags();
	}

	public final void setArrows(char c1, char c2) {
		upArrow = font.charToIndex(c1);
		downArrow = font.charToIndex(c2);
	}

	public final int getWidth() {
		return itemWidth;
	}

	public final Label align(int x, int y, int anchor) {
		this.x = x;
		this.anchor = anchor;
		leftX = x;
		baseline = y;
		// leftX and baseline turn the anchor point into the left edge and the first text baseline.
		// The up arrow sits at topY, one ascent below that baseline, and the down arrow at
		// bottomY.
		if ((anchor & Graphics.LEFT) == 0)
			if ((anchor & Graphics.HCENTER) != 0)
				leftX -= itemWidth / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				leftX -= itemWidth;
		if ((anchor & Graphics.BASELINE) == 0)
			if ((anchor & Graphics.TOP) != 0)
				baseline -= font.ascent;
			else if ((anchor & Graphics.BOTTOM) != 0)
				baseline -= itemHeight - font.descent;
			else if ((anchor & Graphics.VCENTER) != 0)
				baseline -= itemHeight / 2 + font.ascent;
		centerX = leftX + itemWidth / 2;
		topY = baseline + font.ascent;
		bottomY = baseline + itemHeight;
		updateFlags();
		return this;
	}

	protected void updateFlags() {
		canScrollUp = scroll > 0;
		canScrollDown = scroll + visibleCount < size;
	}

	/**
	 * Moves index by one, wrapping past either end only when wrap is set, and shifts scroll just
	 * enough to keep the index visible. With size 10, 4 visible and scroll 0, next from 5 gives
	 * index 6 and scroll 3.
	 */
	protected final int navigate(boolean prev, boolean next, int index) {
		if (prev) {
			if (index > 0 || wrap) {
				index--;
				if (index < 0)
					index = size - 1;
			}
			if (size > visibleCount)
				if (index == size - 1)
					scroll = size - visibleCount;
				else if (index < scroll)
					scroll = index;
		}
		if (next) {
			if (index < size - 1 || wrap) {
				index++;
				if (index > size - 1)
					index = 0;
			}
			if (size > visibleCount)
				if (index == 0)
					scroll = 0;
				else if (index - visibleCount + 1 > scroll)
					scroll = index - visibleCount + 1;
		}
		return index;
	}

	protected abstract boolean handleInput(boolean up, boolean down, boolean left, boolean right);

	public final boolean handleInputDelayed(boolean up, boolean down, boolean left, boolean right) {
		// The first call with a key down acts at once. While the key is held, pressCount counts
		// down from 3 to 0, so input acts on every fourth call. Releasing resets it, so the next
		// press acts immediately.
		if (up || down || left || right) {
			if (pressCount <= 0) {
				pressCount = 3;
				return handleInput(up, down, left, right);
			}
			pressCount--;
		} else
			pressCount = 0;
		return false;
	}

	public void updateSub() {
		if (scrollAnimation != null)
			scrollAnimation.tick();
	}

	public void paint(Graphics g, int ox, int oy) {
		if (canScrollUp) {
			if (scrollAnimation != null)
				scrollAnimation.draw(font, g, upArrow, ox + centerX, oy + topY, Graphics.BASELINE | Graphics.HCENTER);
			else
				font.drawGlyph(g, upArrow, ox + centerX, oy + topY, Graphics.BASELINE | Graphics.HCENTER);
		}
		if (canScrollDown) {
			if (scrollAnimation != null)
				scrollAnimation.draw(font, g, downArrow, ox + centerX, oy + bottomY, Graphics.BASELINE | Graphics.HCENTER);
			else
				font.drawGlyph(g, downArrow, ox + centerX, oy + bottomY, Graphics.BASELINE | Graphics.HCENTER);
		}
	}
}
