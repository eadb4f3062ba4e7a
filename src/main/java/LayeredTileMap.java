/*
 * Tile map that stacks extra tile layers over the base layer its superclass reads and draws. read
 * loads the base layer through the superclass and each further layer into layerTiles, marking
 * touched cells dirty, and drawTile paints the base tile and then every non-empty layer tile above
 * it.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayeredTileMap extends TileLayer
{
	protected final int layerCount;
	protected final short[][][] layerTiles;

	public LayeredTileMap(int w, int h, int tileWidth, int tileHeight, int layerCount, Image img, AnimatedTile[] anims, boolean legacyFormat, TileAnimator linked, boolean async)
	{
		super(w, h, tileWidth, tileHeight, img, anims, legacyFormat, linked, async);
		this.layerCount = layerCount;
		layerTiles = new short[layerCount][h][w];
	}

	private void clearTiles()
	{
		for (int layer = 0; layer < layerCount; layer++) {
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					layerTiles[layer][y][x] = 0;
				}
			}
		}
	}

	/**
	 * Reads a width, a height and a format byte, then the tiles row by row starting at column 0
	 * and row topRow, wrapping both coordinates into the map.
	 */
	private void readRow(DataInput in, int layer, int topRow) throws IOException
	{
		int w = in.readUnsignedByte();
		int h = in.readUnsignedByte();
		// a zero byte means the tiles are stored as single bytes
		boolean byteTiles = in.readByte() == 0;
		for (int dy = 0; dy < h; dy++) {
			int y = wrapY(dy + topRow);
			for (int dx = 0; dx < w; dx++) {
				int x = wrapX(dx);
				if (byteTiles) {
					setTile(layer, x, y, in.readUnsignedByte());
				} else {
					setTile(layer, x, y, in.readUnsignedShort());
				}
			}
		}
	}

	private void setTile(int layer, int x, int y, int value)
	{
		layerTiles[layer][y][x] = (short) value;
		markDirty(x, y, value);
	}

	public final void read(DataInput in) throws IOException
	{
		clearTiles();

		int layers = in.readUnsignedByte();
		for (int layer = 0; layer < layers; layer++) {
			int topRow = in.readByte();
			if (layer == 0) {
				super.read(in);
			} else {
				// A negative top row counts from the bottom: with mapHeight 20, -3 becomes 15.
				if (topRow < 0) {
					topRow += mapHeight - 2;
				}
				readRow(in, layer - 1, topRow);
			}
		}

		updateDirtyRows();
		update();
	}

	/**
	 * Consumes a layer count, then for each layer one byte and a block passed to
	 * ScrollView.skipData, storing nothing.
	 */
	public static void skipLayers(DataInput in) throws IOException
	{
		for (int layers = in.readUnsignedByte(); layers > 0; layers--) {
			in.readByte();
			ScrollView.skipData(in);
		}
	}

	protected final void drawTile(Graphics g, int tx, int ty, int px, int py)
	{
		// draw the base layer first
		drawTileImage(g, anims[tiles[ty][tx]].getTile(), px, py);

		// then draw extra layers over it
		short tile;
		for (int layer = 0; layer < layerCount; layer++) {
			// Zero, which clearTiles writes, marks an empty cell on the extra layers.
			if ((tile = layerTiles[layer][ty][tx]) > 0) {
				drawTileImage(g, anims[tile].getTile(), px, py);
			}
		}
	}
}
