/*
 * Starts the MIDlet through Harness and follows the canvas state from loading (2) to splash (5) to
 * the main menu (6). It takes a screen at each stage and compares the five menu texts with Strings
 * labels 2 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The suite's MIDlet starts in the phone: loading text, splash, then the main menu. */
public class StartTest
{
	@Test
	public void reachesTheMainMenu() throws Exception
	{
		MainCanvas canvas = Harness.start();
		assertEquals(2, Harness.field(canvas, "state"));
		int[] loading = Harness.screen();
		Harness.frames(12);
		assertEquals("splash after loading", 5, Harness.field(canvas, "state"));
		int[] splash = Harness.screen();
		// Pixel 5 of the screen is column 5 of the top row.
		assertEquals("the splash is drawn on white", 0xFFFFFF, splash[5] & 0xFFFFFF);
		// Waits 1.6 s of real time before running two more frames. The move from splash to menu is
		// only checked after that time has passed.
		Thread.sleep(1600);
		Harness.frames(2);
		assertEquals(6, Harness.field(canvas, "state"));
		assertEquals(null, Harness.field(canvas, "lastError"));
		ListMenu menu = (ListMenu) Harness.field(canvas, "listMenuA");
		Strings strings = (Strings) Harness.field(canvas, "strings");
		char[][] texts = (char[][]) Harness.field(menu, "texts");
		for (int i = 0; i < 5; i++) {
			assertEquals(new String(strings.label(2 + i)), new String(texts[i]));
		}
		assertEquals("race is selected", 0, menu.getSelected());
		int[] menuScreen = Harness.screen();
		assertTrue("the menu differs from the loading screen", !java.util.Arrays.equals(loading, menuScreen));
		assertNotNull(Harness.field(canvas, "mapBase"));
	}
}
