/*
 * Keeps a grid of short cell values and a pixel buffer the size of the whole map, and copies that
 * buffer to the screen, repeated, at the view's scroll offset. setTile and markDirty flag a row,
 * and updateDirtyRows redraws every 8 x 8 tile of each flagged row into the buffer from the source
 * image. When animations are refreshed, or when any has changed, every row is flagged: a layer
 * that is not async redraws them at once, while an async one waits until paint. Outside the legacy
 * format a cell holds an index into anims, and marking the cell also passes that index to
 * markUsed, both on this layer and on the linked animator if there is one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A ScrollView that draws its 8 x 8 tiles itself from the image, into a picture of the whole map
 * that is redrawn a row at a time where cells changed. In the legacy format the cells hold
 * image tiles rather than animations; an async layer redraws its rows when it is painted.
 */
public class TileLayer extends ScrollView
{
	protected final int mapWidth;
	protected final int mapHeight;
	protected final short[][] tiles;
	private final Image image;
	private final int imageColumns;
	private final Image buffer;
	private final Graphics bufferGraphics;
	private final boolean legacyFormat;
	private final boolean async;
	private final boolean[] dirtyRows;

	public TileLayer(int columns, int rows, int viewWidth, int viewHeight, Image image, AnimatedTile[] anims, boolean legacyFormat, TileAnimator linked, boolean async)
	{
		super(columns, rows, viewWidth, viewHeight, anims, linked);
		mapWidth = columns;
		mapHeight = rows;
		tiles = new short[rows][columns];
		this.image = image;
		// Tiles per row of the source image; for an image 128 pixels wide this is 16, so tile 35
		// is taken from column 3, row 2.
		imageColumns = image.getWidth() / 8;
		buffer = Image.createImage(pixelWidth, pixelHeight);
		bufferGraphics = buffer.getGraphics();
		this.legacyFormat = legacyFormat;
		this.async = async;
		dirtyRows = new boolean[rows];
	}

	public final int wrapX(int x)
	{
		return FixedMath.mod(x, mapWidth);
	}

	public final int wrapY(int y)
	{
		return FixedMath.mod(y, mapHeight);
	}

	public final void setTile(int x, int y, int type)
	{
		// The value is cut to 16 bits, so a type above 32767 is stored as a negative number.
		tiles[y][x] = (short) type;
		markDirty(x, y, type);
	}

	public final void markDirty(int x, int y, int tile)
	{
		// Only the row is flagged, so the next redraw repaints all of its columns, not just this
		// cell.
		dirtyRows[y] = true;
		// Legacy cells are plain image tiles with no animation, so nothing is put in play for
		// them.
		if (!legacyFormat) {
			markUsed(tile);
			if (linked != null) {
				linked.markUsed(tile);
			}
		}
	}

	public final void updateDirtyRows()
	{
		for (int y = 0; y < mapHeight; y++) {
			if (dirtyRows[y]) {
				// The flag is cleared before the row is drawn, so one pass redraws each row once.
				dirtyRows[y] = false;
				for (int x = 0; x < mapWidth; x++) {
					// A cell's buffer position is its coordinates times 8, so cell (3, 2) lands at
					// (24, 16).
					drawTile(bufferGraphics, x, y, x * 8, y * 8);
				}
			}
		}
	}

	private void redrawAll()
	{
		for (int y = 0; y < mapHeight; y++) {
			dirtyRows[y] = true;
		}
		// An async layer leaves the flagged rows for paint, which redraws them just before it
		// copies the buffer.
		if (!async) {
			updateDirtyRows();
		}
	}

	public final void refreshAnimations()
	{
		super.refreshAnimations();
		redrawAll();
	}

	public final void updateAnimations()
	{
		super.updateAnimations();
		// Only a change of frame in some animation costs a redraw of the whole map.
		if (changedCount > 0) {
			redrawAll();
		}
	}

	protected void drawTile(Graphics g, int tx, int ty, int px, int py)
	{
		// Legacy cells name the image tile directly; other cells index anims, and the tile of that
		// animation's current frame is drawn.
		drawTileImage(g, legacyFormat ? tiles[ty][tx] : anims[tiles[ty][tx]].getTile(), px, py);
	}

	protected final void drawTileImage(Graphics g, int tile, int px, int py)
	{
		g.drawRegion(image, tile % imageColumns * 8, tile / imageColumns * 8, 8, 8, 0, px, py, Graphics.TOP | Graphics.LEFT);
	}

	public final void paint(Graphics g, int ox, int oy)
	{
		if (async) {
			updateDirtyRows();
		}
		// The caller's clip is saved so that it can be restored once drawing has been narrowed to
		// the view.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = ox + viewX;
		int top = oy + viewY;
		g.clipRect(left, top, viewWidth, viewHeight);
		// Copies start above and to the left of the view by the scroll offset and step by the
		// buffer's size until the view is covered, so the map repeats. With top 0, offsetY 40,
		// pixelHeight 128 and viewHeight 220, copies land at y = -40, 88 and 216.
		for (int y = top - offsetY; y < top + viewHeight; y += pixelHeight) {
			for (int x = left - offsetX; x < left + viewWidth; x += pixelWidth) {
				g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
