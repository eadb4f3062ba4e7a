/*
 * Follows the tune held by SoundPlayer through a short session. There is none at first; after
 * three down-and-fire presses in the options the title tune appears. Then come a track's tune, the
 * tune held while hidden, and the finish tune chosen by place. Each is compared byte for byte with
 * a MIDI resource. setTempo must rewrite the tune's set-tempo event.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The tunes follow the game and the sound option; the final lap plays its tune faster. */
public class SoundTest
{
	private static byte[] tune() throws Exception
	{
		// null while no tune is loaded.
		return (byte[]) Harness.field(SoundPlayer.getInstance(), "tune");
	}

	private static byte[] resource(String name) throws Exception
	{
		InputStream in = SoundTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until read returns -1, the stream's end.
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void tunesFollowTheGameAndTheOption() throws Exception
	{
		MainCanvas canvas = Harness.toMainMenu();
		assertNull("the sound is off at first", tune());
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		Harness.press(Canvas.DOWN);
		Harness.press(Canvas.FIRE);
		Harness.toMainMenu();
		assertArrayEquals("the title tune", resource("/a.mid"), tune());
		Harness.startRace(0);
		assertArrayEquals("the track's tune", resource("/0.mid"), tune());
		canvas.hideNotify();
		assertTrue("hidden, the tune waits", (Boolean) Harness.field(SoundPlayer.getInstance(), "pending"));
		assertNull(Harness.field(SoundPlayer.getInstance(), "player"));

		SoundPlayer.getInstance().setTempo(150000, 64);
		byte[] faster = tune();
		int tempo = 0;
		// Looks for the standard MIDI set-tempo event: bytes FF 51 03 followed by a 24-bit count
		// of microseconds per quarter note. 60,000,000 / 150 beats a minute = 400,000.
		for (int i = 0; i + 5 < faster.length; i++) {
			if (faster[i] == (byte) 0xFF && faster[i + 1] == 0x51) {
				tempo = (faster[i + 3] & 0xFF) << 16 | (faster[i + 4] & 0xFF) << 8 | faster[i + 5] & 0xFF;
			}
		}
		assertEquals("150 beats a minute", 400000, tempo);
		canvas.showNotify();
		Harness.press(Canvas.FIRE);
		Harness.driveUntil(33);
		Harness.frames(100);
		assertEquals(34, Harness.state());
		int place = ((Session) Harness.field(canvas, "session")).query(1, 0);
		// Places 0 to 3 get /b.mid and the others get /c.mid.
		assertArrayEquals("the finish tune", resource(place < 4 ? "/b.mid" : "/c.mid"), tune());
	}
}
