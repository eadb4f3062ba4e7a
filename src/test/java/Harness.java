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
			Thread.sleep(200);
			canvas.resume();
		}
		return canvas;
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
		int count = ((Integer) field(list, "selected")).intValue();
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
