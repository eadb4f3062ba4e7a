/*
 * Checks the rules the track renderers follow, on real tracks loaded by Harness.race. It covers
 * the Level depth table, where sprites land on the 176-pixel-wide screen, how the floor and the
 * tile layers wrap, how tile animations step, and that every track's line and grid lie on road.
 * Harness.paint returns the screen as ints, 176 per row. extent reduces that to the box where one
 * colour shows, and most assertions compare those boxes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the track views rest on. */
public class RenderRulesTest
{
	private static final int OBSTACLE = 0x181818;
	private static final int PLAYER = 0xE04040;

	/** Draws one sprite of a slot at a world place, seen from (x, y) at an angle. */
	private static int[] view(MapBase map, int slot, int worldX, int worldY, int x, int y, int angle)
	{
		// World coordinates are 16.16 fixed point, so 512 << 16 is 512 units. collectSprites gets
		// the viewer's place and angle, the one-entry array and a count of 1.
		SpriteEntry sprite = new SpriteEntry();
		sprite.index = slot;
		sprite.posX = worldX;
		sprite.posY = worldY;
		map.collectSprites(x, y, angle, new SpriteEntry[] { sprite }, 1, 0);
		return Harness.paint(map);
	}

	/** The leftmost and rightmost columns and the lowest row where a colour shows. */
	private static int[] extent(int[] screen, int color)
	{
		// The box starts empty: left at 176, past the last column, with right and bottom at -1.
		// box[1] == -1 therefore means the colour never showed. Pixel 3530, for example, is column
		// 10, row 20.
		int[] box = { 176, -1, -1 };
		for (int i = 0; i < screen.length; i++) {
			if ((screen[i] & 0xFFFFFF) == color) {
				box[0] = Math.min(box[0], i % 176);
				box[1] = Math.max(box[1], i % 176);
				box[2] = Math.max(box[2], i / 176);
			}
		}
		return box;
	}

	@Test
	public void eachSliceFindsItselfInTheDepthTable() throws Exception
	{
		Level level = (Level) Harness.field(Harness.race(0, 0, "/0.trk"), "map");
		byte[] depthIndex = (byte[]) Harness.field(level, "depthIndex");
		// The key for each slice is farY × (65536 / (slice + 11)) shifted down by depthShift − 3.
		// For slice 0 the middle factor is 65536 / 11 = 5957.
		int shift = (Integer) Harness.field(level, "depthShift") - 3;
		int farY = FixedMath.mul(FixedMath.sin(43), 512);
		for (int slice = 0; slice < 82 + 32; slice++) {
			int found = depthIndex[farY * (65536 / (slice + 11)) >> shift];
			assertTrue("a slice's own depth finds it or the next", found == slice || found == slice + 1);
		}
		for (int depth = 1; depth < depthIndex.length; depth++) {
			// Entries may not rise with depth, except straight after the 114 entry.
			assertTrue("nearer depths, later slices", depthIndex[depth] <= depthIndex[depth - 1] || depthIndex[depth - 1] == 82 + 32);
		}
		assertEquals("too near for the table", 82 + 32, depthIndex[0]);
	}

	@Test
	public void nearerSpritesAreLowerAndWider() throws Exception
	{
		MapBase map = (MapBase) Harness.field(Harness.race(0, 0, "/0.trk"), "map");
		// The viewer is at (512, 512) facing angle 0, along +x. The same sprite is placed 100
		// units ahead and then 60 units ahead. The nearer one must reach lower and be wider,
		// centred within 2 px of column 88, half of 176.
		int[] far = extent(view(map, 12, 612 << 16, 512 << 16, 512 << 16, 512 << 16, 0), OBSTACLE);
		int[] near = extent(view(map, 12, 572 << 16, 512 << 16, 512 << 16, 512 << 16, 0), OBSTACLE);
		assertTrue("drawn", far[1] >= 0 && near[1] >= 0);
		assertTrue(near[2] > far[2]);
		assertTrue(near[1] - near[0] > far[1] - far[0]);
		assertTrue("straight ahead is the middle", Math.abs((near[0] + near[1]) / 2 - 88) <= 2);
	}

