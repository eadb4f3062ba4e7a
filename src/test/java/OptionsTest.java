/*
 * Walks each option screen from the main menu through openOption, choosing a value and checking
 * the settings byte it is stored in, its effect on the game, and that it is selected when the
 * screen opens again. The options list has an extra entry when canVibrate is set, which moves
 * language and reset down one place, so both tests work out those places from it. The last test
 * opens the hidden display options with the secret sequence and walks their screens, ending by
 * restoring the suite's defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Each option is stored in the settings, applied, and selected when its screen opens again. */
public class OptionsTest
{
	private static byte[] settings() throws Exception
	{
		// The reference is to the canvas's live array, so each read sees the latest stored value.
		return (byte[]) Harness.field(Harness.canvas, "settings");
	}

	/** Opens the options' entry at the given place, from the main menu. */
	private static void openOption(int place) throws Exception
	{
		// Each call starts from the main menu, so it works whatever screen the previous steps left
		// open.
		Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals(11, Harness.state());
		for (int i = 0; i < place; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
	}

	private static int selected() throws Exception
	{
		// Every option screen shows its choices in listMenuB.
		return ((ListMenu) Harness.field(Harness.canvas, "listMenuB")).getSelected();
	}

	@Test
	public void everyOption() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		boolean vibration = ((Boolean) Harness.field(canvas, "canVibrate")).booleanValue();
		// With vibration the language entry is fourth (place 3); without it, third.
		int language = vibration ? 3 : 2;

		openOption(0);
		assertEquals(15, Harness.state());
		assertEquals(Harness.label(54) + "|" + Harness.label(55) + "|" + Harness.label(56), Harness.items("listMenuB"));
		// Two downs pick the third level, which is stored as 2 in settings[1].
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals(11, Harness.state());
		assertEquals(2, settings()[1]);
		Object kart = ((Object[]) Harness.field(Harness.field(canvas, "session"), "karts"))[0];
		// The choice reaches the current session's first kart at once.
		assertEquals("hard steers within 4", 4, Harness.field(kart, "rightTolerance"));
		Harness.softKey(Harness.RIGHT_SOFT);
		openOption(0);
		assertEquals("the stored choice is selected again", 2, selected());
		Harness.softKey(Harness.RIGHT_SOFT);
		// Leaving with the right soft key without choosing keeps the stored level.
		assertEquals(2, settings()[1]);

		openOption(1);
		assertEquals(16, Harness.state());
		assertEquals(0, selected());
		Harness.press(Canvas.DOWN);
		// The second entry is stored as 3, not as its position, and turns music on in the
		// SoundPlayer instance.
		Harness.press(Canvas.FIRE);
		assertEquals(3, settings()[2]);
		SoundPlayer sound = SoundPlayer.getInstance();
		assertTrue((Boolean) Harness.field(sound, "musicOn"));

		openOption(language);
		assertEquals(18, Harness.state());
		assertEquals("English|Deutsch", Harness.items("listMenuB"));
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		// The labels are reloaded as soon as German is chosen.
		assertEquals("Optionen", Harness.label(3));
		// Only the first two items, joined by a bar, are compared against the new language's
		// labels.
		assertEquals("the screen shows the new language", Harness.label(47) + "|" + Harness.label(48),
				Harness.items("listMenuB").substring(0, Harness.label(47).length() + Harness.label(48).length() + 1));
	}

	@Test
	public void resetRecordsAsksFirst() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		// Reset comes right after language, so it too moves with the vibration entry.
		int reset = ((Boolean) Harness.field(canvas, "canVibrate")).booleanValue() ? 4 : 3;
		int[] best = (int[]) Harness.field(canvas, "bestTimes");
		// The value is written into the live array, so the reset is seen in this same array.
		best[3] = 500;
		openOption(reset);
		assertEquals(19, Harness.state());
		Harness.softKey(Harness.RIGHT_SOFT);
		assertEquals(11, Harness.state());
		assertEquals("back keeps the records", 500, best[3]);
		openOption(reset);
		Harness.press(Canvas.FIRE);
		assertEquals(11, Harness.state());
		assertEquals("confirm clears them", 0, best[3]);
	}

	@Test
	public void secretSequenceShowsDisplayAndDemo() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		// Label 52, the display entry, stays hidden until the sequence is entered.
		assertFalse(Harness.items("listMenuB").contains(Harness.label(52)));
		Harness.secretSequence();
		assertTrue((Boolean) Harness.field(canvas, "extraUnlock"));
		assertEquals(10, Harness.field(canvas, "maxLevel"));
		Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertTrue(Harness.items("listMenuB").endsWith(Harness.label(52) + "|" + Harness.label(53)));

		ListMenu options = (ListMenu) Harness.field(canvas, "listMenuB");
		// Position 5 is the display entry that the sequence added.
		while (options.getSelected() != 5) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals("display", 20, Harness.state());
		Harness.press(Canvas.FIRE);
		assertEquals("render", 21, Harness.state());
		assertEquals(Harness.label(68) + "|" + Harness.label(69) + "|" + Harness.label(70), Harness.items("listMenuB"));
		Harness.press(Canvas.DOWN);
		// The second render choice is stored as 1 in settings[5], and a note follows that it
		// applies from the next start.
		Harness.press(Canvas.FIRE);
		assertEquals("the next start note", 26, Harness.state());
		assertEquals(1, settings()[5]);
		Harness.press(Canvas.FIRE);
		assertEquals(20, Harness.state());
		// Three downs from the display list's first entry reach floor height, which has ten
		// choices.
		for (int i = 0; i < 3; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals("floor height", 24, Harness.state());
		assertEquals(10, Harness.items("listMenuB").split("\\|").length);
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals(1, settings()[8]);
		Harness.press(Canvas.FIRE);
		// Four downs from the entry that fire returned to reach restore defaults, which asks
		// before acting and then shows the same note.
		for (int i = 0; i < 4; i++) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		assertEquals("restore defaults asks first", 25, Harness.state());
		Harness.press(Canvas.FIRE);
		assertEquals(26, Harness.state());
		assertEquals("the suite's defaults are back", 0, settings()[5]);
		assertEquals(0, settings()[8]);
	}
}
