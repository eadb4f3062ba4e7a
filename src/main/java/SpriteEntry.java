/**
 * Holds one sprite candidate's position, grid cell and sort priority; measure orders entries by
 * priority, and init or copyFrom fill them for reuse.
 */
public final class SpriteEntry implements Measurer {
	public final void init(final int index, final int x, final int y, final int steps, final boolean square) {
		this.index = index;
		posX = x;
		posY = y;
		this.steps = steps;

		// Sort key is the squared distance
		if (square) {
			// When square is false, the previous priority is kept.
			priority = FixedMath.mul(x, x) + FixedMath.mul(y, y);
		}
	}

	/**
	 * Copies position, priority and cell but not closed; the caller supplies the index and step
	 * count.
	 */
	public final void copyFrom(final SpriteEntry source, final int sourceIndex, final int depth) {
		posX = source.posX;
		posY = source.posY;
		priority = source.priority;
		cellX = source.cellX;
		cellY = source.cellY;
		index = sourceIndex;
		this.steps = depth;
	}

	public final int measure(final Object other) {
		return priority - ((SpriteEntry) other).priority;
	}

	public int index;
	public int posX;
	public int posY;
	public int cellX;
	public int cellY;
	public boolean closed;
	public int priority;
	public int steps;
}
