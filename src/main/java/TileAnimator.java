/** Advances the animations of a tile set that are in play. */
public class TileAnimator
{
	public final AnimatedTile[] anims;
	public final int[] activeIndices;
	public int activeCount = 0;
	private final boolean[] active;

	public TileAnimator(AnimatedTile[] anims)
	{
		this.anims = anims;
		activeIndices = new int[anims.length];
		active = new boolean[anims.length];
	}

	/** Forgets the animations in play; activate and markUsed list them again. */
	public void update()
	{
		while (activeCount > 0) {
			active[activeIndices[--activeCount]] = false;
		}
	}

	/** Puts animation i in play, once. */
	public final void activate(int i)
	{
		if (!active[i]) {
			active[i] = true;
			activeIndices[activeCount++] = i;
		}
	}

	/** A map shows animation i: one of several frames is put in play. */
	public final void markUsed(int i)
	{
		if (anims[i].getFrameCount() > 1) {
			activate(i);
		}
	}

	/** Advances each animation in play by a tick. */
	public void draw()
	{
		for (int i = 0; i < activeCount; i++) {
			anims[activeIndices[i]].tick();
		}
	}
}
