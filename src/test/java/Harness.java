import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite's MIDlet in the headless phone once a test JVM, then stops its frame thread
 * so that a test steps the frames itself, pressing keys between them.
 */
final class Harness
{
	static KartMIDlet midlet;
	static MainCanvas canvas;

	static MainCanvas start() throws Exception
	{
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Thread phone = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "KartMIDlet" }));
			phone.setDaemon(true);
			phone.start();
			for (int i = 0; i < 200 && canvas == null; i++) {
				Thread.sleep(50);
				MIDlet current = MIDletBridge.getCurrentMIDlet();
				if (current instanceof KartMIDlet && Display.getDisplay(current).getCurrent() instanceof MainCanvas) {
					midlet = (KartMIDlet) current;
					canvas = (MainCanvas) Display.getDisplay(current).getCurrent();
				}
			}
			midlet.pauseApp();
			while (framesRunning()) {
				Thread.sleep(10);
			}
			canvas.resume();
		}
		return canvas;
	}

	/** Whether the MIDlet's frame thread is still in its loop. */
	private static boolean framesRunning()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement call : stack) {
				if (call.getClassName().equals("KartMIDlet") && call.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Frames until the splash has passed and the main menu shows. */
	static MainCanvas toMainMenu() throws Exception
	{
		start();
		for (int i = 0; i < 100 && state() != 6; i++) {
			if (state() == 5) {
				Thread.sleep(100);
			}
			if (state() == 1 || state() == 12 || state() == 13 || state() == 26) {
				press(Canvas.FIRE);
			} else if (state() > 6) {
				softKey(RIGHT_SOFT);
			}
			frames(1);
		}
		return canvas;
	}

	/** Ends the game as Exit does and starts it again with what it saved. */
	static MainCanvas restart() throws Exception
	{
		canvas.stop();
		canvas = new MainCanvas(0, 0, midlet);
		return toMainMenu();
	}

	/** From the main menu into a race of the game mode's place, with the first driver on the first track. */
	static MainCanvas startRace(int mode) throws Exception
	{
		toMainMenu();
		press(Canvas.FIRE);
		for (int i = 0; i < mode; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		CursorMenu grid = (CursorMenu) field(canvas, "cursorMenu");
		while (grid.getSelected() != 0) {
			press(grid.getSelected() < 4 ? Canvas.LEFT : Canvas.UP);
		}
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		if (mode != 1) {
			press(Canvas.FIRE);
		}
		for (int i = 0; i < 100 && state() != 27 + mode; i++) {
			frames(1);
		}
		return canvas;
	}

	private static int held = 0;

	/** Drives the player's kart by the arrow keys towards the track's next point, a frame at a time, until the state is reached. */
	static void driveUntil(int target) throws Exception
	{
		Object session = field(canvas, "session");
		Vehicle kart = ((Vehicle[]) field(session, "karts"))[0];
		FixedVector2[] line = (FixedVector2[]) field(session, "line");
		FixedVector2 way = new FixedVector2();
		for (int i = 0; i < 9000 && state() != target; i++) {
			way.setDifference(line[kart.targetIndex], kart.position);
			way.set(way.posX, -way.posY);
			int turn = way.angle() - (kart.angle >> 16) - 64 & 0xFF;
			hold(Canvas.UP | (turn > 3 && turn < 128 ? Canvas.RIGHT << 8 : turn >= 128 && turn < 253 ? Canvas.LEFT << 8 : 0));
			frames(1);
		}
		hold(0);
	}

	/** Presses the sequence that unlocks everything: left, right, up, down, fire, A, B. */
	static void secretSequence()
	{
		for (int action : new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B }) {
			press(action);
		}
	}

	/** Holds the keys of up to two game actions (one in the low byte, one in the next). */
	private static void hold(int actions)
	{
		for (int k = 0; k < 2; k++) {
			int was = held >> 8 * k & 0xFF;
			int now = actions >> 8 * k & 0xFF;
			if (was != now) {
				if (was != 0) {
					canvas.keyReleased(canvas.getKeyCode(was));
				}
				if (now != 0) {
					canvas.keyPressed(canvas.getKeyCode(now));
				}
			}
		}
		held = actions;
	}

	/** The count of pixels of a colour in a rectangle of the screen. */
	static int count(int[] screen, int color, int x, int y, int width, int height)
	{
		int n = 0;
		for (int row = y; row < y + height; row++) {
			for (int column = x; column < x + width; column++) {
				if ((screen[row * 176 + column] & 0xFFFFFF) == color) {
					n++;
				}
			}
		}
		return n;
	}

	/** The driver bytes of /jsr.ksb, leaving the stream at the maps' data. */
	static byte[][] drivers(java.io.DataInputStream in) throws Exception
	{
		in.skipBytes(2);
		byte[][] drivers = new byte[10][10];
		for (int i = 0; i < 10; i++) {
			in.readFully(drivers[i]);
		}
		return drivers;
	}

	/** A race on a track of its own, with a Level (render 0 or 1) or a TileMap (2), as state 4 builds them. */
	static Session race(int render, int background, String track) throws Exception
	{
		start();
		java.io.DataInputStream in = new java.io.DataInputStream(Harness.class.getResourceAsStream("/jsr.ksb"));
		byte[][] drivers = drivers(in);
		MapBase map = render < 2 ? new Level(176, 220, 82, render == 1, background, in, true) : new TileMap(176, 220, background, in, true);
		BitmapFont font = new BitmapFont("/font-s.bmf");
		Session session = new Session(map, new Painter(font, font, 176, 220), drivers);
		session.loadTrack(track);
		return session;
	}

	/** Paints a map alone into a picture of the screen's size. */
	static int[] paint(MapBase map)
	{
		Image image = Image.createImage(176, 220);
		map.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	static int state() throws Exception
	{
		return ((Integer) field(canvas, "state")).intValue();
	}

	static String label(int i) throws Exception
	{
		return new String(((Strings) field(canvas, "strings")).label(i));
	}

	/** The texts that a menu of the screen shows, in order. */
	static String items(String menu) throws Exception
	{
		Object list = field(canvas, menu);
		char[][] texts = (char[][]) field(list, "texts");
		int count = ((Integer) field(list, "size")).intValue();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			b.append(i > 0 ? "|" : "").append(new String(texts[i]));
		}
		return b.toString();
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++) {
			canvas.run();
		}
	}

	/** Presses and releases a game action's key, a frame each. */
	static void press(int gameAction)
	{
		int code = canvas.getKeyCode(gameAction);
		canvas.keyPressed(code);
		frames(1);
		canvas.keyReleased(code);
		frames(1);
	}

	static void softKey(int code)
	{
		canvas.keyPressed(code);
		frames(1);
		canvas.keyReleased(code);
		frames(1);
	}

	static int[] screen()
	{
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return rgb;
	}

	static void save(String name) throws Exception
	{
		int[] rgb = screen();
		BufferedImage out = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, canvas.getWidth(), canvas.getHeight(), rgb, 0, canvas.getWidth());
		new File("target/screens").mkdirs();
		ImageIO.write(out, "png", new File("target/screens/" + name + ".png"));
	}

	static Object field(Object target, String name) throws Exception
	{
		Class<?> type = target.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
}
