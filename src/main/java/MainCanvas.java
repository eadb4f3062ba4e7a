/*
 * Runs a MIDP game canvas as a numbered state machine. goState(next) builds the screen for a state
 * and records it as current, and run(), called once per frame, advances that state, moves to
 * others, polls sound and repaints. Startup goes through states 2 to 5: a short key wait, then
 * fonts and tiles, then driver data and the map, then the splash. After that come menus, option
 * pickers, races, results and standings. Key events only set flags in keyState or the two soft key
 * booleans, which the frame handlers read and clear. Preferences, best times, trial runs, cup
 * scores and best places live in record stores; the constructor reads them and stop() writes them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
* The <code>MainCanvas</code> class represents a 2D
 * playing field and handles screen management,
 * user input, and the sequencing of game episodes.
*/
public final class MainCanvas extends VibratingCanvas implements Runnable
{

    private final MIDlet midlet;
    /**
     * True when the constructor got a width of at least 96. sizeChanged then keeps the
     * constructor's gridWidth instead of taking the screen width. fixedHeight does the same with a
     * threshold of 54.
     */
    private final boolean fixedWidth;
    private final boolean fixedHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * Size of the play area in pixels after sizeChanged shrinks it by settings[7] and clamps it to
     * at least 96 by 54. Everything added to screenBuffer is laid out in these coordinates, and
     * paint draws it at offsetX and offsetY.
     */
    private int gridWidth;
    private int gridHeight;
    private int centerX;
    private int centerY;
    private int quarterHeight;
    private int threeQuarterHeight;
    /**
     * Play area height minus one small-font line. boardTop is half of it and serves as the
     * vertical anchor for result and error text boxes.
     */
    private int boardHeight;

    private int boardTop;

    /**
     * Derived in sizeChanged from gridHeight and settings[8], then handed to the Level map built
     * in state 4.
     */
    private int menuOffset;
    public boolean running = true;
    /**
     * Bit flags for the game actions held, set by onKey and read and cleared by the state
     * handlers. During trial runs its writeByte result is also used as the player's input, and
     * saveTrial copies the buffer into a record. ghostKeys is filled from such a record and read
     * back frame by frame.
     */
    private final StateBuffer keyState;
    private final StateBuffer ghostKeys;
    /**
     * Trial record layout: byte 0 is the driver, byte 1 is the lap count 3, bytes 2 to 7 hold
     * three cumulative lap times as shorts, and the recorded keys start at byte 8.
     */
    private final byte[] scratch = new byte[3416-24];
    /**
     * One flag per track (ten tracks); true once a trial run for that track has been saved under
     * the record name "trial-" plus the track number.
     */
    private boolean[] trialFlags = new boolean[10];
    /**
     * Soft key codes, overridable through LSK-Override and RSK-Override. onKey also accepts their
     * absolute values, so by default both -6 and 6 count as the left soft key.
     */
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int leftKeyCode;

    private final int rightKeyCode;
    private boolean leftPressed = false;
    private boolean rightPressed = false;

    /**
     * Input per racer slot, handed to session.applyKeys each frame. updateSlot writes -1 once a
     * slot's run is over and 0 while a slot's input is held back; in demo mode the player's slot
     * also gets -1.
     */
    private final int[] slotKeys = new int[8];
    private SpriteLayer screenBuffer;
    private ScrollView board;
    private TiledMapView layerA;
    private TiledMapView layerB;
    private TiledMapView layerC;

    private BitmapFont smallFont, largeFont;
    private int largeLineHeight, smallLineHeight;

    /**
     * Pools of eight reusable text blocks per font. The counts say how many are taken on the
     * current screen; resetScreen hands them all back by clearing them and zeroing the counts.
     */
    private TextBlock[] smallGlyphs = new TextBlock[8]; private int smallGlyphCount = 0;
    private TextBlock[] largeGlyphs = new TextBlock[8]; private int largeGlyphCount = 0;
    private ListMenu listMenuA;
    private ListMenu listMenuB;
    private CursorMenu cursorMenu;

    private TextBox textBoxA;
    private TextBox textBoxB;

    /**
     * Four characters that drift left across menu screens. markerTimers holds each one's speed in
     * pixels per tick, not a time.
     */
    private TextBlock[] markers = new TextBlock[4];
    private int[] markerTimers = new int[4];

    private int markerIndex = 0;
    private boolean markersShown = false;

    private Renderable noneEffect = new FadeEffect(0);
    private Renderable fadeEffect = new FadeEffect(0, 1);
    private Renderable fadeInEffect = new FadeEffect(1);

    private Renderable blinkEffect = new BlinkEffect(1);
    private Renderable flashEffect = new ColorEffect(0, 1, 2);

    private Renderable dimEffect = new ColorEffect(0, 1, 1);

    private FillBlock backdropA;
    private FillBlock backdropB;
    private TextBlock titleRow = null;

    private TextBlock labelRow = null;

    /**
     * The three rows of track symbols in the level chooser header; updateHeader trims each row to
     * a per-level length.
     */
    private TextBlock[] symbolRows = new TextBlock[3];
    private final SpriteLayer hud = new SpriteLayer();
    private final SpriteLayer hudTwo = new SpriteLayer();
    private TextBlock leftHint;
    private TextBlock rightHint;
    private TextBlock bottomHint;
    private TextBlock hintIcon;
    private TextBlock backIcon;
    private TextBlock digitGlyph;
    /**
     * Both are built in state 4 once the driver data has been read; race and result states use
     * session throughout.
     */
    private MapBase mapBase = null;
    private Session session = null;

    /**
     * Starts at 2, the startup key-wait state, which run handles before any resources exist.
     */
    private int state = 2;
    /**
     * Race state (27, 28 or 29) picked in the mode menu. State 32 starts the race through
     * goState(menuChoice), the pause menu resumes it by assigning state directly, and the result
     * states branch on it.
     */
    private int menuChoice = 0;
    /**
     * page is the chosen group (0 to 3) and index the track number (0 to 9). A group spans three
     * consecutive tracks starting at page * 3, so page 2 starts at track 6.
     */
    private int page = 0;
    private int index = 0;
    /**
     * Frames until the race start. resetRound sets it to 48; it keeps falling below zero after the
     * start, and updateSlot and updateRace test those negative values.
     */
    private int countdownFrames = 0;
    /**
     * Level picked in the chooser, passed to slotsA[0].configure for the player and stored as byte
     * 0 of a trial record.
     */
    private int driver = 0;

    /**
     * Number of selectable levels. It starts at 8 and checkUnlock or the key sequence in pressed
     * raise it to 9 or 10; choosing a level at or above it is refused.
     */
    private int maxLevel = 8;
    private boolean unlockedAll = false;

    /**
     * slotsB holds the same Slot objects as slotsA. slotsA stays in slot-id order, while
     * ItemSorter reorders slotsB to give the standings after each race.
     */
    private final Slot[] slotsA = new Slot[8];
    private final Slot[] slotsB = new Slot[8];

    /**
     * Eight reusable 14-character result lines, one per finishing place; the constructor blanks
     * them to spaces.
     */
    private final char[][] slotLabels = new char[8][14];
    /**
     * Four lap-time lines for the results screen: three laps plus a total. loadResources builds
     * them.
     */
    private final char[][] rowLabels = new char[4][];

    private Painter painter;
    private boolean canVibrate = false;
    private boolean vibrateOn = false;

    /**
     * stateStart times the splash in state 5. frameCounter counts down per-state waits, usually
     * from 48 or 80 frames.
     */
    private long stateStart;
    private int frameCounter;

    /**
     * Second last shown by countdown. resetRound sets it to Integer.MAX_VALUE so the first
     * countdown frame always redraws the digit.
     */
    private int shownSecond = 0;

    /**
     * Per slot, set when input was held on the frame the race starts, so that input is ignored
     * until shortly after. processed counts the finishers already listed in state 34.
     */
    private boolean[] slotDone = new boolean[8];
    private int processed = 0;

    /**
     * Filled every race frame by session.readState for the player slot. Entry 2 counts completed
     * laps; entries 5 to 8 drive vibration and tempo in checkBonus.
     */
    private final int[] raceState = new int[10];
    /**
     * Ten 10-byte records read from /jsr.ksb and passed to Session. Bytes 7 to 9 of a level's
     * record set how many symbols its header rows show.
     */
    private final byte[][] drivers = new byte[10][10];


    private final SoundPlayer sound;
    private boolean demo = false;
    private int demoTicks = 0;
    /**
     * Persisted preferences. Index 0 is 1 once stop has saved them. Index 1 picks the session
     * budget and the row of cupScores and bestPlaces. Index 2 holds sound bits, 3 vibration, 4
     * locale, 5 map kind, 6 board kind, 7 play-area shrink and 8 menu offset shrink, the last two
     * in steps of 10%.
     */
    private final byte[] settings = new byte[9];

    private final Strings strings;
    /**
     * Next flag value the hidden key sequence expects. pressed doubles it on each match and resets
     * it to 1 on a wrong key.
     */
    private int keyCombo = 1;
    private boolean extraUnlock = false;
    // Points for each finishing place
    private final int[] placePoints = new int[8];

    /**
     * Labels "10%" to "90%" for the two shrink pickers. Index k reads (k + 1) * 10, and a leading
     * "off" entry shifts the picker index by one, so the picked index equals the step count.
     */
    private final char[][] percentLabels = new char[9][];

    private final char[] versionText;

    /**
     * Size of the hud sprite layer on the chooser and group screens, computed from the glyphs it
     * holds.
     */
    private int slotW, slotH;
    private final char[] numberChars = new char[2];

    /**
     * Points the player collects over one group of races, added from session.query(4, current)
     * after each race.
     */
    private int score = 0;
    /**
     * Best group score per settings[1] row and group page; checkUnlock sums a row.
     */
    private final int[][] cupScores = new int[3][4];

    /**
     * Best finishing place per settings[1] row and track, stored 1-based so that 0 means no result
     * yet.
     */
    private final int[][] bestPlaces = new int[3][10];
    private TextBlock rowA = null;

    private TextBlock rowB = null;

    private final char[] rowText = new char[12];
    private int rank;

    /**
     * Best single-lap time per track, 0 when none has been set; recordTime updates it.
     */
    private final int[] bestTimes = new int[10];

    /**
     * Number of laps whose times recordTime has already handled in the current race.
     */
    private int lastIndex = 0;

    /**
     * Last exception caught by goState or run; the error screen in state 1 shows its class name.
     */
    private Throwable lastError = null;

    /**
     * Slot the player drives. The mode menu sets it to 0, and session calls and result
     * highlighting use it.
     */
    private int current = 0;

    private final char[] codeChars = new char[6];
    /**
     * keyChars holds a prefix and two digits at positions 2 and 3. valueChars has a
     * three-character prefix with digits at 3 and 4. digitChars carries three finishing places at
     * positions 1, 4 and 7, filled from slotIndices.
     */
    private final char[] keyChars = new char[4];

    private final char[] valueChars = new char[5];

    private final int[] slotIndices = new int[3];
    private final char[] digitChars = new char[8];

    private TextBlock labelA;
    private TextBlock labelB;
    private final char[] newline;

