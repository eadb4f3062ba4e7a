import java.io.DataInputStream;
import java.io.IOException;

/**
 * The race: up to eight karts on a track, driven by keys or by the computer along the track's
 * line, which also counts their laps. After the map data, a track file holds the start angle,
 * nine grid places (eight in order from the front, then the place of a kart alone) and the line
 * as a byte count of points; places and points are pairs of shorts in map texels.
 */
public final class Session
{
	private final MapBase map;
	private final Painter painter;
	private final byte[][] drivers;
	private final Vehicle[] karts = new Vehicle[8];
	private Vehicle[] order = new Vehicle[0];
	private final SpriteEntry[] sprites = new SpriteEntry[8];
	private final int[] places = new int[8];
	private final int[] finishers = new int[8];
	private final int[] lapFrames = new int[8];
	private final int[][] times = new int[8][8];
	private final int[] hits = new int[8];
	private final boolean[] human = new boolean[8];
	private final FixedVector2[] grid = new FixedVector2[9];
	private FixedVector2[] line = new FixedVector2[0];
	private final FixedVector2 target = new FixedVector2();
	private final FixedVector2 object = new FixedVector2();
	private int startAngle = 0;
	private int players = 0;
	private int player = 0;
	private int laps = 3;
	private boolean race = false;
	private boolean rivals = false;
	private int frames = 0;
	/** Slot 1 is the recorded run: drawn, never touched. */
	public boolean ghost = false;
	/** How many karts have finished. */
	public int count = 0;

	public Session(MapBase map, Painter painter, byte[][] drivers)
	{
		this.map = map;
		this.painter = painter;
		this.drivers = drivers;
		for (int i = 0; i < 8; i++) {
			karts[i] = new Vehicle(i);
			sprites[i] = new SpriteEntry();
		}
		for (int i = 0; i < 9; i++) {
			grid[i] = new FixedVector2();
		}
	}