	@Test
	public void spritesAheadShowAtEveryAngleAndNeverBehind() throws Exception
	{
		MapBase map = (MapBase) Harness.field(Harness.race(1, 0, "/0.trk"), "map");
		map.setSlotValue(1, 0);
		// Fourteen angles, 0 to 247 in steps of 19. The sprite is placed 120 units from the viewer
		// along the facing angle and must be centred within 3 px. Turning by 128 of the 256 steps,
		// (angle + 128) & 0xFF, faces away from it, and no pixel may show.
		for (int angle = 0; angle < 256; angle += 19) {
			int x = (512 << 16) + FixedMath.mul(120 << 16, FixedMath.cos(angle));
			int y = (512 << 16) + FixedMath.mul(120 << 16, FixedMath.sin(angle));
			int[] ahead = extent(view(map, 1, x, y, 512 << 16, 512 << 16, angle), PLAYER);
			assertTrue("angle " + angle, ahead[1] >= 0 && Math.abs((ahead[0] + ahead[1]) / 2 - 88) <= 3);
			int[] behind = extent(view(map, 1, x, y, 512 << 16, 512 << 16, angle + 128 & 0xFF), PLAYER);
			assertEquals("angle " + angle, -1, behind[1]);
		}
	}

	@Test
	public void spritesAreClippedAtTheEdges() throws Exception
	{
		MapBase map = (MapBase) Harness.field(Harness.race(0, 0, "/0.trk"), "map");
		// Frames 0 and 12. The sprite is 48 units ahead and 25 units to either side. On the left
		// it must touch column 0 and end before column 24; on the right it must touch column 175
		// and start after column 150.
		for (int frame = 0; frame < 16; frame += 12) {
			map.setSlotValue(1, frame);
			for (int side = -1; side <= 1; side += 2) {
				int[] box = extent(view(map, 1, 560 << 16, (512 << 16) + side * (25 << 16), 512 << 16, 512 << 16, 0), PLAYER);
				assertTrue("frame " + frame + " side " + side + ": " + box[0] + ".." + box[1], side < 0 ? box[0] == 0 && box[1] < 24 : box[1] == 175 && box[0] > 150);
			}
		}
	}

	@Test
	public void theFloorAndTheLayersWrapAround() throws Exception
	{
		MapBase map = (MapBase) Harness.field(Harness.race(0, 0, "/3.trk"), "map");
		map.collectSprites(40 << 16, 40 << 16, 160, new SpriteEntry[0], 0, 0);
		int[] once = Harness.paint(map);
		// The second viewpoint is 1024 units off in both x and y, so it must paint exactly the
		// same pixels.
		map.collectSprites(1064 << 16, (40 - 1024) << 16, 160, new SpriteEntry[0], 0, 0);
		assertArrayEquals("the floor repeats every 1024 texels", once, Harness.paint(map));

		Image image = Image.createImage(8, 8);
		AnimatedTile[] anims = { new AnimatedTile(), new AnimatedTile() };
		anims[1].load(1, 0);
		byte[] block = { 3, 1, 0, 0, 1, 0 };
		TileLayer layer = new TileLayer(3, 1, 40, 8, Image.createImage(16, 8), anims, false, null, false);
		layer.load(new DataInputStream(new ByteArrayInputStream(block)));
		layer.setPosition(5, 0);
		image.getGraphics();
		Image a = Image.createImage(40, 8);
		layer.paint(a.getGraphics(), 0, 0);
		// Twice pixelWidth adds 48 here, so pixelWidth is 24. offsetX stays 5, and painting after
		// the scroll must match painting before it.
		layer.scrollBy(layer.pixelWidth * 2, 0);
		assertEquals("scrolled twice its width", 5 + 48, layer.scrollX);
		assertEquals(5, layer.offsetX);
		Image b = Image.createImage(40, 8);
		layer.paint(b.getGraphics(), 0, 0);
		int[] pa = new int[320];
		int[] pb = new int[320];
		a.getRGB(pa, 0, 40, 0, 0, 40, 8);
		b.getRGB(pb, 0, 40, 0, 0, 40, 8);
		assertArrayEquals(pa, pb);

		TiledMapView view = new TiledMapView(3, 1, 40, 8, Image.createImage(16, 8), anims, null);
		view.load(new DataInputStream(new ByteArrayInputStream(block)));
		javax.microedition.lcdui.game.TiledLayer tiled = (javax.microedition.lcdui.game.TiledLayer) Harness.field(view, "layer");
		// TiledMapView builds more columns than the 3 in the block. Each extra column must repeat
		// column % 3, so column 4 matches column 1.
		for (int column = 3; column < tiled.getColumns(); column++) {
			assertEquals("the map repeats into the extra columns", tiled.getCell(column % 3, 0), tiled.getCell(column, 0));
		}
	}

