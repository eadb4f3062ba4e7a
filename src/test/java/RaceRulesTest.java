/*
 * Tests Session's race rules directly, without the menus. Each test loads a track file through
 * Harness.race and starts the race with a line-up from lineUp. It then moves karts by hand onto
 * racing-line points or map cells and runs one frame for each applyKeys call. Results are read
 * back through query, timeAt, slotAt and count. The karts, the line and the map are reached by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules races rest on: laps and places, the finish, points, collisions, coins and the ghost. */
public class RaceRulesTest
{
	/**
	 * Key state handed to applyKeys every frame, all zero unless a test sets it. JUnit builds a
	 * new instance for each test, so a value set by the grass test doesn't reach the other tests.
	 */
	private final int[] keys = new int[8];

	/** Slot 0 a player's at the back of the grid, then computer karts from the front, driver i in slot i. */
	private static Slot[] lineUp()
	{
		// For example, slot 3 gets configure(3, false, 2) and slot 0 gets configure(0, true, 7).
		Slot[] slots = new Slot[8];
		for (int i = 0; i < 8; i++) {
			slots[i] = new Slot(i);
			slots[i].configure(i, i == 0, i == 0 ? 7 : i - 1);
		}
		return slots;
	}

	/** Puts a kart at a place without a new start. */
	private static void put(Vehicle kart, FixedVector2 place)
	{
		kart.position.copyFrom(place);
	}

	private static Vehicle[] karts(Session session) throws Exception
	{
		return (Vehicle[]) Harness.field(session, "karts");
	}

	private static FixedVector2[] line(Session session) throws Exception
	{
		return (FixedVector2[]) Harness.field(session, "line");
	}

	/** Carries kart 0 along the line, one point a frame, over the start once more than its laps. */
	private void lap(Session session, int laps) throws Exception
	{
		FixedVector2[] line = line(session);
		// Runs laps × length + 1 frames, placing the kart at line[1], line[2] and so on with
		// wrap-around. For one lap on a 40-point line that is 41 frames: line[0] at i = 39, and
		// the loop ends on line[1], just past the start.
		for (int i = 0; i <= laps * line.length; i++) {
			put(karts(session)[0], line[(i + 1) % line.length]);
			session.applyKeys(keys, false);
		}
	}

	@Test
	public void lapsAndPlacesFollowTheLine() throws Exception
	{
		Session session = Harness.race(0, 0, "/1.trk");
		session.start(3, lineUp(), 0, 3, true, false);
		assertEquals("from the back of the grid", 2, session.query(1, 0));
		FixedVector2[] line = line(session);
		// Steps kart 1 from line[39] down to line[1]. It moves against the line and never touches
		// line[0].
		for (int i = line.length - 1; i > 0; i--) {
			put(karts(session)[1], line[i]);
			session.applyKeys(keys, false);
		}
		assertEquals("driving backwards counts nothing", 0, session.query(2, 1));
		lap(session, 1);
		assertEquals(1, session.query(2, 0));
		// The expected time is every frame run so far. With 40 points: 39 backward frames plus the
		// 41 frames of lap give 80.
		assertEquals("the race time when the start is passed again", (line.length - 1) + line.length + 1, session.timeAt(0, 0));
		assertEquals(0, session.query(1, 0));
		assertEquals(0, session.timeAt(0, 1));
	}

	@Test
	public void finishersInOrderThenTheRestAtOnce() throws Exception
	{
		Session session = Harness.race(0, 0, "/2.trk");
		session.start(3, lineUp(), 0, 3, true, false);
		lap(session, 3);
		assertEquals(3, session.query(2, 0));
		assertEquals(1, session.count);
		assertEquals(0, session.slotAt(0));
		// Three points along the line puts kart 2 ahead of kart 1. nextRound has to keep that
		// order when it finishes the remaining karts at once.
		put(karts(session)[2], line(session)[3]);
		session.applyKeys(keys, false);
		session.nextRound();
		// count reaches the first argument given to start once nextRound has placed the karts that
		// hadn't finished.
		assertEquals(3, session.count);
		assertEquals("the rest in their places", 2, session.slotAt(1));
		assertEquals(1, session.slotAt(2));
		assertEquals("their time is the race's", session.timeAt(2, 2), session.timeAt(1, 2));
		assertTrue(session.timeAt(2, 2) > session.timeAt(0, 2));
	}

