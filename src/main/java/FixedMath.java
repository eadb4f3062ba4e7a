/*
 * Integer trigonometry, arctangent, distance, square root and random numbers for fixed-point code.
 * The static initializer builds a quarter-turn sine table first, then a table that maps rounded
 * tangents back to angles. sin and cos fold any angle onto the quarter table, and atan2 inverts
 * through the second table. The shared Random is created on first use.
 */
import java.util.Random;

// 16.16 fixed-point helpers; angles are in 1/256 of a full turn
public final class FixedMath {

	private static final int[] sinTable = new int[65];
	private static final byte[] logTable;
	private static final int logSize;
	private static final int logShift;
	private static Random random;

	static {
		sinTable[0] = 0;
		sinTable[1] = 26350943;
		// Entries come from a three-term recurrence seeded by the first two values, then are
		// rounded by adding 2^13 and dropping 14 bits.
		for (int i = 2; i < 65; i++)
			sinTable[i] = (int) ((long) sinTable[i - 1] * 2146836866L >> 30) - sinTable[i - 2];
		for (int i = 0; i < 65; i++)
			sinTable[i] = sinTable[i] + 8192 >> 14;

		int k;
		// logShift ends as the first shift at which one more bit would merge the tangents of
		// angles 0 and 1.
		for (k = 0; k < 32; k++)
			if (angleEntry(1) >> k + 1 <= angleEntry(0) >> k + 1)
				break;
		logShift = k;

		int entries[] = new int[64];
		for (int i = 0; i < 64; i++)
			entries[i] = angleEntry(i) >> k;
		logSize = entries[63];
		logTable = new byte[logSize];
		// Every scaled tangent from entry i up to entry i+1 maps to angle i.
		for (byte i = 0; i < 63; i = (byte) (i + 1)) {
			int c = entries[i];
			int d = entries[i + 1];
			for (int j = c; j < d; j++)
				logTable[j] = i;
		}
		random = null;
	}

	public static int mul(int a, int b) {
		return (int) ((long) a * (long) b >> 16);
	}

	public static int div(int a, int b) {
		// Shifting left 32 and then right 16 gives a<<16 over b with a 64-bit dividend, so
		// div(65536, 131072) is 32768.
		return (int) (((long) a << 32) / b >> 16);
	}

	public static int sin(int x) {
		x &= 0xFF;
		if (x >= 128)
			if (x >= 192)
				return -sinTable[256 - x];
			else
				return -sinTable[x - 128];
		if (x >= 64)
			return sinTable[128 - x];
		else
			return sinTable[x];
	}

	public static int cos(int x) {
		x &= 0xFF;
		if (x >= 128)
			if (x >= 192)
				return sinTable[x - 192];
			else
				return -sinTable[192 - x];
		if (x >= 64)
			return -sinTable[x - 64];
		else
			return sinTable[64 - x];
	}

	private static int angleEntry(int x) {
		return (int) (((long) sin(x) << 32) / cos(x) >> 16);
	}

	private static int clampTable(int n) {
		// Adding half of 2^logShift before shifting rounds to the nearest index. Negatives use the
		// table by symmetry, and values past either end clamp to plus or minus 63.
		int n2 = n + (1 << logShift - 1) >> logShift;
		if (n2 < 0)
			if (n2 <= -logSize)
				return -63;
			else
				return -logTable[-n2];
		else if (n2 >= logSize)
			return 63;
		else
			return logTable[n2];
	}

	public static int atan2(int y, int x) {
		// Dividing by |x| + 1 avoids division by zero. For x < 0 the angle is reflected, so
		// results range from -128 to 128.
		int n = clampTable((int) (((long) y << 32) / (abs(x) + 1) >> 16));
		if (x > 0)
			return n;
		if (x < 0) {
			if (y < 0)
				return -128 - n;
			if (y > 0)
				return 128 - n;
			return 128;
		}
		if (y > 0)
			return 64;
		return -64;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int x = x2 - x1;
		if (x < 0)
			x = -x;
		int y = y2 - y1;
		if (y < 0)
			y = -y;
		// This equals max + min/2: (3, 4) gives 7 - 1 = 6.
		return x + y - ((x > y ? y : x) >> 1);
	}

	public static int sqrt(int x) {
		if (x <= 0)
			return 0;
		long d = 0;
		for (int m = 0x40000000; m >= 256; m >>= 1) {
			long b = d | m;
			if (x >= b) {
				x = (int) (x - b);
				d = b + m;
			}
			x <<= 1;
		}
		return (int) (d >> 8);
	}

	public static int abs(int x) {
		if (x < 0)
			return -x;
		return x;
	}

	public static int min(int x, int y) {
		if (x < y)
			return x;
		return y;
	}

	public static int max(int x, int y) {
		if (x > y)
			return x;
		return y;
	}

	public static int mod(int a, int n) {
		a %= n;
		if (a < 0)
			a += n;
		return a;
	}

	private static int nextRandom() {
		if (random == null)
			random = new Random();
		return random.nextInt() >>> 16;
	}

	public static int randomScaled(int scale) {
		return nextRandom() * scale >> 16;
	}
}
