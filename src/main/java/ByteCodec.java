/**
 * Packs big-endian ints and shorts, boolean arrays and 2D byte grids into a caller-supplied array
 * at a given offset, and unpacks them again. Every method returns the same array it was given, and
 * the caller must advance the offset itself: 4 bytes per int, 2 per short, 1 per boolean or grid
 * cell.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	public static byte[] writeInt(byte[] data, int pos, int v) {
		data[pos++] = (byte) (v >>> 24);
		data[pos++] = (byte) (v >>> 16);
		data[pos++] = (byte) (v >>> 8);
		data[pos] = (byte) v;
		return data;
	}

	public static int readInt(byte[] data, int pos) {
		// Each byte is masked with 0xFF before shifting, so sign extension cannot spill into the
		// higher bytes.
		return (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos] & 0xFF;
	}

	public static byte[] writeShort(byte[] data, int pos, int v) {
		data[pos++] = (byte) (v >>> 8);
		data[pos] = (byte) v;
		return data;
	}

	public static int readShort(byte[] data, int pos) {
		return (data[pos++] & 0xFF) << 8 | data[pos] & 0xFF;
	}

	public static byte[] writeBooleans(byte[] data, int pos, boolean[] arr, int len) {
		for (int i = 0; i < len; i++)
			data[pos++] = (byte) (arr[i] ? 1 : 0);
		return data;
	}

	public static byte[] readBooleans(byte[] data, int pos, boolean[] arr, int len) {
		for (int i = 0; i < len; i++)
			arr[i] = data[pos++] == 0 ? false : true;
		return data;
	}

	public static byte[] writeShorts(byte[] data, int pos, int[] arr, int len) {
		for (int i = 0; i < len; i++) {
			data[pos++] = (byte) (arr[i] >>> 8);
			data[pos] = (byte) arr[i];
			pos++;
		}
		return data;
	}

	public static byte[] readShorts(byte[] data, int pos, int[] arr, int len) {
		for (int i = 0; i < len; i++) {
			// The (short) cast sign-extends, so a stored 0xFFFF reads back here as -1, while
			// readShort gives 65535.
			arr[i] = (short) ((data[pos++] & 0xFF) << 8 | data[pos] & 0xFF);
			pos++;
		}
		return data;
	}

	public static byte[] writeBytes2D(byte[] data, int pos, int[][] arr, int rows, int columns) {
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				data[pos++] = (byte) arr[i][j];
		return data;
	}

	public static byte[] readBytes2D(byte[] data, int pos, int[][] arr, int rows, int columns) {
		// Cells read back as 0 to 255, so values outside that range written by writeBytes2D do not
		// round-trip.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				arr[i][j] = data[pos++] & 0xFF;
		return data;
	}
}