	public final void loadTrack(String resource) throws IOException
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
		map.load(in);
		startAngle = in.readUnsignedByte();
		for (int i = 0; i < 9; i++) {
			grid[i].set(in.readUnsignedShort() << 16, in.readUnsignedShort() << 16);
		}
		line = new FixedVector2[in.readUnsignedByte()];
		for (int i = 0; i < line.length; i++) {
			line[i] = new FixedVector2(in.readUnsignedShort() << 16, in.readUnsignedShort() << 16);
		}
		in.close();
	}

	/** The computer steers once the point it heads for is further than range, by tolerance. */
	public final void setBudget(int range, int tolerance)
	{
		for (int i = 0; i < 8; i++) {
			karts[i].setThresholds(range, tolerance);
		}
	}

	/** Puts the karts of the slots on the grid by their order (-1: alone on the line). */
	public final void start(int players, Slot[] slots, int player, int laps, boolean race, boolean rivals)
	{
		this.players = players;
		this.player = player;
		this.laps = laps;
		this.race = race;
		this.rivals = rivals;
		frames = 0;
		count = 0;
		order = new Vehicle[players];
		for (int i = 0; i < players; i++) {
			Slot slot = slots[i];
			Vehicle kart = karts[i];
			kart.configure(slot.level, drivers[slot.level]);
			// the lanes of the computer's karts lie beside the line
			kart.reset(grid[slot.order < 0 ? 8 : slot.order], startAngle << 16, 0, (i % 3 - 1) << 19);
			kart.targetIndex = 0;
			human[i] = slot.human;
			lapFrames[i] = 0;
			hits[i] = 0;
			for (int lap = 0; lap < laps; lap++) {
				times[i][lap] = 0;
			}
			order[i] = kart;
			sprites[i].index = 1 + slot.level;
			followLine(i);
		}
		sortPlaces();
	}

	/**
	 * One frame: keys[slot] >= 0 are key flags (left 1, right 2, up 4, down 8, fire 16), -1 the
	 * computer driving when ai is true; the computer always drives the karts of no player.
	 */
	public final void applyKeys(int[] keys, boolean ai)
	{
		frames++;
		for (int i = 0; i < players; i++) {
			Vehicle kart = karts[i];
			hits[i] = 0;
			lapFrames[i]++;
			// grass holds the kart back
			kart.setRates(327680, (map.slotValueAt(kart.position.posX >> 19, kart.position.posY >> 19) & 1) != 0 ? 45875 : 58982);
			int key = human[i] ? keys[i] : -1;
			if (key >= 0) {
				kart.step((key & 0x14) != 0, (key & 8) != 0, (key & 1) != 0, (key & 2) != 0);
			} else if (ai && (race || human[i])) {
				target.copyFrom(line[kart.targetIndex]);
				FixedVector2 next = line[(kart.targetIndex + 1) % line.length];
				// the lane: offset to the left of the way to the next point
				object.setDifference(next, target);
				object.set(object.posY, -object.posX);
				object.scaleInverse(FixedMath.max(object.length(), 65536));
				object.scale(kart.offset);
				target.add(object);
				kart.update(target, FixedMath.distance(kart.position.posX, kart.position.posY, target.posX, target.posY));
			} else {
				kart.step(false, false, false, false);
			}
			if (!(ghost && i == 1)) {
				touchObjects(i);
			}
			followLine(i);
		}
		if (rivals) {
			for (int i = 0; i < players; i++) {
				for (int j = i + 1; j < players; j++) {
					if (karts[i].collide(karts[j])) {
						hits[i] |= 1;
						hits[j] |= 1;
					}
				}
			}
		}
		sortPlaces();
	}

	/** Coins in the kart's cell and those around it are taken, obstacles bounce it. */
	private void touchObjects(int i)
	{
		Vehicle kart = karts[i];
		int cellX = kart.position.posX >> 21;
		int cellY = kart.position.posY >> 21;
		for (int y = cellY - 1; y <= cellY + 1; y++) {
			for (int x = cellX - 1; x <= cellX + 1; x++) {
				int slot = map.cellAt(x, y);
				if (slot != 0 && x == (x & 31) && y == (y & 31)) {
					object.set(map.getCellOffsetX(x, y), map.getCellOffsetY(x, y));
					int kind = map.getSlotValue(slot);
					if ((kind & 0x2000) != 0 && kart.avoid(object, 0)) {
						map.setCell(x, y, 0);
						kart.coins++;
					} else if ((kind & 0x4000) != 0 && kart.avoid(object, 16)) {
						hits[i] |= 2;
					}
				}
			}
		}
	}

	/** Passes the points of the line in turn; passing the first again ends a lap. */
	private void followLine(int i)
	{
		Vehicle kart = karts[i];
		FixedVector2 point = line[kart.targetIndex];
		FixedVector2 before = line[(kart.targetIndex + line.length - 1) % line.length];
		int distance = FixedMath.distance(kart.position.posX, kart.position.posY, point.posX, point.posY);
		target.setDifference(kart.position, point);
		object.setDifference(point, before);
		boolean passed = distance < 40 << 16 || distance < 120 << 16 && (long) target.posX * object.posX + (long) target.posY * object.posY > 0;
		if (passed && !kart.stopped) {
			kart.lastStep++;
			kart.targetIndex = (kart.targetIndex + 1) % line.length;
			if (kart.lastStep > 0 && kart.lastStep % line.length == 0) {
				times[i][kart.lapsDone++] = frames;
				lapFrames[i] = 0;
				if (kart.lapsDone == laps) {
					finish(i);
				}
			}
		}
		kart.progress = (kart.lastStep + 1) * 1024 - (distance >> 16);
	}

	private void finish(int i)
	{
		karts[i].stopped = true;
		karts[i].finishPlace = count;
		finishers[count++] = i;
	}

	private void sortPlaces()
	{
		ItemSorter.sort(order);
		for (int place = 0; place < players; place++) {
			places[order[place].index] = place;
		}
	}

	/** Ends the race at once for the karts still driving, in their places. */
	public final void nextRound()
	{
		for (int place = 0; place < players; place++) {
			int i = order[place].index;
			if (!karts[i].stopped) {
				for (int lap = karts[i].lapsDone; lap < laps; lap++) {
					times[i][lap] = frames;
				}
				karts[i].lapsDone = laps;
				finish(i);
			}
		}
		sortPlaces();
	}

	/** The slot at a place: the finishers first, then the others as they lie. */
	public final int slotAt(int place)
	{
		return place < count ? finishers[place] : order[place].index;
	}

	/** The race time at the end of a lap, 0 while it is not done. */
	public final int timeAt(int slot, int lap)
	{
		return times[slot][lap];
	}

	/**
	 * What the race tells of a slot: 1 its place, 2 its laps done, 4 the coins it took, 5 the
	 * bits of this frame's collisions (1 a kart, 2 an obstacle), 6 the frames since its last lap
	 * ended, 7 the slot, 8 the laps it has left after this one.
	 */
	public final int query(int what, int slot)
	{
		switch (what) {
		case 1:
			return places[slot];
		case 2:
			return karts[slot].lapsDone;
		case 4:
			return karts[slot].coins;
		case 5:
			return hits[slot];
		case 6:
			return lapFrames[slot];
		case 7:
			return slot;
		case 8:
			return laps - 1 - karts[slot].lapsDone;
		default:
			return 0;
		}
	}

	public final void readState(int[] state, int slot)
	{
		for (int i = 1; i < 9; i++) {
			state[i] = query(i, slot);
		}
	}

	/**
	 * Draws the view: 0 behind the player's kart, 1 in front of it looking back, 2 behind the
	 * leader.
	 */
	public final void setPhase(int phase)
	{
		Vehicle kart = karts[phase == 2 ? slotAt(0) : player];
		int angle = (kart.angle >> 16) + (phase == 1 ? 128 : 0) & 0xFF;
		int distance = map.getCameraDistance() << 16;
		int x = kart.position.posX - FixedMath.mul(distance, FixedMath.cos(angle));
		int y = kart.position.posY - FixedMath.mul(distance, FixedMath.sin(angle));
		for (int i = 0; i < players; i++) {
			SpriteEntry sprite = sprites[i];
			sprite.posX = karts[i].position.posX;
			sprite.posY = karts[i].position.posY;
			sprite.steps = 0;
			sprite.priority = 0;
			// the frame shows the kart from the camera's side, in sixteen directions
			map.setSlotValue(sprite.index, ((karts[i].angle >> 16) - angle + 8 >> 4) & 15);
		}
		if (map.hasAnimation()) {
			map.draw();
		}
		map.collectSprites(x, y, angle, sprites, players, 0);
		painter.lap = karts[player].lapsDone;
		painter.place = places[player];
		painter.frames = frames;
	}
}
