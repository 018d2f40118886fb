import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    // Longest time in milliseconds one loading step may run.
    public static int loadTimeSlice = 80;
    public static MainCanvas canvas;
    public static Display display;
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int frameCounter;
    // Stack of pushed frames, six ints each: x, y, offset x, offset y, width, height.
    public static int[] cellScores = new int[72];
    public static int lastState;
    public static int selectedIndex;
    public static int frameIndex;
    private static final String[] stringTable = new String[67];
    public static final int[] entryOffsets = new int[67];
    // Sine of 0..90 degrees in 16.16 fixed point.
    public static final int[] sineTable = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
            30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
            44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
            55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328,
            62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536};
    public static boolean stringsLoaded;
    public static boolean resourcesReady;
    public static boolean extrasReady;
    public static boolean loadFinished;
    public static DataInputStream imageStream;
    public static int mask;
    public static int cursorX2;
    public static int count;
    public static int requestedLevel;
    public static int requestedOption;
    private static long loadStartTime;
    public static int[] cursorOffset = new int[2];
    public static final byte[] buffer = new byte[3929];
    private static boolean loadStarted = false;
    private static byte[][] chunkTable = new byte[68][];
    private static byte[][] chunkData;
    private static byte[][] chunkMasks;
    private static int chunkCount;
    private static Image[] frameImages;
    private static byte[] frameData;
    private static int frameCount;
    private static boolean framesReady;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    private static int paletteIndex;
    private static byte[] paletteData;
    private static boolean paletteDirty;
    private static byte[][] soundData;
    private static byte[][] fontData = new byte[3][];
    public static Font[] fonts = new Font[3];
    public static int focusIndex2 = -1;
    public static long startTime;
    public static long lastFrameTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static long tickTime;
    public static long idleTime;
    private static int tickCount;
    private static int tickRate;
    public static int[][] layerTiles;
    public static int[] levels;
    private static int[] tileFlags;
    public Timer timer;
    public GameTickTask loader;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyHeld;
    private static final TextPager[] pagers = new TextPager[4];
    private static String[] menuItems;
    public static int[] menuValues;
    public static int menuState;
    public static int bestDistance;
    public static Thread[] threads = new Thread[3];
    public static volatile int phase2 = 0;
    private static boolean paused;
    public static Image[] images;
    public static int iconSize;
    public static int iconX;
    public static int iconY;
    public static long[] scoreTimes = new long[44];
    public static int[] scores = new int[44];
    public static final Assets assets = new Assets(null);
    public static int scoreCount = 0;
    public static int highlightedScore = -1;
    private static int[] commandStack = new int[6];
    public static int[] keyBuffer = new int[16];
    public static int mapWidth;
    public static int mapHeight;
    public static int minDistance = Integer.MAX_VALUE;
    public static int mode;
    public static boolean gameOver;
    private static boolean initialized;
    private static boolean active;
    public static TextPager activeSlot;
    public static int activeEntityCount;
    public static int pieceCount;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean hintsOn;
    private static boolean resetPending = false;
    private static int fadeLevel = -128;
    private static int[] scoreOrder = new int[44];
    public static GameObject player;
    public static boolean playerVisible;
    public static int cacheX;
    public static int cacheY;
    public static byte[] objectData;
    public static GameObject[] objects;
    public static byte objectCount;
    public static int selectedObject;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int backWidth;
    public static int backHeight;
    public static boolean backDirty;
    public static boolean fullRedraw;
    public static boolean[] visited;
    public static boolean pendingFlag2;
    public static boolean cheatsAllowed;
    public static final int[] colorsA = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    public static final int[] colorsB = {4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    public static final long[] heapA;
    public static final long[] bitMasks;
    public static int heapSizeA;
    public static int heapSizeB;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int cameraX;
    public static int cameraY;
    public static byte[] bufferData;
    public static int maxScrollX;
    public static int cursorX;
    public static int cursorY;
    public static int maxScrollY;
    public static int cursorStep;
    public static int cursorTimer;
    public static byte tileType;
    public static byte tileRotation;
    public static byte tileColor;
    public static byte tileState;
    public static byte tileLink;
    public static boolean musicOn;
    public static boolean loadingLevel;
    public static boolean levelComplete;
    public static int byteCursor;
    public static int savedState2;
    public static long lastCheck;
    public static int hintX;
    public static int hintY;
    public static int hintValue;
    public static long[] cellCodes;
    public static int levelCode;
    public static byte levelTheme;
    public static int cursorMapX;
    public static int cursorMapY;
    public static int cursorLayer;
    public static Unit activeEntity;
    public static Unit[] entities;
    public static int targetX;
    public static int targetY;
    public static int hitTimer;
    public static int dragStart;
    public static int lastPulseTime;
    public static boolean drawPending;
    public static int countdown;
    public static String statusText;
    public static int currentTime;
    public static final int baseStep;
    public static Assets levelAssets;
    public static int levelIndex;
    public static long frameTime;
    public static int busyTimer;
    public static boolean menuVisible;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static String label1;
    public static String hintText;
    public static String statusText2;
    public static String titleText;
    public static byte[] levelBuffer;
    public static GameObject heldObject;
    public static byte bitA;
    public static boolean linked;
    public static byte hasLinkedNode;
    public static byte linkDirection;
    public static byte linkType;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int viewPixelW;
    public static int viewHeight;

    static {
        int[] array = {15645440,
                15619345,
                14483456,
                14548991,
                10092543,
                4482679,
                60945,
                7851059,
                3377152,
                7798784,
                12255232,
                16711680};
        heapA = new long[25];
        bitMasks = new long[25];
        baseStep = max(0, 4);
    }

    /**
     * Resets the frame stack and seeds it with the 128x128 base width and height that popFrame
     * reads as the outermost parent. The screen is cleared only when phase2 is 2.
     */
    public static void setGraphics(final Graphics graphics) {
        Main.graphics = graphics;
        lastState = 0;
        selectedIndex = 0;
        frameIndex = 0;
        cellScores[lastState++] = 128;
        screenWidth = 128;
        cellScores[lastState++] = 128;
        frameCounter = 128;
        if (Main.phase2 == 2) {
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, 0, 128, 128);
        }
    }

    // Packs the top frame as x, y, width and height in 16 bits each; the full 128x128 screen if none is pushed.
    public static final long packStack() {
        // Fewer than six ints means only the base pair from setGraphics is on the stack.
        if (lastState < 6) {
            return (long) 0 << 48 | (long) 0 << 32 | 128 << 16 | 128;
        }
        final int n = cellScores[lastState - 6];
        final int n2 = cellScores[lastState - 5];
        final int n3 = cellScores[lastState - 2];
        final int n4 = cellScores[lastState - 1];
        return (long) n << 48 | (long) n2 << 32 | n3 << 16 | n4;
    }

    public static final void applyPacked(final long n) {
        applyPackedAt(n, 0, 0);
    }

    /**
     * Packed x and y are taken as positions in the same space as selectedIndex and frameIndex, so
     * the current totals are subtracted to get a relative translation; n2 and n3 shift it further.
     * E.g. selectedIndex 10 and packed x 30 translate by 20 and leave selectedIndex at 30. Fields
     * are unsigned 16 bits, so negative coordinates do not survive packStack.
     */
    public static final void applyPackedAt(final long n, final int n2, final int n3) {
        final int n4 = (int)n & 0xFFFF;
        final int n5 = (int)(n >> 16) & 0xFFFF;
        final int n6 = ((int)(n >> 32) & 0xFFFF) - frameIndex;
        final int n7 = ((int)(n >> 48) & 0xFFFF) - selectedIndex;
        pushFrame(n7 + n2, n6 + n3, n5, n4, n7, n6);
    }

    public static final void pushTranslation(final int n, final int n2, final int n3, final int n4) {
        pushFrame(n, n2, n3, n4, n, n2);
    }

    /**
     * Pops one six-int frame. The width and height are skipped first, then the offsets and
     * translation are read back in reverse push order. The parent's width and height are the two
     * ints below them, which is why setGraphics seeds the 128x128 base pair; without that pair,
     * popping the outermost frame would read before the start of the array.
     */
    public static final void popFrame() {
        lastState -= 2;
        final int n = cellScores[--lastState];
        final int n2 = cellScores[--lastState];
        final int n3 = cellScores[--lastState];
        final int n4 = cellScores[--lastState];
        frameCounter = cellScores[lastState - 1];
        screenWidth = cellScores[lastState - 2];
        graphics.translate(-n4, -n3);
        setClip(graphics, 0, 0, screenWidth, frameCounter);
        selectedIndex -= n2;
        frameIndex -= n;
    }

    public static final void fillScreen(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, frameCounter);
    }

    /**
     * Anchor bits are the MIDP Graphics ones. RIGHT and HCENTER move x to the right edge or the
     * middle of the current frame. BOTTOM, VCENTER and BASELINE set y. A null string draws nothing
     * and returns 0.
     */
    public static final int drawAlignedString(final int n, final String str, final int n2) {
        if (str == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((n2 & 0x8) != 0x0) {
            x = 0 + screenWidth;
        }
        else if ((n2 & 0x1) != 0x0) {
            x = 0 + (screenWidth >> 1);
        }
        if ((n2 & 0x20) != 0x0) {
            y = 0 + frameCounter;
        }
        else if ((n2 & 0x2) != 0x0) {
            y = 0 + (frameCounter >> 1);
        }
        else if ((n2 & 0x40) != 0x0) {
            y = 0 + getBaseline(n);
        }
        return drawStringAt(n, str, x, y, n2);
    }

    /**
     * Pushes x, y, offset x, offset y, width, height, makes that width and height the current
     * area, and adds the offsets to selectedIndex and frameIndex. The stack holds 72 ints, and the
     * 2-int base leaves room for 11 nested frames, so every push needs a matching popFrame. The
     * clip only narrows here, and popFrame resets it to the whole parent rather than to what was
     * there before.
     */
    private static final void pushFrame(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        cellScores[lastState++] = n;
        cellScores[lastState++] = n2;
        cellScores[lastState++] = n5;
        cellScores[lastState++] = n6;
        cellScores[lastState++] = n3;
        screenWidth = n3;
        cellScores[lastState++] = n4;
        frameCounter = n4;
        graphics.translate(n, n2);
        intersectClip(graphics, 0, 0, n3, n4);
        selectedIndex += n5;
        frameIndex += n6;
    }

    public static final int getZero() {
        return 0;
    }

    public static final boolean isTrue() {
        return true;
    }

    /**
     * Negative ids give null.
     */
    public static final String getResourceString(final int n) {
        if (n < 0) {
            return null;
        }
        return stringTable[n];
    }

    public static final String getString(final int n) {
        // Index 0 here is entry 14 of the string table.
        return stringTable[14 + n];
    }

    // Counts the strings still to be read for the current mask and drops those outside it.
    public static final int getResourceName() {
        int n = 0;
        for (int i = 0; i < 67; ++i) {
            if ((tileAt(5, i, 0) & Main.mask) != 0x0) {
                // An offset of 0 marks an entry with no data, so it never counts as pending.
                if (stringTable[i] == null && entryOffsets[i] != 0) {
                    ++n;
                }
            }
            else {
                stringTable[i] = null;
            }
        }
        return n;
    }

    public static final void openResourceStream() {
        // Opened only when no stream is open. count is the number of bytes consumed so far.
        // cursorX2 starts at -1 so that advanceToNextName lands on the first wanted entry.
        if (Main.imageStream == null) {
            Main.imageStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguage()).toString()));
            Main.count = 0;
            Main.cursorX2 = -1;
            advanceToNextName();
        }
    }

    // Reads at most one missing string per call; true once the whole table has been read.
    public static final boolean readNames() {
        boolean b = false;
        while (true) {
            if (Main.cursorX2 >= 67) {
                break;
            }
            // Stops after one string is read, so each loading step stays short. Entries already in
            // the table are passed over within the same call.
            if (b) {
                break;
            }
            try {
                // Skips from the current position to this entry, so entries must be stored in
                // index order with rising offsets. Each entry is a 2-byte length and that many
                // bytes, and count moves to the byte just past it.
                Main.imageStream.skipBytes(Main.entryOffsets[Main.cursorX2] - Main.count);
                final int unsignedShort = Main.imageStream.readUnsignedShort();
                if (stringTable[Main.cursorX2] == null) {
                    stringTable[Main.cursorX2] = Main.imageStream.readUTF();
                    // cursorOffset[1] counts items loaded, against the total that updateLoading
                    // adds into cursorOffset[0].
                    ++Main.cursorOffset[1];
                    b = true;
                }
                else {
                    Main.imageStream.skipBytes(unsignedShort);
                }
                Main.count = Main.entryOffsets[Main.cursorX2] + 2 + unsignedShort;
                advanceToNextName();
            }
            catch (Exception ex) {
                continue;
            }
        }
        // The stream is closed and dropped only after the last wanted entry, so the next
        // openResourceStream starts again from the top.
        if (Main.cursorX2 == 67) {
            try {
                Main.imageStream.close();
            }
            catch (Exception ex2) {
            }
            Main.imageStream = null;
            return true;
        }
        return false;
    }

    /**
     * Passes over entries whose tileAt(5, i, 0) value shares no bit with mask, and those with
     * offset 0, which have no data. Stops at 67 when none are left.
     */
    private static void advanceToNextName() {
        do {
            ++Main.cursorX2;
        } while (Main.cursorX2 < 67 && ((tileAt(5, Main.cursorX2, 0) & Main.mask) == 0x0 || entryOffsets[Main.cursorX2] == 0));
    }

    public static final int signum(final int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 0) {
            return -1;
        }
        return 1;
    }

    public static final int abs(final int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    public static final int max(final int a, final int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final int min(final int a, final int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    /**
     * Returns n2 times the sine of n degrees, using the quarter table and symmetry. Negative
     * angles wrap, so -30 becomes 330. E.g. sineScale(30, 100) = 32768 * 100 >> 16 = 50, and
     * sineScale(210, 100) = -50.
     */
    public static final int sineScale(int n, final int n2) {
        n %= 360;
        long n3 = 0L;
        if (n < 0) {
            n = 360 + n;
        }
        switch (n / 90) {
            case 0: {
                n3 = Main.sineTable[n];
                break;
            }
            case 1: {
                n3 = Main.sineTable[180 - n];
                break;
            }
            case 2: {
                n3 = -Main.sineTable[n - 180];
                break;
            }
            case 3: {
                n3 = -Main.sineTable[360 - n];
                break;
            }
        }
        // The product is taken in long, so a large n2 does not overflow before the shift.
        return (int)(n3 * n2 >> 16);
    }

    /**
     * n must be positive, since 0 divides by zero.
     */
    public static final int randomMod(final int n) {
        return abs(Assets.nextRandom()) % n;
    }

    // Replaces each "{n}" marker in the buffer with the given text.
    public static final void replaceMarker(final StringBuffer sb, final int n, final String s) {
        // Only single-digit markers match, because n is compared with one character. Moving i past
        // the inserted text keeps markers inside s from being expanded.
        for (int i = 0; i < sb.length() - 1; ++i) {
            if (sb.charAt(i) == '{') {
                final char char1 = sb.charAt(i + 1);
                final char char2 = sb.charAt(i + 2);
                if (char1 >= '0' && char1 <= '9' && char1 == 48 + n && char2 == '}') {
                    sb.delete(i, i + 3);
                    sb.insert(i, s);
                    i += s.length();
                }
            }
        }
    }

    /**
     * Returns the n-th field counting from 0, or null when there are fewer fields. E.g. ("a,b,c",
     * 1, ',') gives "b".
     */
    public static final String splitField(final String s, int n, final char c) {
        final int length = s.length();
        int i = 0;
        while (i < length - 1) {
            int indexOf = s.indexOf(c, i);
            if (indexOf == -1) {
                indexOf = length;
            }
            if (n == 0) {
                return s.substring(i, indexOf);
            }
            --n;
            i = indexOf + 1;
        }
        return null;
    }

    // Direction bits: 1 up, 2 right, 4 down, 8 left.
    public static final int directionBits(final int n, final int n2) {
        int n3 = 0;
        if (n < 0) {
            n3 = 8;
        }
        else if (n > 0) {
            n3 = 2;
        }
        if (n2 < 0) {
            n3 |= 0x1;
        }
        else if (n2 > 0) {
            n3 |= 0x4;
        }
        return n3;
    }

    /**
     * Keeps only the bit of the larger axis, and ties go to the horizontal. E.g. (3, -2) gives 2
     * and (1, -2) gives 1. Zero input gives 0.
     */
    public static final int cornerMask(final int a, final int a2) {
        final int directionBits = directionBits(a, a2);
        if (abs(a) >= abs(a2)) {
            return directionBits & 0xA;
        }
        return directionBits & 0x5;
    }

    /**
     * Single bits map clockwise from up to 0..3. Combined bits or 0 give -1.
     */
    public static final int bitToIndex(final int n) {
        switch (n) {
            case 1: {
                return 0;
            }
            case 4: {
                return 2;
            }
            case 2: {
                return 1;
            }
            case 8: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Works on combined bits too: 3 (up and right) gives 1, and 10 (right and left) cancels to 0.
     */
    public static final int dx(final int n) {
        return ((n & 0x2) == 0x0 ? 0 : 1) + ((n & 0x8) == 0x0 ? 0 : -1);
    }

    public static final int dy(final int n) {
        return ((n & 0x4) == 0x0 ? 0 : 1) + ((n & 0x1) == 0x0 ? 0 : -1);
    }

    public static final int oppositeBit(final int n) {
        switch (n) {
            case 1: {
                return 4;
            }
            case 4: {
                return 1;
            }
            case 2: {
                return 8;
            }
            case 8: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Picks one of the four single direction bits from the low two bits of the random value.
     */
    public static final int randomBit() {
        return 1 << (abs(Assets.nextRandom()) & 0x3);
    }

    /**
     * Only single bits are turned; anything else gives 0.
     */
    public static final int rotateBitCcw(final int n) {
        switch (n) {
            case 1: {
                return 8;
            }
            case 4: {
                return 2;
            }
            case 2: {
                return 1;
            }
            case 8: {
                return 4;
            }
            default: {
                return 0;
            }
        }
    }

    public static final int rotateBitCw(final int n) {
        switch (n) {
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 4: {
                return 8;
            }
            case 8: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Angles follow screen axes with y growing downward: right 0, down 90, left 180, up 270.
     * Anything other than a single bit also gives 0.
     */
    public static final int bitToAngle(final int n) {
        switch (n) {
            case 1: {
                return 270;
            }
            case 4: {
                return 90;
            }
            case 2: {
                return 0;
            }
            case 8: {
                return 180;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * x goes in the high 32 bits and y in the low. Masking y keeps a negative low half from
     * filling the high half with ones.
     */
    public static long packLong(final int n, final int n2) {
        return (long)n << 32 | ((long)n2 & 0xFFFFFFFFL);
    }

    public static int unpackHigh(final long n) {
        return (int)(n >> 32);
    }

    public static int unpackLow(final long n) {
        return (int)n;
    }

    /**
     * Each half is added on its own and wraps within 32 bits. No carry passes from the low half to
     * the high half.
     */
    public static long addPacked(final long n, final long n2) {
        return (long)((int)(n >> 32) + (int)(n2 >> 32)) << 32 | (((int)n + (int)n2) & 0xFFFFFFFFL);
    }

    public static long subtractPacked(final long n, final long n2) {
        return (long)((int)(n >> 32) - (int)(n2 >> 32)) << 32 | (((int)n - (int)n2) & 0xFFFFFFFFL);
    }

    /**
     * The high half is x and the low half is y, on the same axes as bitToAngle. A zero vector
     * gives 270. The smaller magnitude always goes first, and the octant decides whether that
     * result is added to or subtracted from a quarter angle.
     */
    public static final int angleOf(final long n) {
        final int unpackHigh = unpackHigh(n);
        final int unpackLow = unpackLow(n);
        if (unpackHigh == 0) {
            if (unpackLow > 0) {
                return 90;
            }
            return 270;
        }
        else {
            if (unpackLow == 0) {
                if (unpackHigh > 0) {
                    return 0;
                }
                return 180;
            }
            else {
                final int n2 = abs(unpackHigh);
                final int n3 = abs(unpackLow);
                if (unpackHigh > 0) {
                    if (unpackLow > 0) {
                        if (n2 > n3) {
                            return bitToAngleOf(fixedRatio(n3, n2));
                        }
                        return 90 - bitToAngleOf(fixedRatio(n2, n3));
                    }
                    else {
                        if (n2 > n3) {
                            return 360 - bitToAngleOf(fixedRatio(n3, n2));
                        }
                        return 270 + bitToAngleOf(fixedRatio(n2, n3));
                    }
                }
                else if (unpackLow > 0) {
                    if (n2 > n3) {
                        return 180 - bitToAngleOf(fixedRatio(n3, n2));
                    }
                    return 90 + bitToAngleOf(fixedRatio(n2, n3));
                }
                else {
                    if (n2 > n3) {
                        return 180 + bitToAngleOf(fixedRatio(n3, n2));
                    }
                    return 270 - bitToAngleOf(fixedRatio(n2, n3));
                }
            }
        }
    }

    // Starts loading for a new request, or advances the current one; true once everything is loaded.
    public static final boolean updateLoading(final int newMask, final int level, final int option, final boolean keepLoading, final boolean collectGarbage) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (!loadStarted) {
            loadFinished = true;
            if (!loadFinished) {
                cursorOffset[0] = 0;
                cursorOffset[1] = 0;
            }
            loadStarted = true;
        }
        // Same request as before, so advance it. Any change in mask, level or option starts a new
        // request below.
        if (newMask == Main.mask && level == Main.requestedLevel && option == Main.requestedOption) {
            if (stringsLoaded && resourcesReady && extrasReady && loadFinished) {
                // Even when every stage is ready, true is not returned until 1000 ms after the
                // request began.
                if (currentTimeMillis - loadStartTime < 1000L) {
                    return false;
                }
                // Clearing loadStarted lets the next call begin afresh.
                loadStarted = false;
                return true;
            }
            final int timeSlice = Main.loadTimeSlice;
            boolean progressed;
            // Stages run in a fixed order: resources, extras, strings, then the final flag. At
            // least one step runs per call. With keepLoading, steps continue until loadTimeSlice
            // ms have passed or nothing is left.
            do {
                if (!resourcesReady) {
                    resourcesReady = loadNextResource();
                    progressed = true;
                }
                else if (!extrasReady) {
                    extrasReady = isTrue();
                    progressed = true;
                }
                else if (!stringsLoaded) {
                    openResourceStream();
                    stringsLoaded = readNames();
                    progressed = true;
                }
                else if (!loadFinished) {
                    loadFinished = true;
                    progressed = true;
                }
                else {
                    progressed = false;
                }
            } while (progressed && keepLoading && System.currentTimeMillis() - currentTimeMillis < timeSlice);
            return false;
        }
        Main.mask = newMask;
        Main.requestedLevel = level;
        Main.requestedOption = option;
        loadStartTime = currentTimeMillis;
        // Progress counters are reset only when the previous load finished. An interrupted load
        // therefore keeps its counts, and the new pending items are added on top.
        if (loadFinished) {
            cursorOffset[0] = 0;
            cursorOffset[1] = 0;
        }
        final int pendingResources = countPendingResources();
        resourcesReady = pendingResources == 0;
        final int pendingExtras = getZero();
        extrasReady = pendingExtras == 0;
        // Counting strings also drops those outside the new mask, which is why the optional gc
        // comes after it.
        final int pendingStrings = getResourceName();
        stringsLoaded = pendingStrings == 0;
        cursorOffset[0] += pendingResources + pendingExtras + pendingStrings;
        if (collectGarbage) {
            System.gc();
        }
        return false;
    }

    /**
     * Uses a single read call into the shared buffer, so it reads at most 3929 bytes and possibly
     * fewer. The result stays 0 if opening or reading throws.
     */
    public static final int readResourceBytes(final String name) {
        int read = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(name));
            read = dataInputStream.read(Main.buffer);
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return read;
    }

    // Reads the n-th length-prefixed entry of a resource into the shared buffer.
    public static final int readEntry(final String name, final int n, final boolean b) {
        int n2 = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(name));
            // b skips a 3-byte header before the entry list.
            if (b) {
                dataInputStream.skipBytes(3);
            }
            // Entries are a 2-byte length and then that many bytes, ending at a length of 0. The
            // result is the length of entry n, or 0 when the list ends first. An entry must fit
            // the 3929-byte buffer.
            int unsignedShort = dataInputStream.readUnsignedShort();
            int read = n2 = unsignedShort;
            int i = 0;
            while (unsignedShort > 0) {
                if (i == n) {
                    dataInputStream.readFully(Main.buffer, 0, read);
                    break;
                }
                dataInputStream.skipBytes(read);
                read = (unsignedShort = dataInputStream.readUnsignedShort());
                n2 = read;
                ++i;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return n2;
    }

    public static final int readInto(final DataInputStream dataInputStream, final byte[] array, final int n, final int n2) throws Exception {
        dataInputStream.readFully(array, n, n2);
        return n2;
    }

    public static final void drawChunkAt(final Graphics graphics, final int n, final int n2, final int n3) {
        drawChunk(graphics, n, n2, n3, 0);
    }

    public static final void drawChunk(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawSprite(graphics, n, chunkTable[n], n2, n3, n4);
    }

    public static final boolean hasChunk(final int n) {
        return chunkTable[n] != null;
    }

    public static final Image getImage(final int col, final int row) {
        final int n = getOutfitEntry(col, row);
        return frameImages[n];
    }
}
