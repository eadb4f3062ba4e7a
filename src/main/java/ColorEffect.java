/*
 * Draws each glyph shifted to a later glyph index in the font, and advances that shift on a timer
 * so text cycles through variants.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorEffect implements Renderable
{
	private final int delay;
	private final int frameStep;
	private final int frameLimit;

	private int offset;
	private int ticks;

	public ColorEffect(int delay, int frameSize, int numFrames)
	{
		this.delay = delay;
		frameStep = frameSize;
		frameLimit = frameSize * numFrames;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y)
	{
		font.drawGlyph(g, glyph + offset, x, y);
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor)
	{
		font.drawGlyph(g, glyph + offset, x, y, anchor);
	}

	/**
	 * Advances once every delay + 1 ticks, starting on the first tick; with frameSize 10 and
	 * numFrames 3 the shift runs 0, 10, 20, 30, then 0.
	 */
	public final void tick()
	{
		ticks--;
		if (ticks < 0) {
			ticks = delay;

			if (offset < frameLimit) {
				offset += frameStep;
			} else {
				offset = 0;
			}
		}
	}
}
