import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map of 8 x 8 tiles that wraps at its edges, scrolled under a view rectangle. Each cell
 * holds an animation of the shared set; a view linked to another leaves the advancing of the
 * animations to that one.
 */
public abstract class ScrollView extends TileAnimator implements Label
{
	public final int columns;
	public final int rows;
	public final int extraColumns;
	public final int extraRows;
	public final int pixelWidth;
	public final int pixelHeight;
	public int viewX = 0;
	public int viewY = 0;
	public final int viewWidth;
	public final int viewHeight;
	public int scrollX = 0;
	public int scrollY = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public final int animatedCount;
	public int changedCount = 0;
	public final int[] changedTiles;
	public final TileAnimator linked;
	private final int[] shownTiles;

	public ScrollView(int columns, int rows, int viewWidth, int viewHeight, AnimatedTile[] anims, TileAnimator linked)
	{
		super(anims);
		this.columns = columns;
		this.rows = rows;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.linked = linked;
		extraColumns = (viewWidth + 7) / 8;
		extraRows = (viewHeight + 7) / 8;
		pixelWidth = columns * 8;
		pixelHeight = rows * 8;
		animatedCount = anims.length;
		changedTiles = new int[animatedCount];
		shownTiles = new int[animatedCount];
	}

	/** Reads a map block (u8 width, u8 height, a byte 0 for byte tiles else short tiles, the tiles). */
	public void load(DataInput in) throws IOException
	{
		super.update();
		int width = in.readUnsignedByte();
		int height = in.readUnsignedByte();
		boolean bytes = in.readByte() == 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				setTile(x % columns, y % rows, bytes ? in.readUnsignedByte() : in.readUnsignedShort());
			}
		}
		refreshAnimations();
	}

	/** Reads a new map, shown from its top left corner. */
	public void read(DataInput in) throws IOException
	{
		resetScroll();
		load(in);
	}

	public static void skipData(DataInput in) throws IOException
	{
		int width = in.readUnsignedByte();
		int height = in.readUnsignedByte();
		in.skipBytes(width * height * (in.readByte() == 0 ? 1 : 2));
	}

	public abstract void setTile(int x, int y, int type);

	/** Shows the map from pixel (x, y) on. */
	public final void setPosition(int x, int y)
	{
		scrollX = x;
		scrollY = y;
		offsetX = FixedMath.mod(x, pixelWidth);
		offsetY = FixedMath.mod(y, pixelHeight);
	}

	public final void scrollBy(int dx, int dy)
	{
		setPosition(scrollX + dx, scrollY + dy);
	}

	public final void resetScroll()
	{
		setPosition(0, 0);
	}

	/** Places the view rectangle by anchor bits as in SpriteLayer.align. */
	public final void align(int x, int y, int anchor)
	{
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= viewWidth / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= viewWidth;
			}
		}
		if ((anchor & Graphics.TOP) == 0) {
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= viewHeight / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= viewHeight;
			}
		}
		viewX = x;
		viewY = y;
	}

	public final int getWidth()
	{
		return viewWidth;
	}

	/** One frame: advances the animations (unless linked) and shows the frames that changed. */
	public void update()
	{
		if (linked == null) {
			super.draw();
		}
		updateAnimations();
	}

	public void draw()
	{
		update();
	}

	/** Every cell shows the current frame of its animation. */
	public void refreshAnimations()
	{
		for (int i = 0; i < animatedCount; i++) {
			shownTiles[i] = anims[i].getTile();
		}
	}

	/** Lists in changedTiles the animations whose frame changed since they were last shown. */
	public void updateAnimations()
	{
		changedCount = 0;
		for (int i = 0; i < animatedCount; i++) {
			int tile = anims[i].getTile();
			if (tile != shownTiles[i]) {
				shownTiles[i] = tile;
				changedTiles[changedCount++] = i;
			}
		}
	}
}
