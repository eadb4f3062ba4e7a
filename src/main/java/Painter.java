import javax.microedition.lcdui.Graphics;

/**
 * The race's head-up display: the lap of the laps, the race time and the best lap at the top,
 * the place at the bottom. The race sets lap, place and frames each frame. Times count frames at
 * 16 a second and show as "mm:ss:hh" in the digits that follow the zero character given.
 */
public final class Painter implements Label
{
	private final int width;
	private final int height;
	private final TextBlock lapText;
	private final TextBlock timeText;
	private final TextBlock bestText;
	private final TextBlock placeText;
	private final char[] lapChars = { '\uff2c', '\uff11', '\uff0f', '\uff13' };
	private final char[] timeChars;
	private final char[] bestChars;
	private int laps = 3;
	private int best = 0;
	private boolean started = false;
	int lap = 0;
	int place = 0;
	int frames = 0;

	public Painter(BitmapFont small, BitmapFont large, int width, int height)
	{
		this.width = width;
		this.height = height;
		lapText = new TextBlock(small, 4);
		timeText = new TextBlock(small, 8);
		bestText = new TextBlock(small, 9);
		placeText = new TextBlock(large, 1);
		timeChars = format(null, 0, 0xff10);
		bestChars = format(null, 1, 0xff10);
		bestChars[0] = '\uff4c';
	}

	/** Writes the time 00:00:00 at pos, into a new array of pos + 8 when buf is null. */
	public final char[] format(char[] buf, int pos, int zero)
	{
		if (buf == null) {
			buf = new char[pos + 8];
		}
		for (int i = 0; i < 8; i++) {
			buf[pos + i] = (char) (i % 3 == 2 ? zero + 10 : zero);
		}
		return buf;
	}

	/** Writes the minutes, seconds and hundredths of a time in frames into the digits at pos. */
	public final char[] formatValue(char[] buf, int pos, int frames, int zero)
	{
		int seconds = frames / 16;
		int hundredths = frames % 16 * 100 / 16;
		writeDigits(buf, pos, seconds / 60 % 100, zero);
		writeDigits(buf, pos + 3, seconds % 60, zero);
		writeDigits(buf, pos + 6, hundredths, zero);
		return buf;
	}

	private static void writeDigits(char[] buf, int pos, int value, int zero)
	{
		buf[pos] = (char) (zero + value / 10);
		buf[pos + 1] = (char) (zero + value % 10);
	}

	public final void restart()
	{
		started = false;
		lap = 0;
		place = 0;
		frames = 0;
	}

	public final void setup(int laps, int track, int player)
	{
		this.laps = laps;
	}

	public final void setBest(int frames)
	{
		best = frames;
	}

	public final void setStarted(boolean started)
	{
		this.started = started;
	}

	public final int getWidth()
	{
		return width;
	}

	public final void paint(Graphics g, int x, int y)
	{
		lapChars[1] = (char) (0xff11 + (lap < laps ? lap : laps - 1));
		lapChars[3] = (char) (0xff10 + laps);
		lapText.setText(lapChars).align(2, 2, Graphics.TOP | Graphics.LEFT).paint(g, x, y);
		timeText.setText(formatValue(timeChars, 0, started ? frames : 0, 0xff10)).align(width - 2, 2, Graphics.TOP | Graphics.RIGHT).paint(g, x, y);
		if (best > 0) {
			bestText.setText(formatValue(bestChars, 1, best, 0xff10)).align(width - 2, 2 + timeText.height, Graphics.TOP | Graphics.RIGHT).paint(g, x, y);
		}
		placeText.setChar((char) ('1' + place)).align(2, height - 2, Graphics.BOTTOM | Graphics.LEFT).paint(g, x, y);
	}
}