    /**
     * Top-left corner of the play area on the screen. It is nonzero only when the play area is
     * smaller than the screen, and paint then fills the surrounding bars with black.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * Rectangles to the right of and below the play area, painted black by paint.
     */
    private int rightX, rightWidth;
    private int bottomY, bottomHeight;
    /**
     * Number of entries offered in the language picker; the options menu shows that item only when
     * this exceeds 1.
     */
    private final int totalCount;
    private final char[] footerText;
    /**
     * Position of the plain-font loading text that paint draws while screenBuffer is still null.
     */
    private final int centerTextX, centerTextY;
    private final String[] helpLines;
    private final Font defaultFont;
    private final int lineHeight;
    private boolean pickedFlag;

    // Track symbol rows shown beside the level header
    private static final char[] symbolsA = new char[7];
    private static final char[] symbolsB = new char[7];
    private static final char[] symbolsC = new char[7];

    /**
     * Each row holds its own leading character, a space, and five copies of one shared symbol.
     * updateHeader shows only the first two plus a per-level count of those symbols.
     */
    static
    {
        symbolsA[0] = '\u2401';
        symbolsB[0] = '\u2402';
        symbolsC[0] = '\u2403';
        symbolsC[1] = ' ';
        symbolsB[1] = ' ';
        symbolsA[1] = ' ';
        for (int i = 0; i < 5; i++)
        {
            symbolsC[i + 2] = '\u2404';
            symbolsB[i + 2] = '\u2404';
            symbolsA[i + 2] = '\u2404';
        }
    }

    // Reads a property, trying the system properties before the application descriptor
    private String getAppProperty(String s) {
      String value = null;
        // Any failure from System.getProperty, such as a security refusal, is ignored, so the
        // lookup still falls back to the application descriptor.
        try {
            value = System.getProperty(s);
        } catch(Exception e) { }
      if (value==null) value = midlet.getAppProperty(s);
      return value;
    }

    // Reads a property as an integer, falling back to the given default
    private int getIntProperty(String s, int i) {
        // A missing or non-numeric value makes parseInt throw, so the default i comes back; "-7"
        // parses to -7.
        int number = i;
        try {
            number = Integer.parseInt(getAppProperty(s));
        } catch(Exception e) { }
      return number;
    }

    private char[] getLocale() {
        // Falls back from Default-Locale to microedition.locale to en_UK and lowercases the
        // result, so strings.localeIndex receives a value like en_uk.
        String props = getAppProperty("Default-Locale");
        if (props == null) props = getAppProperty("microedition.locale");
        if (props == null) props = "en_UK";
      char[] chars = props.toLowerCase().toCharArray();
        return chars;
    }
    /**
     * Handles the device screen size changes.
     * Recalculates all layout coordinates based on the new dimensions.
     */
    protected final void sizeChanged(int width, int height) {
        // Also called directly by run state 3 before loading resources, so every layout value
        // below is ready when loadResources uses it.
        screenWidth = width;
        screenHeight = height;
        if (!fixedWidth) gridWidth = width;
        if (!fixedHeight) gridHeight = height;
        // Each step of settings[7] takes 10% off. A 240-pixel width with settings[7] = 2 becomes
        // 240 - 48 = 192, and offsetX becomes (240 - 192) / 2 = 24.
        gridWidth = gridWidth - ((gridWidth * settings[7] * 10) / 100);
        if (gridWidth < 96) gridWidth = 96;
        gridHeight = gridHeight - ((gridHeight * settings[7] * 10) / 100);
        if (gridHeight < 54) gridHeight = 54;
        offsetX = (screenWidth - gridWidth) / 2;
        offsetY = (screenHeight - gridHeight) / 2;
        // Border rectangles for paint: the strip below the play area and the strip to its right,
        // each running to the screen edge.
        bottomY = gridHeight + offsetY;
        bottomHeight = screenHeight - gridHeight - offsetY;
        rightX = gridWidth + offsetX;
        rightWidth = screenWidth - gridWidth - offsetX;
        centerX = gridWidth / 2;
        centerY = gridHeight / 2;
        quarterHeight = gridHeight / 4;
        threeQuarterHeight = quarterHeight * 3;
        // For gridHeight 320, (320 - 128) / 5 + 64 = 102. Since 168 + 102 = 270 is below 320, it
        // becomes 320 - 168 = 152. With settings[8] = 1, 10% (15) comes off, leaving 137.
        menuOffset = ((gridHeight - 128) / 5) + 64;
        if (168 + menuOffset < gridHeight)
        {
            menuOffset = gridHeight - 168;
        }
        menuOffset -= (menuOffset * settings[8] * 10) / 100;
    }

