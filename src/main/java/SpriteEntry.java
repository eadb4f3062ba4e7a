public final class SpriteEntry implements Measurer {
	public final void init(final int index, final int y, final int x, final int steps, final boolean square) {
		this.index = index;
		posX = y;
		posY = x;
		this.steps = steps;

		// Sort key is the squared distance
		if (square) {
			priority = FixedMath.mul(y, y) + FixedMath.mul(x, x);
		}
	}

	public final void copyFrom(final SpriteEntry source, final int sourceIndex, final int depth) {
		posX = source.posX;
		posY = source.posY;
		priority = source.priority;
		parentIndex = source.parentIndex;
		direction = source.direction;
		index = sourceIndex;
		this.steps = depth;
	}

	public final int measure(final Object other) {
		final SpriteEntry otherEntry;
		return priority - (otherEntry = (SpriteEntry) other).priority;
	}

	public int index;
	public int posX;
	public int posY;
	public int parentIndex;
	public int direction;
	public boolean closed;
	public int priority;
	public int steps;
}
