/*
 * Renders a rotating perspective floor into an int framebuffer, draws depth-scaled sprites into
 * the same buffer, and paints parallax tile layers behind it. The constructor precomputes every
 * lookup table (per-slice step, depth-to-slice map, direction-ordered cell offsets, per-slice
 * column counts), then reads sprite span data and the layer image from the stream; readExtra must
 * afterwards load the layer maps and offsets. Each frame, collectSprites fills pixels for a camera
 * position and angle and sets the paint offsets, and paint then blits the buffer over the layers.
 * The renderers, drawSpan and paint share pixels, rowOffsets, sliceStep and the row counts.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode7 levels (3D floor with pseudo rotations)
 */

public final class Level extends MapBase {

    /** Width, slice count, half width, and extra rows. */
    private final int width, sliceCount, halfWidth, extraRows;
    /** Stride (row width in pixels) and total row count. */
    private final int stride, rowCount;
    /** Pre-computed: stride - width. */
    private final int stridePadding;
    /** Framebuffer and per-row start offsets into it; startOffset = rowOffsets[extraRows]. */
    private final int[] pixels, rowOffsets;
    /**
     * paint uses this as the source offset for the opaque floor blit; the rows before it form the
     * overhang band that only sprites write into and that is cleared each frame.
     */
    private final int startOffset;
    /** Alternate rendering enabled. */
    private final boolean alternate;
    /** Per-tile sprite index (low 13 bits) and mirror flag. */
    private final short[] tileTable;
    /** Palette for sprite pixels. */
    private final int[] palette2 = new int[256];
    /** Sprite tile data: per-sprite offsets and run-length encoded span tables. */
    private final int tileCount;
    /**
     * Despite the inline comment below, drawSpan adds tileOffsetX scaled by the sprite size to the
     * starting row, so it shifts a sprite vertically; tileSpanCounts gives the number of span rows
     * per tile.
     */
    private final byte[] tileOffsetX, tileSpanCounts;
    /**
     * spanStarts holds each span's first source column (0..31, looked up through spanTable),
     * spanLengths its pixel count.
     */
    private final byte[][] spanStarts, spanLengths;
    /**
     * Index of each span's first pixel in pixelData, assigned in the constructor as a running sum
     * of the lengths.
     */
    private final int[][] spanDataOffsets;
    /**
     * Indices into palette2, one byte per pixel; index 0 is never written, so it acts as
     * transparent.
     */
    private final byte[] pixelData;
    /**
     * For each slice and source column 0..31, the number of scaled screen columns that lie before
     * that column.
     */
    private final byte[][] spanTable;
    /** Fixed-point scale factor per slice. */
    private final int[] sliceStep;
    /** Depth LUT: (shifted x*f1 - x*f2) -> slice index. */
    private final byte[] depthIndex;
    /**
     * depthShift is applied to a projected depth before it indexes depthIndex; depths outside
     * 0..depthIndexSize-1 fall back to slice sliceCount+32, which drawSpan rejects.
     */
    private final int depthShift, depthIndexSize;
    /** 32 direction bins of grid cell offsets, in draw order. */
    private final byte[][] dxTable = new byte[32][], dyTable = new byte[32][];
    /** Preallocated sprite sort buffer (max 16). */
    private final SpriteEntry[] spriteSlots = new SpriteEntry[16];
    /** Parallax background layers. */
    private final boolean singleLayer;
    /**
     * Layers 1 and up are built with layer 0 as their last constructor argument.
     */
    private final ScrollView[] layers;
    /**
     * 1 when type is 1, otherwise 3.
     */
    private final int layerCount;
    /** Y offset where the floor rows are pasted into the screen image. */
    private int pixelYOffset = 0;
    /** Per-layer drawing offsets. */
    private int[] layerX = new int[3], layerY = new int[3], layerOffsets = new int[3];
    /** Baseline Y for the parallax band. */
    private final int baseY;
    /** Last rendered angle, to detect motion. */
    private int lastAngle = 0;

