/*
 * Drives the running game through Harness from the main menu into Help, About and the Exit prompt,
 * checking states and text by reading private fields. It also makes a race start throw, so that
 * the error screen shows the failure. The static block sets Distributed-By when the class loads,
 * and the About test expects that text. The last test changes records, exits, then builds a new
 * MainCanvas on the same MIDlet to read back what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Help, About and Exit, the error screen, and the records kept across a restart. */
public class HelpAboutExitTest
{
	static {
		// This must be set before the About screen is built, since the test looks for this exact
		// text in it.
		System.setProperty("Distributed-By", "Test Distributor");
	}

	/**
	 * Each shown row of textBoxA is cut from its char array by offset and length and ended with a
	 * newline, so a test can split the rows back apart.
	 */
	static String rows() throws Exception
	{
		TextBox box = (TextBox) Harness.field(Harness.canvas, "textBoxA");
		char[][] texts = (char[][]) Harness.field(box, "texts");
		int[] offsets = (int[]) Harness.field(box, "textOffsets");
		int[] lengths = (int[]) Harness.field(box, "textLengths");
		int count = ((Integer) Harness.field(box, "size")).intValue();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			b.append(new String(texts[i], offsets[i], lengths[i])).append('\n');
		}
		return b.toString();
	}

	@Test
	public void helpWrapsAndScrolls() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals(12, Harness.state());
		String[] rows = rows().split("\n");
		assertTrue("the help text wraps into rows", rows.length > 3);
		// The first row must be a prefix of label 78, so wrapping breaks the text without changing
		// how it starts.
		assertTrue(Harness.label(78).startsWith(rows[0]));
		TextBox box = (TextBox) Harness.field(canvas, "textBoxA");
		BitmapFont font = (BitmapFont) Harness.field(canvas, "smallFont");
		for (String row : rows) {
			// Every row must be narrower than the box when measured in the small font.
			assertTrue(row, font.stringWidth(row.toCharArray(), 0, row.length()) < box.getWidth());
		}
		Harness.press(Canvas.DOWN);
		assertEquals("down scrolls the text", 1, Harness.field(box, "scroll"));
		Harness.press(Canvas.FIRE);
		assertEquals(6, Harness.state());
	}

	@Test
	public void aboutShowsTheSuite() throws Exception
	{
		Harness.toMainMenu();
		for (int i = 0; i < 3; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals(13, Harness.state());
		String about = rows().replaceAll("\\s", "");
		// Whitespace is removed on both sides, so a wrap at any space cannot break the match.
		assertTrue(about, about.contains((Harness.label(82) + "1.0.0").replaceAll("\\s", "")));
		assertTrue(about, about.contains((Harness.label(83) + "Test Distributor").replaceAll("\\s", "")));
		assertTrue(about, about.contains(Harness.label(84).replaceAll("\\s", "")));
		assertTrue(about, about.contains(Harness.label(85).trim()));
		Harness.press(Canvas.FIRE);
		assertEquals(6, Harness.state());
	}

	@Test
	public void errorScreenNamesTheFailure() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		Object session = Harness.field(canvas, "session");
		// With no session, the fire presses toward a race throw a NullPointerException that state
		// 1 shows. The session is put back afterwards, because every test in the JVM shares this
		// canvas.
		Harness.set(canvas, "session", null);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.FIRE);
		Harness.frames(1);
		assertEquals(1, Harness.state());
		assertTrue(rows(), rows().contains("NullPointerException"));
		Harness.set(canvas, "session", session);
		Harness.press(Canvas.FIRE);
		assertEquals(6, Harness.state());
	}

	@Test
	public void exitSavesAndTheNextStartShowsTheChoices() throws Exception
	{
		// The records are written straight into the live arrays, so Exit has something to save.
		MainCanvas canvas = Harness.toMainMenu();
		((byte[]) Harness.field(canvas, "settings"))[1] = 2;
		((int[]) Harness.field(canvas, "bestTimes"))[7] = 1234;
		((int[][]) Harness.field(canvas, "cupScores"))[2][1] = 21;
		for (int i = 0; i < 4; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals(14, Harness.state());
		// The right soft key on the Exit prompt goes back to the menu, and the game keeps running.
		Harness.softKey(Harness.RIGHT_SOFT);
		assertEquals("back stays in the game", 6, Harness.state());
		assertTrue(canvas.running);
		for (int i = 0; i < 4; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.FIRE);
		assertFalse("confirm ends the game", canvas.running);

		// The new canvas reads what Exit stored; Harness keeps the record store in memory, so this
		// works only within one JVM.
		MainCanvas again = new MainCanvas(0, 0, Harness.midlet);
		assertEquals(2, ((byte[]) Harness.field(again, "settings"))[1]);
		assertEquals(1234, ((int[]) Harness.field(again, "bestTimes"))[7]);
		assertEquals(21, ((int[][]) Harness.field(again, "cupScores"))[2][1]);
	}
}
