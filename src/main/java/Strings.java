import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's texts in each language. The file holds a byte with the number of languages, then
 * for each its locale code ("en_uk"), its name, a short with the number of labels and the labels,
 * all as UTF strings.
 */
public final class Strings
{
	public final int count;
	private final char[][] codes;
	private final char[][] names;
	private final char[][][] labels;
	private int locale = 0;

	public Strings(String resource) throws IOException
	{
		DataInputStream in = new DataInputStream(Strings.class.getResourceAsStream(resource));
		count = in.readUnsignedByte();
		codes = new char[count][];
		names = new char[count][];
		labels = new char[count][][];
		for (int i = 0; i < count; i++) {
			codes[i] = in.readUTF().toCharArray();
			names[i] = in.readUTF().toCharArray();
			labels[i] = new char[in.readUnsignedShort()][];
			for (int j = 0; j < labels[i].length; j++) {
				labels[i][j] = in.readUTF().toCharArray();
			}
		}
		in.close();
	}

	/** Selects the language of the locale (as "en_uk"), else one of its language, else the first. */
	public final int localeIndex(char[] locale)
	{
		int found = 0;
		for (int i = count - 1; i >= 0; i--) {
			if (new String(codes[i]).equals(new String(locale))) {
				found = i;
				break;
			}
			if (locale.length >= 2 && codes[i][0] == locale[0] && codes[i][1] == locale[1]) {
				found = i;
			}
		}
		setLocale(found);
		return found;
	}

	public final void setLocale(int i)
	{
		if (i >= 0 && i < count) {
			locale = i;
		}
	}

	public final char[] label(int i)
	{
		return labels[locale][i];
	}

	/** The label split at each '\n'. */
	public final String[] lines(int i)
	{
		String text = new String(labels[locale][i]);
		int n = 1;
		for (int k = text.indexOf('\n'); k >= 0; k = text.indexOf('\n', k + 1)) {
			n++;
		}
		String[] lines = new String[n];
		int start = 0;
		for (int k = 0; k < n - 1; k++) {
			int end = text.indexOf('\n', start);
			lines[k] = text.substring(start, end);
			start = end + 1;
		}
		lines[n - 1] = text.substring(start);
		return lines;
	}

	/** The name of language i. */
	public final char[] text(int i)
	{
		return names[i];
	}
}
