/*
 * Sets Render-Defaults to 0300 before the phone starts, then checks that the menus have no board
 * and that a race on mode 0 uses a Level. After 120 frames of holding up and left, the screen must
 * still show a cleared sky, grey road and the red kart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Background type 3, which only the suite's Render-Defaults gives: no board behind the menus, no far layer over the track. */
public class NoBackgroundTest
{
	static {
		// Harness starts the phone only once per JVM, so this must be in place before that start.
		System.setProperty("Render-Defaults", "0300");
	}

	@Test
	public void menusAndMode7RaceWithoutTheFarLayer() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		assertNull(Harness.field(canvas, "lastError"));
		assertNull(Harness.field(canvas, "board"));
		Harness.startRace(0);
		assertEquals(27, Harness.state());
		assertTrue(Harness.field(canvas, "mapBase") instanceof Level);
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Harness.frames(120);
		Harness.save("view03");
		assertEquals("still racing after turning", 27, Harness.state());
		int[] screen = Harness.screen();
		// Colour 0 is black; more than 176 * 50 of the band's 10560 pixels must be black.
		assertTrue("the sky is cleared each frame", Harness.count(screen, 0, 0, 20, 176, 60) > 176 * 50);
		assertTrue("the road", Harness.count(screen, 0x707070, 0, 100, 176, 120) > 500);
		assertTrue("the player's kart at the bottom", Harness.count(screen, 0xE04040, 68, 160, 40, 60) > 20);
	}
}
