/*
 * Reads a sprite sheet (its byte length, its cell size, then the image bytes) and the slot data,
 * then builds each frame as a rotated top-down view in an int pixel array. collectSprites must run
 * before paint, because it sets the camera position and direction that place uses, fills pixels
 * row by row, and rebuilds the list of sprites near the screen. paint copies the pixels to the
 * screen and draws each listed sprite from the sheet, centred on its position and clipped to the
 * view. Ground texels are looked up through MapBase's palette, tileRefs and pixelMap.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The top-down view of a track, turned so that the camera looks up the screen from its bottom
 * edge, one texel a pixel. Its block holds the length of a picture, the size of its square cells
 * and the picture, one cell for each sprite tile; the sprite slots follow it.
 */
public final class TileMap extends MapBase
{
	private final int width;
	private final int height;
	private final int[] pixels;
	private final Image sheet;
	private final int cellSize;
	private final int sheetColumns;
	private final int[] spriteX = new int[64];
	private final int[] spriteY = new int[64];
	private final int[] spriteTile = new int[64];
	private int spriteCount = 0;
	private int camX, camY, forwardX, forwardY;

	public TileMap(int width, int height, int type, DataInput in, boolean readAll) throws IOException
	{
		super(width, height);
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		// The length is read before the cell size and the cell size before the bytes, so this
		// order must match the stream.
		byte[] data = new byte[in.readInt()];
		cellSize = in.readInt();
		in.readFully(data);
		sheet = Image.createImage(data, 0, data.length);
		sheetColumns = sheet.getWidth() / cellSize;
		// The slots filled here are what collectSprites indexes, both through cellIndex and
		// through each sprite's index.
		MapBase.readSlots(in, slots);
		// With readAll set, a DataInputStream is closed here, so nothing after the slots can be
		// read from it.
		if (readAll && in instanceof DataInputStream) {
			((DataInputStream) in).close();
		}
	}

	protected final void readExtra(DataInput in) throws IOException
	{
		LayeredTileMap.skipLayers(in);
	}

	public final int getCameraDistance()
	{
		return 48;
	}

	public final boolean hasAnimation()
	{
		return true;
	}

	public final void collectSprites(int x, int y, int angle, SpriteEntry[] sprites, int count, int horizon)
	{
		camX = x;
		camY = y;
		// u and v advance by forward per pixel and are shifted right by 16 to give a texel, so one
		// pixel covers one texel when the vector has length 1 << 16.
		forwardX = FixedMath.cos(angle);
		forwardY = FixedMath.sin(angle);
		int half = width / 2;
		int offset = 0;
		for (int row = 0; row < height; row++) {
			// The bottom row samples horizon + 1 steps ahead and the top row height + horizon
			// steps ahead, so rows higher on the screen lie farther along the view.
			int ahead = height + horizon - row;
			// the screen's x axis runs along (-forwardY, forwardX)
			int u = x + ahead * forwardX + half * forwardY;
			// The row starts half the width to the left of the forward ray.
			int v = y + ahead * forwardY - half * forwardX;
			for (int column = 0; column < width; column++) {
				int tu = u >> 16;
				int tv = v >> 16;
				// Bits above the low three of tu and tv pick one cell of a 128 x 128 grid,
				// wrapping at the map's edge, and the low three bits pick a texel in that cell's 8
				// x 8 block. For tu = 1000 and tv = 20 that is cell 2 * 128 + 125 = 381 and texel
				// (4 << 3) | 0 = 32, whose byte is turned into a colour by palette.
				pixels[offset++] = palette[tileRefs[pixelMap[(tv >> 3 & 127) << 7 | tu >> 3 & 127] & 0xff][(tv & 7) << 3 | tu & 7] & 0xff];
				// Each column steps one pixel along the screen's x axis.
				u -= forwardY;
				v += forwardX;
			}
		}
		spriteCount = 0;
		// A nonzero cellIndex entry places a fixed sprite at that cell's offset; entry 0 means no
		// sprite.
		for (int cell = 0; cell < 1024; cell++) {
			if (cellIndex[cell] != 0) {
				place(cellOffsetX[cell], cellOffsetY[cell], slots[cellIndex[cell]].getTile(), horizon);
			}
		}
		for (int i = 0; i < count; i++) {
			place(sprites[i].posX, sprites[i].posY, slots[sprites[i].index].getTile(), horizon);
		}
	}

	private void place(int worldX, int worldY, int tile, int horizon)
	{
		// Shifting by 8 before the multiply keeps the products within int, and the later shift by
		// 24 makes 32 bits in all, so the result is in texels, which are screen pixels.
		int dx = worldX - camX >> 8;
		int dy = worldY - camY >> 8;
		int ahead = dx * forwardX + dy * forwardY >> 24;
		int side = dy * forwardX - dx * forwardY >> 24;
		int sx = width / 2 + side;
		// The same rule as the ground rows: a point `ahead` texels in front of the camera is drawn
		// on the row that sampled that distance.
		int sy = height + horizon - ahead;
		// At most 64 sprites are kept and any beyond that are dropped; the margin of one cell
		// keeps sprites that only partly overlap the view.
		if (spriteCount < 64 && sx > -cellSize && sx < width + cellSize && sy > -cellSize && sy < height + cellSize) {
			spriteX[spriteCount] = sx;
			spriteY[spriteCount] = sy;
			spriteTile[spriteCount++] = tile;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		g.drawRGB(pixels, 0, width, x, y, width, height, false);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The sprites are clipped to the map's rectangle, so those in the margin do not spill
		// outside it.
		g.clipRect(x, y, width, height);
		for (int i = 0; i < spriteCount; i++) {
			int tile = spriteTile[i];
			// The tile picks a cell of the sheet by column and row, as in TileLayer, and is drawn
			// centred on the sprite's point.
			g.drawRegion(sheet, tile % sheetColumns * cellSize, tile / sheetColumns * cellSize, cellSize, cellSize, 0, x + spriteX[i], y + spriteY[i], Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