    /**
     * Loads a Mode7 level.
     */
    public Level(int width, int height, int slices, boolean alternate, int type, DataInput in, boolean readAll) throws IOException {
        super(width, height);

        // Floor geometry.
        this.width = width;
        // Number of floor rows; slice 0 sits at the top floor row, slice sliceCount-1 at the
        // bottom buffer row.
        this.sliceCount = slices;
        this.halfWidth = this.width / 2;
        this.alternate = alternate;
        singleLayer = type == 1;
        // The 32 entries past slices give sprites that project beyond the last drawn slice a step
        // and a row, so they can still overlap the floor.
        sliceStep = new int[slices + 32];
        int farX = FixedMath.mul(FixedMath.cos(43), 512);
        int farY = FixedMath.mul(FixedMath.sin(43), 512);
        int nearX = FixedMath.mul(FixedMath.cos(85), 512);
        int[] depths = new int[slices + 32];

        // Build per-slice perspective scale and row step.
        for (int slice = slices + 32 - 1; slice >= 0; slice--) {
            // Example: slice 0 gives 65536/11 = 5957, slice 21 gives 65536/32 = 2048, so depths
            // and sliceStep both shrink as slice grows.
            int scale = 65536 / (slice + 11);
            depths[slice] = farY * scale;
            sliceStep[slice] = ((farX - nearX) * scale << 3) / this.width;
        }

        // Compute how many rows at horizon stride to allocate.
        int maxRows = 0;
        // 2097152 is 32 << 16, so 2097152/step >> 1 is how many rows a sprite 32 source rows tall
        // covers at that slice (drawSpan advances by twice the step). Subtracting the slice's own
        // row gives how far it rises above the top floor row, and the maximum sizes the overhang
        // band. Slices 0 and 1 are not considered.
        for (int slice = slices - 1; slice >= 2; slice--) {
            int rows;
            if ((rows = (2097152 / sliceStep[slice] >> 1) - slice) > maxRows) {
                maxRows = rows;
            }
        }
        extraRows = maxRows;

        // Picks the largest shift of at most 16 at which every pair of neighbouring depths still
        // differs after shifting, keeping the inverse table small while each slice keeps its own
        // bucket; shift reaches 0 if none qualifies.
        int shift;
        for (shift = 16; shift > 0; shift--) {
            int k;
            for (k = depths.length - 2; k >= 0 && depths[k] >> shift != depths[k + 1] >> shift; k--) {
            }
            if (k < 0) {
                break;
            }
        }

        // Depth index inverse map
        int index = depths[0] >> shift;
        depthIndexSize = index + 1;
        depthIndex = new byte[depthIndexSize];
        for (int slice = 0; slice < depths.length; slice++) {
            do {
                depthIndex[index] = (byte) slice;
                index--;
            } while (depths[slice] >> shift < index);
        }
        // Entries below the last slice's depth get sliceCount+32, which drawSpan treats as out of
        // range.
        for (; index >= 0; index--) {
            depthIndex[index] = (byte) (slices + 32);
        }
        depthShift = shift + 3;

        // Framebuffer with 16-aligned stride.
        stride = (this.width / 16 + (this.width % 16 != 0 ? 1 : 0)) * 16;
        // Overhang rows come first, floor slices after them.
        rowCount = slices + extraRows;
        stridePadding = stride - this.width;
        pixels = new int[stride * rowCount];
        rowOffsets = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            rowOffsets[row] = row * stride;
        }
        startOffset = rowOffsets[extraRows];

