/*
 * Holds a tile map read from a binary stream: 128 square tiles of 8 by 8 palette indices, a
 * 128-by-128 grid of tile-slot bytes, and a 32-by-32 grid of cells with positions. load must run
 * before any lookup, because it fills the tile data, palette, animations, grids and cell offsets
 * in one pass. The inherited TileAnimator drives 144 tile animations, and a second TileAnimator,
 * slotTable, drives 128 slots. draw advances both and refreshes tileRefs so each animated slot
 * points at its current tile bitmap. Subclasses add painting, sprite collection and extra data
 * through readExtra.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MapBase extends TileAnimator implements Label {
	public MapBase(final int width, final int height) throws IOException {
		// Both loops fill every array entry, so the later load and lookups never meet a null
		// animation.
		super(new AnimatedTile[144]);

		this.tileWidth = width;
		this.tileHeight = height;

		for (int i = 0; i < 128; i++) {
			slots[i] = new AnimatedTile();
		}

		for (int i = 0; i < 144; i++) {
			anims[i] = new AnimatedTile();
		}
	}

	public final int getWidth() {
		return tileWidth;
	}

	public abstract int getCameraDistance();

	public abstract void paint(Graphics g, int x, int y);

	public abstract boolean hasAnimation();

	public abstract void collectSprites(int x, int y, int angle, SpriteEntry[] sprites, int count, int horizon);

	/**
	 * Data must appear in exactly this order; any length or header mismatch throws IOException and
	 * leaves the map partly filled.
	 */
	public final void load(DataInput in) throws IOException {
		final int nTiles = in.readUnsignedByte();
		in.readFully(codeKeys, 0, nTiles);
		in.readFully(codeValues, 0, nTiles);

		for (int i = 0; i < nTiles; i++) {
			// Entries with key 0 are base shapes, so codeIndex maps each shape code to the tile
			// that receives its raw bytes.
			if (codeKeys[i] == 0) {
				codeIndex[codeValues[i]] = (byte) i;
			}
		}

		readPalette(in, palette);

		final int nShapes = in.readUnsignedByte();
		// The non-short-circuit | makes both size bytes be read before the check, and tiles must
		// be 8 by 8 to fit the 64-byte arrays.
		if (in.readUnsignedByte() != 8 | in.readUnsignedByte() != 8) {
			throw new IOException();
		}

		for (int i = 0; i < nShapes; i++) {
			in.readFully(tiles[codeIndex[i] & 0xFF]);
		}

		// Every other tile is derived from its base tile: key bit 0 flips Y, bit 1 flips X and bit
		// 2 transposes, while a tile that maps to itself is left alone.
		for (int i = 0; i < nTiles; i++) {
			final byte b1 = codeKeys[i];
			final byte[] abyte1 = tiles[codeIndex[codeValues[i] & 0xFF] & 0xFF];
			final byte[] abyte2 = tiles[i];
			if (abyte1 != abyte2) {
				rotateTile(abyte1, abyte2, (b1 & 1) != 0, (b1 & 2) != 0, (b1 & 4) != 0);
			}
		}

		usedSlots = in.readUnsignedByte();
		update();

		for (int i = 0; i < usedSlots; i++) {
			anims[i].load(in.readInt(), 0);
			activate(i);
			tileRefs[i] = tiles[anims[i].getTile()];
		}

		// The pixel grid must be 128 by 128 with a zero byte after it, which matches the
		// 16384-byte pixelMap.
		if (in.readUnsignedByte() != 128 || in.readUnsignedByte() != 128 || in.readByte() != 0) {
			throw new IOException();
		}

		in.readFully(pixelMap);

		// Clearing all 1024 cells first leaves cells that have no entry below at 0.
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				cellIndex[i << 5 | j] = 0;
			}

		}

		slotTable.update();

		int count = in.readUnsignedShort();

		for (int i = 0; i < count; i++) {
			// Each entry packs the slot (7 bits), x (10 bits) and y (10 bits)
			final int value = in.readInt();
			// With slot 5, x 100 and y 40, the cell is (3, 1), its index is 35, and the offsets
			// store 100 and 40 shifted into the upper 16 bits.
			final int slot = value & 0x7F;
			final int x = value >> 7 & 1023;
			final int y = value >> 17 & 1023;
			final int cx = x >> 5;
			final int cy = y >> 5;
			cellIndex[cy << 5 | cx] = (byte) slot;
			cellOffsetX[cy << 5 | cx] = x << 16;
			cellOffsetY[cy << 5 | cx] = y << 16;
			slotTable.activate(slot);
		}

		// Subclasses read their own trailing data here; by default it reads nothing.
		readExtra(in);
	}

	protected void readExtra(final DataInput in) throws IOException {
	}

	public final int slotValueAt(final int x, final int y) {
		// Coordinates wrap to 0..127, and the grid byte is read unsigned as an index into anims.
		return anims[pixelMap[(y & 127) << 7 | x & 127] & 0xFF].tileOffset;
	}

	/**
	 * Cell coordinates wrap to 0..31, unlike getCellOffsetX and getCellOffsetY, which expect
	 * in-range arguments.
	 */
	public final int cellAt(final int x, final int y) {
		return cellIndex[(y & 31) << 5 | x & 31];
	}

	public final void setCell(final int x, final int y, final int value) {
		cellIndex[(y & 31) << 5 | x & 31] = (byte) value;
	}

	public final int getSlotValue(final int index) {
		// Indices of 128 or above yield 0 rather than throwing.
		return index < 128 ? slots[index].tileOffset : 0;
	}

	public final int getCellOffsetX(final int cx, final int cy) {
		return cellOffsetX[cy << 5 | cx];
	}

	public final int getCellOffsetY(final int cx, final int cy) {
		return cellOffsetY[cy << 5 | cx];
	}

	public final AnimatedTile getSlot(final int index) {
		return slots[index];
	}

	public final void setSlotValue(final int index, final int value) {
		if (index < 128) {
			slots[index].setFrame(value);
		}
	}

	public void draw() {
		super.draw();

		// Runs after super.draw so tileRefs picks up the frame each active animation has just
		// advanced to.
		for (int i = activeCount - 1; i >= 0; i--) {
			tileRefs[activeIndices[i]] = tiles[anims[activeIndices[i]].getTile()];
		}

		slotTable.draw();
	}

	/**
	 * Copies an 8-by-8 tile indexed by y << 3 | x; with flipX only, src[16] at (0, 2) lands in
	 * dst[23] at (7, 2), and swap exchanges rows and columns.
	 */
	protected static final void rotateTile(final byte[] src, final byte[] dst, final boolean flipY, final boolean flipX, final boolean swap) {
		for (int y = 0; y < 8; y++) {
			final int y1 = flipY ? 8 - y - 1 : y;

			for (int x = 0; x < 8; x++) {
				final int x1 = flipX ? 8 - x - 1 : x;

				if (swap) {
					dst[x1 << 3 | y1] = src[y << 3 | x];
					continue;
				}

				dst[y1 << 3 | x1] = src[y << 3 | x];
			}

		}

	}

	protected static final void readPalette(final DataInput in, final int[] dest) throws IOException {
		// The count byte stores one less than the entry count, so 1 to 256 colours fit the
		// 256-entry palette, each forced fully opaque.
		final int count = in.readUnsignedByte() + 1;

		for (int i = 0; i < count; i++) {
			dest[i] = 0xFF000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
		}

	}

	public static final void readSlots(final DataInput in, final AnimatedTile[] dest) throws IOException {
		final int nSlots = in.readUnsignedByte();

		for (int i = 0; i < nSlots; i++) {
			// Entries past the 128 available slots are skipped as two ints each, which keeps the
			// stream aligned.
			if (i < 128) {
				dest[i].load(in.readInt(), in.readInt());
			} else {
				in.skipBytes(8);
			}
		}
	}

	protected static final short[] readShortArray(final DataInput in) throws IOException {
		final int count = in.readUnsignedShort();
		final short[] dest = new short[count];

		for (int i = 0; i < count; i++) {
			dest[i] = in.readShort();
		}

		return dest;
	}

	private final byte[] codeKeys = new byte[128];
	private final byte[] codeValues = new byte[128];
	private final byte[] codeIndex = new byte[128];
	protected final int[] palette = new int[256];
	protected final byte[][] tiles = new byte[128][64];
	/**
	 * Holds the current tile bitmap for each of the 144 animations; draw and load reassign these
	 * references.
	 */
	protected final byte[][] tileRefs = new byte[144][];
	protected final byte[] pixelMap = new byte[16384];
	protected int usedSlots = 0;
	protected final AnimatedTile[] slots = new AnimatedTile[128];
	public final TileAnimator slotTable = new TileAnimator(slots);
	protected final byte[] cellIndex = new byte[1024];
	/**
	 * The offset arrays run parallel to cellIndex and are written only for cells listed in the
	 * stream.
	 */
	protected final int[] cellOffsetX = new int[1024];
	protected final int[] cellOffsetY = new int[1024];
	protected final int tileWidth;
	protected final int tileHeight;
}