	@Test
	public void animationsRunThroughTheirFramesOnceATick() throws Exception
	{
		AnimatedTile[] anims = { new AnimatedTile(), new AnimatedTile() };
		anims[0].load(5 | 1 << 13 | 2 << 18 | 1 << 24, 0x40);
		assertEquals("attribute bits", 0x41, anims[0].tileOffset);
		TileAnimator animator = new TileAnimator(anims);
		animator.activate(0);
		// Activating twice still lists the animation once, and markUsed on the still tile lists
		// nothing.
		animator.activate(0);
		animator.markUsed(1);
		assertEquals("listed once, a still tile not at all", 1, animator.activeCount);
		int[] seen = new int[7];
		for (int i = 0; i < 7; i++) {
			seen[i] = anims[0].getTile();
			animator.draw();
		}
		// getTile is read before each draw, so seen[0] shows the starting tile.
		assertArrayEquals("three ticks a frame, two frames", new int[] { 5, 5, 5, 6, 6, 6, 5 }, seen);
		animator.update();
		animator.draw();
		assertEquals("forgotten animations stand still", 5, anims[0].getTile());

		MapBase map = (MapBase) Harness.field(Harness.race(0, 0, "/0.trk"), "map");
		byte[][] refs = (byte[][]) Harness.field(map, "tileRefs");
		byte[][] tiles = (byte[][]) Harness.field(map, "tiles");
		// At first tileRefs[5] is the very array tiles[5]. After eight draws it must be tiles[6].
		assertEquals("the flowers start on their first frame", tiles[5], refs[5]);
		for (int i = 0; i < 8; i++) {
			map.draw();
		}
		assertEquals("and the floor shows the next one", tiles[6], refs[5]);
	}

	@Test
	public void everyTrackReadsBackAsWritten() throws Exception
	{
		// Each of tracks 0 to 9 is loaded twice, in mode 0 with background 1 and in mode 2. The
		// same start angle and the same last line point from both show that each view read its
		// data through to the end.
		for (int track = 0; track < 10; track++) {
			Session level = Harness.race(0, 1, "/" + track + ".trk");
			Session topDown = Harness.race(2, 0, "/" + track + ".trk");
			FixedVector2[] line = (FixedVector2[]) Harness.field(level, "line");
			FixedVector2[] grid = (FixedVector2[]) Harness.field(level, "grid");
			assertEquals(40, line.length);
			assertEquals("both views read the layers' data to its end", Harness.field(level, "startAngle"), Harness.field(topDown, "startAngle"));
			assertTrue(line[39].isEqualTo(((FixedVector2[]) Harness.field(topDown, "line"))[39]));
			MapBase map = (MapBase) Harness.field(level, "map");
			for (FixedVector2 point : line) {
				// >> 19 is >> 16 to whole units and then >> 3 to 8-unit cells, so 300 << 16 gives
				// cell 37. Bit 0 clear means road.
				assertEquals("the line runs on the road", 0, map.slotValueAt(point.posX >> 19, point.posY >> 19) & 1);
			}
			for (FixedVector2 place : grid) {
				assertEquals("the grid is on the road", 0, map.slotValueAt(place.posX >> 19, place.posY >> 19) & 1);
			}
			assertEquals("grass far from it", 1, map.slotValueAt(0, 0) & 1);
		}
	}
}
