/*
 * Makes every data file of the game: texts, fonts, menu tiles, drivers, sprites, tracks and
 * tunes. Pictures and tunes are plain placeholders: glyphs drawn from a system font, flat
 * coloured tiles, blocks for sprites and a few notes. Run by hand; its outputs are committed:
 *     java tools/DataGenerator.java src/main/resources
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class DataGenerator {
	/**
	 * Output directory, set once by main before any generator runs; write and tune resolve every
	 * file name against it.
	 */
	static File out;

	public static void main(String[] args) throws Exception {
		// Set before the first AWT class is used, so that BufferedImage and Graphics2D drawing
		// works on a machine without a display.
		System.setProperty("java.awt.headless", "true");
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		// The result of mkdirs is ignored, so a directory that cannot be created shows up later as
		// an IOException from the first write.
		out.mkdirs();
		// Each generator builds its bytes in memory and writes its own files; only strings touches
		// the ENGLISH and GERMAN tables. The loop makes tracks 0 to 9 as 0.trk to 9.trk.
		strings();
		fonts();
		frontend();
		drivers();
		for (int i = 0; i < 10; i++) {
			track(i);
		}
		tunes();
	}

	/**
	 * Replaces any existing file of that name; try-with-resources closes the stream even when the
	 * write throws.
	 */
	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(data);
		}
	}

	/**
	 * Encodes into memory so that callers can write the byte count ahead of the image bytes.
	 */
	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---- texts ----

	static final String[] ENGLISH = new String[95];
	/**
	 * Parallel to ENGLISH and indexed by the same label numbers; both hold 95 entries, so label
	 * indices run from 0 to 94 and a larger index throws ArrayIndexOutOfBoundsException.
	 */
	static final String[] GERMAN = new String[95];

	/**
	 * Sets one index in both languages at once, which keeps the two tables aligned.
	 */
	static void label(int i, String english, String german) {
		ENGLISH[i] = english;
		GERMAN[i] = german;
	}

	static void strings() throws IOException {
		// Unused indices (7 to 9, 14, 61, 62, 71, 72, 76, 79, 88, 90, 91) stay as empty strings
		// rather than null, because writeUTF throws NullPointerException on null.
		java.util.Arrays.fill(ENGLISH, "");
		java.util.Arrays.fill(GERMAN, "");
		label(0, "\uE000", "\uE000");
		label(1, "\uE001", "\uE001");
		label(2, "Race", "Rennen");
		label(3, "Options", "Optionen");
		label(4, "Help", "Hilfe");
		label(5, "About", "Info");
		label(6, "Exit", "Ende");
		label(10, "Game mode", "Spielart");
		label(11, "Single race", "Einzelrennen");
		label(12, "Cup", "Pokal");
		label(13, "Time trial", "Zeitfahren");
		label(15, "Driver", "Fahrer");
		label(16, "KLMNOPQR ST ", "KLMNOPQR ST ");
		String[] drivers = { "Ada", "Bruno", "Cleo", "Dex", "Eve", "Finn", "Gus", "Hana", "Ivo", "Juno" };
		// Driver names are the same in both languages and fill indices 17 to 26.
		for (int i = 0; i < 10; i++) {
			label(17 + i, drivers[i], drivers[i]);
		}
		label(27, "Locked", "Gesperrt");
		label(28, "Cup", "Pokal");
		label(29, "Green cup", "Gr\u00fcner Pokal");
		label(30, "Sand cup", "Sandpokal");
		label(31, "Snow cup", "Schneepokal");
		label(32, "Star cup", "Sternpokal");
		label(33, "Track", "Strecke");
		label(34, "\uE010", "\uE010");
		label(35, "\uE011", "\uE011");
		label(36, "\uE012", "\uE012");
		String[] tracks = { "Meadow", "Orchard", "Riverside", "Dunes", "Oasis", "Canyon", "Glacier", "Pines", "Summit", "Comet" };
		String[] tracksDe = { "Wiese", "Obstgarten", "Flussufer", "D\u00fcnen", "Oase", "Schlucht", "Gletscher", "Kiefern", "Gipfel", "Komet" };
		// The i-th English and German track names share index 37 + i, covering 37 to 46.
		for (int i = 0; i < 10; i++) {
			label(37 + i, tracks[i], tracksDe[i]);
		}
		label(47, "Difficulty", "Schwierigkeit");
		label(48, "Sound", "Ton");
		label(49, "Vibration", "Vibration");
		label(50, "Language", "Sprache");
		label(51, "Reset records", "Rekorde l\u00f6schen");
		label(52, "Display", "Anzeige");
		label(53, "Demo", "Demo");
		label(54, "Easy", "Leicht");
		label(55, "Normal", "Normal");
		label(56, "Hard", "Schwer");
		label(57, "Off", "Aus");
		label(58, "On", "An");
		label(59, "The change takes effect at the next start.", "Die \u00c4nderung gilt ab dem n\u00e4chsten Start.");
		label(60, "Are you sure?", "Bist du sicher?");
		label(63, "Render", "Darstellung");
		label(64, "Background", "Hintergrund");
		label(65, "View size", "Bildgr\u00f6\u00dfe");
		label(66, "Floor height", "Bodenh\u00f6he");
		label(67, "Restore defaults", "Standard");
		label(68, "Mode 7", "Modus 7");
		label(69, "Mode 7 fast", "Modus 7 schnell");
		label(70, "Top-down", "Draufsicht");
		label(73, "Tiles", "Kacheln");
		label(74, "Layered", "Ebenen");
		label(75, "Tiled layer", "Kachelebene");
		label(77, "Restore the default display?", "Standardanzeige wiederherstellen?");
		// The line breaks are ordinary '\n' characters inside one label; the point values and coin
		// count here are plain text that nothing in this generator checks.
		label(78, "Steer with left and right, accelerate with up or fire, brake and reverse with down. "
				+ "Grass slows you down; obstacles throw you back.\n"
				+ "Single race: eight karts, three laps. The best lap and the best place of each track are kept.\n"
				+ "Cup: three tracks in a row, points by place: 9, 6, 4, 2 and 1. "
				+ "Collect coins: 45 in the cups of one difficulty unlock new drivers and the star cup.\n"
				+ "Time trial: race alone; your best run comes back as a ghost.\n"
				+ "Pause with the right soft key.",
				"Lenke mit links und rechts, gib Gas mit oben oder Feuer, bremse und fahre r\u00fcckw\u00e4rts mit unten. "
				+ "Gras bremst, Hindernisse werfen dich zur\u00fcck.\n"
				+ "Einzelrennen: acht Karts, drei Runden. Die beste Runde und der beste Platz jeder Strecke bleiben.\n"
				+ "Pokal: drei Strecken hintereinander, Punkte nach Platz: 9, 6, 4, 2 und 1. "
				+ "Sammle M\u00fcnzen: 45 in den Pokalen einer Schwierigkeit schalten neue Fahrer und den Sternpokal frei.\n"
				+ "Zeitfahren: fahre allein; deine beste Fahrt kommt als Geist zur\u00fcck.\n"
				+ "Pause mit der rechten Softtaste.");
		label(80, "Kart racing on ten tracks.", "Kartrennen auf zehn Strecken.");
		label(81, "Race alone, in cups or against your own ghost.", "Fahre allein, in Pokalen oder gegen deinen Geist.");
		label(82, "Version", "Version");
		label(83, "Distributed by", "Vertrieb:");
		label(84, "Free memory:", "Freier Speicher:");
		label(85, " KB", " KB");
		label(86, "Error", "Fehler");
		label(87, "Something went wrong.", "Etwas ist schiefgelaufen.");
		label(89, "Continue", "Weiter");
		label(92, "Quit race", "Rennen beenden");
		label(93, "Loading...\nPlease wait", "Lade...\nBitte warten");
		label(94, "Results", "Ergebnis");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The leading byte is the language count and must equal the number of language calls that
		// follow.
		data.writeByte(2);
		language(data, "en_uk", "English", ENGLISH);
		language(data, "de_de", "Deutsch", GERMAN);
		write("st.dat", bytes.toByteArray());
	}

	/**
	 * Writes code, display name, a 16-bit label count and every label in index order. writeUTF
	 * stores a 2-byte length before modified UTF-8, so each string must encode to at most 65535
	 * bytes or it throws UTFDataFormatException.
	 */
	static void language(DataOutputStream data, String code, String name, String[] labels) throws IOException {
		data.writeUTF(code);
		data.writeUTF(name);
		data.writeShort(labels.length);
		for (String label : labels) {
			data.writeUTF(label);
		}
	}

	// ---- fonts ----

	static final Color[] DRIVER_COLORS = { new Color(0xE04040), new Color(0x4060E0), new Color(0x40B040), new Color(0xE0C030),
			new Color(0xB050D0), new Color(0x40C0C0), new Color(0xE08030), new Color(0xE070A0), new Color(0x909090), new Color(0x805030) };

	/** A glyph: the text drawn for it, or a block of colour when the text is empty. */
	static final class Glyph {
		final String text;
		/**
		 * Its alpha is also used for the glyph's shadow in font, so a fully transparent colour
		 * draws neither glyph nor shadow.
		 */
		final Color color;

		Glyph(String text, Color color) {
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * The LinkedHashMap keeps insertion order, which font relies on: glyphs are laid out in the
	 * atlas and their chars written in this order. Each key is the char that is looked up, and its
	 * Glyph holds the text actually painted, which can differ from the key.
	 */
	static Map<Character, Glyph> textGlyphs() {
		Map<Character, Glyph> glyphs = new LinkedHashMap<>();
		Color white = Color.WHITE;
		// 32 to 126 covers printable ASCII; the loop stops before 127.
		for (char c = 32; c < 127; c++) {
			glyphs.put(c, new Glyph(String.valueOf(c), white));
		}
		for (char c : "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df".toCharArray()) {
			glyphs.put(c, new Glyph(String.valueOf(c), white));
		}
		glyphs.put('\u2191', new Glyph("\u25b2", white));
		glyphs.put('\u2193', new Glyph("\u25bc", white));
		glyphs.put('\u21A0', new Glyph("\u25ba", white));
		glyphs.put('\u219E', new Glyph("\u25c4", white));
		glyphs.put('\u2400', new Glyph("\u2713", new Color(0x80FF80)));
		glyphs.put('\u2401', new Glyph("S", new Color(0xFFD040)));
		glyphs.put('\u2402', new Glyph("A", new Color(0xFFD040)));
		glyphs.put('\u2403', new Glyph("H", new Color(0xFFD040)));
		glyphs.put('\u2404', new Glyph("\u25a0", new Color(0x60E060)));
		glyphs.put('\u2406', new Glyph("\u2713", new Color(0x80FF80)));
		glyphs.put('\u2415', new Glyph("\u2717", new Color(0xFF8080)));
		glyphs.put('\u2416', new Glyph("\u2016", white));
		glyphs.put('\u00bc', new Glyph("\u2666", new Color(0xFFD040)));
		glyphs.put('\u00b9', new Glyph("\u00b9", new Color(0xFFD700)));
		glyphs.put('\u00b2', new Glyph("\u00b2", new Color(0xC0C0C0)));
		glyphs.put('\u00b3', new Glyph("\u00b3", new Color(0xCD7F32)));
		// Keys 0x2081 to 0x2088 draw "1." to "8.", for example i = 2 gives key 0x2083 and text
		// "3.".
		for (int i = 0; i < 8; i++) {
			glyphs.put((char) (0x2081 + i), new Glyph((i + 1) + ".", white));
		}
		glyphs.put('\u2002', new Glyph(" ", white));
		glyphs.put('\u2003', new Glyph("  ", white));
		// Draws a digit's width in a transparent colour, so it takes up the space of a "0" but
		// shows nothing.
		glyphs.put('\u2007', new Glyph("0", new Color(0, 0, 0, 0)));
		for (int i = 0; i <= 10; i++) {
			// Keys 0xFF10 to 0xFF19 draw the digits 0 to 9 in yellow; i = 10 gives key 0xFF1A,
			// drawn as ":".
			glyphs.put((char) (0xFF10 + i), new Glyph(i < 10 ? String.valueOf(i) : ":", new Color(0xFFFF80)));
		}
		glyphs.put('\uFF0B', new Glyph("+", new Color(0xFFFF80)));
		glyphs.put('\uFF0F', new Glyph("/", white));
		glyphs.put('\uFF1D', new Glyph("\u03a3", white));
		for (int i = 0; i < 10; i++) {
			// Empty text makes these ten keys, 0xFF21 to 0xFF2A, colour blocks in the driver
			// colours, in driver order.
			glyphs.put((char) (0xFF21 + i), new Glyph("", DRIVER_COLORS[i]));
		}
		glyphs.put('\uFF2C', new Glyph("L", white));
		for (int i = 0; i < 3; i++) {
			// Keys 0xFF2E, 0xFF2F and 0xFF30 draw "1", "2" and "3".
			glyphs.put((char) (0xFF2E + i), new Glyph(String.valueOf(i + 1), white));
		}
		glyphs.put('\uFF37', new Glyph("W", white));
		glyphs.put('\uFF4B', new Glyph("\u25cf", new Color(0xFFD700)));
		glyphs.put('\uFF4C', new Glyph("\u2605", new Color(0xFFD700)));
		return glyphs;
	}

	static Map<Character, Glyph> iconGlyphs() {
		Map<Character, Glyph> glyphs = new LinkedHashMap<>();
		Color white = Color.WHITE;
		glyphs.put(' ', new Glyph(" ", white));
		for (char c = '0'; c <= '9'; c++) {
			glyphs.put(c, new Glyph(String.valueOf(c), new Color(0xFFE040)));
		}
		glyphs.put('#', new Glyph("\u25cf", new Color(0xFFD700)));
		glyphs.put('$', new Glyph("\u25cf", new Color(0xC0C0C0)));
		glyphs.put('%', new Glyph("\u25cf", new Color(0xCD7F32)));
		glyphs.put('&', new Glyph("\u25cb", new Color(0x808080)));
		glyphs.put('[', new Glyph("\u25d4", white));
		glyphs.put(':', new Glyph("\u2605", new Color(0xFFD700)));
		glyphs.put('?', new Glyph("?", new Color(0x808080)));
		glyphs.put('y', new Glyph("\u25a2", white));
		for (int i = 0; i < 10; i++) {
			glyphs.put((char) ('K' + i), new Glyph("", DRIVER_COLORS[i]));
		}
		glyphs.put('\uE000', new Glyph("KART TEAM", new Color(0x2040A0)));
		glyphs.put('\uE001', new Glyph("KART", new Color(0xFFE040)));
		glyphs.put('\uE010', new Glyph("\u2663", new Color(0x40C040)));
		glyphs.put('\uE011', new Glyph("\u2600", new Color(0xE0B040)));
		glyphs.put('\uE012', new Glyph("\u2744", new Color(0xA0E0FF)));
		return glyphs;
	}

	/**
	 * Each glyph set is rendered at two sizes. font throws if a set overflows its 256 by 256
	 * atlas, so adding glyphs or raising a size can stop the run.
	 */
	static void fonts() throws IOException {
		write("font-s.bmf", font(textGlyphs(), 9, false));
		write("font-m.bmf", font(textGlyphs(), 11, false));
		write("icons-s.bmf", font(iconGlyphs(), 13, true));
		write("icons-m.bmf", font(iconGlyphs(), 18, true));
	}

	/**
	 * BitmapFont's format: first and last char, the chars, ascent (negative) and descent, the
	 * glyph count, seven byte arrays (x, y, width, height, offset x, offset y, advance) and a PNG
	 * atlas. Each glyph is followed by two colour variants for the colour effects.
	 */
	static byte[] font(Map<Character, Glyph> glyphs, int size, boolean icons) throws IOException {
		// The family is looked up by name; if it is not installed, AWT falls back to a default
		// font, and the canDisplayUpTo check below then rejects any text that font cannot draw.
		Font font = new Font("DejaVu Sans", icons ? Font.BOLD : Font.PLAIN, size);
		// A 1 by 1 image exists only to obtain a Graphics2D for measuring the font.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		// The ascent is trimmed by 1, or 2 for icons. height adds one row for the shadow drawn one
		// pixel lower; for example, ascent 9 and descent 2 give ascent 8 and height 11 for text.
		int ascent = metrics.getAscent() - (icons ? 2 : 1);
		int descent = metrics.getDescent();
		int height = ascent + descent + 1;
		StringBuilder chars = new StringBuilder();
		List<int[]> boxes = new ArrayList<>();
		BufferedImage atlas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = atlas.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		int x = 0;
		int y = 0;
		// Codes from 0xF000 name the brighter and darker copies. Each glyph takes two consecutive
		// codes in map order, so glyph n gets 0xF000 + 2n and 0xF000 + 2n + 1.
		int variant = 0xF000;
		for (Map.Entry<Character, Glyph> entry : glyphs.entrySet()) {
			Glyph glyph = entry.getValue();
			Font drawn = font;
			// Only keys at or above 0xE000 whose text has more than one character are redrawn bold
			// at 80% size; single-character texts and colour blocks keep the base font.
			if (entry.getKey() >= 0xE000 && glyph.text.length() > 1) {
				drawn = font.deriveFont(Font.BOLD, size * 0.8f);
			}
			// canDisplayUpTo returns -1 when every character can be drawn, so any other value
			// aborts the run and names the text; empty block texts pass.
			if (drawn.canDisplayUpTo(glyph.text) >= 0) {
				throw new IllegalStateException("no glyph for " + glyph.text);
			}
			// A colour block is height - 2 wide. Text is its measured width plus 1, or 2 for
			// icons, leaving room for the shadow. The cap of 127 keeps the width within a signed
			// byte, since the box fields are written with writeByte.
			int advance = glyph.text.isEmpty() ? height - 2 : g.getFontMetrics(drawn).stringWidth(glyph.text) + (icons ? 2 : 1);
			if (advance > 127) {
				throw new IllegalStateException("glyph too wide: " + glyph.text);
			}
			// Three copies per glyph: v = 0 in the base colour under the real key, v = 1
			// brightened twice, v = 2 darkened. A copy that would cross x = 256 starts a new row.
			for (int v = 0; v < 3; v++) {
				if (x + advance > 256) {
					x = 0;
					y += height;
				}
				// A full atlas aborts the run instead of clipping glyphs.
				if (y + height > 256) {
					throw new IllegalStateException("atlas full at size " + size);
				}
				Color color = v == 0 ? glyph.color : v == 1 ? glyph.color.brighter().brighter() : glyph.color.darker();
				// A block is a black rectangle with the colour inset by one pixel; with height 11
				// the advance is 9, the black part 8 by 9 at y + 1, and the colour 6 by 7 at x +
				// 1, y + 2.
				if (glyph.text.isEmpty()) {
					g.setColor(Color.BLACK);
					g.fillRect(x, y + 1, advance - 1, height - 2);
					g.setColor(color);
					g.fillRect(x + 1, y + 2, advance - 3, height - 4);
				} else {
					g.setFont(drawn);
					// The black shadow is drawn one pixel down and right, with the glyph colour's
					// alpha, and the glyph is then drawn on top of it.
					g.setColor(new Color(0, 0, 0, color.getAlpha()));
					g.drawString(glyph.text, x + 1, y + ascent + 1);
					g.setColor(color);
					g.drawString(glyph.text, x, y + ascent);
				}
				// chars and boxes grow together, one entry per copy, so entry n of each describes
				// the same atlas cell.
				chars.append(v == 0 ? entry.getKey() : (char) variant++);
				// Box fields: atlas x and y, width (the advance), height, x offset 0, y offset
				// -ascent from the baseline to the cell top, and advance.
				boxes.add(new int[] { x, y, advance, height, 0, -ascent, advance });
				x += advance;
			}
		}
		// y is the top of the last row in use, so y + height crops to exactly the rows drawn.
		BufferedImage trimmed = atlas.getSubimage(0, 0, 256, y + height);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// 32 is stored as the first char and the last variant code handed out as the last.
		data.writeShort(32);
		data.writeShort(variant - 1);
		data.writeUTF(chars.toString());
		// The ascent is stored negated; descent + 1 includes the shadow row.
		data.writeByte(-ascent);
		data.writeByte(descent + 1);
		data.writeShort(boxes.size());
		// Stored field by field: all x values, then all y values, and so on, seven arrays of
		// boxes.size() bytes each. writeByte keeps only the low 8 bits of each value.
		for (int field = 0; field < 7; field++) {
			for (int[] box : boxes) {
				data.writeByte(box[field]);
			}
		}
		byte[] image = png(trimmed);
		// The PNG length is stored in 16 bits ahead of the image bytes.
		data.writeShort(image.length);
		data.write(image);
		return bytes.toByteArray();
	}

	// ---- menus ----

	static BufferedImage tiles(int[][] colors) {
		// Builds a strip one tile high with one 8 by 8 tile per pattern. A pattern shorter than 64
		// repeats through the modulo, so a one-element array gives a flat tile.
		BufferedImage image = new BufferedImage(colors.length * 8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int t = 0; t < colors.length; t++) {
			for (int py = 0; py < 8; py++) {
				for (int px = 0; px < 8; px++) {
					image.setRGB(t * 8 + px, py, colors[t][(py * 8 + px) % colors[t].length]);
				}
			}
		}
		return image;
	}

	/** An animation definition: first tile, frame count, ticks a frame, attribute byte. */
	static int anim(int tile, int frames, int ticks, int attribute) {
		// Packs the fields as tile in bits 0 to 12, frames - 1 from bit 13, ticks - 1 from bit 18
		// and attribute from bit 24. Minus binds tighter than shift, and shift tighter than or.
		// Example: anim(2, 2, 6, 0) = 2 | 1 << 13 | 5 << 18 = 1318914. Nothing is masked, so
		// values past a field's width spill into the next field.
		return tile | frames - 1 << 13 | ticks - 1 << 18 | attribute << 24;
	}

	/**
	 * Writes width, height, a zero byte, then the tile indices row by row; callers pass exactly
	 * width × height entries.
	 */
	static void block(DataOutputStream data, int width, int height, int[] tiles) throws IOException {
		data.writeByte(width);
		data.writeByte(height);
		data.writeByte(0);
		for (int tile : tiles) {
			data.writeByte(tile);
		}
	}

	static int[] dotted(int base, int dot, int step) {
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++) {
			// Pixels at indices 0, step, 2 × step and so on get the dot colour. With step 27 these
			// are indices 0, 27 and 54, that is (0,0), (3,3) and (6,6): a diagonal of dots.
			pixels[i] = i % step == 0 ? dot : base;
		}
		return pixels;
	}

	static void frontend() throws IOException {
		int[][] colors = {
				{ 0xFF182858 }, { 0xFF203070 }, dotted(0xFF182858, 0xFFFFFFFF, 27), dotted(0xFF182858, 0xFF8090FF, 27),
				stripes(0xFF101838, 0xFF283878), stripes(0xFF283878, 0xFF101838), stripes(0xFF602020, 0xFF903030) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(7);
		for (int t = 0; t < 7; t++) {
			// Only tile 2 animates, over 2 frames (tiles 2 and 3) at 6 ticks each; every other
			// tile is a single frame of itself.
			data.writeInt(t == 2 ? anim(2, 2, 6, 0) : anim(t, 1, 1, 0));
		}
		byte[] image = png(tiles(colors));
		data.writeShort(image.length);
		data.write(image);
		// Layout after the tile PNG: one zero byte, then four blocks.
		data.writeByte(0);
		int[] board = new int[64];
		for (int i = 0; i < 64; i++) {
			// (i / 8 + i) % 2 equals (row + column) % 2, which gives a checkerboard of tiles 0 and
			// 1. Indices where i % 19 == 5 (5, 24, 43 and 62) take the animated tile 2.
			board[i] = i % 19 == 5 ? 2 : (i / 8 + i) % 2;
		}
		block(data, 8, 8, board);
		// The two stripe tiles placed diagonally form a 2 by 2 pattern; the same block is written
		// twice.
		block(data, 2, 2, new int[] { 4, 5, 5, 4 });
		block(data, 2, 2, new int[] { 4, 5, 5, 4 });
		block(data, 1, 1, new int[] { 6 });
		write("frontend.dat", bytes.toByteArray());
	}

	static int[] stripes(int a, int b) {
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++) {
			// Diagonal bands two pixels wide: (row + column) / 2 alternates parity; for example
			// (0,0) gives a and (2,0) gives b.
			pixels[i] = ((i / 8 + i % 8) / 2) % 2 == 0 ? a : b;
		}
		return pixels;
	}

	// ---- drivers, sprites and the background ----

	static void drivers() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// Two header bytes, both 10, come before the ten driver records of 10 bytes each.
		data.writeByte(10);
		data.writeByte(10);
		// Each triple is handling, acceleration and speed, on a scale of 1 to 5.
		int[][] ratings = { { 3, 3, 3 }, { 2, 3, 5 }, { 4, 4, 1 }, { 5, 2, 2 }, { 3, 5, 2 }, { 2, 2, 5 }, { 4, 3, 3 }, { 1, 5, 4 }, { 5, 4, 4 }, { 4, 5, 5 } };
		for (int[] r : ratings) {
			int handling = r[0];
			int acceleration = r[1];
			int speed = r[2];
			// Driver 1 {2, 3, 5} gives top 255 and the record 40, 18, 3, 6, 255, -40, 238, 2, 3,
			// 5, using integer halves (5 / 2 = 2). The byte casts keep only the low 8 bits, and
			// the largest value, 255, still fits unsigned.
			int top = 205 + 10 * speed;
			data.write(new byte[] { (byte) (28 + 4 * acceleration), 18, (byte) (2 + handling / 2), (byte) (4 + speed / 2), (byte) top, (byte) -40,
					(byte) (top - 25 + 4 * handling), (byte) handling, (byte) acceleration, (byte) speed });
		}
		// the top-down view's block: a sheet of 16 x 16 cells, one for each sprite tile
		byte[] sheet = png(topDownSheet());
		// The sheet's byte count, the cell size 16, then the PNG.
		data.writeInt(sheet.length);
		data.writeInt(16);
		data.write(sheet);
		// the sprite slots: none, the ten karts, the coin and the obstacle
		data.writeByte(13);
		// Slot 0 is two zero words.
		data.writeInt(0);
		data.writeInt(0);
		for (int d = 0; d < 10; d++) {
			// Each kart animation covers its 16 entries of the tile table below, starting at d ×
			// 16. The second word packs 16 in the low 6 bits and, from bit 6, the row count of the
			// slot's sprites: 8 for karts and coin, 10 for the obstacle.
			data.writeInt(anim(d * 16, 16, 1, 0));
			data.writeInt(16 | 8 << 6);
		}
		// The coin cycles table entries 160 to 163 every 2 ticks; the obstacle is the single entry
		// 164.
		data.writeInt(anim(160, 4, 2, 0));
		data.writeInt(16 | 8 << 6 | 0x2000);
		data.writeInt(anim(164, 1, 1, 0));
		data.writeInt(16 | 10 << 6 | 0x4000);
		// the sprite tile table: nine views of each kart, the others mirrored, then the coin and obstacle
		data.writeShort(165);
		for (int d = 0; d < 10; d++) {
			for (int k = 0; k < 16; k++) {
				// Views 0 to 8 map to sprite d × 9 + k. Views 9 to 15 reuse sprite 16 - k with bit
				// 13 set; for example, d = 1, k = 12 gives 13 | 0x2000.
				data.writeShort(d * 9 + (k <= 8 ? k : 16 - k) | (k > 8 ? 1 << 13 : 0));
			}
		}
		for (int i = 0; i < 5; i++) {
			// Kart sprites take indices 0 to 89, so the coin frames are 90 to 93 and the obstacle
			// 94.
			data.writeShort(90 + i);
		}
		List<Integer> palette = new ArrayList<>();
		// Palette index 0 is reserved for transparent pixels, so indexOf(0) maps them to 0. The
		// others are added in first-seen order.
		palette.add(0);
		List<int[][]> sprites = new ArrayList<>();
		for (int d = 0; d < 10; d++) {
			for (int k = 0; k <= 8; k++) {
				sprites.add(kartView(d, k));
			}
		}
		for (int f = 0; f < 4; f++) {
			sprites.add(coin(f));
		}
		sprites.add(obstacle());
		for (int[][] sprite : sprites) {
			for (int[] row : sprite) {
				for (int c : row) {
					if (c != 0 && !palette.contains(c)) {
						palette.add(c);
					}
				}
			}
		}
		// The byte holds the count minus one, then RGB bytes follow with alpha dropped; pixel
		// indices are written as single bytes, so the palette must stay at 256 entries or fewer.
		data.writeByte(palette.size() - 1);
		for (int c : palette) {
			data.writeByte(c >> 16);
			data.writeByte(c >> 8);
			data.writeByte(c);
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		data.writeShort(sprites.size());
		for (int[][] sprite : sprites) {
			// Each sprite is a zero byte and its row count, then per row the first opaque column
			// and run length; every sprite's palette indices go to a separate stream appended
			// after all headers. An empty row gives first = 31 and length 1 with one transparent
			// pixel; coin frame 2 gives first 15, length 2.
			data.writeByte(0);
			data.writeByte(sprite.length);
			for (int[] row : sprite) {
				int first = 0;
				while (first < 31 && row[first] == 0) {
					first++;
				}
				int last = 31;
				while (last > first && row[last] == 0) {
					last--;
				}
				data.writeByte(first);
				data.writeByte(last - first + 1);
				for (int c = first; c <= last; c++) {
					pixels.write(palette.indexOf(row[c]));
				}
			}
		}
		data.write(pixels.toByteArray());
		// the background layers' animations and tiles
		int[][] colors = {
				{ 0xFF78B8F0 }, { 0xFF90C8F8 }, dotted(0xFFFFFFFF, 0xFFE0E8F0, 5), { 0xFF6068A0 }, mountainTop(0xFF6068A0), { 0xFF307830 },
				mountainTop(0xFF307830), stripes(0xFF80B0E0, 0xFF78B8F0) };
		data.writeByte(colors.length);
		for (int t = 0; t < colors.length; t++) {
			data.writeInt(t == 2 ? anim(2, 1, 1, 0) : anim(t, 1, 1, 0));
		}
		byte[] image = png(tiles(colors));
		data.writeShort(image.length);
		data.write(image);
		write("jsr.ksb", bytes.toByteArray());
	}

	/**
	 * Keeps pixels where py >= |px - 4| × 2 - 1: column 4 from row 0, columns 3 and 5 from row 1,
	 * 2 and 6 from row 3, 1 and 7 from row 5, column 0 from row 7. That leaves a peak, transparent
	 * above.
	 */
	static int[] mountainTop(int color) {
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++) {
			int px = i % 8;
			int py = i / 8;
			pixels[i] = py >= Math.abs(px - 4) * 2 - 1 ? color : 0;
		}
		return pixels;
	}

	/** A kart seen from behind (view 0), from its left side (4) and from the front (8), 32 columns wide. */
	static int[][] kartView(int driver, int view) {
		double angle = view * Math.PI / 8;
		// The body widens with |sin| of view × π/8: 10 at views 0 and 8, 16 at view 4.
		int width = 10 + (int) Math.round(6 * Math.abs(Math.sin(angle)));
		int[][] rows = new int[8][32];
		int body = DRIVER_COLORS[driver].getRGB();
		int dark = DRIVER_COLORS[driver].darker().getRGB();
		int left = 16 - width / 2;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 32; x++) {
				// Rows 0 to 2 have a 3-pixel head at columns 15 to 17; rows 3 to 7 hold the body,
				// with row 7 dark grey.
				boolean head = y < 3 && Math.abs(x - 16) <= 1;
				boolean kart = y >= 3 && x >= left && x < left + width;
				rows[y][x] = head ? 0xFFF0D0B0 : kart ? (y == 7 ? 0xFF202020 : body) : 0;
			}
		}
		// A 2-pixel dark stripe moves with the sine; at view 4, width 16 puts it at columns 21 and
		// 22, and at view 0 at columns 15 and 16.
		int nose = 16 + (int) Math.round(Math.sin(angle) * (width / 2 - 2));
		for (int y = 3; y < 7; y++) {
			rows[y][nose] = dark;
			rows[y][nose - 1] = dark;
		}
		// Views 0 to 3 get red lights, views 5 to 8 yellow, view 4 none; they sit on row 5 just
		// inside the body's edges.
		int light = view < 4 ? 0xFFFF2020 : view > 4 ? 0xFFFFFF40 : 0;
		if (light != 0) {
			rows[5][left + 1] = light;
			rows[5][left + width - 2] = light;
		}
		return rows;
	}

	static int[][] coin(int frame) {
		// Widths 6, 4, 2, 4 make the coin narrow and widen again; the same widths appear in
		// topDownSheet.
		int[] widths = { 6, 4, 2, 4 };
		int[][] rows = new int[8][32];
		for (int y = 0; y < 8; y++) {
			for (int x = 16 - widths[frame] / 2; x < 16 + widths[frame] / 2; x++) {
				rows[y][x] = y == 0 || y == 7 ? 0xFFB08000 : 0xFFFFD700;
			}
		}
		return rows;
	}

	static int[][] obstacle() {
		int[][] rows = new int[10][32];
		for (int y = 0; y < 10; y++) {
			for (int x = 12; x < 20; x++) {
				// An 8 by 10 block in columns 12 to 19, with rows 0, 3, 6 and 9 lighter.
				rows[y][x] = y % 3 == 0 ? 0xFF707070 : 0xFF181818;
			}
		}
		return rows;
	}

	static BufferedImage topDownSheet() {
		// 256 by 176 holds 16 columns by 11 rows of 16-pixel cells; cell n matches entry n of the
		// sprite tile table, with karts in 0 to 159, coins in 160 to 163 and the obstacle in 164.
		BufferedImage sheet = new BufferedImage(256, 176, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		for (int d = 0; d < 10; d++) {
			for (int k = 0; k < 16; k++) {
				int cell = d * 16 + k;
				// create translates to the cell and clips to it, so the rotation about the centre
				// (8,8) stays inside. For example, cell 37 is d = 2, k = 5 at (80, 32).
				Graphics2D c = (Graphics2D) g.create(cell % 16 * 16, cell / 16 * 16, 16, 16);
				c.rotate(k * Math.PI / 8, 8, 8);
				c.setColor(DRIVER_COLORS[d]);
				c.fillRect(5, 3, 6, 10);
				c.setColor(Color.BLACK);
				c.fillRect(4, 4, 1, 3);
				c.fillRect(11, 4, 1, 3);
				c.fillRect(4, 10, 1, 3);
				c.fillRect(11, 10, 1, 3);
				c.setColor(new Color(0xF0D0B0));
				c.fillRect(7, 7, 2, 2);
				c.setColor(DRIVER_COLORS[d].darker());
				c.fillRect(6, 3, 4, 2);
			}
		}
		for (int f = 0; f < 4; f++) {
			int[] widths = { 6, 4, 2, 4 };
			g.setColor(new Color(0xFFD700));
			// (160 + f) % 16 × 16 is f × 16, and 160 / 16 × 16 is row y 160, so the coin frames
			// fill cells 160 to 163 of row 10.
			g.fillOval((160 + f) % 16 * 16 + 8 - widths[f] / 2, 160 / 16 * 16 + 5, widths[f], 6);
		}
		g.setColor(new Color(0x181818));
		g.fillOval(164 % 16 * 16 + 4, 160 / 16 * 16 + 4, 8, 8);
		g.setColor(new Color(0x707070));
		g.setStroke(new BasicStroke(1));
		g.drawOval(164 % 16 * 16 + 5, 160 / 16 * 16 + 5, 6, 6);
		return sheet;
	}

	// ---- tracks ----

	static final int[][] THEMES = {
			{ 0x38A838, 0x309830, 0x707070, 0xE8E8E8, 0xD02020, 0xF0F040 },
			{ 0xD8C070, 0xC8B060, 0x906848, 0xF0E0B0, 0xC04020, 0x40A040 },
			{ 0xE8F0F8, 0xD8E4F0, 0x6878A0, 0xFFFFFF, 0x2040C0, 0x80C0F0 } };

	static void track(int index) throws IOException {
		// index / 3 % 3 gives theme 0 to tracks 0 to 2, theme 1 to 3 to 5, theme 2 to 6 to 8, and
		// theme 0 again to track 9.
		int[] theme = THEMES[index / 3 % 3];
		// a closed road: a wobbling ring of its own shape around the map's middle
		int points = 40;
		double[][] line = new double[points][2];
		int lobes = 2 + index % 4;
		double wobble = 60 + 12 * (index % 5);
		double phase = index * 0.7;
		for (int i = 0; i < points; i++) {
			double t = 2 * Math.PI * i / points;
			// The radius varies with lobes from 2 to 5 and wobble from 60 to 108; x is stretched
			// and y squeezed by up to 10%. At most 348 × 1.1 ≈ 383 pixels from 512, the road stays
			// inside the 1024-pixel map. Track 0, point 0 gives r = 300 at (812, 512).
			double r = 240 + wobble * Math.cos(lobes * t + phase);
			line[i][0] = 512 + r * Math.cos(t) * (1.0 + 0.05 * (index % 3));
			line[i][1] = 512 + r * Math.sin(t) * (1.0 - 0.05 * (index % 3));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// tiles: grass, grass, road, kerb, start line, flowers (two frames)
		int nTiles = 7;
		data.writeByte(nTiles);
		for (int i = 0; i < nTiles; i++) {
			// One zero byte per tile, then each tile's own index.
			data.writeByte(0);
		}
		for (int i = 0; i < nTiles; i++) {
			data.writeByte(i);
		}
		// Tile pixels index these eight colours: the five theme colours, black, white and the
		// flower colour.
		int[] palette = { theme[0], theme[1], theme[2], theme[3], theme[4], 0x000000, 0xFFFFFF, theme[5] };
		data.writeByte(palette.length - 1);
		for (int c : palette) {
			data.writeByte(c >> 16);
			data.writeByte(c >> 8);
			data.writeByte(c);
		}
		data.writeByte(nTiles);
		data.writeByte(8);
		data.writeByte(8);
		for (int t = 0; t < nTiles; t++) {
			for (int p = 0; p < 64; p++) {
				int px = p % 8;
				int py = p / 8;
				int c;
				switch (t) {
				// Grass tiles 0 and 1 sprinkle the other grass colour in different patterns; the
				// kerb is a 4-pixel checker, the start line a 2-pixel black and white checker, and
				// tiles 5 and 6 put flower dots at offset 1 and offset 3 of each 4-pixel cell.
				case 0: c = (px * 3 + py * 5) % 11 == 0 ? 1 : 0; break;
				case 1: c = (px * 3 + py * 5) % 7 == 0 ? 0 : 1; break;
				case 2: c = 2; break;
				case 3: c = (px / 4 + py / 4) % 2 == 0 ? 3 : 4; break;
				case 4: c = (px / 2 + py / 2) % 2 == 0 ? 5 : 6; break;
				case 5: c = px % 4 == 1 && py % 4 == 1 ? 7 : 0; break;
				default: c = px % 4 == 3 && py % 4 == 3 ? 7 : 0; break;
				}
				data.writeByte(c);
			}
		}
		// the ground's animations: grass (attribute 1 slows), road, kerb, start, flowers
		data.writeByte(6);
		data.writeInt(anim(0, 1, 1, 1));
		data.writeInt(anim(1, 1, 1, 1));
		data.writeInt(anim(2, 1, 1, 0));
		data.writeInt(anim(3, 1, 1, 0));
		data.writeInt(anim(4, 1, 1, 0));
		// Slot 5 alternates tiles 5 and 6 every 8 ticks; flowers also carry attribute 1, like
		// grass.
		data.writeInt(anim(5, 2, 8, 1));
		// The map is 128 by 128 cells of 8 pixels, that is 1024 pixels on each side.
		data.writeByte(128);
		data.writeByte(128);
		data.writeByte(0);
		// Unit direction of the first road segment, used for the start line and the start angle.
		double dirX = line[1][0] - line[0][0];
		double dirY = line[1][1] - line[0][1];
		double length = Math.hypot(dirX, dirY);
		dirX /= length;
		dirY /= length;
		for (int ty = 0; ty < 128; ty++) {
			for (int tx = 0; tx < 128; tx++) {
				double cx = tx * 8 + 4;
				double cy = ty * 8 + 4;
				double distance = distanceToLine(line, cx, cy);
				// Signed distance of the cell centre from point 0, measured along the first
				// segment's direction.
				double along = (cx - line[0][0]) * dirX + (cy - line[0][1]) * dirY;
				int slot;
				// A cell within 26 pixels of the road line is road, and start line where |along| <
				// 4; between 26 and 34 it is kerb. Otherwise it is grass, checkered in blocks of 4
				// cells, with flowers where (7tx + 13ty) % 23 == 0.
				if (distance < 26 && Math.abs(along) < 4) {
					slot = 4;
				} else if (distance < 26) {
					slot = 2;
				} else if (distance < 34) {
					slot = 3;
				} else {
					slot = (tx * 7 + ty * 13) % 23 == 0 ? 5 : (tx / 4 + ty / 4) % 2;
				}
				data.writeByte(slot);
			}
		}
		// objects: coins on the line, obstacles at its edges
		List<Integer> objects = new ArrayList<>();
		boolean[] taken = new boolean[1024];
		for (int i = 3; i < points - 1; i++) {
			// Points 3 to 38: i % 7 == 5 puts an obstacle 18 pixels to one side (i = 5 to -18, i =
			// 12 to +18); other even points get a coin on the line.
			int slot = i % 7 == 5 ? 12 : i % 2 == 0 ? 11 : 0;
			if (slot != 0) {
				double side = slot == 12 ? (i % 2 == 0 ? 18 : -18) : 0;
				double nx = line[i + 1][1] - line[i][1];
				double ny = -(line[i + 1][0] - line[i][0]);
				double n = Math.hypot(nx, ny);
				int x = (int) Math.round(line[i][0] + side * nx / n);
				int y = (int) Math.round(line[i][1] + side * ny / n);
				// Index of a 32-pixel square in a 32 by 32 grid, allowing one object per square;
				// later ones are dropped. It needs 0 ≤ x, y < 1024.
				int cell = (y >> 5) << 5 | x >> 5;
				if (!taken[cell]) {
					taken[cell] = true;
					// Packed as slot in bits 0 to 6, x from bit 7 and y from bit 17; for example,
					// 11 | 812 << 7 | 512 << 17.
					objects.add(slot | x << 7 | y << 17);
				}
			}
		}
		data.writeShort(objects.size());
		for (int object : objects) {
			data.writeInt(object);
		}
		// the background layers: the sky, then far mountains and near hills at the horizon
		data.writeByte(3);
		// The three layers are preceded by the bytes 0, -2 and -1. Their tile indices match the
		// order of the background tiles drivers writes.
		data.writeByte(0);
		int[] sky = new int[32 * 22];
		for (int i = 0; i < sky.length; i++) {
			int row = i / 32;
			// Rows 0 to 9 use tile 0; rows 10 to 15 use tile 1 with scattered dotted tile 2 where
			// (7i) % 37 == 0; rows 16 to 21 use the stripes, tile 7.
			sky[i] = row < 10 ? 0 : row < 16 ? ((i * 7) % 37 == 0 ? 2 : 1) : 7;
		}
		block(data, 32, 22, sky);
		data.writeByte(-2);
		int[] far = new int[64];
		for (int i = 0; i < 64; i++) {
			// The top row has peaks (tile 4) at every fifth column, shifted by the track index,
			// over a row of tile 3; the near layer below does the same with tiles 6 and 5, every
			// third column.
			far[i] = i < 32 ? ((i + index) % 5 == 0 ? 4 : 0) : 3;
		}
		block(data, 32, 2, far);
		data.writeByte(-1);
		int[] near = new int[64];
		for (int i = 0; i < 64; i++) {
			near[i] = i < 32 ? ((i + 2 * index) % 3 == 0 ? 6 : 0) : 5;
		}
		block(data, 32, 2, near);
		// the race: start angle, the grid, the line
		data.writeByte((int) Math.round(Math.atan2(dirY, dirX) * 128 / Math.PI) & 0xFF);
		for (int place = 0; place < 9; place++) {
			// back along the line from the start, then to the side
			double back = place < 8 ? 20 + place / 2 * 16 : 12;
			double side = place < 8 ? (place % 2 == 0 ? -8 : 8) : 0;
			int i = 0;
			double x = line[0][0];
			double y = line[0][1];
			// Walks backwards along the road from point 0, using up back one segment at a time.
			// Once it runs out, it moves sideways along the normal (-uy, ux) times side.
			while (back > 0) {
				double[] previous = line[(i + points - 1) % points];
				double step = Math.min(back, Math.hypot(previous[0] - x, previous[1] - y));
				double length2 = Math.hypot(previous[0] - line[i][0], previous[1] - line[i][1]);
				double ux = (line[i][0] - previous[0]) / length2;
				double uy = (line[i][1] - previous[1]) / length2;
				x -= ux * step;
				y -= uy * step;
				back -= step;
				if (back > 0) {
					i = (i + points - 1) % points;
				} else {
					x -= uy * side;
					y += ux * side;
				}
			}
			data.writeShort((int) Math.round(x));
			data.writeShort((int) Math.round(y));
		}
		// The point count, then every road point rounded to whole pixels.
		data.writeByte(points);
		for (double[] point : line) {
			data.writeShort((int) Math.round(point[0]));
			data.writeShort((int) Math.round(point[1]));
		}
		write(index + ".trk", bytes.toByteArray());
	}

	/**
	 * Returns the smallest distance from (x, y) to any segment of the closed line, including the
	 * last-to-first segment, by clamping the projection t to [0, 1]. track calls it once for each
	 * of 16384 cells.
	 */
	static double distanceToLine(double[][] line, double x, double y) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i < line.length; i++) {
			double[] a = line[i];
			double[] b = line[(i + 1) % line.length];
			double dx = b[0] - a[0];
			double dy = b[1] - a[1];
			double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
			best = Math.min(best, Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy));
		}
		return best;
	}

	// ---- tunes ----

	static void tunes() throws Exception {
		// Tune styles pick MIDI program 0, 56 or 80. The ten track tunes shift one phrase up by i
		// semitones; for example, i = 3 gives 60, 63, 67, 63, 65, 68.
		tune("a.mid", new int[] { 60, 64, 67, 72, 67, 64 }, -1);
		tune("b.mid", new int[] { 72, 76, 79, 84 }, 0);
		tune("c.mid", new int[] { 67, 64, 60, 55 }, 0);
		for (int i = 0; i < 10; i++) {
			tune(i + ".mid", new int[] { 57 + i, 60 + i, 64 + i, 60 + i, 62 + i, 65 + i }, 1);
		}
	}

	/** A few notes on one instrument, with the tempo event that the player's speed-up rewrites. */
	static void tune(String name, int[] notes, int style) throws Exception {
		// PPQ 4 means 4 ticks per quarter note.
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		int microseconds = 500000;
		// Tempo meta event 0x51 holds microseconds per quarter note in 3 big-endian bytes; 500000
		// is 120 beats per minute.
		track.add(new MidiEvent(new MetaMessage(0x51, new byte[] { (byte) (microseconds >> 16), (byte) (microseconds >> 8), (byte) microseconds }, 3), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, style < 0 ? 0 : style == 0 ? 56 : 80, 0), 0));
		long tick = 0;
		for (int note : notes) {
			// Each note sounds for 3 ticks at velocity 90, followed by a 1-tick gap, so 6 notes
			// end at tick 23.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + 3));
			tick += 4;
		}
		// Type 0 writes the one track as a single-track MIDI file.
		MidiSystem.write(sequence, 0, new File(out, name));
	}
}
