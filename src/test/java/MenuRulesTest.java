/*
 * Tests ListMenu, TextBox and CursorMenu directly, built with the small font, and MainCanvas's
 * unlock rules. Harness.start runs once for the class before the font is loaded. The last test
 * edits cupScores on the shared canvas, stops it as Exit does, and builds a new canvas on the same
 * MIDlet each time to see what unlocks follow from the saved scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: lists, text wrapping, the driver grid, the unlocks. */
public class MenuRulesTest
{
	static BitmapFont font;

	@BeforeClass
	public static void phone() throws Exception
	{
		Harness.start();
		font = new BitmapFont("/font-s.bmf");
	}

	private static char[] text(String s)
	{
		return s.toCharArray();
	}

	@Test
	public void listNavigationScrollsAndWrapsOnlyWhenAsked() throws Exception
	{
		// Five items in a view three lines high; getSelected returns an item's value (10 to 14),
		// not its position.
		ListMenu wrapping = new ListMenu(font, 8, 100, font.lineHeight * 3, true);
		ListMenu plain = new ListMenu(font, 8, 100, font.lineHeight * 3, false);
		for (int i = 0; i < 5; i++) {
			wrapping.setItem(text("item " + i), 10 + i);
			plain.setItem(text("item " + i), 10 + i);
		}
		wrapping.init();
		plain.init();
		assertTrue("five items in a view of three show the down arrow", (Boolean) Harness.field(plain, "canScrollDown"));
		// The first flag is up and the second is down; up from the first item goes to the last,
		// and scroll 2 shows positions 2 to 4.
		wrapping.handleInput(true, false, false, false);
		assertEquals("up from the first wraps to the last", 14, wrapping.getSelected());
		assertEquals(2, Harness.field(wrapping, "scroll"));
		// Down from the last item comes back to the first, and scroll returns to 0.
		wrapping.handleInput(false, true, false, false);
		assertEquals(10, wrapping.getSelected());
		assertEquals(0, Harness.field(wrapping, "scroll"));
		plain.handleInput(true, false, false, false);
		assertEquals("a plain list stops at its ends", 10, plain.getSelected());
		// Four of the six presses reach the end; the other two leave the selection there.
		for (int i = 0; i < 6; i++) {
			plain.handleInput(false, true, false, false);
		}
		assertEquals(14, plain.getSelected());
		assertEquals("scrolled to show the last", 2, Harness.field(plain, "scroll"));
		assertTrue((Boolean) Harness.field(plain, "canScrollUp"));
	}

	@Test
	public void keysRepeatOnlyAfterADelay() throws Exception
	{
		// The view holds all five items, so only the repeat delay is tested.
		ListMenu list = new ListMenu(font, 8, 100, font.lineHeight * 5, false);
		for (int i = 0; i < 5; i++) {
			list.addItem(text("item " + i));
		}
		list.init();
		for (int frame = 0; frame < 5; frame++) {
			// One call per frame: the first frame moves, frames 2 to 4 wait, and the fifth moves
			// again, giving position 2.
			list.handleInputDelayed(false, true, false, false);
		}
		assertEquals("held five frames: a move, three frames' wait, a move", 2, list.getSelected());
	}

