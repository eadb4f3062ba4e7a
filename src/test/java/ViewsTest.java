/*
 * Renders the first frames of a race in each render mode and background type. It then counts
 * pixels of known colours in screen rectangles: sky, road, grass and the player's kart. raceView
 * writes the mode and background into settings and restarts so they take effect. It then starts a
 * single race and saves the screen under a name such as view10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each render mode and background type shows the loaded track with the karts on the grid. */
public class ViewsTest
{
	private static final int SKY = 0x78B8F0;
	private static final int ROAD = 0x707070;
	private static final int GRASS = 0x38A838;
	private static final int PLAYER = 0xE04040;

	private static int[] raceView(int render, int background) throws Exception
	{
		byte[] settings = (byte[]) Harness.field(Harness.toMainMenu(), "settings");
		settings[5] = (byte) render;
		settings[6] = (byte) background;
		Harness.restart();
		Harness.startRace(0);
		assertEquals(27, Harness.state());
		Harness.frames(2);
		Harness.save("view" + render + background);
		return Harness.screen();
	}

	@Test
	public void mode7InEachBackgroundType() throws Exception
	{
		for (int background = 0; background < 3; background++) {
			// Background 0 is shown in mode 1 and the others in mode 0; the canvas must use Level
			// for all three.
			int[] screen = raceView(background == 0 ? 1 : 0, background);
			assertTrue(Harness.field(Harness.canvas, "mapBase") instanceof Level);
			// More than 176 × 20 = 3520 sky pixels must show near the top.
			assertTrue("the sky above", Harness.count(screen, SKY, 0, 20, 176, 60) > 176 * 20);
			assertTrue("the road ahead", Harness.count(screen, ROAD, 40, 200, 96, 20) > 500);
			assertTrue("grass beside it", Harness.count(screen, GRASS, 0, 140, 176, 80) > 500);
			assertTrue("the player's kart at the bottom", Harness.count(screen, PLAYER, 68, 160, 40, 60) > 20);
		}
	}

	@Test
	public void topDownView() throws Exception
	{
		int[] screen = raceView(2, 0);
		assertTrue(Harness.field(Harness.canvas, "mapBase") instanceof TileMap);
		assertEquals("no sky", 0, Harness.count(screen, SKY, 0, 0, 176, 220));
		assertTrue("the road under the karts", Harness.count(screen, ROAD, 60, 100, 56, 120) > 1000);
		assertTrue("grass beside it", Harness.count(screen, GRASS, 0, 0, 176, 220) > 5000);
		// In the top-down view the player's kart shows in a 20 × 24 box above the bottom edge,
		// with more than 20 pixels of its colour.
		assertTrue("the player's kart the camera's distance above the bottom", Harness.count(screen, PLAYER, 78, 160, 20, 24) > 20);
	}
}
