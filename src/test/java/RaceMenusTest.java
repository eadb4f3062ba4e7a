/*
 * Walks the race menus with simulated key presses, from the main menu to a track's loading screen.
 * After each step it checks the canvas state number, the labels of the shown list, and selected
 * fields read by reflection. The steps depend on each other, so the presses must stay in this
 * order: the grid cursor left on a locked driver is found again after backing out, and the cup
 * picked decides which track labels appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Race, game mode, the driver grid, the cup and the track lead to the track's loading screen. */
public class RaceMenusTest
{
	@Test
	public void fromRaceToTheLoadingScreenAndBack() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		Harness.press(Canvas.FIRE);
		assertEquals(7, Harness.state());
		assertEquals(Harness.label(11) + "|" + Harness.label(12) + "|" + Harness.label(13), Harness.items("listMenuA"));
		Harness.press(Canvas.FIRE);
		assertEquals("the driver grid", 8, Harness.state());
		TextBlock name = (TextBlock) Harness.field(canvas, "titleRow");
		int firstWidth = name.width;
		Harness.press(Canvas.RIGHT);
		assertEquals(1, ((CursorMenu) Harness.field(canvas, "cursorMenu")).getSelected());
		assertTrue("the name follows the cursor", name.width != firstWidth);
		Harness.press(Canvas.UP);
		// Right put the cursor on slot 1. Up from that top-row slot wraps to slot 8, which the
		// driver field then also holds.
		assertEquals("up from the top row wraps to a locked driver", 8, Harness.field(canvas, "driver"));
		Harness.press(Canvas.FIRE);
		assertEquals("a locked driver can't be chosen", 8, Harness.state());
		Harness.softKey(Harness.RIGHT_SOFT);
		assertEquals("back to the game mode", 7, Harness.state());
		Harness.press(Canvas.FIRE);
		// Re-entering the grid shows selection 8, the locked slot left before backing out. One
		// press down from there reaches driver 1, the selectable driver checked below.
		assertEquals("the grid keeps the cursor", 8, ((CursorMenu) Harness.field(canvas, "cursorMenu")).getSelected());
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals("the cup", 9, Harness.state());
		assertEquals(1, Harness.field(canvas, "driver"));
		assertEquals(Harness.label(29) + "|" + Harness.label(30) + "|" + Harness.label(31) + "|" + Harness.label(27), Harness.items("listMenuA"));
		Harness.press(Canvas.UP);
		assertEquals("the list doesn't wrap", 0, ((ListMenu) Harness.field(canvas, "listMenuA")).getSelected());
		// Four presses down from the top of this four-item list, which doesn't wrap, leave the
		// cursor on its last item, the locked fourth cup.
		for (int i = 0; i < 4; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals("the fourth cup is locked", 9, Harness.state());
		// Two presses up from the fourth item select the second cup. Its track list is labels 40
		// to 42.
		Harness.press(Canvas.UP);
		Harness.press(Canvas.UP);
		Harness.press(Canvas.FIRE);
		assertEquals("the track", 10, Harness.state());
		assertEquals(Harness.label(40) + "|" + Harness.label(41) + "|" + Harness.label(42), Harness.items("listMenuA"));
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		// One more frame is run after choosing the track so that the canvas moves on to the
		// loading state before it is read.
		Harness.frames(1);
		assertEquals("the loading screen", 32, Harness.state());
		assertEquals(4, Harness.field(canvas, "index"));
		assertEquals(null, Harness.field(canvas, "lastError"));
	}
}