	@Test
	public void theFinalLapIsToldOnce() throws Exception
	{
		Session session = Harness.race(0, 0, "/4.trk");
		session.start(1, lineUp(), 0, 3, true, false);
		FixedVector2[] line = line(session);
		int[] state = new int[10];
		int told = 0;
		// Three times the line length covers about three laps. Only one frame may show entries 6
		// to 8 of readState's output all zero, and at that frame kart 0 must have two laps done.
		for (int i = 0; i < 3 * line.length; i++) {
			session.readState(state, 0);
			if (state[6] == 0 && state[7] == 0 && state[8] == 0) {
				told++;
				assertEquals(2, session.query(2, 0));
			}
			put(karts(session)[0], line[(i + 1) % line.length]);
			session.applyKeys(keys, false);
		}
		assertEquals(1, told);
	}

	@Test
	public void kartsCollideUnlessOneIsTheGhost() throws Exception
	{
		Session session = Harness.race(0, 0, "/0.trk");
		session.start(3, lineUp(), 0, 3, true, true);
		Vehicle[] karts = karts(session);
		// Moves kart 2 half a unit (1 << 15 in 16.16 fixed point) from kart 0. After one frame
		// both karts report bit 0 of query 5, and they are at least 1.5 units apart (98304 = 1.5 ×
		// 65536).
		put(karts[2], karts[0].position);
		karts[2].position.translate(1 << 15, 0);
		session.applyKeys(keys, false);
		assertEquals(1, session.query(5, 0) & 1);
		assertEquals(1, session.query(5, 2) & 1);
		assertTrue("pushed apart", FixedMath.distance(karts[0].position.posX, karts[0].position.posY, karts[2].position.posX, karts[2].position.posY) >= 98304);

		session.ghost = true;
		// With ghost set and two karts, kart 1 is the ghost. Sharing kart 0's place raises no
		// collision flags and moves neither kart.
		session.start(2, lineUp(), 0, 3, false, false);
		put(karts[1], karts[0].position);
		session.applyKeys(keys, false);
		assertEquals(0, session.query(5, 0));
		assertEquals(0, session.query(5, 1));
		assertTrue(karts[1].position.isEqualTo(karts[0].position));
	}

	@Test
	public void coinsAreTakenAndObstaclesThrowBack() throws Exception
	{
		Session session = Harness.race(0, 0, "/5.trk");
		MapBase map = (MapBase) Harness.field(session, "map");
		int coin = -1;
		int obstacle = -1;
		// Scans the 32 × 32 cells, with column cell & 31 and row cell >> 5 (cell 70 is column 6,
		// row 2). It keeps the first cell flagged 0x2000 (a coin) and the first flagged 0x4000 (an
		// obstacle).
		for (int cell = 0; cell < 1024; cell++) {
			int kind = map.getSlotValue(map.cellAt(cell & 31, cell >> 5));
			if ((kind & 0x2000) != 0 && coin < 0) {
				coin = cell;
			}
			if ((kind & 0x4000) != 0 && obstacle < 0) {
				obstacle = cell;
			}
		}
		session.ghost = true;
		session.start(2, lineUp(), 0, 3, false, false);
		Vehicle[] karts = karts(session);
		FixedVector2 place = new FixedVector2(map.getCellOffsetX(coin & 31, coin >> 5), map.getCellOffsetY(coin & 31, coin >> 5));
		put(karts[1], place);
		session.applyKeys(keys, false);
		assertTrue("the ghost takes nothing", map.cellAt(coin & 31, coin >> 5) != 0);
		put(karts[0], place);
		session.applyKeys(keys, false);
		assertEquals(1, session.query(4, 0));
		assertEquals("the coin is gone", 0, map.cellAt(coin & 31, coin >> 5));

		// The place object is reused. Kart 0 is set half a unit off the obstacle's cell point; the
		// frame must report 2 from query 5 and throw the kart at least 1.5 units away.
		place.set(map.getCellOffsetX(obstacle & 31, obstacle >> 5), map.getCellOffsetY(obstacle & 31, obstacle >> 5));
		put(karts[0], place);
		karts[0].position.translate(1 << 15, 0);
		session.applyKeys(keys, false);
		assertEquals(2, session.query(5, 0));
		assertTrue("thrown out of it", FixedMath.distance(place.posX, place.posY, karts[0].position.posX, karts[0].position.posY) >= 98304);
	}

