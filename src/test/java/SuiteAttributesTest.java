/*
 * Sets suite attributes as system properties in a static block. This runs before any test and so
 * before the canvas reads them. The test then checks the effect of each: German labels, no
 * vibration, the render settings, the version text, and soft keys replaced by new key codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The suite's attributes that MainCanvas reads take effect when they are set. */
public class SuiteAttributesTest
{
	static {
		System.setProperty("Default-Locale", "de_DE");
		System.setProperty("Disable-Vibrate", "true");
		System.setProperty("LSK-Override", "-21");
		System.setProperty("RSK-Override", "-22");
		System.setProperty("Render-Defaults", "2130");
		System.setProperty("MIDlet-Version", "9.9");
	}

	@Test
	public void attributesTakeEffect() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		assertEquals("Optionen", Harness.label(3));
		assertFalse((Boolean) Harness.field(canvas, "canVibrate"));
		byte[] settings = (byte[]) Harness.field(canvas, "settings");
		// Render-Defaults 2130 shows up as settings 5 to 7 holding 2, 1 and 3.
		assertEquals(2, settings[5]);
		assertEquals(1, settings[6]);
		assertEquals(3, settings[7]);
		assertTrue("render mode 2 is the top-down view", Harness.field(canvas, "mapBase") instanceof TileMap);
		// 176 × 3 / 10 = 52 in integer division, so the width must be 124.
		assertEquals("the view is 30% smaller", 176 - 176 * 3 / 10, Harness.field(canvas, "gridWidth"));
		assertTrue(new String((char[]) Harness.field(canvas, "versionText")).endsWith(" 9.9"));

		Harness.press(Canvas.DOWN);
		// DOWN moves to the options item. The default key code -6 must leave the menu as it is,
		// while -21 opens the options (11) and -22 returns.
		Harness.softKey(-6);
		assertEquals("the phone's own soft key is overridden", 6, Harness.state());
		Harness.softKey(-21);
		assertEquals("the new left soft key confirms", 11, Harness.state());
		assertFalse("no vibration option", Harness.items("listMenuB").contains(Harness.label(49)));
		Harness.softKey(-22);
		assertEquals("the new right soft key goes back", 6, Harness.state());
	}
}
