/*
 * Jitters text: successive glyphs are drawn offset alternately by -amplitude and +amplitude along
 * one axis, while tick resets the per-frame glyph count and swings the amplitude between -1 and 1.
 */
import javax.microedition.lcdui.Graphics;

public final class FadeEffect implements Renderable
{
	private int tickCount = 0;
	private int amplitude = 0;
	private boolean ascending = false;
	private final int axis;
	private final int pauseTicks;
	private int pauseCounter = 0;

	public FadeEffect()
	{
		this(0, 0);
	}

	public FadeEffect(int axis)
	{
		this(axis, 0);
	}

	public FadeEffect(int axis, int pauseTicks)
	{
		this.axis = axis;
		this.pauseTicks = pauseTicks;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y)
	{
		// Axis 0 moves glyphs vertically and 1 horizontally; any other axis draws nothing but
		// still counts the glyph.
		switch (axis) {
			case 0: // vertical
				font.drawGlyph(g, glyph, x, y + ((tickCount & 1) == 0 ? -amplitude : amplitude));
				break;
			case 1: // horizontal
				font.drawGlyph(g, glyph, x + ((tickCount & 1) == 0 ? -amplitude : amplitude), y);
				break;
		}
		tickCount++;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor)
	{
		switch (axis) {
			case 0: // vertical
				font.drawGlyph(g, glyph, x, y + ((tickCount & 1) == 0 ? -amplitude : amplitude), anchor);
				break;
			case 1: // horizontal
				font.drawGlyph(g, glyph, x + ((tickCount & 1) == 0 ? -amplitude : amplitude), y, anchor);
				break;
		}
		tickCount++;
	}

	/**
	 * Amplitude runs 0, -1, 0, 1, 0, -1 and so on, changing once every pauseTicks + 1 ticks, the
	 * first change coming on the first tick.
	 */
	public final void tick()
	{
		tickCount = 0;

		if (pauseCounter > 0) {
			pauseCounter--;
			return;
		}

		pauseCounter = pauseTicks;

		if (ascending) {
			amplitude++;
			if (amplitude > 0) {
				ascending = !ascending;
			}
		} else {
			amplitude--;
			if (amplitude < 0) {
				ascending = !ascending;
			}
		}
	}
}
