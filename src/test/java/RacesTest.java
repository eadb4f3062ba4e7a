/*
 * Plays whole races through the canvas with Harness, from startRace to the results and back to the
 * main menu, state 6. Along the way it checks what the canvas keeps: best places and lap times,
 * cup points, standings and coins, and a time-trial run that returns as a ghost. The asserted
 * states give the sequence: the race in state 27, 28 or 29 by mode, then lap times (33), results
 * (34) and, in a cup, points (35), standings (36) and the cup's result (37). The race itself is
 * reached through the canvas's session field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Single race, cup and time trial to their results, the pause menu, the demo and hiding. */
public class RacesTest
{
	private static Session session() throws Exception
	{
		return (Session) Harness.field(Harness.canvas, "session");
	}

	/** Leaves the lap times and the results once every kart has finished. */
	private static void throughResults() throws Exception
	{
		// The frame caps keep a stuck state from looping forever. The assertion after each loop
		// then reports where the canvas stopped.
		for (int i = 0; i < 200 && Harness.state() == 33; i++) {
			Harness.frames(1);
		}
		assertEquals(34, Harness.state());
		for (int i = 0; i < 3 && Harness.state() == 34; i++) {
			Harness.press(Canvas.FIRE);
		}
	}

	@Test
	public void singleRaceToItsResults() throws Exception
	{
		MainCanvas canvas = Harness.startRace(0);
		assertEquals(27, Harness.state());
		byte[] settings = (byte[]) Harness.field(canvas, "settings");
		// Row settings[1] of bestPlaces, column 0, read before the race. A 0 there means no place
		// has been kept yet.
		int before = ((int[][]) Harness.field(canvas, "bestPlaces"))[settings[1]][0];
		Harness.driveUntil(33);
		Session session = session();
		assertEquals("the player has done three laps", 3, session.query(2, 0));
		int best = ((int[]) Harness.field(canvas, "bestTimes"))[0];
		assertTrue("the best lap is kept", best > 0 && best <= session.timeAt(0, 0));
		TextBox laps = (TextBox) Harness.field(canvas, "textBoxB");
		assertEquals("three laps, a gap and the total", 5, Harness.field(laps, "size"));
		int place = session.query(1, 0);
		throughResults();
		assertEquals("every kart is in the results", 8, Harness.field(canvas, "processed"));
		assertEquals(8, session.count);
		assertEquals(0, session.slotAt(place));
		assertEquals(6, Harness.state());
		// query gives a 0-based place, while bestPlaces keeps places 1-based. For example, third
		// place (2) against a stored 2 leaves 2, and against a stored 0 it stores 3.
		assertEquals("the best place is kept", before == 0 ? place + 1 : Math.min(before, place + 1), ((int[][]) Harness.field(canvas, "bestPlaces"))[settings[1]][0]);
	}

	@Test
	public void cupOfThreeRaces() throws Exception
	{
		MainCanvas canvas = Harness.startRace(1);
		Slot[] slots = (Slot[]) Harness.field(canvas, "slotsA");
		int coins = 0;
		for (int race = 0; race < 3; race++) {
			assertEquals(28, Harness.state());
			assertEquals("the cup's tracks in turn", race, Harness.field(canvas, "index"));
			Harness.driveUntil(33);
			// Coins are summed from query 4 of kart 0 over the three races. They must equal the
			// canvas's score at the cup's end.
			coins += session().query(4, 0);
			throughResults();
			assertEquals("points by place", 35, Harness.state());
			Harness.frames(100);
			assertEquals("the standings", 36, Harness.state());
			int points = 0;
			for (Slot slot : slots) {
				points += slot.score;
			}
			// 9 + 6 + 4 + 2 + 1 = 22 points are shared out in each race, so the total after the
			// third race is 66.
			assertEquals("9, 6, 4, 2 and 1 points a race", 22 * (race + 1), points);
			Slot[] standings = (Slot[]) Harness.field(canvas, "slotsB");
			for (int i = 1; i < 8; i++) {
				assertTrue(standings[i - 1].score >= standings[i].score);
			}
			Harness.press(Canvas.FIRE);
			// After FIRE, waits up to 100 frames for the next race (28) or the cup's result (37).
			for (int i = 0; i < 100 && Harness.state() != 28 && Harness.state() != 37; i++) {
				Harness.frames(1);
			}
		}
		assertEquals("the cup's result", 37, Harness.state());
		assertEquals("the cup's coins", coins, Harness.field(canvas, "score"));
		Slot[] standings = (Slot[]) Harness.field(canvas, "slotsB");
		byte[] settings = (byte[]) Harness.field(canvas, "settings");
		int kept = ((int[][]) Harness.field(canvas, "cupScores"))[settings[1]][0];
		// The kept cup score is the coin total only when the player, id 0, tops the standings;
		// otherwise it is 0.
		assertEquals("the winner's coins are kept as the cup's score", standings[0].id == 0 ? coins : 0, kept);
		Harness.press(Canvas.FIRE);
		assertEquals(6, Harness.state());
	}

