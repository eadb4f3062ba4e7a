/** One racer of the line-up: its driver, its cup points and its place on the grid. */
public final class Slot implements Measurer
{
	public final int id;
	public int level = 0;
	public int score = 0;
	public int order = 0;
	public boolean human = false;

	public Slot(int id)
	{
		this.id = id;
	}

	/** A new line-up place: the driver, who drives, the grid place (-1: alone on the line). */
	public final void configure(int driver, boolean human, int order)
	{
		level = driver;
		this.human = human;
		this.order = order;
		score = 0;
	}

	/**
	 * Gives slots from .. to - 1 to the computer, each a driver below drivers that no other slot
	 * before to has, and the grid places from the front on.
	 */
	public static void assign(Slot[] slots, int from, int drivers, int to)
	{
		for (int i = from; i < to; i++) {
			int driver;
			boolean taken;
			do {
				driver = FixedMath.randomScaled(drivers);
				taken = false;
				for (int j = 0; j < i; j++) {
					taken |= slots[j].level == driver;
				}
			} while (taken);
			slots[i].configure(driver, false, i - from);
		}
	}

	public final void addScore(int points)
	{
		score += points;
	}

	/** Most points first. */
	public final int measure(Object other)
	{
		return ((Slot) other).score - score;
	}
}
