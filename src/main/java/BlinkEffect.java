/*
 * Draws a glyph only while visible, and each call to tick counts toward flipping visibility, so a
 * glyph ticked every frame blinks with period + 1 ticks per phase.
 */
import javax.microedition.lcdui.Graphics;

public final class BlinkEffect implements Renderable {

	private final int period;
	private int counter = 0;
	private boolean visible = true;

	public BlinkEffect(int period) {
		this.period = period;
	}

	public final void draw(BitmapFont fnt, Graphics g, int idx, int x, int y) {
		if (visible)
			fnt.drawGlyph(g, idx, x, y);
	}

	public final void draw(BitmapFont fnt, Graphics g, int idx, int x, int y, int align) {
		if (visible)
			fnt.drawGlyph(g, idx, x, y, align);
	}

	/**
	 * Because counter starts at 0, the first tick hides the glyph at once.
	 */
	public final void tick() {
		if (counter > 0)
			counter--;
		else {
			counter = period;
			visible = !visible;
		}
	}
}