	@Test
	public void timeTrialRunComesBackAsAGhost() throws Exception
	{
		MainCanvas canvas = Harness.startRace(2);
		assertEquals(29, Harness.state());
		Session session = session();
		Harness.driveUntil(33);
		// Keeps the player's three lap times. In the next run the ghost in slot 1 must reproduce
		// each one exactly.
		int[] run = { session.timeAt(0, 0), session.timeAt(0, 1), session.timeAt(0, 2) };
		Harness.press(Canvas.FIRE);
		assertEquals(6, Harness.state());
		assertTrue("the run is kept", ((boolean[]) Harness.field(canvas, "trialFlags"))[0]);

		Harness.startRace(2);
		// The session fetched in the first run is read again. The checks therefore rely on the
		// canvas reusing that session object for the second race.
		assertTrue("the ghost races", session.ghost);
		Harness.driveUntil(33);
		for (int lap = 0; lap < 3; lap++) {
			assertEquals("the ghost drives the run again", run[lap], session.timeAt(1, lap));
		}
		Harness.press(Canvas.FIRE);
	}

	@Test
	public void pauseMenuContinuesOrQuits() throws Exception
	{
		MainCanvas canvas = Harness.startRace(0);
		Harness.frames(60);
		Harness.softKey(Harness.RIGHT_SOFT);
		assertEquals(30, Harness.state());
		assertEquals(Harness.label(89) + "|" + Harness.label(92), Harness.items("listMenuA"));
		// The recorded race time plus the frames counter must not change over 20 frames while
		// paused.
		int time = session().timeAt(0, 0) + (Integer) Harness.field(session(), "frames");
		Harness.frames(20);
		assertEquals("the race stands still", time, session().timeAt(0, 0) + (Integer) Harness.field(session(), "frames"));
		Harness.press(Canvas.FIRE);
		assertEquals("continue", 27, Harness.state());
		// Calls hideNotify directly, as the platform would when the game is hidden. The race must
		// switch to the pause state, 30.
		canvas.hideNotify();
		assertEquals("hiding the game pauses the race", 30, Harness.state());
		canvas.showNotify();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		assertEquals("quit", 6, Harness.state());
	}

	@Test
	public void demoRacesByItself() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		// After Harness.secretSequence, the options list is walked down to item 6, which starts
		// the demo.
		Harness.secretSequence();
		Harness.toMainMenu();
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		ListMenu options = (ListMenu) Harness.field(canvas, "listMenuB");
		while (options.getSelected() != 6) {
			Harness.press(Canvas.DOWN);
		}
		Harness.press(Canvas.FIRE);
		for (int i = 0; i < 100 && Harness.state() != 27; i++) {
			Harness.frames(1);
		}
		assertEquals("the demo races", 27, Harness.state());
		Vehicle kart = ((Vehicle[]) Harness.field(session(), "karts"))[0];
		Harness.frames(100);
		// Nothing is pressed for 100 frames, yet kart 0 has a place and a nonzero speed.
		assertTrue("the computer drives the player's kart", session().query(1, 0) >= 0 && kart.velocity.length() > 0);
		for (int i = 0; i < 200 && Harness.state() != 34; i++) {
			Harness.frames(1);
		}
		assertEquals("then shows the results", 34, Harness.state());
		assertEquals(8, session().count);
		for (int i = 0; i < 300 && Harness.state() != 6; i++) {
			Harness.frames(1);
		}
		assertEquals(6, Harness.state());
		// The demo goes back to the main menu by itself. The right soft key is pressed there, and
		// 20 more frames must leave it at state 6.
		Harness.frames(10);
		assertEquals("it waits a while on the main menu", 6, Harness.state());
		Harness.softKey(Harness.RIGHT_SOFT);
		Harness.frames(20);
		assertEquals("the right soft key ends it there", 6, Harness.state());
	}
}