        // Precompute direction LUTs for sprite-to-cell ordering.
        byte[][] grid = new byte[32][32];
        FixedVector2[] cells = new FixedVector2[128];
        for (int k = 0; k < 128; k++) {
            cells[k] = new FixedVector2(0, 0);
        }
        FixedVector2[] corners = new FixedVector2[4];
        for (int k = 0; k < 4; k++) {
            corners[k] = new FixedVector2();
        }
        // Only even angles 0..62 are tabulated; collectSprites mirrors bins and offset signs to
        // cover the other quadrants.
        for (int angle = 0; angle < 64; angle += 2) {
            // fillPolygon marks cells with 1, so the grid must be cleared for each angle.
            for (int row = 0; row < 32; row++) {
                for (int column = 0; column < 32; column++) {
                    grid[row][column] = 0;
                }
            }
            // The view trapezoid is rasterised for nine camera positions (offsets of -524288, 0
            // and +524288 on each axis), and the union of covered cells is kept, so any position
            // inside the camera's cell is covered.
            for (int offsetY = -524288; offsetY <= 524288; offsetY += 524288) {
                for (int offsetX = -524288; offsetX <= 524288; offsetX += 524288) {
                    int leftX = FixedMath.mul(FixedMath.cos(angle - 21), 512);
                    int leftY = FixedMath.mul(FixedMath.sin(angle - 21), 512);
                    int rightX = FixedMath.mul(FixedMath.cos(angle + 21), 512);
                    int rightY = FixedMath.mul(FixedMath.sin(angle + 21), 512);
                    int shiftX = (offsetX >> 3) + 32768;
                    int shiftY = (offsetY >> 3) + 32768;
                    // Far corners use the scale of the last drawn slice, matching the floor
                    // renderer's scale for that slice.
                    int farScale = 65536 / (slices - 1 + 11);
                    corners[0].set(leftX * farScale, leftY * farScale);
                    corners[3].set(rightX * farScale, rightY * farScale);
                    corners[1].set(leftX * 5041, leftY * 5041);
                    corners[2].set(rightX * 5041, rightY * 5041);
                    for (int k = 0; k < 4; k++) {
                        FixedVector2 corner;
                        (corner = corners[k]).posX = (corner.posX + shiftX >> 18) + 16;
                        corner.posY = (corner.posY + shiftY >> 18) + 16;
                    }
                    FixedVector2.fillPolygon(corners, grid, (byte) 1, false);
                }
            }
            int cellCount = 0;
            for (int row = 0; row < 32; row++) {
                for (int column = 0; column < 32; column++) {
                    // Cells beyond 128 are dropped, matching the size of the cells array.
                    if (grid[row][column] != 0 && cellCount < 128) {
                        // Stored as offsets from the centre cell, in 16.16 form.
                        cells[cellCount++].set(column - 16 << 16, row - 16 << 16);
                    }
                }
            }
            // The order after sorting becomes the drawing order in collectSprites, which walks
            // each table from its last entry to its first.
            ItemSorter.quickSort(cells, 0, cellCount - 1);
            int bin = angle >> 1;
            dxTable[bin] = new byte[cellCount];
            dyTable[bin] = new byte[cellCount];
            for (int k = 0; k < cellCount; k++) {
                dxTable[bin][k] = (byte) (cells[k].posX >> 16);
                dyTable[bin][k] = (byte) (cells[k].posY >> 16);
            }
        }

        // Per-slice lookup: scaled screen offset for each of 32 source columns.
        spanTable = new byte[slices + 32][32];
        for (int slice = slices + 32 - 1; slice >= 0; slice--) {
            int step = sliceStep[slice] << 1;
            for (int column = 0; column < 32; column++) {
                int count = 0;
                for (int position = 0; position < 2097152 && position >> 16 < column; position += step) {
                    count++;
                }
                spanTable[slice][column] = (byte) count;
            }
        }
        // Skip a length-prefixed block of base map data.
        in.skipBytes(in.readInt() + 4);
        // Fills the slots inherited from MapBase; collectSprites and drawSpan read them by tile
        // index.
        MapBase.readSlots(in, slots);
        // Low 13 bits pick the sprite tile; a non-zero value in bits 13..15 selects the mirrored
        // drawing path.
        tileTable = MapBase.readShortArray(in);

        // Sprite palette.
        MapBase.readPalette(in, palette2);

        // Sprite tile data header: per-sprite xOff, spanCount, then per-span xOff/len.
        tileCount = in.readUnsignedShort();

        tileOffsetX = new byte[tileCount];
        tileSpanCounts = new byte[tileCount];
        spanStarts = new byte[tileCount][];
        spanLengths = new byte[tileCount][];
        spanDataOffsets = new int[tileCount][];
        // Running total of span lengths; it ends as the size of pixelData, so every span's offset
        // points into that one array.
        int dataSize = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            tileOffsetX[tile] = in.readByte(); // sprite X anchor