	@Test
	public void textWrapsAtWordsWithinTheWidthAndAtNewlines() throws Exception
	{
		// A width of 60 forces the words onto several rows.
		TextBox box = new TextBox(font, 20, 60, font.lineHeight * 4, false);
		box.append(text("one two three four five six\nseven"));
		int rows = ((Integer) Harness.field(box, "size")).intValue();
		char[][] texts = (char[][]) Harness.field(box, "texts");
		int[] offsets = (int[]) Harness.field(box, "textOffsets");
		int[] lengths = (int[]) Harness.field(box, "textLengths");
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			String row = new String(texts[i], offsets[i], lengths[i]);
			assertTrue(row, font.stringWidth(texts[i], offsets[i], lengths[i]) < 60);
			assertFalse("words stay whole: " + row, row.startsWith(" ") || row.endsWith(" "));
			all.append(row).append('/');
		}
		// The newline starts a row of its own, so "six" ends a row and "seven" begins the next.
		assertTrue(all.toString(), all.toString().endsWith("six/seven/"));
		// Turning spaces into slashes on both sides makes row breaks and spaces compare the same,
		// so all words must appear in order, with none lost or split.
		assertEquals("one two three four five six seven".replace(" ", "/"), all.toString().replace(" ", "/").replaceAll("/$", ""));
	}

	@Test
	public void theGridCursorSkipsCellsWithoutADriver() throws Exception
	{
		// Four columns by three rows gives twelve cells.
		CursorMenu grid = CursorMenu.create(font, 4, 3, 'y', 120, 60);
		grid.setLabels(text("abcdefghijkl"));
		// Cells 8 and 11 hold no driver, and cells 9 and 10 hold drivers 8 and 9. select takes a
		// driver, so select(9) later picks cell 10.
		grid.mapIndex(8, -1).mapIndex(9, 8).mapIndex(10, 9).mapIndex(11, -1);
		grid.init();
		grid.select(4).refresh();
		// From driver 4 in cell 4, down reaches empty cell 8 and wraps to cell 0.
		grid.handleInput(false, true, false, false);
		assertEquals("down from the first column skips the empty cell and wraps", 0, grid.getSelected());
		grid.handleInput(false, false, true, false);
		assertEquals("left wraps along the row", 3, grid.getSelected());
		// From cell 3, down reaches cell 7; the next down hits empty cell 11 and wraps back to
		// cell 3.
		grid.handleInput(false, true, false, false);
		grid.handleInput(false, true, false, false);
		assertEquals("the empty cell under the last column is skipped too", 3, grid.getSelected());
		grid.select(9);
		// From cell 10, right skips empty cell 11, wraps to empty cell 8, and stops on cell 9,
		// driver 8.
		grid.handleInput(false, false, false, true);
		assertEquals("right from the last driver wraps past the empty cells", 8, grid.getSelected());
	}

	@Test
	public void cupCoinsUnlockDriversAndTheFourthCup() throws Exception
	{
		MainCanvas canvas = Harness.canvas;
		int[][] scores = (int[][]) Harness.field(canvas, "cupScores");
		// The first index is the difficulty, per the messages below; 30 + 14 is 44 coins on
		// normal.
		scores[1][0] = 30;
		scores[1][1] = 14;
		// The old canvas is stopped so the scores are stored, and the new canvas works out its
		// unlocks from them.
		canvas.stop();
		MainCanvas next = new MainCanvas(0, 0, Harness.midlet);
		assertEquals("44 coins unlock nothing", 8, Harness.field(next, "maxLevel"));
		assertFalse((Boolean) Harness.field(next, "unlockedAll"));
		// One more coin makes 45 on normal.
		scores[1][2] = 1;
		canvas.stop();
		next = new MainCanvas(0, 0, Harness.midlet);
		assertEquals("45 on normal unlock the ninth driver", 9, Harness.field(next, "maxLevel"));
		assertTrue((Boolean) Harness.field(next, "unlockedAll"));
		scores[2][3] = 45;
		canvas.stop();
		next = new MainCanvas(0, 0, Harness.midlet);
		assertEquals("45 on hard unlock both", 10, Harness.field(next, "maxLevel"));
		// Only easy is left at 45, so the fourth cup opens but no driver does.
		scores[1][2] = 0;
		scores[2][3] = 0;
		scores[0][0] = 45;
		canvas.stop();
		next = new MainCanvas(0, 0, Harness.midlet);
		assertEquals("45 on easy unlock the fourth cup alone", 8, Harness.field(next, "maxLevel"));
		assertTrue((Boolean) Harness.field(next, "unlockedAll"));
	}
}
