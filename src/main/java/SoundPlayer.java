import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tunes through MMAPI. A loop count of -1 is music, any other a jingle;
 * each kind follows its own switch. Requests take effect at the next poll, and a phone that
 * cannot play them goes on in silence.
 */
public final class SoundPlayer
{
	private static SoundPlayer instance = null;

	private boolean musicOn = true;
	private boolean effectsOn = true;
	private Player player = null;
	private byte[] tune = null;
	private int loops = 0;
	private boolean pending = false;
	private long startTime = 0;
	private int volume = -1;

	private SoundPlayer()
	{
	}

	public static SoundPlayer getInstance()
	{
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public final void setEnabled(boolean music, boolean effects)
	{
		musicOn = music;
		effectsOn = effects;
		if (tune != null && !(loops < 0 ? musicOn : effectsOn)) {
			release(true);
		}
	}

	public final void play(String resource, int loops)
	{
		release(true);
		if (loops < 0 ? musicOn : effectsOn) {
			try {
				InputStream in = getClass().getResourceAsStream(resource);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read()) {
					out.write(b);
				}
				in.close();
				tune = out.toByteArray();
				this.loops = loops;
				startTime = 0;
				volume = -1;
				pending = true;
			} catch (Exception e) {
				tune = null;
			}
		}
	}

	/** Stops the tune while the game is hidden; resumePlayback goes on from there. */
	public final void pause()
	{
		if (player != null) {
			try {
				startTime = player.getMediaTime();
			} catch (Exception e) {
			}
			release(false);
			pending = tune != null;
		}
	}

	public final void resumePlayback()
	{
		pending = tune != null;
	}

	/**
	 * Goes on with the tune at another tempo (in milli-beats a minute, written over its tempo
	 * events) and volume level.
	 */
	public final void setTempo(int tempo, int level)
	{
		if (tune != null) {
			int microseconds = (int) (60000000000L / tempo);
			for (int i = 0; i + 5 < tune.length; i++) {
				if (tune[i] == (byte) 0xFF && tune[i + 1] == 0x51 && tune[i + 2] == 3) {
					tune[i + 3] = (byte) (microseconds >> 16);
					tune[i + 4] = (byte) (microseconds >> 8);
					tune[i + 5] = (byte) microseconds;
				}
			}
			volume = level;
			pause();
		}
	}

	/** Starts what was asked for since the last frame. */
	public final void poll()
	{
		if (!pending) {
			return;
		}
		pending = false;
		try {
			InputStream in = new ByteArrayInputStream(tune);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			if (startTime > 0) {
				player.setMediaTime(startTime);
			}
			if (volume >= 0) {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
			}
			player.start();
		} catch (Throwable e) {
			release(false);
		}
	}

	/** Closes the player; true also forgets the tune. */
	public final void release(boolean forget)
	{
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
		if (forget) {
			tune = null;
			pending = false;
		}
	}
}