            int spanCount = in.readUnsignedByte();
            tileSpanCounts[tile] = (byte) spanCount;
            spanStarts[tile] = new byte[spanCount];
            spanLengths[tile] = new byte[spanCount];
            spanDataOffsets[tile] = new int[spanCount];
            for (int span = 0; span < spanCount; span++) {
                spanStarts[tile][span] = in.readByte();

                int length = in.readUnsignedByte();
                spanLengths[tile][span] = (byte) length;
                spanDataOffsets[tile][span] = dataSize;
                dataSize += length;
            }
        }
        // Sprite pixel data.
        pixelData = new byte[dataSize];
        // readFully blocks until dataSize bytes arrive or throws EOFException.
        in.readFully(pixelData);

        // Sixteen entries reused on every frame for sorting the objects on one cell.
        for (int k = 0; k < 16; k++) {
            spriteSlots[k] = new SpriteEntry();
        }

        // The same animation array is passed to every layer.
        AnimatedTile[] animations = AnimatedTile.readArray(in, false);

        // Parallax layer image.
        byte[] imageData = new byte[in.readUnsignedShort()];
        in.readFully(imageData);
        Image image = Image.createImage(imageData, 0, imageData.length);
        // Without readAll the stream stays open for the caller.
        if (readAll && in instanceof DataInputStream) {
            ((DataInputStream) in).close();
        }

        layerCount = singleLayer ? 1 : 3;
        layers = new ScrollView[layerCount];
        // Example: height 100 and 60 slices give layerHeight 48 and baseY 128.
        int layerHeight = height - slices + 8;
        baseY = 168 - height + slices;
        if (singleLayer) {
            layers[0] = new LayeredTileMap(32, 22, width, layerHeight, 2, image, animations, false, null, false);
        } else {
            // The type selects the class of layer 0; type 3 leaves it null.
            switch (type) {
                case 2:
                    layers[0] = new TiledMapView(32, 22, width, layerHeight, image, animations, null);
                    break;
                case 3:
                    // type 3: no layer 0
                    layers[0] = null;
                    break;
                default:
                    layers[0] = new TileLayer(32, 22, width, layerHeight, image, animations, true, null, false);
                    break;
            }

            // Layers 1-2 are thin strips sharing layer 0.
            for (int layer = 1; layer < layerCount; layer++) {
                layers[layer] = new TiledMapView(32, 2, width, 16, image, animations, layers[0]);
            }
        }
    }

    /**
     * Reads layer offsets and the tile map.
     */
    protected final void readExtra(DataInput in) throws IOException {
        // Each stored offset is later multiplied by 8 in collectSprites to give the layer's y.
        if (!singleLayer) {
            // Per-layer vertical offset and tile map.
            int count = in.readUnsignedByte();
            for (int layer = 0; layer < count; layer++) {
                layerOffsets[layer] = in.readByte();
                if (layers[layer] != null) {
                    layers[layer].read(in);
                } else {
                    ScrollView.skipData(in);
                }
            }
        } else {
            layers[0].read(in);
        }

        // Places layer 0 at the parallax baseline computed in the constructor.
        if (layers[0] != null) {
            layers[0].setPosition(0, baseY);
        }
    }

    /**
     * Clears the rows above the floor and renders every floor slice.
     */
    private final void renderRows(int x, int y, int angle) {
        int[] pixels = this.pixels;
        byte[] pixelMap = this.pixelMap;
        byte[][] tileRefs = this.tileRefs;
        int[] palette = this.palette;
        // Direction vectors of the left and right view edges, 21 angle units either side of the
        // camera angle, scaled by 512.
        int leftX = FixedMath.mul(FixedMath.cos(angle - 21), 512);
        int leftY = FixedMath.mul(FixedMath.sin(angle - 21), 512);
        int rightX = FixedMath.mul(FixedMath.cos(angle + 21), 512);
        int rightY = FixedMath.mul(FixedMath.sin(angle + 21), 512);
        // Camera position is shifted down by 3 here because the sampled coordinates are shifted
        // back up by 3 below, putting both on the texel scale.
        int originX = x >> 3;
        int originY = y >> 3;

        // Clears the overhang band to 0, which is fully transparent in ARGB. Only sprites draw
        // there, so the previous frame's sprites must go. This relies on stride being a multiple
        // of 16.
        int clear = 0;
        for (int remaining = extraRows * stride; remaining > 0; remaining -= 16) {
            for (int k = 0; k < 16; k++) {
                pixels[clear++] = 0;
            }
        }

        // Starts at the last visible pixel of the bottom row and writes right to left, nearest
        // slice first.
        int offset = rowOffsets[rowCount - 1] + (width - 1);
        for (int slice = sliceCount - 1; slice >= 0; slice--) {
            int scale = 65536 / (slice + 11);
            // Ends of the floor line seen at this slice, in world coordinates relative to the
            // camera.
            int leftU = leftX * scale + originX;
            int leftV = leftY * scale + originY;
            int rightU = rightX * scale + originX;
            int rightV = rightY * scale + originY;

            // Right/left step across viewport width.
            int stepU = (rightU - leftU << 3) / width;
            int stepV = (rightV - leftV << 3) / width;
            int u = rightU << 3;
            int v = rightV << 3;

            // Writes stride pixels per slice, so the extra pixels land in the previous row's
            // padding, and offset ends exactly on the previous row's last visible pixel.
            for (int column = width; column > 0; column -= 16) {
                for (int k = 0; k < 16; k++) {
                    v -= stepV;
                    u -= stepU;
                    // Bits 19..25 of u and v pick one of 128x128 map cells, wrapping at the edges.
                    // Bits 16..18 pick the texel inside its 8x8 tile. tileRefs gives the palette
                    // index, and palette gives the ARGB colour.
                    pixels[offset--] = palette[tileRefs[pixelMap[(v >> 19 & 0x7f) << 7 | u >> 19 & 0x7f] & 0xff][(v >> 16 & 7) << 3 | u >> 16 & 7] & 0xff];
                }
            }
        }
    }

    /**
     * Like renderRows, but renders every second slice at half horizontal
     * resolution and copies it to the row above.
     */
    private final void renderRowsPaired(int x, int y, int angle) {
        int[] pixels = this.pixels;
        int[] palette = this.palette;
        byte[][] tileRefs = this.tileRefs;
        byte[] pixelMap = this.pixelMap;
        int leftX = FixedMath.mul(FixedMath.cos(angle - 21), 512);
        int leftY = FixedMath.mul(FixedMath.sin(angle - 21), 512);
        int rightX = FixedMath.mul(FixedMath.cos(angle + 21), 512);
        int rightY = FixedMath.mul(FixedMath.sin(angle + 21), 512);
        int originX = x >> 3;
        int originY = y >> 3;

        int clear = 0;
        for (int remaining = extraRows * stride; remaining > 0; remaining -= 16) {
            for (int k = 0; k < 16; k++) {
                pixels[clear++] = 0;
            }
        }

        int offset = rowOffsets[rowCount - 1] + (width - 1);
        // Each computed slice fills its own row and the row above, so half as many lines are
        // sampled.
        for (int slice = sliceCount - 1; slice >= 0; slice -= 2) {
            int scale = 65536 / (slice + 11);

            // Passes twice to slice in pairs.
            int leftU = leftX * scale + originX;
            int leftV = leftY * scale + originY;
            int rightU = rightX * scale + originX;
            int rightV = rightY * scale + originY;
            // Doubled because only 8 samples are taken for every 16 pixels.
            int stepU = (rightU - leftU << 3) / width * 2;
            int stepV = (rightV - leftV << 3) / width * 2;
            int u = rightU << 3;
            int v = rightV << 3;

            for (int column = width; column > 0; column -= 16) {
                for (int k = 0; k < 8; k++) {
                    v -= stepV;
                    u -= stepU;
                    // Java evaluates the left array index first, so this writes offset and
                    // offset-1 with the same colour and moves offset back by two.
                    pixels[offset--] = pixels[offset--] = palette[tileRefs[pixelMap[(v >> 19 & 0x7f) << 7 | u >> 19 & 0x7f] & 0xff][(v >> 16 & 7) << 3 | u >> 16 & 7] & 0xff];
                }
            }
            // source is the start of the row just written; it is copied to the row above, and
            // offset skips that row. Slice 0 has no floor row above it, only the overhang band, so
            // the copy is skipped there.
            if (slice != 0) {
                int source = offset + stridePadding + 1;
                offset -= stride;
                System.arraycopy(pixels, source, pixels, offset + stridePadding + 1, width);
            }
        }
    }

    /**
     * Renders the floor for the given camera position and angle, draws the
     * sprites on the grid cells in view, and updates the parallax layer
     * offsets.
     */
    public final void collectSprites(int x, int y, int angle,
                                 SpriteEntry[] sprites, int spriteCount, int horizon) {

        if (alternate) {
            renderRowsPaired(x, y, angle);
        } else {
            renderRows(x, y, angle);
        }

        // Passed to drawSpan as f1 and f2 to rotate object positions into view space.
        int cos = FixedMath.cos(angle + 64);
        int sin = FixedMath.sin(angle + 64);
        // Grid cells are 1 << 21 world units; collectSprites only visits cells 0..31 on each axis.
        int cellX = x >> 21;
        int cellY = y >> 21;

        // Project sprites onto the grid.
        for (int k = spriteCount - 1; k >= 0; k--) {
            SpriteEntry sprite = sprites[k];
            sprite.cellX = sprite.posX >> 21;
            sprite.cellY = sprite.posY >> 21;
            sprite.closed = false;
        }

        // Choose the direction bin matching the camera rotation.
        int bin = angle >> 1 & 0x1f;
        if (angle < 128) {
            if (angle >= 64) {
                bin = 31 - bin;
            }
        } else if (angle >= 192) {
            bin = 31 - bin;
        }
        byte[] offsetsX = dxTable[bin];
        byte[] offsetsY = dyTable[bin];

        // Together with bin mirroring, flipping the offset signs per quadrant lets 32 tables serve
        // all angles: as stored below 64, x negated for 64..127, both negated for 128..191, y
        // negated otherwise.
        for (int k = offsetsX.length - 1; k >= 0; k--) {
            int gridX;
            int gridY;
            if (angle < 128) {
                if (angle < 64) {
                    gridX = cellX + offsetsX[k];
                    gridY = cellY + offsetsY[k];
                } else {
                    gridX = cellX - offsetsX[k];
                    gridY = cellY + offsetsY[k];
                }
            } else if (angle < 192) {
                gridX = cellX - offsetsX[k];
                gridY = cellY - offsetsY[k];
            } else {
                gridX = cellX + offsetsX[k];
                gridY = cellY - offsetsY[k];
            }

            int slotCount = 0;
            // Gather sprites on this grid cell.
            if (gridX >= 0 && gridX < 32 && gridY >= 0 && gridY < 32) {
                byte tile;
                // A non-zero cellIndex is a fixed object at this cell, placed at its own
                // cellOffsetX/Y position.
                if ((tile = cellIndex[gridY << 5 | gridX]) != 0) {
                    int relativeX = cellOffsetX[gridY << 5 | gridX] - x;
                    int relativeY = cellOffsetY[gridY << 5 | gridX] - y;
                    // Bit 12 of the slot's tileOffset draws the object at once, before and beneath
                    // any sorted entries.
                    if ((slots[tile].tileOffset >> 12 & 1) != 0) {
                        drawSpan(tile, relativeX, relativeY, sin, cos, 0);
                    } else {
                        spriteSlots[slotCount++].init(tile, relativeX, relativeY, 0, true);
                    }
                }

                // Every moving sprite on this cell is added after the fixed object, with its
                // priority added to the one set by init.
                for (int s = spriteCount - 1; s >= 0; s--) {
                    SpriteEntry sprite = sprites[s];
                    if (gridX == sprite.cellX && gridY == sprite.cellY) {
                        sprite.closed = true;
                        spriteSlots[slotCount].init(sprite.index, sprite.posX - x, sprite.posY - y, sprite.steps, true);
                        spriteSlots[slotCount].priority += sprite.priority;
                        slotCount++;
                    }
                }

                if (slotCount > 0) {
                    if (slotCount == 1) {
                        SpriteEntry entry = spriteSlots[0];
                        drawSpan(entry.index, entry.posX, entry.posY, sin, cos, entry.steps);
                    } else {
                        // After sorting, entries are drawn from last to first, so each later draw
                        // overwrites pixels of the earlier ones.
                        ItemSorter.quickSort(spriteSlots, 0, slotCount - 1);
                        for (int s = slotCount - 1; s >= 0; s--) {
                            SpriteEntry entry = spriteSlots[s];
                            drawSpan(entry.index, entry.posX, entry.posY, sin, cos, entry.steps);
                        }
                    }
                }
            }
        }
        // Vertical paste position of the buffer's top row. Example: tileHeight 208, rowCount 100
        // and horizon 0 give 108.
        pixelYOffset = super.tileHeight - rowCount + horizon;

        // Vertical offsets for each parallax layer band.
        if (!singleLayer) {
            // Layers 1 and up sit at offset*8. Negative offsets are also pushed down by tileHeight
            // - sliceCount - 8. Offsets -1 and -2 follow the horizon by horizon/2 for layer 1 and
            // the full horizon for layer 2.
            for (int layer = 1; layer < layerCount; layer++) {
                layerY[layer] = layerOffsets[layer] * 8;
                if (layerOffsets[layer] < 0) {
                    layerY[layer] += super.tileHeight - sliceCount - 8;
                    if (layer != 0 && layerOffsets[layer] > -3) {
                        layerY[layer] += horizon / (3 - layer);
                    }
                }
            }
        } else {
            // A single layer follows the horizon by its full amount.
            layerY[0] = layerOffsets[0] * 8 + horizon;
        }

        // Parallax can only scroll horizontally.
        byte delta;
        // The byte cast wraps the difference into -128..127. Example: angle 2 after 254 gives
        // (byte)-252 = 4. Layer n scrolls n+1 times that amount.
        if ((delta = (byte) (angle - lastAngle)) != 0) {
            for (int layer = 0; layer < layerCount; layer++) {
                if (layers[layer] != null) {
                    layers[layer].scrollBy(delta * (layer + 1), 0);
                }
            }
        }

        lastAngle = angle;
    }

    /**
     * Draws one sprite into the floor framebuffer, scaled for its depth.
     */
    private final void drawSpan(int index, int worldX, int worldY, int f1, int f2, int flags) {
        int[] pixels = this.pixels;
        int[] palette2 = this.palette2;
        byte[] pixelData = this.pixelData;
        // Defaults to an out-of-range slice, so objects behind the camera or beyond the table are
        // skipped.
        int slice = sliceCount + 32;
        int depth;
        // The rotated forward distance, shifted to depthIndex's bucket size; a negative value
        // fails the range test.
        if ((depth = FixedMath.mul(worldX, f1) - FixedMath.mul(worldY, f2) >> depthShift) >= 0 && depth < depthIndexSize) {
            slice = depthIndex[depth] & 0xff;
        }

        if (slice >= 0 && slice < sliceCount + 32) {
            // Nearer slices have smaller steps, so 65536/doubleStep is the sprite's screen pixels
            // per source pixel, used for both rows and columns.
            int step = sliceStep[slice];
            int tileOffset = slots[index].tileOffset;
            short tileFlags = tileTable[slots[index].getTile()];
            int doubleStep = step << 1;
            int screenX;
            // Lateral position divided by the step and centred on halfWidth. It is kept while the
            // sprite's 32 scaled columns can still reach column 0 and it starts left of the right
            // edge.
            if ((screenX = (FixedMath.mul(worldX, f2) + FixedMath.mul(worldY, f1) - ((tileOffset & 0x3f) << 15)) / step + halfWidth) >= -2097152 / doubleStep
                    && screenX < width) {
                // Low 4 bits of flags lift the sprite; bit 4 is a one-row parity shift. Example:
                // flags 0x13 gives heightOffset 3 and parity 1, which matches, so parity becomes
                // -1 and the start row moves down one.
                int heightOffset = flags & 0xf;
                int parity = flags >> 4 & 1;
                if (heightOffset != 0 && (heightOffset & 1) == parity) {
                    parity = -parity;
                }
                int tile = tileFlags & 0x1fff;
                // Start row: the slice's row, raised by bits 6..11 of tileOffset plus heightOffset
                // scaled by the step, moved into buffer rows by extraRows, then shifted by the
                // tile's scaled tileOffsetX.
                int row = slice - ((tileOffset >> 6 & 0x3f) + heightOffset << 15) / step + extraRows + (tileOffsetX[tile] << 16) / doubleStep - parity;
                byte[] columns = spanTable[slice];
                byte[] lengths = spanLengths[tile];
                byte[] starts = spanStarts[tile];
                int[] dataOffsets = spanDataOffsets[tile];
                int source = 0;

                // Walk every span run and write visible pixels straight to
                // the framebuffer.
                if ((tileFlags >> 13 & 7) == 0) {
                    // source advances by doubleStep in 16.16 units, so spans repeat or are skipped
                    // to match the scale. Example: doubleStep 32768 draws each span on two rows.
                    for (int remaining = tileSpanCounts[tile] << 16; remaining > 0; remaining -= doubleStep) {
                        // Rows only increase, so once past the buffer's end nothing further can be
                        // drawn.
                        if (row >= rowCount) {
                            return;
                        }
                        // Rows above the buffer are skipped but still advance row and source.
                        if (row >= 0) {
                            int span = source >> 16;
                            int column = screenX + columns[starts[span]];
                            int target = rowOffsets[row] + column;
                            int data = dataOffsets[span];
                            int sample = 0;
                            for (int length = lengths[span] << 16; length > 0 && column < width; length -= doubleStep) {
                                byte colorIndex;
                                // Pixels left of column 0 are skipped individually; the loop
                                // condition stops at the right edge.
                                if (column >= 0 && (colorIndex = pixelData[data + (sample >> 16)]) != 0) {
                                    pixels[target] = palette2[colorIndex & 0xff];
                                }
                                column++;
                                target++;
                                sample += doubleStep;
                            }
                        }
                        row++;
                        source += doubleStep;
                    }
                    return;
                }

                // Mirrored: spans are written right to left.
                for (int remaining = tileSpanCounts[tile] << 16; remaining > 0; remaining -= doubleStep) {
                    if (row >= rowCount) {
                        return;
                    }
                    if (row >= 0) {
                        int span = source >> 16;
                        int column = screenX + columns[32 - starts[span] - 1];
                        int target = rowOffsets[row] + column;
                        int data = dataOffsets[span];
                        int sample = 0;
                        for (int length = lengths[span] << 16; length > 0 && column >= 0; length -= doubleStep) {
                            byte colorIndex;
                            if (column < width && (colorIndex = pixelData[data + (sample >> 16)]) != 0) {
                                pixels[target] = palette2[colorIndex & 0xff];
                            }
                            column--;
                            target--;
                            sample += doubleStep;
                        }
                    }
                    row++;
                    source += doubleStep;
                }
            }
        }
    }

    public final void draw() {
        // Runs MapBase's draw before each layer's own draw.
        super.draw();
        for (int layer = 0; layer < layerCount; layer++) {
            if (layers[layer] != null) {
                layers[layer].draw();
            }
        }
    }

    public final boolean hasAnimation() {
        return true;
    }

    public final int getCameraDistance() {
        return 56;
    }

    /**
     * Paints the parallax layers, then the rows above the floor (with
     * alpha) and the floor rows below them.
     */
    public final void paint(Graphics g, int x, int y) {
        for (int layer = 0; layer < layerCount; layer++) {
            if (layers[layer] != null) {
                layers[layer].paint(g, x + layerX[layer], y + layerY[layer]);
            }
        }

        // The overhang band is drawn with alpha, so its cleared pixels show the layers beneath and
        // only sprite pixels cover them.
        g.drawRGB(pixels, 0, stride, x, y + pixelYOffset, width, extraRows, true);
        // Floor rows start at startOffset and are drawn opaque directly below the overhang band.
        g.drawRGB(pixels, startOffset, stride, x, y + pixelYOffset + extraRows, width, sliceCount, false);
    }
}