	@Test
	public void grassHoldsTheKartBack() throws Exception
	{
		Session session = Harness.race(0, 0, "/0.trk");
		session.start(1, lineUp(), 0, 3, true, false);
		Vehicle kart = karts(session)[0];
		int[] travelled = new int[2];
		for (int ground = 0; ground < 2; ground++) {
			// Both runs use targetIndex 12. The road run starts on line point 12 and the grass run
			// starts at world point (60, 60).
			kart.reset(ground == 0 ? line(session)[12] : new FixedVector2(60 << 16, 60 << 16), 0, 0, 0);
			kart.targetIndex = 12;
			int startX = kart.position.posX;
			// keys[0] stays 4 for both 60-frame runs, so each run gets the same input.
			keys[0] = 4;
			for (int i = 0; i < 60; i++) {
				session.applyKeys(keys, false);
			}
			// The road run counts movement on both axes; the grass run (ground 1) counts only x,
			// because the factor 1 − ground zeroes the y part. The check then requires, for
			// example, that 400 on the road allows less than 300 on grass.
			travelled[ground] = FixedMath.abs(kart.position.posX - startX) + FixedMath.abs(kart.position.posY - line(session)[12].posY) * (1 - ground);
		}
		assertTrue(travelled[0] + " on the road, " + travelled[1] + " on grass", travelled[1] < travelled[0] * 3 / 4);
	}

	@Test
	public void timesShowMinutesSecondsAndHundredthsOfSixteenFramesASecond() throws Exception
	{
		BitmapFont font = new BitmapFont("/font-s.bmf");
		Painter painter = new Painter(font, font, 176, 220);
		// format returns 10 chars with the time written from index 2, so the 8-char slice
		// "mm:ss:hh" starts there.
		char[] time = painter.format(null, 2, '0');
		assertEquals(10, time.length);
		assertEquals("00:00:00", new String(time, 2, 8));
		// 16 × 61 + 8 = 984 frames. At 16 frames a second that is 61.5 s, shown as 01 minute, 01
		// second and 50 hundredths.
		assertEquals("01:01:50", new String(painter.formatValue(time, 2, 16 * 61 + 8, '0'), 2, 8));
	}

	@Test
	public void computerDriversAreDistinctAndStandingsGoByPoints()
	{
		// Twenty fresh line-ups, each with slot 0 reconfigured to level 3 before assign. All 8
		// levels must be distinct values below 8, with order 0 in slot 1 and order 6 in slot 7.
		for (int round = 0; round < 20; round++) {
			Slot[] slots = lineUp();
			slots[0].configure(3, true, 7);
			Slot.assign(slots, 1, 8, 8);
			boolean[] seen = new boolean[8];
			for (int i = 0; i < 8; i++) {
				assertTrue(slots[i].level < 8 && !seen[slots[i].level]);
				seen[slots[i].level] = true;
			}
			assertEquals(0, slots[1].order);
			assertEquals(6, slots[7].order);
		}
		Slot[] slots = lineUp();
		int[] points = { 4, 9, 0, 6, 1, 2, 0, 0 };
		for (int i = 0; i < 8; i++) {
			slots[i].addScore(points[i]);
		}
		// Sorting by score puts slot 1 (9 points) first, slot 3 (6) second and slot 0 (4) third.
		ItemSorter.sort(slots);
		assertEquals(1, slots[0].id);
		assertEquals(3, slots[1].id);
		assertEquals(0, slots[2].id);
	}
}
