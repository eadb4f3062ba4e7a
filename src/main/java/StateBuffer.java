/*
 * Records and replays one flags byte per frame in a fixed-size array, and setFlag maps Canvas game
 * actions to flag bits. writeTo and readFrom save and restore the array behind a two-byte
 * position.
 */
import javax.microedition.lcdui.Canvas;

public final class StateBuffer {

	public int flags;
	private final byte[] data;
	private final int capacity;
	private int pos = 0;

	public StateBuffer() {
		this(0);
	}

	public StateBuffer(int size) {
		capacity = size;
		data = new byte[size];
	}

	public final boolean hasFlag(int mask) {
		if ((flags & mask) == 0)
			return false;
		return true;
	}

	public final void rewind() {
		pos = 0;
	}

	public final int writeByte() {
		if (pos < capacity) {
			// Only the low seven bits are stored, so the GAME_C and GAME_D bits never reach the
			// record. Once the array is full, writes are dropped and flags is returned.
			data[pos++] = (byte) (flags & 0x7F);
			return data[pos - 1];
		}
		return flags;
	}

	public final int readByte() {
		if (pos < capacity) {
			flags = data[pos++] & 0xFF;
			return flags;
		}
		// Past the end, flags keeps its last value.
		return 0;
	}

	public final void clearFlags() {
		flags = 0;
	}

	public final int writeTo(byte[] out, int npos) {
		ByteCodec.writeShort(out, npos, pos);
		npos += 2;
		// The whole array is copied whatever pos is, so out needs 2 + capacity bytes from npos.
		System.arraycopy(data, 0, out, npos, data.length);
		return npos + data.length;
	}

	public final int readFrom(byte[] in, int npos) {
		pos = ByteCodec.readShort(in, npos);
		npos += 2;
		System.arraycopy(in, npos, data, 0, data.length);
		return npos + data.length;
	}

	public final boolean setFlag(int id, boolean on) {
		int mask = 0;
		switch (id) {
		case Canvas.DOWN:
			mask = 8;
			break;
		case Canvas.UP:
			mask = 4;
			break;
		case Canvas.LEFT:
			mask = 1;
			break;
		case Canvas.RIGHT:
			mask = 2;
			break;
		case Canvas.FIRE:
			mask = 16;
			break;
		case Canvas.GAME_A:
			mask = 32;
			break;
		case Canvas.GAME_B:
			mask = 64;
			break;
		case Canvas.GAME_C:
			mask = 128;
			break;
		case Canvas.GAME_D:
			mask = 256;
			break;
		default:
			return false;
		}
		if (on)
			flags |= mask;
		else
			flags &= ~mask;
		return true;
	}
}