    private static byte parseHexNibble(String s, int i, byte defaultValue)
    {
        // Reads the single hex digit at position i. An index past the end or a non-hex character
        // throws inside the try, so defaultValue is returned.
        byte result = defaultValue;
        try
        {
            result = (byte)Integer.parseInt(s.substring(i, i+1), 16);
        }
        catch(Exception e)
        {
        }
        return result;
    }
    private void loadRenderDefaults(boolean force)
    {
        // Loads only when forced or before stop has ever saved preferences (settings[0] still 0).
        // "21A0" would give settings 5 to 8 the values 2, 1, 10 and 0. When the property is absent
        // or empty, settings 5 to 8 keep their values.
        boolean load = force | (settings[0] == 0);
        if (load)
        {
            try
            {
                String s = getAppProperty("Render-Defaults");
                if (s.length()<=0) return;
                settings[5] = parseHexNibble(s,0,(byte)0);
                settings[6] = parseHexNibble(s,1,(byte)0);
                settings[7] = parseHexNibble(s,2,(byte)0);
                settings[8] = parseHexNibble(s,3,(byte)0);
            }
            catch(Exception e) {}
        }
    }
    private void applySettings()
    {
      // Bits 0 and 1 of settings[2] go to setEnabled as two separate switches. The sound picker
      // stores item index 0 or 3, so both bits are off or both are on.
      if (sound!=null) sound.setEnabled((settings[2] & 1) != 0, (settings[2] & 2) != 0);

      // settings[1] values 0, 1 and 2 pick ever smaller budgets; any other value leaves the
      // session as it was. The null checks let this run before state 4 has built the session.
      if (session!=null) {
        switch (settings[1])
        {
          case 0: session.setBudget(256*1024, 8); break;
          case 1: session.setBudget(128*1024, 6); break;
          case 2: session.setBudget(64*1024, 4); break;
        }
      }
      // Vibration needs both the device probe in loadResources and the player's choice, which the
      // vibration picker stores as index 1.
      vibrateOn = canVibrate && (settings[3] == 1);
    }
    /**
     * Reads tile sets, creates layers, and initializes the layout.
     */
    private void loadResources(String fontFile, String fontFileB, String tileFile)
        throws IOException
    {
        // Needs sizeChanged first, since every size and position here derives from gridWidth,
        // gridHeight and the centre fields computed there.
        screenBuffer = new SpriteLayer(gridWidth, gridHeight, 16);
        smallFont = new BitmapFont(fontFile);
        largeFont = new BitmapFont(fontFileB);

        smallLineHeight = smallFont.lineHeight;
        largeLineHeight = largeFont.lineHeight;

        // One small-font line is kept free below the board area for the soft key hints.
        boardHeight = gridHeight - smallLineHeight;
        boardTop = boardHeight / 2;
        for (int i = 0; i < 4; i++)
            markers[i] = new TextBlock(largeFont, 1);
        for (int i = 0; i < 8; i++)
            largeGlyphs[i] = TextBlock.create(largeFont, gridWidth);
        for (int i = 0; i < 8; i++)
            smallGlyphs[i] = TextBlock.create(smallFont, gridWidth);

        listMenuA = new ListMenu(
            smallFont, 8, gridWidth, centerY - smallFont.ascent,
            false);
        listMenuA.setEffects(noneEffect, fadeInEffect, fadeEffect);
        listMenuB = new ListMenu(
            smallFont, 16, gridWidth,
            gridHeight - (smallLineHeight * 2), false);
        listMenuB.setEffects(noneEffect, fadeInEffect, fadeEffect);
        cursorMenu = CursorMenu.create(
            largeFont, 4, 3, 'y',
            gridWidth - 32, centerY - 8);
        cursorMenu.setPainters(new ColorEffect(2, 1, 1), fadeEffect);
        textBoxA = new TextBox(
            smallFont, 96, gridWidth - 34, gridHeight - 16, false);
        textBoxA.scrollAnimation = fadeEffect;
        textBoxB = new TextBox(smallFont, 8, gridWidth - 34, boardHeight - 16, false);
        textBoxB.scrollAnimation = fadeEffect;
        backdropA = new FillBlock(0, gridWidth, gridHeight);
        backdropB = new FillBlock(0xffffff, gridWidth, gridHeight);
        leftHint = new TextBlock(smallFont, 1).setChar('\u2406');
        leftHint.align(2, gridHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        rightHint = new TextBlock(smallFont, 1).setChar('\u2415');
        rightHint.align(gridWidth - 2, gridHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        bottomHint = new TextBlock(smallFont, 1).setChar('\u2416');
        bottomHint.align(gridWidth, gridHeight + 1, Graphics.BASELINE | Graphics.RIGHT);
        hintIcon = new TextBlock(smallFont, 1).setChar('\u2400').setPainter(blinkEffect);
        hintIcon.align(centerX, threeQuarterHeight, Graphics.BASELINE | Graphics.HCENTER);
        backIcon = new TextBlock(largeFont, 1)
        .setChar('[').setPainter(flashEffect);
        backIcon.align(centerX, threeQuarterHeight, Graphics.BOTTOM | Graphics.HCENTER);


        // The tile file holds, in this order: animations, an image length as an unsigned short,
        // the image bytes, one skipped byte, the board map, then the maps of the three layers. The
        // reads must follow that order.
        DataInputStream sprites = new DataInputStream(getClass().getResourceAsStream(tileFile));
        try {
          AnimatedTile[] animations = AnimatedTile.readArray(sprites, false);

          byte[] buffer = new byte[sprites.readUnsignedShort()];
          sprites.readFully(buffer);
          Image tileset = Image.createImage(buffer, 0, buffer.length);
          sprites.readByte();
          // settings[6] picks the board: 2 uses a TiledMapView, 3 leaves board null so menus fall
          // back to a plain backdrop, and any other value uses a TileLayer.
          switch (settings[6]) {
              case 2: {
            board = new TiledMapView(8, 8, gridWidth, gridHeight, tileset,
            animations, null);
            break;
          }
              case 3:
            break;
          default:
          board = new TileLayer(8, 8, gridWidth, gridHeight, tileset,
            animations, false, null, false);
          break;
        }

        layerA = new TiledMapView(2, 2, 16, gridHeight, tileset, animations, board);
        layerB = new TiledMapView(2, 2, 16, gridHeight, tileset, animations, board);
        layerC = new TiledMapView(1, 1, gridWidth, 8, tileset, animations, board);
        // With no board, its data is still skipped so the three layer maps that follow are read
        // from their correct offsets.
        if (board != null) board.load(sprites);
        else ScrollView.skipData(sprites);
        layerA.load(sprites);
        layerB.load(sprites);
        layerC.load(sprites);
        } finally {
          // The stream is closed even when a read fails; the exception still reaches run state 3,
          // which retries with the other font set.
          sprites.close();
        }
        layerA.align(0, 0, Graphics.TOP | Graphics.LEFT);
        layerB.align(gridWidth, 0, Graphics.TOP | Graphics.RIGHT);
        // layerC sits above the top text line and is the strip that scrolls sideways under titles
        // and result headers.
        layerC.align(0, smallLineHeight, Graphics.BOTTOM | Graphics.LEFT);
        digitGlyph = new TextBlock(largeFont, 1).setChar('3');
        digitGlyph.align(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        painter = new Painter(smallFont, largeFont, gridWidth, gridHeight);
        // Each lap label gets its array from painter.format, with digits starting at index 3 after
        // a two-character prefix and a space. Rows 0 to 2 use consecutive characters from 0xff2e
        // for their second character, and row 3 uses a different prefix.
        for (int i = 0; i < 4; i++)
        {
            rowLabels[i] = painter.format(null, 3, 0xff10);
            if (i < 3)
            {
                rowLabels[i][0] = '\uff2c';
                rowLabels[i][1] = (char)(0xff2e + i);
            }
            else
            {
                rowLabels[i][0] = '\uff1d';
                rowLabels[i][1] = '\u2002';
            }
            rowLabels[i][2] = ' ';
        }
        // rowText layout for drawSlot: position 0 holds the best place mark, the time is formatted
        // from index 2, and position 11 marks a saved trial.
        rowText[0] = '\u2003';
        rowText[1] = ' ';
        rowText[10] = ' ';
        rowText[11] = '\u2003';
        painter.format(rowText, 2, 0xff10);
        keyChars[0] = '\uff4b';
        keyChars[1] = ' ';
        valueChars[0] = '\uff1d';
        valueChars[1] = '\u2002';
        valueChars[2] = ' ';
        // Fills the fixed characters around the three place numbers of digitChars; state 37 writes
        // the numbers into positions 1, 4 and 7.
        for (int i = 0; i < 3; i++)
        {
            digitChars[i * 3] = '\u2007';
            if (i < 2)
            {
                digitChars[(i * 3) + 2] = '\u2002';
            }
        }
        codeChars[0] = '\uff37';
        codeChars[3] = '\uff0f';
        // vibrate(0) acts as a probe: vibration counts as available only if that call returns true
        // and the descriptor lacks Disable-Vibrate.
        canVibrate = getAppProperty("Disable-Vibrate") == null && vibrate(0);

    }

    /**
     * Reverts the canvas to a blank default state and clears
     * the screen buffer and UI elements.
     */
    private void resetScreen()
    {
        // Must precede building any screen. The glyph pool counts restart at zero so the next
        // screen reuses the same TextBlocks, and clearing each painter stops an effect from an
        // earlier screen carrying over.
        screenBuffer.clear();
        hud.clear();
        hudTwo.clear();

        for (int i = 0; i < smallGlyphCount; i++)
        {
            smallGlyphs[i].clear();
            smallGlyphs[i].setPainter(null);
        }
        smallGlyphCount = 0;

        for (int i = 0; i < largeGlyphCount; i++)
        {
            largeGlyphs[i].clear();
            largeGlyphs[i].setPainter(null);
        }
        largeGlyphCount = 0;

        listMenuA.reset();
        listMenuB.reset();
        cursorMenu.reset();
        textBoxA.reset();
        textBoxB.reset();

        markersShown = false;
    }
    /**
     * Updates background layers, animated effects and the
     * scrolling flurry.
     */
    private void tickMarkers()
    {
      // Background scrolling runs only when a board exists; the effects tick regardless, so
      // blinking and flashing still animate on the plain backdrop.
      if (board!=null) {
        board.scrollBy(0, -1);
        board.update();
        layerA.update();
        layerB.update();
        layerC.scrollBy(-1, 0);
      }
        flashEffect.tick();
        dimEffect.tick();
        blinkEffect.tick();
        if (markersShown)
        {
            // Each marker moves left by its own speed. Once its x drops below -32 it is fully off
            // screen, and spawnMarker places it back beyond the right edge.
            for (int i = 0; i < 4; i++)
                if ((markers[i].posX -= markerTimers[i]) < -32) spawnMarker(i);
        }
    }

    /**
     * Makes the scrolling flurry visible.
     */
    private void showMarkers()
    {
        markersShown = true;
        for (int i = 0; i < 4; i++)
            screenBuffer.add(spawnMarker(i));
    }

    /**
     * Reuses the marker object for the slot. It gets the next character from code 75 upward, an x
     * up to 32 pixels past the right edge, a y within its quarter of the screen, and a speed of 4
     * or more.
     */
    private TextBlock spawnMarker(int slot)
    {
        TextBlock marker = markers[slot];
        marker.setChar((char)(75 + markerIndex));
        marker.posX = gridWidth + FixedMath.randomScaled(32);
        marker.posY = ((gridHeight / 4) * slot) + FixedMath.randomScaled(32) + 16;
        markerTimers[slot] = 4 + FixedMath.randomScaled(4);
        markerIndex++;
        // The cycle length is drawn again on each call. It is usually 8, so index 8 wraps to 0,
        // but when randomScaled(4) is 0 the limit is 10 and indices 8 and 9 can appear.
        if (markerIndex >= (FixedMath.randomScaled(4) == 0 ? 10 : 8))
        {
            markerIndex = 0;
        }
        return marker;
    }

    /**
     * Draws decorative quarter-note dividers around a header label.
     */
    private void drawLabel(char[] text, int y)
    {
      // Place the text label first to measure its width
        Primitive label = (smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
            .setText(text).align(centerX, y, Graphics.TOP | Graphics.HCENTER);
        // The two side marks sit 4 pixels beyond each half of the label's width. A 40-pixel label
        // centred at 64 puts them at 40 and 88. The label is added last, so three pool slots are
        // used in all.
        int w =  label.getWidth();
        screenBuffer.add((smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
        .setChar('\u00bc').setPainter(flashEffect)
        .align(centerX - w/2 - 4, y, Graphics.TOP | Graphics.HCENTER));
        screenBuffer.add((smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
            .setChar('\u00bc').setPainter(flashEffect)
            .align(centerX + w/2 + 4, y, Graphics.TOP | Graphics.HCENTER));
        screenBuffer.add(label);
    }

    /**
     * Draws the screen buffer (or the loading text before resources
     * exist) and blacks out the borders around the play area.
     */
    public final void paint(Graphics g) {
      // Until state 3 has loaded resources, screenBuffer is null and only the help lines are drawn
      // with the device font.
      if (screenBuffer == null) {
        g.setFont(defaultFont);
        for (int i = 0; i < helpLines.length; i++) {
          g.drawString(helpLines[i], centerTextX, centerTextY + (i * lineHeight),
                       Graphics.TOP | Graphics.HCENTER);
        }
      } else {
        screenBuffer.paint(g, offsetX, offsetY);
      }
      // Fills the letterbox bars around a play area that is smaller than the screen, so nothing
      // from earlier frames shows there.
      if (offsetX!=0 || offsetY!=0) {
        g.setColor(0);
        if (offsetX != 0) {
          g.fillRect(0, offsetY, offsetX, gridHeight);
          g.fillRect(rightX, offsetY, rightWidth, gridHeight);
        }
        if (offsetY != 0) {
          g.fillRect(0, 0, screenWidth, offsetY);
          g.fillRect(0, bottomY, screenWidth, bottomHeight);
        }
      }
    }

    /**
     * Called after every handled press so a held key or soft key is not seen again by the next
     * state's handler on the following frame.
     */
    private void clearKeys()
    {
        // Clear most recent soft key state
        leftPressed = false;
        rightPressed = false;
        keyState.clearFlags();
    }

    /**
     * Loads preferences and strings, reads the descriptor overrides
     * and restores saved records.
     */
    public MainCanvas(int width, int height, MIDlet midlet)
        throws IOException
    {
        super(midlet);
        this.midlet = midlet;
        // Both buffers have the same capacity because a recorded trial input stream is later
        // replayed as ghost input.
        keyState = new StateBuffer(2880);
        ghostKeys = new StateBuffer(2880);
        // Preferences load first because settings[0] decides below whether to detect the locale
        // and whether to apply the Render-Defaults property.
        loadRecord("prefs", settings);
        strings = new Strings("/st.dat");
        totalCount = strings.count;
        if (settings[0] == 0)
        {
            settings[4] = (byte)strings.localeIndex(getLocale());
        }
        else
        {
            strings.setLocale(settings[4]);
        }
        loadRenderDefaults(false);
        // Explicit sizes below 96 by 54 are treated as absent, and sizeChanged then follows the
        // real screen size.
        fixedWidth = width >= 96;
        fixedHeight = height >= 54;
        if (fixedWidth) gridWidth = width;
        if (fixedHeight) gridHeight = height;
        centerTextX = getWidth() / 2;
        centerTextY = getHeight() / 3;
        helpLines = strings.lines(93);

        defaultFont = Font.getDefaultFont();
        lineHeight = defaultFont.getHeight();
        // Defaults are -6 and -7. The absolute values are kept too, so onKey matches either sign
        // of the code.
        leftSoftKey = getIntProperty("LSK-Override", -6);
        leftKeyCode = FixedMath.abs(leftSoftKey);
        rightSoftKey = getIntProperty("RSK-Override", -7);
        rightKeyCode = FixedMath.abs(rightSoftKey);
        sound = SoundPlayer.getInstance();
        for (int i = 0; i < 8; i++)
        {
            // Both arrays start with the same objects in slot order; only slotsB is later
            // re-sorted into standings.
            slotsA[i] = new Slot(i);
            slotsB[i] = slotsA[i];
        }
        // loadRecord returns the zero-filled array it was given when a store is missing, so a
        // first launch starts with nothing saved.
        ByteCodec.readBooleans(loadRecord("trials", new byte[10]), 0, trialFlags, 10);
        ByteCodec.readShorts(loadRecord("best", new byte[2 * 10]), 0, bestTimes, 10);
        ByteCodec.readBytes2D(loadRecord("keys", new byte[3 * 4]), 0, cupScores, 3, 4);
        // Runs after cupScores is loaded so saved group results raise maxLevel at launch.
        for (int i = 0; i < 3; i++) checkUnlock(i);
        ByteCodec.readBytes2D(loadRecord("finish", new byte[3 * 10]), 0, bestPlaces, 3, 10);
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 14; j++)
                slotLabels[i][j] = ' ';
        int points = 9;
        // Each place earns two thirds of the points of the one before
        for (int i = 0; i < 8; i++)
        {
            // Integer division gives 9, 6, 4, 2, 1, 0, 0, 0 for places one to eight.
            placePoints[i] = points;
            if ((points = points * 2 / 3) < 0)
            {
                points = 0;
            }
        }
        for (int i = 0; i < 9; i++)
        {
            percentLabels[i] = new StringBuffer(String.valueOf((i + 1) * 10)).append("%").toString().toCharArray();
        }
        newline = "\n".toCharArray();
        // Version and distributor lines are built only when the descriptor provides them; state 13
        // skips whichever is null.
        String store = getAppProperty("MIDlet-Version");
        if (store != null)
        {
            versionText = new StringBuffer().append(strings.label(82)).append(' ').append(store).toString().toCharArray();
        }
        else
        {
            versionText = null;
        }
        store = getAppProperty("Distributed-By");
        if (store != null)
        {
            footerText = new StringBuffer().append(strings.label(83)).append(' ').append(store).toString().toCharArray();
        }
        else
        {
            footerText = null;
        }
    }

    private void onKey(int keyCode, boolean set)
    {
          // A key matching neither soft key, by signed or absolute code, becomes a game action
          // flag. A soft key only sets its own boolean.
          if (keyCode!=leftSoftKey && keyCode!=leftKeyCode) {
            if (keyCode!=rightSoftKey && keyCode!=rightKeyCode) {
              try
              {
                  // getGameAction throws IllegalArgumentException for an invalid key code; such
                  // keys are ignored.
                  keyState.setFlag(getGameAction(keyCode), set);
              }
              catch(IllegalArgumentException e)
              {
              }
              return;
            }
            // Read low-level soft key states
            rightPressed = set;
          } else {
              leftPressed = set;
          }
    }

    // Key event passed to game
    protected final void keyPressed(int keyCode)
    {
        onKey(keyCode,true);
    }
    protected final void keyReleased(int keyCode)
    {
        onKey(keyCode,false);
    }

    /**
     * Builds the common menu background: scrolling board, side layers,
     * optional flurry, title and soft key hints.
     */
    private void showScreen(char[] title, boolean showFlurry, boolean showLeft,
                            boolean showRight, boolean resetBoard)
    {
        // Clears the previous screen, then adds the background, layer strips, optional drifting
        // markers, the title and the soft key hints. The title strip layerC is added only when a
        // title is given.
        resetScreen();
        if (board != null)
        {
            screenBuffer.add(board);
            if (resetBoard)
            {
                board.resetScroll();
            }
        }
        else
        {
            // Without a board, a black fill stands in as the background.
            screenBuffer.add(backdropA);
        }
        if (title != null)
        {
            screenBuffer.add(layerC);
        }
        screenBuffer.add(layerA);
        screenBuffer.add(layerB);
        if (showFlurry)
        {
            showMarkers();
        }
        if (title != null)
        {
            drawLabel(title, 0);
        }
        if (showLeft)
        {
            screenBuffer.add(leftHint);
        }
        if (showRight)
        {
            screenBuffer.add(rightHint);
        }
    }

    /**
     * Shows the level chooser with its header and track symbols.
     */
    private void showDriverSelect()
    {
        // Header and symbol rows come from the small glyph pool and the level glyph from the large
        // pool, then they are stacked inside hud so the group centres as one block.
        showScreen(strings.label(15), false, true, true, false);
        titleRow = smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null;
        symbolRows[0] = (smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null).setText(symbolsA);
        symbolRows[1] = (smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null).setText(symbolsB);
        symbolRows[2] = (smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null).setText(symbolsC);
        labelRow = (largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null).setChar('K');
        // The hud is as wide as a symbol row plus the level glyph and a space. It is as tall as
        // the title plus three rows overlapping by 3 pixels each.
        slotW = symbolRows[0].width + labelRow.width + largeFont.advanceOf(' ');
        slotH = 3 * (smallLineHeight - 3) + titleRow.getHeight();
        hud.setSize(slotW, slotH);
        hud.add(titleRow);
        for (int i = 0; i < 3; i++)
        {
            hud.add(symbolRows[i].align(0, slotH - i * (smallLineHeight - 3), Graphics.BOTTOM | Graphics.LEFT));
        }
        hud.add(labelRow.align(slotW, (slotH + titleRow.getHeight()) / 2, Graphics.VCENTER | Graphics.RIGHT));
        hud.align(centerX, boardHeight / 4 - smallFont.ascent, Graphics.VCENTER | Graphics.HCENTER);
        screenBuffer.add(hud);
        cursorMenu.setLabels(strings.label(16));
        // With maxLevel 8 both extra cells show '?'; with 9 only the last does; with 10 neither
        // does.
        switch (maxLevel)
        {
            case 8:
                cursorMenu.setCell(9, '?', 8);
                // fall through
            case 9:
                cursorMenu.setCell(10, '?', 9);
                break;
            default:
                break;
        }
        // Maps chooser cells to levels: cells 9 and 10 select levels 8 and 9, while cells 8 and 11
        // map to -1.
        cursorMenu.mapIndex(8, -1).mapIndex(9, 8).mapIndex(10, 9).mapIndex(11, -1);
        cursorMenu.align(centerX, centerY + 4, Graphics.TOP | Graphics.HCENTER);
        cursorMenu.init();
        // Fills the header for the current driver before the cursor is placed, so it matches the
        // first selection shown.
        updateHeader(driver);
        cursorMenu.select(driver).refresh();
        screenBuffer.add(cursorMenu);
    }

    private void resetAndClear()
    {
        // Used by the race states; keeps the backdrop when there is no board and then adds the
        // race map.
        resetScreen();
        if (board == null) screenBuffer.add(backdropA);
        screenBuffer.add(mapBase);
    }

    protected final void hideNotify()
    {
        // Losing the display during a race or the states grouped with it opens the pause menu and
        // clears held keys. The race does not continue unseen.
        switch (state)
        {
            case 27:
            case 28:
            case 29:
            case 39:
            case 40:
                clearKeys();
                goState(30);
                break;
            default:
                break;
        }
        sound.pause();

    }

    protected final void showNotify() {

        // Only the music resumes; a race interrupted by hideNotify stays on the pause menu until
        // the player picks resume.
        sound.resumePlayback();
    }

    /**
     * Renders a titled, scrollable help text.
     */
    private void showHelpText(int header, int body, boolean arrangeScreen,
                              boolean showKeys, boolean showHintsIcon)
    {
        // header and body are string indices. arrangeScreen and showKeys turn on the left and
        // right soft key hints, and showHintsIcon adds the blinking icon below the text.
        showScreen(strings.label(header), true, arrangeScreen, showKeys, false);
        textBoxA.append(strings.label(body));
        textBoxA.align(centerX, quarterHeight, Graphics.BASELINE | Graphics.HCENTER);
        textBoxA.init();
        screenBuffer.add(textBoxA);
        if (showHintsIcon)
        {
            screenBuffer.add(hintIcon);
        }
    }

    private void showListMenu(int selected)
    {
        // A negative selected leaves the menu on its default entry; the pickers pass the stored
        // setting so the current value is highlighted.
        listMenuB.align(centerX, centerY + smallLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        listMenuB.init();
        if (selected >= 0)
        {
            listMenuB.select(selected);
        }
        screenBuffer.add(listMenuB);
    }

    private void showDigit(char digit, Renderable effect)
    {
        digitGlyph.setChar(digit).setPainter(effect).align(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void updateHeader(int level)
    {
        // Levels at or above maxLevel show a locked title and no level glyph, yet their symbol
        // rows still appear.
        if (level < maxLevel)
        {
            titleRow.setText(strings.label(17 + level));
            labelRow.setChar((char)(75 + level));
        }
        else
        {
            titleRow.setText(strings.label(27));
            labelRow.clear();
        }
        titleRow.align(hud.width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // A drivers value of 3 shows 3 + 2 = 5 characters: the leading character, the space and
        // three symbols. Values of 0 to 5 fit the seven-character rows.
        symbolRows[0].setTextRange(symbolsA, 0, drivers[level][9] + 2);
        symbolRows[1].setTextRange(symbolsB, 0, drivers[level][8] + 2);
        symbolRows[2].setTextRange(symbolsC, 0, drivers[level][7] + 2);
    }

    private static void setSuperscript(char[] r, int i, int digit)
    {
        // Places 0 to 2 get one of three marks; any other value, including the -1 passed when no
        // mark is wanted, gets a filler.
        switch (digit)
        {
            case 0: r[i] = '\u00b9'; return;
            case 1: r[i] = '\u00b2'; return;
            case 2: r[i] = '\u00b3'; return;
            default: r[i] = '\u2003'; return;
        }
    }

    private char[] formatLabel(char[] label, int place, int level, boolean showMedal, int time)
    {
        // Line layout: place at 0, level at 2, optional mark at 4, time from 6. Positions 8 and 11
        // are written after formatValue, so the separators replace whatever it put there.
        label[0] = (char)(8321 + place);
        label[2] = (char)(65313 + level);
        setSuperscript(label, 4, showMedal ? place : -1);
        painter.formatValue(label, 6, time, 0xff10);
        label[11] = '\uff1a';
        label[8] = '\uff1a';
        return label;
    }

    private char[] formatScoreLabel(char[] label, int place, int level, boolean showMedal,
                                    int points, int bonus)
    {
        label[0] = (char)(8321 + place);
        label[2] = (char)(65313 + level);
        setSuperscript(label, 4, showMedal ? place : -1);
        // Clears positions 6 to 13, puts the two-digit points at 9 and 10, and, when a bonus
        // exists, a sign and its last digit at 12 and 13. placePoints never exceeds 9, so that
        // single digit is enough.
        for (int i = 6; i < 14; i++)
        {
            label[i] = '\u2002';
        }
        setTwoDigits(label, 9, points);
        if (bonus > 0)
        {
            label[12] = '\uff0b';
            label[13] = (char)(0xff10 + bonus % 10);
        }
        return label;
    }

    private static char[] setTwoDigits(char[] digits,int index,int value)
    {
        // Writes the last two decimal digits of value as characters offset from 0xff10. A value of
        // 127 gives 2 and 7, and 5 gives 0 and 5.
        digits[index + 1] = (char)(0xff10 + (value % 10));
        digits[index] = (char)(0xff10 + ((value / 10) % 10));
        return digits;
    }

    /**
     * Starts a race on the track view with the in-race pause menu prepared.
     */
    private void startRace(boolean ghost, int players, boolean race, boolean rivals)
        throws IOException
    {
        // The 3 passed to session.start matches the three laps that recordTime, the results and
        // the trial record expect.
        session.ghost = ghost;
        session.start(players, slotsA, current, 3, race, rivals);
        screenBuffer.add(bottomHint);
        painter.restart();
        painter.setup(3, index, current);
        painter.setBest(bestTimes[index]);
        screenBuffer.add(painter);
        showDigit('3', null);
        screenBuffer.add(digitGlyph);
        // Pause items sit at indices 0 and 3, which run state 30 matches as resume and quit to the
        // main menu.
        listMenuA.setItem(strings.label(89), 0);
        listMenuA.setItem(strings.label(92), 3);
        listMenuA.align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
        listMenuA.init();
    }

    private void drawSlot(int slot)
    {
        // bestPlaces is stored 1-based, so 0 (no result) becomes -1 and shows the filler. rowB is
        // dimmed only for tracks with a recorded best time.
        setSuperscript(rowText, 0, bestPlaces[settings[1]][slot] - 1);
        rowText[11] = trialFlags[slot] ? '\uff4c' : '\u2003';
        rowA.setText(painter.formatValue(rowText, 2, bestTimes[slot], 0xff10));
        rowB.setPainter(bestTimes[slot] > 0 ? dimEffect : null);
    }

    /**
     * Advances the race by one frame and feeds key input to the session.
     */
    private void updateRace(boolean updatePainter, boolean encodeGrid,
                            boolean updateSecond)
    {
        // The countdown runs until 16 frames after the start. On the frame countdown returns true,
        // any input already held marks the player (and, with a ghost, slot 1) as held back.
        if (countdownFrames > -16 && countdown(updatePainter))
        {
            slotDone[current] = (encodeGrid ? keyState.writeByte() : keyState.flags) != 0;
            if (updateSecond)
            {
                slotDone[1] = ghostKeys.readByte() != 0;
            }
        }
        // A change in the completed-lap count means a lap has just ended, so its time is recorded
        // before the input for this frame is applied.
        session.readState(raceState, current);
        if (raceState[2] != lastIndex)
        {
            recordTime();
        }
        if (raceState[2] < 3)
        {
            // Input reaches the session only from the start frame on; before that every slot keeps
            // its earlier keys.
            if (countdownFrames <= 0)
            {
                updateSlot(current, raceState[2], encodeGrid ? keyState.writeByte() : keyState.flags);
                if (demo)
                {
                    slotKeys[current] = -1;
                }
                // The ghost in slot 1 takes its progress from session.query(2, 1) and its input
                // from the recorded stream, in step with the player's frames.
                if (updateSecond) updateSlot(1, session.query(2, 1), ghostKeys.readByte());
                session.applyKeys(slotKeys, !updateSecond);
            }
            session.setPhase(0);
        }
        else
        {
            slotKeys[0] = -1;
            if (updateSecond) slotKeys[1] = -1;
            goState(33);
        }
        checkBonus();
        // Flag 0x100 or the right soft key opens the pause menu mid-race; clearing the keys stops
        // the menu from treating the same press as a choice.
        if (keyState.hasFlag(0x100) || rightPressed)
        {
            clearKeys();
            goState(30);
        }
    }

    /**
     * Stores the key input for a slot, blocking it while the slot is held.
     */
    private void updateSlot(int slot, int result, int value)
    {
        // A slot held back at the start is released once the countdown has gone past -4, five
        // frames after the start. Until then its input is forced to 0.
        if (slotDone[slot] && countdownFrames < -4)
        {
            slotDone[slot] = false;
        }
        if (result < 3)
        {
            slotKeys[slot] = value;
            if (slotDone[slot])
            {
                slotKeys[slot] = 0;
                return;
            }
        }
        else
        {
            slotKeys[slot] = -1;
        }
    }

    /**
     * Vibrates on collisions and changes the music tempo on the final lap.
     */
    private void checkBonus()
    {
        // Vibrates 120 ms whenever either of the two low bits of raceState[5] is set, but only if
        // vibration is available and switched on.
        int bits = raceState[5];
        if (vibrateOn && (bits & 0x3) != 0)
        {
            vibrate(120);
        }
        // The condition is checked every race frame, so setTempo is called again on each frame it
        // holds.
        if (raceState[6] == 0 && raceState[7] == current && raceState[8] == 0)
        {
            sound.setTempo(150000, 64);
        }
    }

    /**
     * Runs the start countdown; returns true on the frame the race starts.
     */
    private boolean countdown(boolean startPainter)
    {
        // countdownFrames 48 to 33 shows 3, 32 to 17 shows 2, 16 to 1 shows 1, and from 0 down to
        // -15 the result is 0 and shows a blinking 0.
        int second = (countdownFrames + 16 - 1) / 16;
        if (shownSecond != second)
        {
            shownSecond = second;
            showDigit((char)(48 + second), second == 0 ? blinkEffect : null);
        }
        if (countdownFrames <= 0 && startPainter)
        {
            painter.setStarted(true);
        }
        blinkEffect.tick();
        countdownFrames--;
        if (countdownFrames <= -16)
        {
            screenBuffer.remove(digitGlyph);
        }
        // True on one frame only, when the counter drops to 2 during the final second before the
        // start.
        if (countdownFrames != 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Records a finished lap time and keeps the best one.
     */
    private void recordTime()
    {
        // Session times are cumulative, so a lap's own time is its total minus the previous lap's
        // total. Totals of 3100 and 6300 give a second lap of 3200. A zero time leaves lastIndex
        // alone, so the lap is retried next frame.
        int time = session.timeAt(current, lastIndex);
        if (time == 0)
        {
            return;
        }
        if (lastIndex > 0)
        {
            time -= session.timeAt(current, lastIndex - 1);
        }
        if (bestTimes[index] == 0 || time < bestTimes[index])
        {
            painter.setBest(time);
            bestTimes[index] = time;
        }
        lastIndex = raceState[2];
    }

    private void resetRound()
    {
        // 48 frames are three 16-frame countdown seconds.
        countdownFrames = 48;
        shownSecond = Integer.MAX_VALUE;
        processed = 0;
        lastIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            slotDone[i] = false;
        }
    }

    /**
     * Stores the trial run when it beats the saved one.
     */
    private void saveTrial()
    {
        int trial = 0;
        // The run is saved when no trial exists for the track or when its three-lap total beats
        // the saved one.
        if (trialFlags[index])
        {
            // scratch still holds the record loaded in state 29. With the lap count 3 the offset
            // is 2 + 2 * 2 = 6, the saved total after the last lap.
            if (session.timeAt(current, 2) < ByteCodec.readShort(scratch, 2 + (scratch[1] - 1) * 2))
            {
                trial = 1;
            }
        }
        else
        {
            trial = 1;
        }
        if (trial != 0)
        {
          int pos = 0;
          scratch[pos++] = (byte)driver;
          scratch[pos++] = 3;
          for (int i = 0; i < 3; i++)
          {
            ByteCodec.writeShort(scratch, pos, session.timeAt(current, i));
            pos += 2;
          }
          // Keys go after the 2 header bytes and 3 times, at offset 8, where state 29 reads them
          // back into ghostKeys.
          keyState.writeTo(scratch, pos);
          saveRecord("trial-" + index, scratch);
          trialFlags[index] = true;
        }
    }

    /**
     * Unlocks further levels once the scores of a row add up to 45.
     */
    private void checkUnlock(int row)
    {
        // Sums the four group scores of one row. A total of at least 45 unlocks: row 1 raises
        // maxLevel to 9, row 2 raises it to 10 (and through fall-through to at least 9), and row 0
        // only sets unlockedAll.
        int sum = 0;
        for (int i = 0; i < 4; i++) sum = sum + cupScores[row][i];
        if (sum >= 9 * 5)
        {
            switch (row)
            {
                case 0:
                    break;
                case 2:
                    if (maxLevel < 10)
                    {
                        maxLevel = 10;
                    }
                    // fall through
                case 1:
                    if (maxLevel < 9)
                    {
                        maxLevel = 9;
                    }
                    break;
                default:
                    return;
            }
            unlockedAll = true;
        }
    }

    /**
     * Handles confirm and back keys; also tracks the secret key sequence.
     * Returns true when confirm was pressed.
     */
    private boolean pressed(int nextState)
    {
        // The hidden sequence needs flags 1, 2, 4, 8, 0x10, 0x20 and 0x40 pressed in turn, one at
        // a time. Holding the previous key or releasing all keys does not reset it, but any other
        // combination restarts at 1.
        if (keyState.flags == keyCombo)
        {
            if (keyCombo == 0x40)
            {
                extraUnlock = true;
                unlockedAll = true;
                maxLevel = 10;
            }
            keyCombo <<= 1;
        }
        else if (keyState.flags != (keyCombo >> 1) && keyState.flags != 0)
        {
            keyCombo = 1;
        }
        // Confirm is flag 0x10 or 0x20 or the left soft key. Back is flag 0x40 or the right soft
        // key and goes to nextState unless that is 0. Only confirm returns true; both clear the
        // keys.
        if (!keyState.hasFlag(0x30) && !leftPressed)
        {
            if (keyState.hasFlag(0x40) || rightPressed)
            {
                clearKeys();
                if (nextState != 0)
                {
                    goState(nextState);
                }
            }
            return false;
        }
        clearKeys();
        return true;
    }
    /**
     * Feeds flags 4, 8, 1 and 2 to the view and reports whether confirm is held. Keys are not
     * cleared, so callers that act on the result must call clearKeys. primary also animates the
     * menu background.
     */
    private boolean updateKeys(ListMenu2 view, boolean primary)
    {
        if (primary) tickMarkers();
        view.handleInputDelayed(keyState.hasFlag(4), keyState.hasFlag(8),
            keyState.hasFlag(1), keyState.hasFlag(2));
        view.updateSub();
        if (!keyState.hasFlag(0x30) && !leftPressed)
        {
            return false;
        }
        return true;
    }
    /**
     * Stores the chosen menu entry as a setting when confirmed.
     */
    private boolean selectOption(ListMenu menu, int optionIndex, int returnState)
    {
        updateKeys(menu, true);
        if (pressed(returnState))
        {
            // The stored value is the highlighted item's index, so each picker's item indices
            // double as the setting's values.
            settings[optionIndex] = (byte)menu.getSelected();
            return true;
        }
        return false;
    }

    /**
     * Enters a state and builds its screen.
     */
    private void goState(int next) {
        // state is assigned only after the screen was built. A failure stores the error and opens
        // the error screen, unless the error screen itself failed, which would otherwise recurse.
        try {
            switch (next) {
                case 1:
                    {
                        showScreen(strings.label(86), false, true, false, true);
                        textBoxA.append(strings.label(87));
                        if (lastError != null)
                        {
                            // Keeps only the text after the last dot, so java.io.IOException shows
                            // as IOException.
                            String s = lastError.toString();
                            // strip packages
                            int dot = s.lastIndexOf('.');
                            if (dot > 0) s = s.substring(dot+1);
                            textBoxA.append(s.toCharArray());
                        }
                        textBoxA.align(centerX, boardTop + smallLineHeight, Graphics.VCENTER | Graphics.HCENTER);
                        textBoxA.init();
                        screenBuffer.add(textBoxA);
                        break;
                    }
                case 4:
                    {
                        resetScreen();
                        screenBuffer.add(backdropB);
                        screenBuffer.add((largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null)
                            .setText(strings.label(0)).align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER));
                        // State 5 waits 1.5 seconds from this moment, which covers the time state
                        // 4 spends reading driver and map data.
                        stateStart = System.currentTimeMillis();
                        break;
                    }
                case 6:
                    {
                        showScreen(null, true, true, false, true);
                        screenBuffer.add((largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null)
                            .setText(strings.label(1)).align(centerX, quarterHeight, Graphics.VCENTER | Graphics.HCENTER));
                        listMenuA.setItem(strings.label(2), 0);
                        listMenuA.setItem(strings.label(3), 1);
                        listMenuA.setItem(strings.label(4), 2);
                        listMenuA.setItem(strings.label(5), 3);
                        listMenuA.setItem(strings.label(6), 4);
                        listMenuA.align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        listMenuA.init();
                        screenBuffer.add(listMenuA);
                        sound.play("/a.mid", -1);
                        break;
                    }
                case 7:
                    {
                        showScreen(strings.label(10), true, true, true, false);
                        listMenuA.setItem(strings.label(11), 0);
                        listMenuA.setItem(strings.label(12), 1);
                        listMenuA.setItem(strings.label(13), 2);
                        listMenuA.align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        listMenuA.init();
                        screenBuffer.add(listMenuA);
                        // The player always drives slot 0.
                        current = 0;
                        break;
                    }
                case 8:
                    showDriverSelect();
                    break;
                case 9:
                    {
                        showScreen(strings.label(28), true, true, true, false);
                        for (int i = 0; i < 3; i++)
                        {
                            listMenuA.addItem(strings.label(29 + i));
                        }
                        // The fourth group is labelled playable only when unlockedAll; state 9
                        // refuses to continue into page 3 otherwise.
                        if (unlockedAll)
                        {
                            listMenuA.addItem(strings.label(32));
                        }
                        else
                        {
                            listMenuA.addItem(strings.label(27));
                        }
                        listMenuA.align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        listMenuA.init();
                        screenBuffer.add(listMenuA);
                        page = 0;
                        index = 0;
                        // Shows the best group score for the current settings[1] row, first for
                        // page 0; state 9 updates it as the highlight moves.
                        labelA = smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null;
                        labelA.setText(setTwoDigits(keyChars, 2, cupScores[settings[1]][page]))
                        .align(gridWidth - rightHint.width - 6, gridHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                        screenBuffer.add(labelA);
                        break;
                    }
                case 10:
                    {
                        showScreen(strings.label(33), true, true, true, false);
                        titleRow = (smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
                            .setText(strings.label(29 + page));
                        labelRow = (largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null)
                            .setText(strings.label(34 + page));
                        for (int i = 0; i < 3; i++)
                        {
                            listMenuA.addItem(strings.label(37 + i + page * 3));
                        }
                        // The hud is as wide as the group name glyphs and tall enough for the name
                        // plus one line above it.
                        slotW = labelRow.width;
                        slotH = labelRow.getHeight() + smallLineHeight;
                        int top = (boardHeight / 4) - smallFont.ascent;
                        hud.setSize(slotW, slotH);
                        hud.add(titleRow.align(slotW / 2, 0, Graphics.TOP | Graphics.HCENTER));
                        hud.add(labelRow.align(slotW / 2, slotH, Graphics.BOTTOM | Graphics.HCENTER));
                        hud.align(centerX, top, Graphics.VCENTER | Graphics.HCENTER);
                        screenBuffer.add(hud);
                        rowA = smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null;
                        rowB = (largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null).setChar(':');
                        drawSlot(index);
                        hudTwo.setSize(gridWidth, smallLineHeight * 2);
                        hudTwo.add(rowB.align(centerX, smallLineHeight, Graphics.BOTTOM | Graphics.HCENTER));
                        hudTwo.add(rowA.align(centerX, smallLineHeight * 2, Graphics.BOTTOM | Graphics.HCENTER));
                        hudTwo.align(centerX, boardTop + smallLineHeight, Graphics.VCENTER | Graphics.HCENTER);
                        screenBuffer.add(hudTwo);
                        listMenuA.align(centerX, threeQuarterHeight, Graphics.BASELINE | Graphics.HCENTER);
                        listMenuA.init();
                        screenBuffer.add(listMenuA);
                        break;
                    }
                case 11:
                    {
                        showScreen(strings.label(3), true, true, true, false);
                        listMenuB.setItem(strings.label(47), 0);
                        listMenuB.setItem(strings.label(48), 1);
                        // Items keep fixed indices even when some are hidden, because state 11
                        // maps the selected index straight to the next state. Vibration needs
                        // canVibrate, language needs more than one entry, and items 5 and 6 need
                        // the hidden sequence.
                        if (canVibrate)
                        {
                            listMenuB.setItem(strings.label(49), 2);
                        }
                        if (totalCount > 1)
                        {
                            listMenuB.setItem(strings.label(50), 3);
                        }
                        listMenuB.setItem(strings.label(51), 4);
                        if (extraUnlock)
                        {
                            listMenuB.setItem(strings.label(52), 5);
                            listMenuB.setItem(strings.label(53), 6);
                        }
                        showListMenu(-1);
                        break;
                    }
                case 12:
                    {
                        showScreen(null, false, true, false, false);
                        textBoxA.append(strings.label(78));
                        textBoxA.align(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                        textBoxA.init();
                        screenBuffer.add(textBoxA);
                        break;
                    }
                case 13:
                    {
                        showScreen(null, false, true, false, false);
                        textBoxA.append(strings.label(80));
                        textBoxA.append(strings.label(81));
                        if (versionText != null) textBoxA.append(versionText);
                        if (footerText != null) {
                            textBoxA.append(newline);
                            textBoxA.append(footerText);
                        }
                        textBoxA.append(newline);
                        textBoxA.append(strings.label(84));
                        textBoxA.append(newline);
                        // Collecting garbage first makes the free-memory figure, shown in
                        // kilobytes, include memory that is merely unreferenced.
                        System.gc();
                        textBoxA.append(
                            new StringBuffer(32).append(Runtime.getRuntime().freeMemory() / 1024L)
                            .append(strings.label(85)).toString().toCharArray());
                        textBoxA.align(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                        textBoxA.init();
                        screenBuffer.add(textBoxA);
                        break;
                    }
                case 14:
                    showHelpText(6, 60, true, true, true);
                    break;
                case 15:
                    showScreen(strings.label(47), true, true, true, false);
                    for (int i = 0; i < 3; i++)
                    {
                        listMenuB.setItem(strings.label(54 + i), i);
                    }
                    showListMenu(settings[1]);
                    break;
                case 16:
                    {
                        showScreen(strings.label(48), true, true, true, false);
                        listMenuB.setItem(strings.label(57), 0);
                        // Only indices 0 and 3 exist, so the stored setting sets both sound bits
                        // together in applySettings.
                        listMenuB.setItem(strings.label(58), 3);
                        showListMenu(settings[2]);
                        break;
                    }
                case 17:
                    {
                        showScreen(strings.label(49), true, true, true, false);
                        listMenuB.setItem(strings.label(57), 0);
                        listMenuB.setItem(strings.label(58), 1);
                        showListMenu(settings[3]);
                        break;
                    }
                case 18:
                    showScreen(strings.label(50), true, true, true, false);
                    for (int i = 0; i < totalCount; i++)
                    {
                        listMenuB.addItem(strings.text(i));
                    }
                    showListMenu(settings[4]);
                    break;
                case 19:
                    showHelpText(51, 60, true, true, true);
                    break;
                case 20:
                    {
                        showScreen(strings.label(52), true, true, true, false);
                        listMenuB.setItem(strings.label(63), 0);
                        listMenuB.setItem(strings.label(64), 1);
                        listMenuB.setItem(strings.label(65), 2);
                        listMenuB.setItem(strings.label(66), 3);
                        listMenuB.setItem(strings.label(67), 4);
                        showListMenu(-1);
                        break;
                    }
                case 21:
                    {
                        showScreen(strings.label(63), true, true, true, false);
                        listMenuB.setItem(strings.label(68), 0);
                        listMenuB.setItem(strings.label(69), 1);
                        listMenuB.setItem(strings.label(70), 2);
                        showListMenu(settings[5]);
                        break;
                    }
                case 22:
                    {
                        showScreen(strings.label(64), true, true, true, false);
                        listMenuB.setItem(strings.label(73), 0);
                        listMenuB.setItem(strings.label(74), 1);
                        listMenuB.setItem(strings.label(75), 2);
                        showListMenu(settings[6]);
                        break;
                    }
                case 23:
                    {
                        showScreen(strings.label(65), true, true, true, false);
                        listMenuB.addItem(strings.label(57));
                        for (int i = 0; i < 9; i++)
                        {
                            listMenuB.addItem(percentLabels[i]);
                        }
                        showListMenu(settings[7]);
                        break;
                    }
                case 24:
                    {
                        showScreen(strings.label(66), true, true, true, false);
                        listMenuB.addItem(strings.label(57));
                        for (int i = 0; i < 9; i++)
                        {
                            listMenuB.addItem(percentLabels[i]);
                        }
                        showListMenu(settings[8]);
                        break;
                    }
                case 25:
                    showHelpText(67, 77, true, true, true);
                    break;
                case 26:
                    showHelpText(52, 59, true, false, false);
                    break;
                case 27:
                    resetAndClear();
                    resetRound();
                    // Single race: the player takes the chosen driver, the other seven slots get
                    // levels up to maxLevel, and eight racers start.
                    slotsA[0].configure(driver, true, 7);
                    Slot.assign(slotsA, 1, maxLevel, 8);
                    startRace(false, 8, true, true);
                    break;
                case 28:
                    resetAndClear();
                    resetRound();
                    if (index % 3 != 0) // later races of an episode keep the same line-up
                    {
                        for (int i = 0; i < 8; i++) slotsB[i].order = i;
                    }
                    else
                    {
                        // The first race of a group builds a new line-up and zeroes the group
                        // score.
                        slotsA[0].configure(driver, true, 7);
                        Slot.assign(slotsA, 1, maxLevel, 8);
                        score = 0;
                    }
                    startRace(false, 8, true, true);
                    break;
                case 29:
                    resetAndClear();
                    resetRound();
                    // A saved trial adds slot 1 with the recorded driver and fills ghostKeys from
                    // byte 8 of the record.
                    slotsA[0].configure(driver, true, -1);
                    if (trialFlags[index])
                    {
                        loadRecord("trial-" + index, scratch);
                        slotsA[1].configure(scratch[0], true, -1);
                        ghostKeys.readFrom(scratch, 8);
                    }
                    startRace(trialFlags[index], trialFlags[index] ? 2 : 1, false, false);
                    // Both buffers rewind so recording and replay start at frame zero together.
                    keyState.rewind();
                    ghostKeys.rewind();
                    break;
                case 30:
                    {
                        // Adds the pause menu over the race without clearing the screen, so
                        // resuming only removes the menu.
                        listMenuA.init();
                        screenBuffer.add(listMenuA);
                        break;
                    }
                case 31:
                    {
                        resetScreen();
                        screenBuffer.add(backdropA);
                        // Loading screen: track name labels begin at index 37, one per track.
                        screenBuffer.add((smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
                            .setText(strings.label(37 + index)).align(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER));
                        screenBuffer.add(backIcon);
                        break;
                    }
                case 32:
                    {
                        // Track and music files are named by track number, so track 4 loads /4.trk
                        // and /4.mid.
                        session.loadTrack("/" + index + ".trk");
                        screenBuffer.remove(backIcon);
                        screenBuffer.add(leftHint);
                        frameCounter = 48;
                        sound.play("/" + index + ".mid", -1);
                        System.gc();
                        break;
                    }
                case 33:
                    {
                        screenBuffer.remove(bottomHint);
                        screenBuffer.remove(painter);
                        screenBuffer.add(layerC);
                        drawLabel(strings.label(94), 0);
                        screenBuffer.add(leftHint);
                        textBoxB.reset();
                        textBoxB.align(centerX, boardTop + smallLineHeight * 2, Graphics.VCENTER | Graphics.HCENTER);
                        screenBuffer.add(textBoxB);
                        // Turns cumulative totals into lap times: 3100, 6300 and 9600 show as
                        // 3100, 3200 and 3300, then a total of 9600.
                        int previous = 0;
                        for (int i = 0; i < 3; i++)
                        {
                            int time = session.timeAt(current, i);
                            textBoxB.append(painter.formatValue(rowLabels[i], 3, time - previous, 0xff10));
                            previous = time;
                        }
                        textBoxB.append(newline);
                        textBoxB.append(painter.formatValue(rowLabels[3], 3, previous, 0xff10));
                        textBoxB.init();
                        frameCounter = 80;
                        break;
                    }
                case 34:
                    {
                        screenBuffer.remove(bottomHint);
                        screenBuffer.remove(painter);
                        screenBuffer.add(layerC);
                        drawLabel(strings.label(94), 0);
                        screenBuffer.add(leftHint);
                        textBoxB.reset();
                        textBoxB.align(centerX, boardTop + smallLineHeight, Graphics.VCENTER | Graphics.HCENTER);
                        textBoxB.init();
                        screenBuffer.add(textBoxB);
                        // rank is 0-based, while bestPlaces stores rank + 1, so a first place is
                        // kept as 1.
                        rank = session.query(1, current);
                        int best = bestPlaces[settings[1]][index];
                        if (best == 0 || best > rank)
                        {
                            bestPlaces[settings[1]][index] = rank + 1;
                        }
                        if (rank < 4)
                        {
                            sound.play("/b.mid", 1);
                        }
                        else
                        {
                            sound.play("/c.mid", 1);
                        }
                        frameCounter = 80;
                        break;
                    }
                case 35:
                    frameCounter = 80;
                    break;
                case 36:
                    // The slot finishing at position i gets placePoints[i], then slotsB is
                    // re-sorted to give the standings.
                    for (int i = 0; i < 8; i++)
                    {
                        slotsA[session.slotAt(i)].addScore(placePoints[i]);
                    }
                    ItemSorter.sort(slotsB);
                    textBoxB.reset();
                    score += session.query(4, current);
                    frameCounter = 80;
                    break;
                case 37:
                    {
                        resetScreen();
                        screenBuffer.add(backdropA);
                        screenBuffer.add(leftHint);
                        // The player's position in the sorted standings, 0 for the leader.
                        int place = 0;
                        for (int i = 0; i < 8; i++)
                        {
                            if (slotsB[i].id == current)
                            {
                                place = i;
                                break;
                            }
                        }
                        screenBuffer.add((largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null)
                            .setText(strings.label(1)).align(centerX, quarterHeight, Graphics.VCENTER | Graphics.HCENTER));
                        drawLabel(strings.label(94), quarterHeight + smallLineHeight - 2);
                        // Position digit from '1' upward; a different second character is used for
                        // the first three places than for the rest.
                        numberChars[0] = (char)(49 + place);
                        if (place < 3)
                        {
                            numberChars[1] = (char)(35 + place);
                        }
                        else
                        {
                            numberChars[1] = '&';
                        }
                        int baseY = centerY + smallLineHeight + 1;
                        setTwoDigits(valueChars, 3, slotsB[place].score);
                        screenBuffer.add((smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
                            .setText(valueChars).align(centerX + 2, baseY - 2, Graphics.BOTTOM | Graphics.LEFT));
                        labelA = smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null;
                        labelA.setText(setTwoDigits(keyChars, 2, score)).align(centerX + 2, baseY - 2, Graphics.TOP | Graphics.LEFT);
                        screenBuffer.add(labelA);
                        labelB = largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null;
                        labelB.setChar('0');
                        labelB.align(centerX - labelA.width, baseY, Graphics.VCENTER | Graphics.HCENTER);
                        labelB.setText(numberChars);
                        labelB.setPainter(noneEffect);
                        screenBuffer.add(labelB);
                        if (page != 3)
                        {
                            screenBuffer.add((largeGlyphCount < 8 ? largeGlyphs[largeGlyphCount++] : null)
                                .setText(strings.label(34 + page)).align(centerX, threeQuarterHeight, Graphics.TOP | Graphics.HCENTER));
                            // Shows where the player finished in each of the group's three races,
                            // as stored by state 34.
                            for (int i = 0; i < 3; i++)
                            {
                                digitChars[i * 3 + 1] = (char)(8321 + slotIndices[i]);
                            }
                            screenBuffer.add((smallGlyphCount < 8 ? smallGlyphs[smallGlyphCount++] : null)
                                .setText(digitChars).align(centerX + 8, threeQuarterHeight + largeLineHeight, Graphics.BASELINE | Graphics.HCENTER));
                        }
                        // Only a group win counts: a higher score replaces the stored one, and the
                        // row may then unlock levels.
                        if (place == 0)
                        {
                            if (cupScores[settings[1]][page] < score)
                            {
                                cupScores[settings[1]][page] = score;
                            }
                            checkUnlock(settings[1]);
                        }
                        frameCounter = 80;
                        break;
                    }
                default:
                    break;
            }
            state = next;
        } catch (Exception e) {
            lastError = e;
            if (next != 1) goState(1);
        }
    }

    /**
     * Advances the current state by one frame.
     */
    public final void run() {
        try {
            switch (state) {
                case 1:
                    updateKeys(textBoxA, true);
                    if (pressed(0)) goState(6);
                    break;
                case 2:
                    // frameCounter starts at 0 and the check lets frames pass until it reaches -8,
                    // about eight frames. Flag 16 during that time forces the Render-Defaults
                    // values.
                    if (frameCounter-- > -8)
                    {
                        if (keyState.hasFlag(16))
                        {
                            loadRenderDefaults(true);
                            goState(3);
                        }
                        break;
                    }
                    goState(3);
                    break;
                case 3:
                    sizeChanged(getWidth(), getHeight());
                    // Larger screens try the larger fonts first; if loading fails, the other set
                    // is tried.
                    if (gridWidth > 128 && gridHeight > 160)
                    {
                        try
                        {
                            loadResources("/font-m.bmf", "/icons-m.bmf", "/frontend.dat");
                        }
                        catch(Exception e)
                        {
                            loadResources("/font-s.bmf", "/icons-s.bmf", "/frontend.dat");
                        }
                    }
                    else
                    {
                        try
                        {
                            loadResources("/font-s.bmf", "/icons-s.bmf", "/frontend.dat");
                        }
                        catch(Exception e)
                        {
                            loadResources("/font-m.bmf", "/icons-m.bmf", "/frontend.dat");
                        }
                    }
                    goState(4);
                    break;
                case 4:
                    {
                        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/jsr.ksb"));
                        try {
                        // Two header bytes must both be 10, followed by ten 10-byte driver
                        // records; anything else raises an IOException and shows the error screen.
                        if (input.readByte() == 10 && input.readByte() == 10)
                        {
                            for (int i = 0; i < 10; i++)
                            {
                                input.readFully(drivers[i]);
                            }
                            loadMap:
                            {
                                // settings[5] 0 or 1 tries a Level and falls back to a TileMap if
                                // construction throws. 2 builds a TileMap directly, and any other
                                // value leaves mapBase null.
                                switch (settings[5]) {
                                    case 0:
                                    case 1:
                                        try {
                                            mapBase = new Level(gridWidth, gridHeight, menuOffset, settings[5] == 1, settings[6], input, true);
                                        }
                                        catch (Exception e) {}
                                        if (mapBase == null) break;
                                        break loadMap;
                                    case 2:
                                        break;
                                    default:
                                        break loadMap;
                                }
                                mapBase = new TileMap(gridWidth, gridHeight, settings[6], input, true);
                            }
                            // applySettings runs after the session exists so its budget setting
                            // can take effect.
                            session = new Session(mapBase, painter, drivers);
                            goState(5);
                            applySettings();
                            break;
                        }
                        throw new IOException();
                        } finally {
                            input.close();
                        }
                    }
                case 5:
                    // The splash stays at least 1.5 seconds after it first appeared.
                    if (System.currentTimeMillis() - stateStart > 1500L) goState(6);
                    break;
                case 6:
                    {
                        updateKeys(listMenuA, true);
                        if (demo)
                        {
                            // In demo mode the menu counts demoTicks down and then starts another
                            // round. Flag 0x100 or the right soft key ends demo mode.
                            if (!keyState.hasFlag(0x100) && !rightPressed)
                            {
                                demoTicks--;
                                if (demoTicks < 0)
                                {
                                    goState(7);
                                }
                                break;
                            }
                            demo = false;
                            break;
                        }
                        if (pressed(0))
                        {
                            switch (listMenuA.getSelected())
                            {
                                case 0:
                                    goState(7);
                                    break;
                                case 1:
                                    goState(11);
                                    break;
                                case 2:
                                    goState(12);
                                    break;
                                case 3:
                                    goState(13);
                                    break;
                                case 4:
                                    goState(14);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        updateKeys(listMenuA, true);
                        if (demo)
                        {
                            menuChoice = 27;
                            goState(8);
                            break;
                        }
                        if (pressed(6))
                        {
                            switch (listMenuA.getSelected())
                            {
                                case 0:
                                    menuChoice = 27;
                                    goState(8);
                                    break;
                                case 1:
                                    menuChoice = 28;
                                    goState(8);
                                    break;
                                case 2:
                                    menuChoice = 29;
                                    goState(8);
                                    break;
                                case 3:
                                    goState(38);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 8:
                    {
                        updateKeys(cursorMenu, true);
                        if (demo)
                        {
                            // Demo picks a random driver, which may be a level the player could
                            // not choose.
                            driver = FixedMath.randomScaled(10);
                            goState(9);
                            break;
                        }
                        if (driver != cursorMenu.getSelected())
                        {
                            driver = cursorMenu.getSelected();
                            updateHeader(driver);
                        }
                        // Confirm is ignored on a locked level; back returns to the mode menu.
                        if (pressed(7) && driver < maxLevel)
                        {
                            goState(9);
                        }
                        break;
                    }
                case 9:
                    {
                        updateKeys(listMenuA, true);
                        if (demo)
                        {
                            // Demo picks a random track, derives its group, and allows 128 race
                            // frames before results.
                            demoTicks = 128;
                            index = FixedMath.randomScaled(10);
                            page = index / 3;
                            goState(31);
                            break;
                        }
                        labelA.setText(setTwoDigits(
                            keyChars, 2,
                            cupScores[settings[1]][listMenuA.getSelected()]));
                        pickedFlag = true;
                        // Confirm leads to single races through the group's track list, while
                        // group races go straight to loading the first track.
                        if (pressed(menuChoice == 40 ? 44 : 8))
                        {
                            page = listMenuA.getSelected();
                            index = page * 3;
                            switch (page)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    if (menuChoice == 28)
                                    {
                                        goState(31);
                                        break;
                                    }
                                    goState(10);
                                    break;
                                case 3:
                                    if (unlockedAll && pickedFlag)
                                    {
                                        goState(31);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 10:
                    {
                        updateKeys(listMenuA, true);
                        // Refreshes the best time row as the highlight moves between the group's
                        // three tracks.
                        drawSlot(index + listMenuA.getSelected());
                        pickedFlag = true;
                        if (pressed(9))
                        {
                            index += listMenuA.getSelected();
                            if (pickedFlag)
                            {
                                goState(31);
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        updateKeys(listMenuB, true);
                        if (pressed(6))
                        {
                            switch (listMenuB.getSelected())
                            {
                                case 0:
                                    goState(15);
                                    break;
                                case 1:
                                    goState(16);
                                    break;
                                case 2:
                                    goState(17);
                                    break;
                                case 3:
                                    goState(18);
                                    break;
                                case 4:
                                    goState(19);
                                    break;
                                case 5:
                                    goState(20);
                                    break;
                                case 6:
                                    // Starts demo mode by entering the mode menu, whose handlers
                                    // then pick every choice.
                                    demo = true;
                                    goState(7);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 12:
                case 13:
                    {
                        updateKeys(textBoxA, true);
                        if (pressed(0))
                        {
                            goState(6);
                        }
                        break;
                    }
                case 14:
                    tickMarkers();
                    if (pressed(6))
                    {
                        // Confirming here saves all records and releases sound through stop.
                        stop();
                    }
                    break;
                case 15:
                    if (selectOption(listMenuB, 1, 11))
                    {
                        applySettings();
                        goState(11);
                    }
                    break;
                case 16:
                    if (selectOption(listMenuB, 2, 11))
                    {
                        applySettings();
                        goState(11);
                    }
                    break;
                case 17:
                    if (selectOption(listMenuB, 3, 11))
                    {
                        applySettings();
                        goState(11);
                    }
                    break;
                case 18:
                    if (selectOption(listMenuB, 4, 11))
                    {
                        strings.setLocale(settings[4]);
                        goState(11);
                    }
                    break;
                case 19:
                    tickMarkers();
                    if (pressed(11))
                    {
                        clearKeys();
                        // Clears only the in-memory records; they replace the stored ones when
                        // stop saves them.
                        for (int i = 0; i < 10; i++)
                        {
                            trialFlags[i] = false;
                            bestTimes[i] = 0;
                        }
                        for (int i = 0; i < 3; i++)
                        {
                            for (int j = 0; j < 4; j++) cupScores[i][j] = 0;
                            for (int j = 0; j < 10; j++) bestPlaces[i][j] = 0;
                        }
                        goState(11);
                    }
                    break;
                case 20:
                    {
                        updateKeys(listMenuB, true);
                        if (pressed(11))
                        {
                            switch (listMenuB.getSelected())
                            {
                                case 0:
                                    goState(21);
                                    break;
                                case 1:
                                    goState(22);
                                    break;
                                case 2:
                                    goState(23);
                                    break;
                                case 3:
                                    goState(24);
                                    break;
                                case 4:
                                    goState(25);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 21:
                    if (selectOption(listMenuB, 5, 20))
                    {
                        goState(26);
                    }
                    break;
                case 22:
                    if (selectOption(listMenuB, 6, 20))
                    {
                        goState(26);
                    }
                    break;
                case 23:
                    if (selectOption(listMenuB, 7, 20))
                    {
                        goState(26);
                    }
                    break;
                case 24:
                    if (selectOption(listMenuB, 8, 20))
                    {
                        goState(26);
                    }
                    break;
                case 25:
                    tickMarkers();
                    if (pressed(20))
                    {
                        clearKeys();
                        // Reapplies the descriptor values for settings 5 to 8, then shows the same
                        // notice as after changing them.
                        loadRenderDefaults(true);
                        goState(26);
                    }
                    break;
                case 26:
                    tickMarkers();
                    if (pressed(0))
                    {
                        clearKeys();
                        goState(20);
                    }
                    break;
                case 27:
                    updateRace(true, false, false);
                    // Demo races end after demoTicks frames and jump to the finishing order.
                    if (demo)
                    {
                        demoTicks--;
                        if (demoTicks < 0)
                        {
                            demoTicks = 128;
                            goState(34);
                            session.nextRound();
                        }
                    }
                    break;
                case 28:
                    updateRace(true, false, false);
                    break;
                case 29:
                    // Trials always record input; the ghost is replayed only when a saved trial
                    // exists.
                    updateRace(trialFlags[index], true, trialFlags[index]);
                    break;
                case 30:
                    {
                        updateKeys(listMenuA, false);
                        if (pressed(0))
                        {
                            switch (listMenuA.getSelected())
                            {
                                case 0:
                                    screenBuffer.remove(listMenuA);
                                    // Assigning state directly skips goState, so the race
                                    // continues without being rebuilt or reset.
                                    state = menuChoice;
                                    break;
                                case 3:
                                    goState(6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 31:
                    pickedFlag = true;
                    if (pickedFlag) goState(32);
                    break;
                case 32:
                    // Continues after about 49 frames or on confirm; demo mode continues at once.
                    // It then starts the race state stored in menuChoice.
                    if (!demo && !keyState.hasFlag(0x30) && !leftPressed && frameCounter-- >= 0)
                    {
                        break;
                    }
                    clearKeys();
                    goState(menuChoice);
                    break;
                case 33:
                    // While the lap times are shown, every slot but those of states 39 and 40
                    // keeps its last input, so the other cars keep moving.
                    switch (menuChoice) {
                        case 39:
                        case 40:
                            break;
                        default:
                            session.applyKeys(slotKeys, true);
                            break;
                    }
                    session.setPhase(1);
                    layerC.scrollBy(-1, 0);
                    flashEffect.tick();
                    // Trials wait for a key. Other races also move on after 80 frames.
                    if (!updateKeys(textBoxB, false) && (menuChoice == 29 || frameCounter-- >= 0))
                    {
                        break;
                    }
                    clearKeys();
                    switch (menuChoice) {
                        case 27:
                        case 28:
                        case 39:
                        case 40:
                            goState(34);
                            break;
                        case 29:
                            // A finished trial is saved if it beats the stored one, then the game
                            // returns to the main menu.
                            saveTrial();
                            goState(6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    {
                        switch (menuChoice) {
                            case 39:
                            case 40:
                                break;
                            default:
                                session.applyKeys(slotKeys, true);
                                break;
                        }
                        session.setPhase(2);
                        // Finishers are appended as session.count grows, so the list fills in
                        // while the race finishes; processed avoids adding any twice.
                        int count = session.count;
                        if (count > processed)
                        {
                            for (int i = processed; i < count; i++)
                            {
                                int slot = session.slotAt(i);
                                formatLabel(slotLabels[i], i, slotsA[slot].level,
                                    menuChoice != 28, session.timeAt(slot, 2));
                                int pos = textBoxB.addText(slotLabels[i]);
                                if (slot == current)
                                {
                                    textBoxB.setAnimation(pos, noneEffect);
                                    if (menuChoice == 28)
                                    {
                                        // For a group race, stores the player's finishing place
                                        // under the race's position within the group (0 to 2) for
                                        // the summary.
                                        slotIndices[index - (page * 3)] = i;
                                    }
                                }
                            }
                            textBoxB.updateFlags();
                            processed = count;
                        }
                        layerC.scrollBy(-1, 0);
                        flashEffect.tick();
                        noneEffect.tick();
                        if (demo)
                        {
                            textBoxB.updateSub();
                            demoTicks--;
                            if (demoTicks < 0)
                            {
                                demoTicks = 16;
                                goState(6);
                            }
                            break;
                        }
                        // Group races also continue after 80 frames; other races wait for a key.
                        if (!updateKeys(textBoxB, false) && (menuChoice != 28 || frameCounter-- >= 0))
                        {
                            break;
                        }
                        clearKeys();
                        // When all eight have finished, a group race moves to the points tally and
                        // any other race to the main menu. Otherwise nextRound keeps the race
                        // going for those still running.
                        if (processed == 8)
                        {
                            if (menuChoice == 28)
                            {
                                goState(35);
                                break;
                            }
                            goState(6);
                            break;
                        }
                        session.nextRound();
                        break;
                    }
                case 35:
                    session.applyKeys(slotKeys, true);
                    session.setPhase(2);
                    // Rewrites one line every two frames: frameCounter 80 gives rank 0, 78 gives
                    // rank 1, down to 66 for rank 7. The line shows the place's score plus the
                    // points it earned.
                    rank = (80 - frameCounter) / 2;
                    if (rank < 8 && (80 - frameCounter) % 2 == 0)
                    {
                        int slot = session.slotAt(rank);
                        formatScoreLabel(slotLabels[rank], rank,
                            slotsA[slot].level, false, slotsA[slot].score,
                            placePoints[rank]);
                        textBoxB.updateFlags();
                    }
                    layerC.scrollBy(-1, 0);
                    flashEffect.tick();
                    noneEffect.tick();
                    if (!updateKeys(textBoxB, false) && frameCounter-- >= 0)
                    {
                        break;
                    }
                    clearKeys();
                    goState(36);
                    break;
                case 36:
                    session.applyKeys(slotKeys, true);
                    session.setPhase(1);
                    // Lists the standings one line every two frames, in sorted order. Marks appear
                    // only for the last race of a group or for group page 3.
                    rank = (80 - frameCounter) / 2;
                    if (rank < 8 && (80 - frameCounter) % 2 == 0)
                    {
                        int slot = slotsB[rank].id;
                        int pos = textBoxB.addTextRange(formatScoreLabel(
                            slotLabels[rank], rank, slotsA[slot].level,
                            page == 3 || index % 3 == 2, slotsA[slot].score, 0), 0, 11);
                        if (slot == current)
                        {
                            textBoxB.setAnimation(pos, noneEffect);
                        }
                        textBoxB.updateFlags();
                    }
                    layerC.scrollBy(-1, 0);
                    flashEffect.tick();
                    noneEffect.tick();
                    frameCounter--;
                    if (updateKeys(textBoxB, false))
                    {
                        clearKeys();
                        // Tracks at index % 3 of 0 or 1 go on to the next track of the group; the
                        // third, or any page 3 race, goes to the summary. index is incremented in
                        // every case.
                        if (page != 3 && index++ % 3 < 2)
                        {
                            goState(31);
                            break;
                        }
                        goState(37);
                    }
                    break;
                case 37:
                    tickMarkers();
                    noneEffect.tick();
                    if (pressed(0))
                    {
                        clearKeys();
                        goState(6);
                    }
                    break;
                default:
                    break;
            }
            // Runs once per frame after the state has acted, unless the state threw first.
            sound.poll();
        } catch (Throwable e) {
            // Any failure in a frame, including errors, ends on the error screen.
            lastError = e;
            goState(1);
        }
        // serviceRepaints makes the frame paint before run returns.
        repaint();
        serviceRepaints();
    }
    /**
     * Each store keeps one record: the first save adds it and later saves overwrite record 1.
     * Failures are ignored, so a save can be lost without notice.
     */
    private static void saveRecord(String name, byte[] data)
    {
        try
        {
            RecordStore store;
            store = RecordStore.openRecordStore(name, true);
            try
            {
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            }
            finally
            {
            store.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Reads record 1 into data. A null data is sized from the record. If the store is missing,
     * data is returned unchanged, so callers pass zero-filled defaults.
     */
    private static byte[] loadRecord(String name,byte[] data)
    {
        try
        {
            RecordStore store;
            store = RecordStore.openRecordStore(name, false);
            if (data==null) data = new byte[store.getRecordSize(1)];
            store.getRecord(1, data, 0);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        return data;
    }

   public final void resume() {
     running = true;
   }
   /**
    * Saving here is the only place records other than trial runs are written, so progress persists
    * only when stop runs.
    */
   public final void stop() {
     running = false;
    sound.release(true);
    // Marks preferences as saved, so the next launch keeps the stored locale and skips
    // Render-Defaults unless forced.
    settings[0] = 1;
    saveRecord("prefs", settings);
    saveRecord("trials", ByteCodec.writeBooleans(new byte[10], 0, trialFlags, 10));
    saveRecord("best", ByteCodec.writeShorts(new byte[2 * 10], 0, bestTimes, 10));
    saveRecord("keys", ByteCodec.writeBytes2D(new byte[3 * 4], 0, cupScores, 3, 4));
    saveRecord("finish", ByteCodec.writeBytes2D(new byte[3 * 10], 0, bestPlaces, 3, 10));
   }
}
