import javax.microedition.lcdui.Graphics;

public abstract class ListMenu2 implements Label {

	protected final BitmapFont font;
	protected final int itemWidth;
	protected final int itemHeight;
	protected final int count;
	protected final int visibleCount;
	protected int selected;
	protected final boolean wrap;
	protected int scroll = 0;
	protected boolean canScrollUp = false;
	protected boolean canScrollDown = false;
	protected int x = 0;
	protected int y = 0;
	protected int cursor = 0;
	protected int delay = 20;
	protected int itemTop;
	protected int textX = 0;
	protected int textY = 0;
	protected int upArrow;
	protected int downArrow;
	private int pressCount = 0;
	public Renderable listener = null;

	public ListMenu2(BitmapFont fnt, int items, int visible, int w, int h, boolean l) {
		font = fnt;
		count = items;
		if (visible < items)
			visibleCount = visible;
		else
			visibleCount = items;
		itemWidth = w;
		itemHeight = h;
		wrap = l;
		setArrows((char) 8593, (char) 8595);
	}

	public ListMenu2(BitmapFont fnt, int items, int w, int h, boolean l) {
		this(fnt, items, h / fnt.spacing, w, h / fnt.spacing * fnt.spacing, l);
	}

	public void reset() {
		selected = 0;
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

	public final Label align(int rw, int col, int align) {
		x = rw;
		delay = align;
		y = rw;
		cursor = col;
		if ((align & 0x4) == 0)
			if ((align & 0x1) != 0)
				y -= itemWidth / 2;
			else if ((align & 0x8) != 0)
				y -= itemWidth;
		if ((align & 0x40) == 0)
			if ((align & 0x10) != 0)
				cursor -= font.leftBearing;
			else if ((align & 0x20) != 0)
				cursor -= itemHeight - font.topBearing;
			else if ((align & 0x2) != 0)
				cursor -= itemHeight / 2 + font.leftBearing;
		itemTop = y + itemWidth / 2;
		textX = cursor + font.leftBearing;
		textY = cursor + itemHeight;
		updateFlags();
		return this;
	}

	protected void updateFlags() {
		canScrollUp = scroll > 0;
		canScrollDown = scroll + visibleCount < selected;
	}

	protected final int navigate(boolean b, boolean c, int up) {
		if (b) {
			if (up > 0 || wrap) {
				up--;
				if (up < 0)
					up = selected - 1;
			}
			if (selected > visibleCount)
				if (up == selected - 1)
					scroll = selected - visibleCount;
				else if (up < scroll)
					scroll = up;
		}
		if (c) {
			if (up < selected - 1 || wrap) {
				up++;
				if (up > selected - 1)
					up = 0;
			}
			if (selected > visibleCount)
				if (up == 0)
					scroll = 0;
				else if (up - visibleCount + 1 > scroll)
					scroll = up - visibleCount + 1;
		}
		return up;
	}

	protected abstract boolean handleInput(boolean up, boolean down, boolean left, boolean right);

	public final boolean handleInputDelayed(boolean up, boolean down, boolean left, boolean right) {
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
		if (listener != null)
			listener.tick();
	}

	public void paint(Graphics g, int ox, int oy) {
		if (canScrollUp) {
			if (listener != null)
				listener.draw(font, g, upArrow, ox + itemTop, oy + textX, 1 | 64);
			else
				font.drawString(g, upArrow, ox + itemTop, oy + textX, 1 | 64);
		}
		if (canScrollDown) {
			if (listener != null)
				listener.draw(font, g, downArrow, ox + itemTop, oy + textY, 1 | 64);
			else
				font.drawString(g, downArrow, ox + itemTop, oy + textY, 1 | 64);
		}
	}
}
