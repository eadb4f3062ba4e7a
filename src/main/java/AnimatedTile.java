import java.io.DataInput;
import java.io.IOException;

/**
 * A tile that runs through frames. Its definition packs the first tile (bits 0-12), the frame
 * count less one (bits 13-17), the ticks a frame shows less one (bits 18-23) and attribute bits
 * (24-31) that tileOffset holds along with the attribute bits given beside it.
 */
public final class AnimatedTile
{
	/** Attribute bits: the ground of a track tile, the placing of a sprite slot. */
	public int tileOffset = 0;
	private int firstTile = 0;
	private int frameCount = 1;
	private int delay = 0;
	private int frame = 0;
	private int ticks = 0;

	public final void load(int definition, int attributes)
	{
		firstTile = definition & 0x1FFF;
		frameCount = (definition >> 13 & 0x1F) + 1;
		delay = definition >> 18 & 0x3F;
		tileOffset = definition >>> 24 | attributes;
		frame = 0;
		ticks = delay;
	}

	/** The tile of the current frame. */
	public final int getTile()
	{
		return firstTile + frame;
	}

	public final int getFrameCount()
	{
		return frameCount;
	}

	public final void setFrame(int frame)
	{
		this.frame = frame;
		ticks = delay;
	}

	/** Moves to the next frame once this one has shown its ticks. */
	final void tick()
	{
		if (frameCount > 1 && --ticks < 0) {
			ticks = delay;
			frame = (frame + 1) % frameCount;
		}
	}

	/** A byte count, then each definition, followed by its attribute bits when withAttributes. */
	public static AnimatedTile[] readArray(DataInput in, boolean withAttributes) throws IOException
	{
		AnimatedTile[] tiles = new AnimatedTile[in.readUnsignedByte()];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = new AnimatedTile();
			tiles[i].load(in.readInt(), withAttributes ? in.readInt() : 0);
		}
		return tiles;
	}
}
