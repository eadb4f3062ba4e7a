import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The suite's MIDlet: shows MainCanvas and runs its frames, 16 a second, while it is running. */
public final class KartMIDlet extends MIDlet implements Runnable
{
	private MainCanvas canvas = null;
	private boolean paused = false;

	protected final void startApp()
	{
		if (canvas == null) {
			try {
				canvas = new MainCanvas(0, 0, this);
			} catch (Exception e) {
				notifyDestroyed();
				return;
			}
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.resume();
		}
		paused = false;
		new Thread(this).start();
	}

	public final void run()
	{
		while (canvas.running) {
			long frameStart = System.currentTimeMillis();
			canvas.run();
			long rest = 62 - (System.currentTimeMillis() - frameStart);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
		if (!paused) {
			notifyDestroyed();
		}
	}

	/** Saves and stops the frames; startApp runs them again. */
	protected final void pauseApp()
	{
		paused = true;
		canvas.stop();
	}

	protected final void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
}
