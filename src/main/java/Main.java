import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
    // Longest time in milliseconds one loading step may run.
    public static int frameDelay = 80;
    public static GameCanvas canvas;
    public static Display display;
    public static Main midlet;
    /**
     * Monitor taken by the key callbacks, paint, startApp, destroyApp, pauseApp, pauseGame,
     * drawProgressBar and the worker thread before it runs command 33, so game state is not
     * changed by two threads at once through those paths.
     */
    public static final Object lock = new Object();
    /**
     * Set by setGraphics at the start of paintScreen and set back to null when paintScreen ends,
     * so the drawing helpers that read it only work while a paint is in progress.
     */
    public static Graphics graphics;
    /**
     * Width and height of the frame on top of the stack; fillFrame, drawText and the panel helpers
     * fill and anchor against these rather than the screen size.
     */
    public static int frameWidth;
    public static int frameHeight;
    // Stack of pushed frames, six ints each: x, y, offset x, offset y, width, height.
    public static int[] frameStack = new int[72];
    /**
     * Next free index in frameStack; 2 when only the base entry is present.
     */
    public static int frameStackTop;
    /**
     * Sum of the offset values of all pushed frames; pushShiftedArea subtracts it to turn absolute
     * packed coordinates into a translation relative to the current frame.
     */
    public static int frameOriginX;
    public static int frameOriginY;
    /**
     * Loaded strings by id; an entry stays null until read, and countStringsToLoad sets it back to
     * null when the current loadMask no longer wants it.
     */
    private static final String[] stringTable = new String[67];
    /**
     * Byte offset, in the language resource, of each id's length field, filled once by
     * runPhase(0); 0 means the id has no entry and is never loaded.
     */
    public static final int[] stringOffsets = new int[67];
    // Sine of 0..90 degrees in 16.16 fixed point.
    public static final int[] sineTable = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
            30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
            44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
            55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328,
            62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536};
    /**
     * Completion flags of the stages of updateLoading; each is set true either when its stage
     * finds nothing to load or when its last step finishes.
     */
    public static boolean stringsLoaded;
    public static boolean imagesReady;
    public static boolean extrasReady;
    public static boolean loadFinished;
    /**
     * One stream shared by the stages: the images resource while images load, then the language
     * resource while strings load. Each stage closes it and sets it to null when it ends, which
     * lets the next stage open its own.
     */
    public static DataInputStream resourceStream;
    /**
     * Bit set of resource groups wanted by the current load request; table 5 (strings) and table 6
     * (outfits) hold a group mask per row that is tested against it.
     */
    public static int loadMask;
    /**
     * Cursor shared by the stages: the index of the next image while images load, and the current
     * string id while strings load.
     */
    public static int loadIndex;
    public static int streamPos;
    /**
     * Inclusive range of outfit ids that are loaded whatever their group mask; callers pass -1 and
     * -1 to request none.
     */
    public static int firstOutfit;
    public static int lastOutfit;
    /**
     * Time of the current request; updateLoading reports completion no sooner than 1000 ms after
     * it.
     */
    private static long loadStartTime;
    /**
     * [0] is the number of items to load and [1] the number loaded so far; progress bars add them
     * to loadStep and loadStepCount.
     */
    public static int[] loadProgress = new int[2];
    /**
     * Shared 3929-byte scratch area used by resource reads, PNG building, font parsing, level data
     * and the save record; each user overwrites what the previous one left there.
     */
    public static final byte[] buffer = new byte[3929];
    private static boolean loadStarted = false;
    /**
     * Outfit records by id in the layout written by loadOutfits; after images load, byte 8 holds
     * the frame count that drawOutfit reads.
     */
    private static byte[][] outfits = new byte[68][];
    /**
     * Five bytes per image: a 2-byte palette index, a transform byte and a 2-byte group number.
     */
    private static byte[][] imageInfo;
    /**
     * One palette per entry, 3 bytes of RGB per colour.
     */
    private static byte[][] palettes;
    private static int paletteCount;
    private static Image[] outfitImages;
    /**
     * Set to 1 for every image that a wanted outfit uses; recomputed by each countImagesToLoad.
     */
    private static byte[] imageNeeded;
    private static int imageCount;
    /**
     * True while the data block of the current image group has not been consumed from the stream,
     * so loadNextImage must skip it before moving to the next group.
     */
    private static boolean blockUnread;
    /**
     * Type byte of the current data block: 2 means raw indexed pixels preceded by width and
     * height, any other value an encoded image preceded by a 2-byte length.
     */
    public static int blockType;
    public static int blockWidth;
    public static int blockHeight;
    private static int rawImageSize;
    private static byte[] blockPixels;
    /**
     * True once a block of the current group is in memory (blockPixels or buffer), so later images
     * of the same group can be built from it without reading the stream.
     */
    private static boolean blockHeld;
    private static byte[][] fontBitmaps;
    /**
     * Three style records; byte 0 is 0 for a platform font, byte 1 packs face, style and size,
     * bytes 2-4 are the RGB colour, byte 5 the extra spacing between characters and byte 6 the
     * baseline offset.
     */
    private static byte[][] fontStyles = new byte[3][];
    public static Font[] fonts = new Font[3];
    /**
     * -1 when no code is being typed; '*' resets it to 0 and each digit key shifts it left by 4
     * and adds the digit, so typing 3 then 7 gives 0x37.
     */
    public static int cheatCode = -1;
    /**
     * One bit per game action, set on press and cleared on release; a release in the same tick as
     * the press is parked in actionsReleased and applied by renderFrame.
     */
    public static long actionsHeld;
    public static long actionsReleased;
    /**
     * One bit per key code 0-63; negative codes -1 to -63 use negativeKeysHeld at bit -code, and
     * the two Released fields hold deferred releases in the same layout.
     */
    public static long keysHeld;
    public static long negativeKeysHeld;
    public static long keysReleased;
    public static long negativeKeysReleased;
    public static int lastKeyTime;
    /**
     * tickCount at the most recent press; onKeyReleased compares it with tickCount to decide
     * whether the release may clear the held bit yet.
     */
    private static int pressTick;
    /**
     * Integer tables unpacked from the db resource by startApp, each stored row-major and read
     * through tableValue.
     */
    public static int[][] tables;
    public static int[] tableWidths;
    private static int[] tileFlags;
    public Timer timer;
    public GameTickTask tickTask;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyHeld;
    /**
     * Four text pagers installed by runPhase(0); for a text screen, table 0 column 8 picks the
     * slot.
     */
    private static final TextPager[] pagers = new TextPager[4];
    /**
     * Up to 20 distinct texts that contained a '_' during measureText; drawTextBlock handles '_'
     * specially only for lines of these texts.
     */
    private static String[] rememberedWords;
    /**
     * Created on first use by crc32 and set back to null after some loads finish, so it is rebuilt
     * the next time a PNG is made.
     */
    public static int[] crcTable;
    public static int helpPage;
    public static int levelListSelection;
    /**
     * Each slot holds the thread that should run runPhase with that index; a thread whose slot no
     * longer holds it counts as stopped.
     */
    public static Thread[] workers = new Thread[3];
    /**
     * 0 before startApp has run, 1 while running, 2 while paused; startApp sets 2 and its resume
     * call then moves it to 1.
     */
    public static volatile int phase = 0;
    /**
     * When true, deactivate ignores pause requests.
     */
    private static boolean pauseLocked;
    public static Image[] logos;
    public static int splashIndex;
    public static int splashStartTime;
    public static int tickCount;
    /**
     * Per screen, a bit mask of the commands offered there: bit n set means command n is added
     * when its condition holds.
     */
    public static long[] screenCommands = new long[44];
    /**
     * Selected menu index for each screen, kept while the screen is left so it is restored on
     * return.
     */
    public static int[] screenSelection = new int[44];
    /**
     * Application clock; getTime reads its time, and it is paused and resumed with the app.
     */
    public static final Clock clock = new Clock(null);
    /**
     * Current screen id, used as the row of table 0; its columns give the first-draw (0), worker
     * (1), timeout (2), always-repaint (3), kind (4), enter (5), per-frame (6) and leave (7)
     * values, the pager slot (8) and the text entry (9).
     */
    public static int mode = 0;
    /**
     * A command queued to run right after the next paint by runPendingCommand; -1 means none, and
     * executeCommand clears it before running.
     */
    public static int pendingCommand = -1;
    /**
     * Six single-command slots, -128 when empty; slots 0 then 5 serve the left soft key, 1 then 3
     * the right soft key, 5 the FIRE action and 4 the action numbered -8.
     */
    private static int[] commandSlots = new int[6];
    /**
     * Commands in the screen's menu list, in the order buildCommands added them; only the first
     * menuCommandCount entries are valid.
     */
    public static int[] menuCommands = new int[16];
    public static int menuCommandCount;
    public static int screenStartTime;
    /**
     * Clock time at which command 31 runs for the current screen; Integer.MAX_VALUE when the
     * screen has no timeout.
     */
    public static int screenDeadline = Integer.MAX_VALUE;
    /**
     * Time of the latest paint, compared with screenDeadline on the next frame.
     */
    public static int paintTime;
    public static boolean repaintRequested;
    private static boolean fullRepaint;
    public static boolean repaintingAll;
    public static TextPager activePager;
    public static int listSize;
    public static int listFocus;
    /**
     * True once column 0 of the current screen has run; switchScreen and renderFrame each run that
     * action only while this is false, so it runs once per visit.
     */
    public static boolean leaveActionDone;
    public static boolean initDone;
    /**
     * Set by paintScreen at the end of every paint; renderFrame waits for it before running the
     * first-draw action and starting the screen's worker.
     */
    public static boolean drawn;
    /**
     * Set by switchScreen while it rebuilds commands, so refreshCommands called from inside an
     * action does nothing during the switch.
     */
    private static boolean commandsLocked = false;
    private static int lastMenuSelection = -128;
    /**
     * For each screen, the screen it was last entered from by a forward switch; command -4 returns
     * there.
     */
    private static int[] previousScreens = new int[44];
    /**
     * Head of the list of placed objects, kept sorted by getSortKey through insertNode and walked
     * for update and drawing.
     */
    public static MapObject entityHead;
    public static boolean updateAborted;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One byte per cell, row-major; a value of 0 or more is a tile code, and a negative value -(s
     * + 1) means the top object on the cell is in slot s of objects.
     */
    public static byte[] tileMap;
    public static MapObject[] objects;
    public static byte nextObjectSlot;
    public static int placedObjectCount;
    /**
     * 144x132 image that caches map cells in a wrapping 12 by 11 grid of 12-pixel cells.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    /**
     * Top-left cell of the area last drawn into the back buffer; cells outside that window are
     * redrawn when they come into view.
     */
    public static int cacheX;
    public static int cacheY;
    public static boolean cellsDirty;
    public static boolean fullRedraw;
    /**
     * One flag per back buffer slot, indexed (row % 11) * 12 + column % 12, marking cells to
     * redraw on the next drawGame.
     */
    public static boolean[] dirtyCells;
    public static boolean cellStillDirty;
    public static boolean cheatsAllowed;
    public static final int[] tileColors = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    /**
     * Fill colours for pit tiles 75-84, indexed by tile - 75.
     */
    public static final int[] pitColors = {4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    /**
     * A* node lists, each holding at most 25 packed nodes; findPath stops early when either fills.
     */
    public static final long[] openList;
    public static final long[] closedList;
    public static int openCount;
    public static int closedCount;
    /**
     * The one neighbour that addOpenNode charges a step cost of 1 instead of 2 when reached from
     * the unit's own cell.
     */
    public static int pathNextX;
    public static int pathNextY;
    public static int pathOriginX;
    public static int pathOriginY;
    /**
     * View width and height in the 16.16 cell units used by positions, derived from viewPixelW and
     * viewHeight.
     */
    public static int viewSpanX;
    public static int viewSpanY;
    /**
     * Second layer per cell: 0 for a plain cell, positive values mark special cells (start,
     * switches, doors, items and others), and a negative value -i means a block whose record is
     * blockData[i].
     */
    public static byte[] tileTypes;
    public static int halfViewW;
    public static int halfViewH;
    /**
     * Largest view centre in 16.16 units, so the view never shows past the map's far edge.
     */
    public static int maxScrollX;
    public static int maxScrollY;
    public static int viewCenterX;
    public static int viewCenterY;
    public static byte currentLevel;
    public static byte unlockedLevel;
    public static byte levelCount;
    /**
     * Levels above this number have the type-0 unit in the team; member2JoinLevel does the same
     * for type 2.
     */
    public static byte member0JoinLevel;
    public static byte member2JoinLevel;
    public static boolean levelWon;
    public static boolean levelAbandoned;
    public static boolean loadingLevel;
    /**
     * Read position in buffer while load steps 2 to 4 parse the level entry.
     */
    public static int levelDataPos;
    /**
     * String id of a message waiting to be shown, or -1; acknowledging message 63 through action 2
     * sets levelWon.
     */
    public static int pendingMessage;
    public static long pushHint;
    public static int hintX;
    public static int hintY;
    public static int hintLevel;
    /**
     * One packed record per block in the layout of packBlock; blocks are numbered from 1, so index
     * 0 is never a block.
     */
    public static long[] blockData;
    public static int blockSlotCount;
    public static byte nextBlockIndex;
    /**
     * Cell of the block now sliding, or Integer.MIN_VALUE when none; action 26 moves that block
     * one cell per update.
     */
    public static int slidingBlockX;
    public static int slidingBlockY;
    public static int slidingBlockDir;
    public static Unit activeEntity;
    /**
     * Team units by type 0 to 2; a slot is null when that member is not in the current level.
     */
    public static Unit[] entities;
    public static int startTileX;
    public static int startTileY;
    /**
     * frameTime when a character was selected, or -1; drawMob hops a marker over the unit while it
     * is set.
     */
    public static int selectTime;
    public static int onSwitchTime;
    public static int lastSwitchTime;
    public static boolean bridgesRaised;
    /**
     * Current health, kept in 0-30 by changeHealth; healthText holds it as a string for the HUD.
     */
    public static int health;
    public static String healthText;
    public static int pendingDamageTime;
    public static final int baseStep;
    /**
     * Level clock created by action 6; action 26 copies its time to currentTime once per update.
     */
    public static Clock gameClock;
    public static int currentTime;
    /**
     * Count of game updates, advanced once per action 26; throttles and blinking effects read it.
     */
    public static long frameTime;
    /**
     * Direction bit chosen from the keys this update, or 0 when no direction is held.
     */
    public static int walkDirection;
    public static boolean levelLost;
    public static int loadStep;
    public static int loadStepCount;
    public static int stepStartTime;
    public static String topLeftPieces;
    public static String topRightPieces;
    public static String bottomLeftPieces;
    public static String bottomRightPieces;
    /**
     * Four bytes per cell, one per 6x6 quarter: a border piece frame, or -1 for a plain colour
     * fill.
     */
    public static byte[] borderPieces;
    /**
     * The object being drawn; drawGame sets it before drawMapObject, and drawMissingOutfit and
     * drawMissileTrail read it.
     */
    public static MapObject currentEntity;
    public static byte chosenLevel;
    public static boolean resetSelectionPending;
    public static byte listTop;
    public static byte lastListSelection;
    public static byte lastListTop;
    /**
     * Pixel offsets that centre a map smaller than the view inside it; 0 when the map is at least
     * as large.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Pixel size of the map view, at most 128 wide and 114 high.
     */
    public static int viewPixelW;
    public static int viewHeight;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;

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
        openList = new long[25];
        closedList = new long[25];
        // Sets baseStep to 4.
        baseStep = max(0, 4);
    }

    /**
     * Resets the frame stack and seeds it with the 128x128 base width and height that popFrame
     * reads as the outermost parent. The screen is cleared only when phase is 2.
     */
    public static void setGraphics(final Graphics graphics) {
        Main.graphics = graphics;
        frameStackTop = 0;
        frameOriginX = 0;
        frameOriginY = 0;
        frameStack[frameStackTop++] = 128;
        frameWidth = 128;
        frameStack[frameStackTop++] = 128;
        frameHeight = 128;
        if (Main.phase == 2) {
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, 0, 128, 128);
        }
    }

    // Packs the top frame as x, y, width and height in 16 bits each; the full 128x128 screen if none is pushed.
    public static final long packFrame() {
        // Fewer than six ints above the base means no frame is pushed, so the full screen is
        // reported.
        if (frameStackTop < 6) {
            return (long) 0 << 48 | (long) 0 << 32 | 128 << 16 | 128;
        }
        // These are what pushFrame stored as x and y, the translation relative to the parent
        // frame, so for a nested frame they are not absolute screen positions.
        final int x = frameStack[frameStackTop - 6];
        final int y = frameStack[frameStackTop - 5];
        final int width = frameStack[frameStackTop - 2];
        final int height = frameStack[frameStackTop - 1];
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    /**
     * Pushes the packed area as a frame with no extra shift; every push must be matched by a
     * popFrame.
     */
    public static final void pushArea(final long packed) {
        pushShiftedArea(packed, 0, 0);
    }

    /**
     * Packed x and y are taken as positions in the same space as frameOriginX and frameOriginY, so
     * the current totals are subtracted to get a relative translation; shiftX and shiftY shift it further.
     * E.g. frameOriginX 10 and packed x 30 translate by 20 and leave frameOriginX at 30. Fields
     * are unsigned 16 bits, so negative coordinates do not survive packFrame.
     */
    public static final void pushShiftedArea(final long packed, final int shiftX, final int shiftY) {
        final int height = (int)packed & 0xFFFF;
        final int width = (int)(packed >> 16) & 0xFFFF;
        final int y = ((int)(packed >> 32) & 0xFFFF) - frameOriginY;
        final int x = ((int)(packed >> 48) & 0xFFFF) - frameOriginX;
        pushFrame(x + shiftX, y + shiftY, width, height, x, y);
    }

    /**
     * Pushes a frame at x, y relative to the current one, adding the same values to frameOriginX
     * and frameOriginY; e.g. setViewport(6, 42, 116, 70) in the base frame translates by 6, 42 and
     * clips to 116x70.
     */
    public static final void setViewport(final int x, final int y, final int width, final int height) {
        pushFrame(x, y, width, height, x, y);
    }

    /**
     * Undoes the latest pushFrame: reads its six ints in reverse order, restores the parent's
     * width and height from the two ints below them and moves the origin back by the stored
     * offsets.
     */
    public static final void popFrame() {
        // The popped frame's width and height are not needed, so they are stepped over.
        frameStackTop -= 2;
        final int offsetY = frameStack[--frameStackTop];
        final int offsetX = frameStack[--frameStackTop];
        final int translateY = frameStack[--frameStackTop];
        final int translateX = frameStack[--frameStackTop];
        // After the four reads the index points just past the parent's height, so the two ints
        // below it are the parent's height and width; for the outermost frame these are the base
        // values at indexes 0 and 1.
        frameHeight = frameStack[frameStackTop - 1];
        frameWidth = frameStack[frameStackTop - 2];
        graphics.translate(-translateX, -translateY);
        setClipRect(graphics, 0, 0, frameWidth, frameHeight);
        frameOriginX -= offsetX;
        frameOriginY -= offsetY;
    }

    /**
     * Coordinates start at 0 because pushFrame has already translated the graphics to the frame's
     * corner.
     */
    public static final void fillFrame(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, frameWidth, frameHeight);
    }

    /**
     * Picks a reference point in the current frame from the anchor bits (right edge 8, horizontal
     * centre 1, bottom 32, vertical centre 2, baseline 64), then draws with the same anchor there.
     * Returns the drawn width, or 0 for null text.
     */
    public static final int drawText(final int font, final String str, final int anchor) {
        if (str == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 0x8) != 0x0) {
            x = frameWidth;
        }
        else if ((anchor & 0x1) != 0x0) {
            x = frameWidth >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            y = frameHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y = frameHeight >> 1;
        }
        else if ((anchor & 0x40) != 0x0) {
            // With the baseline bit, the baseline goes getBaseline pixels below the frame top, so
            // the text starts at the top of the frame.
            y = getBaseline(font);
        }
        return drawStringAt(font, str, x, y, anchor);
    }

    /**
     * Pushes x, y, offset x, offset y, width, height, makes that width and height the current
     * area, and adds the offsets to frameOriginX and frameOriginY. The stack holds 72 ints, and the
     * 2-int base leaves room for 11 nested frames, so every push needs a matching popFrame. The
     * clip only narrows here, and popFrame resets it to the whole parent rather than to what was
     * there before.
     */
    private static final void pushFrame(final int x, final int y, final int width, final int height, final int offsetX, final int offsetY) {
        frameStack[frameStackTop++] = x;
        frameStack[frameStackTop++] = y;
        frameStack[frameStackTop++] = offsetX;
        frameStack[frameStackTop++] = offsetY;
        frameStack[frameStackTop++] = width;
        frameWidth = width;
        frameStack[frameStackTop++] = height;
        frameHeight = height;
        graphics.translate(x, y);
        intersectClip(graphics, 0, 0, width, height);
        frameOriginX += offsetX;
        frameOriginY += offsetY;
    }

    /**
     * Always 0, so updateLoading marks the extras stage as done as soon as a request starts.
     */
    public static final int countExtrasToLoad() {
        return 0;
    }

    /**
     * Always reports the extras stage finished.
     */
    public static final boolean loadExtrasStep() {
        return true;
    }

    /**
     * Negative ids give null, so callers can pass -1 for no text; ids must be below 67, and an id
     * not loaded for the current loadMask gives null too.
     */
    public static final String getResourceString(final int id) {
        if (id < 0) {
            return null;
        }
        return stringTable[id];
    }

    /**
     * Labels are stored from string id 14 on, so command c uses string 14 + c.
     */
    public static final String getCommandLabel(final int command) {
        return stringTable[14 + command];
    }

    // Counts the strings still to be read for the current loadMask and drops those outside it.
    public static final int countStringsToLoad() {
        int pending = 0;
        for (int i = 0; i < 67; ++i) {
            // Column 0 of table 5 row i is the group mask of string i.
            if ((tableValue(5, i, 0) & Main.loadMask) != 0x0) {
                // Only strings with data and not yet loaded are counted; strings loaded earlier
                // are kept and cost nothing.
                if (stringTable[i] == null && stringOffsets[i] != 0) {
                    ++pending;
                }
            }
            else {
                stringTable[i] = null;
            }
        }
        return pending;
    }

    /**
     * Called before each readStringsStep; while the stream is open, repeated calls leave it alone,
     * so the read position carries over from step to step.
     */
    public static final void openStringStream() {
        // Opened only when no stream is open. streamPos is the number of bytes consumed so far.
        // loadIndex starts at -1 so that advanceToNextString lands on the first wanted entry.
        if (Main.resourceStream == null) {
            // The resource is named by '/' followed by the language code, e.g. "/en".
            Main.resourceStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguage()).toString()));
            Main.streamPos = 0;
            Main.loadIndex = -1;
            advanceToNextString();
        }
    }

    // Reads at most one missing string per call; true once the whole table has been read.
    public static final boolean readStringsStep() {
        boolean read = false;
        while (true) {
            if (Main.loadIndex >= 67) {
                break;
            }
            if (read) {
                break;
            }
            try {
                // Skips from the current position to this entry, so entries must be stored in
                // index order with rising offsets. Each entry is a 2-byte length and that many
                // bytes, and streamPos moves to the byte just past it.
                Main.resourceStream.skipBytes(Main.stringOffsets[Main.loadIndex] - Main.streamPos);
                // The length is read even when the entry is already loaded, so the stream can skip
                // exactly past it.
                final int length = Main.resourceStream.readUnsignedShort();
                if (stringTable[Main.loadIndex] == null) {
                    // readUTF reads a 2-byte length of its own, so an entry's data is itself a
                    // length-prefixed UTF string, and the outer length covers both.
                    stringTable[Main.loadIndex] = Main.resourceStream.readUTF();
                    // loadProgress[1] counts items loaded, against the total that updateLoading
                    // adds into loadProgress[0].
                    ++Main.loadProgress[1];
                    read = true;
                }
                else {
                    Main.resourceStream.skipBytes(length);
                }
                Main.streamPos = Main.stringOffsets[Main.loadIndex] + 2 + length;
                advanceToNextString();
            }
            catch (Exception ex) {
                // The entry stays unread; the cursor moves on so the loop ends.
                advanceToNextString();
            }
        }
        // The stream is closed and dropped only after the last wanted entry, so the next
        // openStringStream starts again from the top.
        if (Main.loadIndex == 67) {
            try {
                Main.resourceStream.close();
            }
            catch (Exception ex2) {
            }
            Main.resourceStream = null;
            return true;
        }
        return false;
    }

    /**
     * Passes over entries whose tableValue(5, i, 0) value shares no bit with loadMask, and those with
     * offset 0, which have no data. Stops at 67 when none are left.
     */
    private static void advanceToNextString() {
        do {
            ++Main.loadIndex;
        } while (Main.loadIndex < 67 && ((tableValue(5, Main.loadIndex, 0) & Main.loadMask) == 0x0 || stringOffsets[Main.loadIndex] == 0));
    }

    public static final int signum(final int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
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

    public static final int clamp(final int value, final int low, final int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Returns scale times the sine of degrees, using the quarter table and symmetry. Negative
     * angles wrap, so -30 becomes 330. E.g. sineScale(30, 100) = 32768 * 100 >> 16 = 50, and
     * sineScale(210, 100) = -50.
     */
    public static final int sineScale(int degrees, final int scale) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30; the next test wraps it to
        // 330.
        degrees %= 360;
        long sine = 0L;
        if (degrees < 0) {
            degrees = 360 + degrees;
        }
        // Each quadrant mirrors or negates the first-quadrant table, e.g. 120 degrees reads entry
        // 60 and 300 degrees reads minus entry 60.
        switch (degrees / 90) {
            case 0: {
                sine = Main.sineTable[degrees];
                break;
            }
            case 1: {
                sine = Main.sineTable[180 - degrees];
                break;
            }
            case 2: {
                sine = -Main.sineTable[degrees - 180];
                break;
            }
            case 3: {
                sine = -Main.sineTable[360 - degrees];
                break;
            }
        }
        // The product is taken in long, so a large scale does not overflow before the shift.
        return (int)(sine * scale >> 16);
    }

    /**
     * bound must be positive, since 0 divides by zero.
     */
    public static final int randomMod(final int bound) {
        return abs(Clock.random.nextInt()) % bound;
    }

    // Replaces each "{n}" marker in the buffer with the given text.
    public static final void replaceMarker(final StringBuffer sb, final int index, final String value) {
        // Only single-digit markers match, because index is compared with one character. Moving i past
        // the inserted text keeps markers inside value from being expanded.
        for (int i = 0; i < sb.length() - 2; ++i) {
            if (sb.charAt(i) == '{') {
                final char digit = sb.charAt(i + 1);
                final char close = sb.charAt(i + 2);
                // 48 is the character code of '0', so the digit must equal the single decimal
                // digit of index.
                if (digit >= '0' && digit <= '9' && digit == 48 + index && close == '}') {
                    sb.delete(i, i + 3);
                    sb.insert(i, value);
                    i += value.length();
                }
            }
        }
    }

    /**
     * Returns the index-th field counting from 0, or null when there are fewer fields. E.g. ("a,b,c",
     * 1, ',') gives "b".
     */
    public static final String getField(final String text, int index, final char separator) {
        final int length = text.length();
        int i = 0;
        while (i < length) {
            // With no separator left, the rest of the text is the last field.
            int end = text.indexOf(separator, i);
            if (end == -1) {
                end = length;
            }
            if (index == 0) {
                return text.substring(i, end);
            }
            --index;
            // A trailing separator leaves i equal to the length, which ends the loop without an
            // empty last field; e.g. ("a,", 1, ',') returns null.
            i = end + 1;
        }
        return null;
    }

    // Direction bits: 1 up, 2 right, 4 down, 8 left.
    public static final int directionBits(final int dx, final int dy) {
        // Diagonal offsets set two bits, e.g. (-3, 2) gives 8 | 4 = 12.
        int bits = 0;
        if (dx < 0) {
            bits = 8;
        }
        else if (dx > 0) {
            bits = 2;
        }
        if (dy < 0) {
            bits |= 0x1;
        }
        else if (dy > 0) {
            bits |= 0x4;
        }
        return bits;
    }

    /**
     * Keeps only the bit of the dominant axis, and a tie goes to x: (5, -2) gives 2 (right), (1,
     * -4) gives 1 (up), and (0, 0) gives 0.
     */
    public static final int directionOf(final int dx, final int dy) {
        final int bits = directionBits(dx, dy);
        if (abs(dx) >= abs(dy)) {
            return bits & 0xA;
        }
        return bits & 0x5;
    }

    /**
     * Maps up, right, down and left to 0-3 for sprite rows; any other value, including diagonals
     * and 0, gives -1.
     */
    public static final int directionIndex(final int direction) {
        switch (direction) {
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
     * Step in x for a direction bit set: +1 for right (2), -1 for left (8), and 0 when neither or
     * both are set.
     */
    public static final int dirX(final int direction) {
        return ((direction & 0x2) == 0x0 ? 0 : 1) + ((direction & 0x8) == 0x0 ? 0 : -1);
    }

    /**
     * Step in y for a direction bit set: +1 for down (4), -1 for up (1), and 0 when neither or
     * both are set.
     */
    public static final int dirY(final int direction) {
        return ((direction & 0x4) == 0x0 ? 0 : 1) + ((direction & 0x1) == 0x0 ? 0 : -1);
    }

    public static final int oppositeDirection(final int direction) {
        switch (direction) {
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
     * Two random bits pick one of 1, 2, 4 or 8.
     */
    public static final int randomDirection() {
        return 1 << (abs(Clock.random.nextInt()) & 0x3);
    }

    /**
     * Quarter turn counter-clockwise on screen: up to left, left to down, down to right and right
     * to up; anything else gives 0.
     */
    public static final int rotateLeft(final int direction) {
        switch (direction) {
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

    /**
     * Quarter turn clockwise on screen: up to right, right to down, down to left and left to up;
     * anything else gives 0.
     */
    public static final int rotateRight(final int direction) {
        switch (direction) {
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
     * Angles in degrees with y growing downward: right 0, down 90, left 180, up 270; any other
     * value gives 0.
     */
    public static final int bitToAngle(final int direction) {
        switch (direction) {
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
     * Positions use x as the high half and y as the low half; masking low keeps its sign bits out
     * of the high half.
     */
    public static long packLong(final int high, final int low) {
        return (long)high << 32 | ((long)low & 0xFFFFFFFFL);
    }

    public static int unpackHigh(final long packed) {
        return (int)(packed >> 32);
    }

    public static int unpackLow(final long packed) {
        return (int)packed;
    }

    /**
     * Each half is added separately and wraps within 32 bits, so a carry out of the low half never
     * reaches the high half.
     */
    public static long addPacked(final long a, final long b) {
        return (long)((int)(a >> 32) + (int)(b >> 32)) << 32 | (((int)a + (int)b) & 0xFFFFFFFFL);
    }

    public static long subtractPacked(final long a, final long b) {
        return (long)((int)(a >> 32) - (int)(b >> 32)) << 32 | (((int)a - (int)b) & 0xFFFFFFFFL);
    }

    /**
     * Returns the direction of (x, y) in whole degrees 0-359, x in the high half and y in the low
     * half, with positive y giving angles below 180 as in bitToAngle. The zero vector gives 270.
     */
    public static final int angleOf(final long vector) {
        final int x = unpackHigh(vector);
        final int y = unpackLow(vector);
        if (x == 0) {
            if (y > 0) {
                return 90;
            }
            return 270;
        }
        else {
            if (y == 0) {
                if (x > 0) {
                    return 0;
                }
                return 180;
            }
            else {
                final int absX = abs(x);
                final int absY = abs(y);
                if (x > 0) {
                    if (y > 0) {
                        if (absX > absY) {
                            // The smaller component is divided by the larger so the ratio stays
                            // within 0-1, the range of arcTan's 0-45 degree table; the other half
                            // of each quadrant uses 90 minus the swapped ratio.
                            return arcTan(fixedRatio(absY, absX));
                        }
                        return 90 - arcTan(fixedRatio(absX, absY));
                    }
                    else {
                        if (absX > absY) {
                            return 360 - arcTan(fixedRatio(absY, absX));
                        }
                        return 270 + arcTan(fixedRatio(absX, absY));
                    }
                }
                else if (y > 0) {
                    if (absX > absY) {
                        return 180 - arcTan(fixedRatio(absY, absX));
                    }
                    return 90 + arcTan(fixedRatio(absX, absY));
                }
                else {
                    if (absX > absY) {
                        return 180 + arcTan(fixedRatio(absY, absX));
                    }
                    return 270 - arcTan(fixedRatio(absX, absY));
                }
            }
        }
    }

    // Starts loading for a new request, or advances the current one; true once everything is loaded.
    public static final boolean updateLoading(final int newMask, final int firstOutfit, final int lastOutfit, final boolean keepLoading, final boolean collectGarbage) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (!loadStarted) {
            loadFinished = true;
            if (!loadFinished) {
                loadProgress[0] = 0;
                loadProgress[1] = 0;
            }
            loadStarted = true;
        }
        // The same mask and outfit range as the current request means this call continues it; any
        // change starts a new request further down.
        if (newMask == Main.loadMask && firstOutfit == Main.firstOutfit && lastOutfit == Main.lastOutfit) {
            if (stringsLoaded && imagesReady && extrasReady && loadFinished) {
                // A finished load still reports false until 1000 ms have passed since the request
                // started, so a loading screen shows for at least a second; after that it returns
                // true and clears loadStarted.
                if (currentTimeMillis - loadStartTime < 1000L) {
                    return false;
                }
                loadStarted = false;
                return true;
            }
            // Stages run in the order images, extras, strings; with keepLoading the loop keeps
            // stepping until frameDelay ms have passed or nothing is left, otherwise only one step
            // runs per call.
            final int timeSlice = Main.frameDelay;
            boolean progressed;
            do {
                if (!imagesReady) {
                    imagesReady = loadImagesStep();
                    progressed = true;
                }
                else if (!extrasReady) {
                    extrasReady = loadExtrasStep();
                    progressed = true;
                }
                else if (!stringsLoaded) {
                    openStringStream();
                    stringsLoaded = readStringsStep();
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
        // A new request: it is remembered, each stage counts what it still needs, and a stage with
        // nothing to do is marked done. This call always returns false, so the caller must poll
        // again.
        Main.loadMask = newMask;
        Main.firstOutfit = firstOutfit;
        Main.lastOutfit = lastOutfit;
        loadStartTime = currentTimeMillis;
        if (loadFinished) {
            loadProgress[0] = 0;
            loadProgress[1] = 0;
        }
        final int pendingImages = countImagesToLoad();
        imagesReady = pendingImages == 0;
        final int pendingExtras = countExtrasToLoad();
        extrasReady = pendingExtras == 0;
        final int pendingStrings = countStringsToLoad();
        stringsLoaded = pendingStrings == 0;
        // Each loaded item adds one to loadProgress[1], so the bar reaches loadProgress[0] when
        // all are in.
        loadProgress[0] += pendingImages + pendingExtras + pendingStrings;
        if (collectGarbage) {
            System.gc();
        }
        return false;
    }

    /**
     * Reads the named resource into buffer with one read call and returns the count of that read,
     * or 0 when the resource cannot be opened or read.
     */
    public static final int loadResource(final String name) {
        int read = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(name));
            read = dataInputStream.read(Main.buffer);
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return read;
    }

    // Reads the index-th length-prefixed entry of a resource into the shared buffer.
    public static final int readEntry(final String name, final int index, final boolean skipHeader) {
        int length = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(Main.midlet.getClass().getResourceAsStream(name));
            // With skipHeader a 3-byte header comes before the entry list.
            if (skipHeader) {
                dataInputStream.skipBytes(3);
            }
            // Entries are a 2-byte length and then that many bytes, ending at a length of 0. The
            // result is the length of entry index, or 0 when the list ends first. An entry must fit
            // the 3929-byte buffer.
            int unsignedShort = dataInputStream.readUnsignedShort();
            int read = length = unsignedShort;
            int i = 0;
            while (unsignedShort > 0) {
                if (i == index) {
                    // Only the wanted entry is copied; the entries after it are not read.
                    dataInputStream.readFully(Main.buffer, 0, read);
                    break;
                }
                dataInputStream.skipBytes(read);
                read = (unsignedShort = dataInputStream.readUnsignedShort());
                length = read;
                ++i;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return length;
    }

    /**
     * Returns length so a caller can add it to a running position.
     */
    public static final int readFully(final DataInputStream dataInputStream, final byte[] array, final int offset, final int length) throws Exception {
        dataInputStream.readFully(array, offset, length);
        return length;
    }

    public static final void drawIcon(final Graphics graphics, final int outfit, final int x, final int y) {
        drawIconFrame(graphics, outfit, x, y, 0);
    }

    /**
     * time chooses the animation frame through the outfit's speed byte; drawOutfit shows how.
     */
    public static final void drawIconFrame(final Graphics graphics, final int outfit, final int x, final int y, final int time) {
        drawOutfit(graphics, outfit, outfits[outfit], x, y, time);
    }

    public static final boolean hasOutfit(final int outfit) {
        return outfits[outfit] != null;
    }

    /**
     * Gives null while the image is not loaded, or after it was dropped because no wanted outfit
     * uses it.
     */
    public static final Image getOutfitImage(final int outfit, final int frame) {
        final int image = getOutfitImageIndex(outfit, frame);
        return outfitImages[image];
    }


    /**
     * Parses the outfits resource: a 3-byte header, the outfit records, the palettes and five
     * bytes of info per image, in that order; image data comes from a separate resource read by
     * loadImagesStep. A read error stops parsing and keeps what was filled so far.
     */
    public static final void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            int outfitCount = stream.readUnsignedShort();
            for (int index = 0; index < outfitCount; index++) {
                // Each record holds an id, a header length and header bytes, then an image count
                // and 2 bytes per image index.
                int outfitId = stream.readUnsignedShort();
                int headerLength = stream.readUnsignedShort();
                byte[] header = new byte[headerLength];
                readFully(stream, header, 0, headerLength);
                int imageCount = stream.readUnsignedShort();
                byte[] imageIds = new byte[imageCount << 1];
                readFully(stream, imageIds, 0, imageCount << 1);
                // layout: header length, header, image count, image ids
                byte[] outfit = new byte[4 + headerLength + (imageCount << 1)];
                // Outfit ids must be below 68, the size of outfits. Header byte i ends up at
                // outfit[2 + i].
                outfits[outfitId] = outfit;
                outfit[0] = (byte) (headerLength >> 8);
                outfit[1] = (byte) headerLength;
                System.arraycopy(header, 0, outfit, 2, headerLength);
                outfit[2 + headerLength] = (byte) (imageCount >> 8);
                outfit[3 + headerLength] = (byte) imageCount;
                System.arraycopy(imageIds, 0, outfit, 4 + headerLength, imageCount << 1);
            }
            paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];
            for (int index = 0; index < paletteCount; index++) {
                // The count is in colours; each colour takes 3 bytes of RGB.
                int length = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[length];
                readFully(stream, palette, 0, length);
                palettes[index] = palette;
            }
            imageCount = stream.readUnsignedShort();
            imageInfo = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            outfitImages = new Image[imageCount];
            for (int index = 0; index < imageCount; index++) {
                byte[] info = new byte[5];
                readFully(stream, info, 0, 5);
                imageInfo[index] = info;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks every image used by any wanted outfit, frees images no wanted outfit uses, and returns
     * how many wanted images are not yet created.
     */
    public static final int countImagesToLoad() {
        int missing = 0;
        for (int index = 0; index < imageCount; index++) {
            imageNeeded[index] = 0;
        }
        for (int outfit = 0; outfit < 68; outfit++) {
            if (isOutfitNeeded(outfit)) {
                int frames = getOutfitFrameCount(outfit);
                for (int frame = 0; frame < frames; frame++) {
                    int image = getOutfitImageIndex(outfit, frame);
                    imageNeeded[image] = 1;
                }
            }
        }
        for (int index = 0; index < imageCount; index++) {
            if (imageNeeded[index] == 0) {
                outfitImages[index] = null;
            } else if (outfitImages[index] == null) {
                missing++;
            }
        }
        // Rewinding loadIndex and marking the block unread make the next loadImagesStep walk the
        // images resource again from image 0.
        loadIndex = 0;
        blockUnread = true;
        return missing;
    }

    /**
     * Passes over images until one is created or none are left, so each call decodes at most one
     * image. After the last image it closes the stream and writes each wanted outfit's frame count
     * into byte 8, computed from the outfit's first image.
     */
    public static final boolean loadImagesStep() {
        boolean created = false;
        while (loadIndex < imageCount && !created) {
            created = loadNextImage();
        }
        if (loadIndex == imageCount) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
            for (int outfit = 0; outfit < 68; outfit++) {
                int frames;
                if (isOutfitNeeded(outfit) && (frames = getOutfitFrameCount(outfit)) > 0) {
                    Image image = outfitImages[getOutfitImageIndex(outfit, 0)];
                    // drawOutfit reads the frame count from byte 8, and a 0 there sends it to
                    // drawMissingOutfit instead.
                    outfits[outfit][8] = (byte) computeFrameCount(outfits[outfit], image, frames);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the image at loadIndex and always advances loadIndex, even after an error. Images
     * come in groups that share one data block; the block is read when the first needed image of
     * the group is decoded, and later images of the group reuse it.
     */
    private static boolean loadNextImage() {
        boolean created = false;
        try {
            if (resourceStream == null) {
                resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
                // The images resource starts with a 5-byte header.
                resourceStream.skipBytes(5);
            }
            int group = getImageGroup(loadIndex);
            if (loadIndex != 0 && group != getImageGroup(loadIndex - 1)) {
                // Reuse state belongs to the previous group and is dropped on entering a new one.
                blockHeld = false;
                if (blockUnread) {
                    // the previous group's data was never read: skip it
                    blockType = resourceStream.readUnsignedByte();
                    int size;
                    if (blockType == 2) {
                        blockWidth = resourceStream.readUnsignedShort();
                        blockHeight = resourceStream.readUnsignedShort();
                        size = blockWidth * blockHeight;
                    } else {
                        size = resourceStream.readUnsignedShort();
                    }
                    resourceStream.skipBytes(size);
                }
                // The new group's block is unread until one of its images is decoded.
                blockUnread = true;
            }
            // True when an earlier image of this group was created from the block still in memory.
            boolean reuse = hasCachedPixels(group, loadIndex);
            if (imageNeeded[loadIndex] == 1 && outfitImages[loadIndex] == null) {
                blockUnread = false;
                outfitImages[loadIndex] = readImage(reuse);
                created = true;
            }
        } catch (Exception e) {}
        loadIndex++;
        return created;
    }

    /**
     * An outfit is wanted when it exists and either its table 6 group mask shares a bit with
     * loadMask or its id lies in firstOutfit to lastOutfit.
     */
    private static boolean isOutfitNeeded(int outfit) {
        if (hasOutfit(outfit) && ((tableValue(6, outfit, 0) & loadMask) != 0 || firstOutfit <= outfit && outfit <= lastOutfit)) {
            return true;
        }
        return false;
    }

    /**
     * Walks back through earlier images of the same group; true when one of them is loaded and
     * blockHeld says the block is still held. E.g. images 4, 5 and 6 in one group with only 4
     * created: for 6 it checks 5 (null), then 4 (loaded), and returns true.
     */
    private static boolean hasCachedPixels(int group, int index) {
        if (blockHeld && index > 0 && group == getImageGroup(index - 1)) {
            if (outfitImages[index - 1] != null) {
                return true;
            }
            return hasCachedPixels(group, index - 1);
        }
        return false;
    }

    private static int getImageGroup(int index) {
        byte[] info = imageInfo[index];
        return (info[3] & 0xff) << 8 | info[4] & 0xff;
    }

    /**
     * Number of image indexes in the record, stored in the 2 bytes right after the header.
     */
    private static int getOutfitFrameCount(int outfit) {
        byte[] data = outfits[outfit];
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        return (data[headerLength + 2] & 0xff) << 8 | data[headerLength + 3] & 0xff;
    }

    /**
     * frame must be below getOutfitFrameCount for the outfit; each frame's image index is 2 bytes
     * after the count.
     */
    private static int getOutfitImageIndex(int outfit, int frame) {
        byte[] data = outfits[outfit];
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int pos = headerLength + 4 + (frame << 1);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    /**
     * Decodes the next image from the stream, or from the block already held when reuse is true.
     * Type 2 blocks go through decodeIndexedImage; other types are passed to createImageFromBytes
     * as encoded bytes.
     */
    private static Image readImage(boolean reuse) throws Exception {
        if (!reuse) {
            // With reuse, blockType keeps the type of the group's block that was read earlier.
            blockType = resourceStream.readUnsignedByte();
        }
        Image image = null;
        if (blockType == 2) {
            image = decodeIndexedImage(reuse);
        }
        if (image == null) {
            image = readEncodedImage(reuse);
        }
        // One more loaded item for the progress bar.
        loadProgress[1]++;
        return image;
    }

    // Builds a palette PNG in the shared buffer from raw indexed pixels.
    private static final Image decodeIndexedImage(boolean reuse) throws Exception {
        byte[] info = imageInfo[loadIndex];
        int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
        // The transform byte of the image info; bit 0 is a quarter turn, and transformBitmap
        // applies the whole value.
        int paletteShift = imageInfo[loadIndex][2] & 0xff;
        if (!reuse) {
            Main.blockWidth = resourceStream.readUnsignedShort();
            Main.blockHeight = resourceStream.readUnsignedShort();
            // One palette index per byte, row by row.
            Main.blockPixels = new byte[Main.blockWidth * Main.blockHeight];
            blockHeld = true;
            readFully(resourceStream, Main.blockPixels, 0, Main.blockWidth * Main.blockHeight);
        }
        byte[] palette = palettes[paletteIndex];
        byte[] png = Main.buffer;
        byte[] pixels = Main.blockPixels;
        // A quarter turn swaps the width and height of the image.
        int width = (paletteShift & 1) == 0 ? Main.blockWidth : Main.blockHeight;
        int height = (paletteShift & 1) == 0 ? Main.blockHeight : Main.blockWidth;
        // Always true here, so every indexed image gets a tRNS chunk.
        boolean transparent = true;
        // PNG signature, then IHDR: 8-bit depth, colour type 3 (indexed)
        int pos = writeInt(png, writeInt(png, writeInt(png, 0, -1991225785), 218765834), 13);
        // The CRC covers the chunk type and data, which start at chunkStart, just after the 4-byte
        // length.
        int chunkStart = pos;
        pos = writeInt(png, writeInt(png, writeInt(png, writeInt(png, pos, 1229472850), width), height), 134414336);
        png[pos++] = 0;
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        // PLTE
        pos = writeInt(png, pos, palette.length);
        chunkStart = pos;
        pos = writeInt(png, pos, 1347179589);
        for (int index = 0; index < palette.length; index++) {
            png[pos++] = palette[index];
        }
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        if (transparent) {
            // tRNS: palette entry 0 is fully transparent
            pos = writeInt(png, pos, 1);
            chunkStart = pos;
            pos = writeInt(png, pos, 1951551059);
            png[pos++] = 0;
            pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        }
        // IDAT holding one stored (uncompressed) zlib block
        byte[] rows = transformBitmap(pixels, Main.blockWidth, Main.blockHeight, paletteShift);
        // Each row gets a leading filter byte of 0 before its pixels, so the stored data is width
        // * height plus height bytes.
        int dataLength = rows.length + height;
        // The chunk length adds 2 zlib header bytes, 5 stored-block header bytes and the 4-byte
        // Adler-32 to the data.
        pos = writeInt(png, pos, 11 + dataLength);
        chunkStart = pos;
        pos = writeInt(png, pos, 1229209940);
        // Two zlib header bytes, a header byte marking the last stored block, then LEN and its
        // complement NLEN, low byte first; the whole PNG is built inside the 3929-byte buffer, so
        // image data and chunks must fit there.
        png[pos++] = 120;
        png[pos++] = -38;
        png[pos++] = 1;
        png[pos++] = (byte) dataLength;
        png[pos++] = (byte) (dataLength >>> 8);
        png[pos++] = (byte) (dataLength ^ 0xff);
        png[pos++] = (byte) (dataLength >>> 8 ^ 0xff);
        int dataStart = pos;
        for (int row = 0; row < height; row++) {
            png[pos++] = 0;
            System.arraycopy(rows, row * width, png, pos, width);
            pos += width;
        }
        // Adler-32 of the stored data
        int remaining = pos - dataStart;
        int cursor = dataStart;
        int sum1 = 1;
        int sum2 = 0;
        while (remaining > 0) {
            // The sums are reduced every 5552 bytes, the longest run for which sum2 cannot
            // overflow 32 bits before the modulo.
            int block = remaining < 5552 ? remaining : 5552;
            remaining -= block;
            while (block-- > 0) {
                sum1 += png[cursor++] & 0xff;
                sum2 += sum1;
            }
            sum1 %= 65521;
            sum2 %= 65521;
        }
        pos = writeInt(png, pos, sum2 << 16 | sum1);
        // IEND
        pos = writeInt(png, writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart)), 0);
        chunkStart = pos;
        pos = writeInt(png, pos, 1229278788);
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        return createImageFromBytes(Main.buffer, pos);
    }

    /**
     * Reads a 2-byte length and that many encoded bytes into buffer and keeps them there for later
     * images of the group; blockPixels is dropped because this group has no indexed block. With
     * reuse the bytes still in buffer are decoded again, so buffer must not change between images
     * of one group.
     */
    private static final Image readEncodedImage(boolean reuse) throws Exception {
        if (!reuse) {
            rawImageSize = resourceStream.readUnsignedShort();
            readFully(resourceStream, buffer, 0, rawImageSize);
            blockHeld = true;
            blockPixels = null;
        }
        return createImageFromBytes(buffer, rawImageSize);
    }

    /**
     * Header bytes used: anchor, speed, x and y offset, frame width and height, frame count. A
     * frame width of 0 means every frame is its own image; otherwise frames are width by height
     * cells of the outfit's first image, numbered row by row.
     */
    private static final void drawOutfit(Graphics g, int outfit, byte[] data, int x, int y, int time) {
        int drawX = x + data[4];
        int drawY = y + data[5];
        int frameWidth = data[6] & 0xff;
        int frameHeight = data[7] & 0xff;
        byte anchor = data[2];
        int frameCount;
        if ((frameCount = data[8] & 0xff) == 0) {
            drawMissingOutfit(g, outfit, drawX, drawY, time);
            return;
        }
        byte speed = data[3];
        // The speed's top bit multiplies the low 7 bits by 10, e.g. 0x85 gives a delay of 50 and
        // 0x05 a delay of 5; with a delay of 50, time 120 and 4 frames, frame 2 shows. A delay of
        // 0 always shows frame 0.
        int delay = (speed & 0x80) != 0 ? (speed & 0x7f) * 10 : speed & 0x7f;
        int frame = delay > 0 ? time / delay % frameCount : 0;
        int transform = 0;
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        // A header longer than 7 bytes holds a 4-byte entry per animation frame from byte 9 on,
        // which replaces the frame number with an image or cell index and adds a transform and x
        // and y offsets.
        if (headerLength != 7) {
            // per-frame entries: image, transform, x offset, y offset
            int pos = 9 + (frame << 2);
            // Bits 0-1 give quarter turns and bits 2-3 flips; the masks below read only those
            // bits.
            transform = data[1 + pos] & ~0xf0;
            drawX += data[2 + pos];
            drawY += data[3 + pos];
            frame = data[pos];
        }
        if (frameWidth == 0) {
            Image image = getOutfitImage(outfit, frame);
            int manipulation;
            // Degrees of rotation go in the low part and the flip bits move up to 8192 and 16384,
            // the DirectGraphics manipulation values; 0 means a plain drawImage is enough.
            if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
                g.drawImage(image, drawX, drawY, anchor);
                return;
            }
            drawImageDirect(g, image, drawX, drawY, anchor, manipulation);
            return;
        }
        // Cells are drawn from their top-left corner, so the anchor is applied here by hand.
        if ((anchor & 8) > 0) {
            drawX -= frameWidth;
        } else if ((anchor & 1) > 0) {
            drawX -= frameWidth >> 1;
        }
        if ((anchor & 0x20) > 0) {
            drawY -= frameHeight;
        } else if ((anchor & 2) > 0) {
            drawY -= frameHeight >> 1;
        }
        // A quarter turn swaps the cell's width and height on screen.
        if ((transform & 1) == 1) {
            int swap = frameWidth;
            frameWidth = frameHeight;
            frameHeight = swap;
        }
        Image image;
        // Cell frames always come from the outfit's first image.
        if ((image = getOutfitImage(outfit, 0)) == null) {
            drawMissingOutfit(g, outfit, drawX, drawY, time);
            return;
        }
        drawFrameTransformed(g, drawX, drawY, frameWidth, frameHeight, image, frame, transform);
    }

    /**
     * With per-frame entries the count is the number of 4-byte entries after the 7 fixed bytes,
     * e.g. header length 19 gives 3. Otherwise it is the image count, or the number of whole cells
     * in the first image, e.g. 36x24 with 12x12 cells gives 6.
     */
    private static final int computeFrameCount(byte[] data, Image image, int imageCount) {
        int headerLength;
        if ((headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff) != 7) {
            return headerLength - 7 >> 2;
        }
        int frameWidth = data[6] & 0xff;
        int frameHeight = data[7] & 0xff;
        if (frameWidth == 0) {
            return imageCount;
        }
        return image.getWidth() / frameWidth * (image.getHeight() / frameHeight);
    }

    /**
     * Parses the fnt resource from buffer: byte 3 is the number of bitmap blobs, each with a
     * 2-byte length, and a count of style records follows them. Only styles whose byte 0 is 0 get
     * a platform Font.
     */
    public static final void loadFonts() {
        loadResource("/fnt");
        int pos = 4;
        byte bitmapCount = Main.buffer[3];
        fontBitmaps = new byte[bitmapCount][];
        for (int index = 0; index < bitmapCount; index++) {
            int length = (Main.buffer[pos++] & 0xff) << 8 | Main.buffer[pos++] & 0xff;
            fontBitmaps[index] = new byte[length];
            System.arraycopy(Main.buffer, pos, fontBitmaps[index], 0, length);
            pos += length;
        }
        byte styleCount = Main.buffer[pos++];
        for (int index = 0; index < styleCount; index++) {
            int length = (Main.buffer[pos++] & 0xff) << 8 | Main.buffer[pos++] & 0xff;
            fontStyles[index] = new byte[length];
            System.arraycopy(Main.buffer, pos, fontStyles[index], 0, length);
            pos += length;
        }
        // All three style entries must be present; if styleCount is below 3, fontStyles has null
        // entries here.
        for (int index = 0; index < 3; index++) {
            if (fontStyles[index][0] == 0) {
                byte style = fontStyles[index][1];
                // The style byte keeps face, style and size in the bit positions Font.getFont
                // expects, so masking is enough.
                fonts[index] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    /**
     * Face 0, style 0 and size 0 are the system face, plain and medium size.
     */
    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawStringAt(int font, String text, int x, int y, int anchor) {
        return drawString(font, graphics, text, x, y, anchor);
    }

    /**
     * text is a String or a char[]; returns the width drawn, or 0 for a style that is not a
     * platform font.
     */
    public static final int drawChars(int font, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
        if (fontStyles[font][0] == 0) {
            return drawSystemText(font, g, text, offset, length, x, y, anchor);
        }
        return 0;
    }

    public static final int drawString(int font, Graphics g, String text, int x, int y, int anchor) {
        return drawChars(font, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int getCharWidth(int font, char c) {
        if (fontStyles[font][0] == 0) {
            return fonts[font].charWidth(c);
        }
        return 0;
    }

    /**
     * Returns 0 either way, so measureText adds no gap between characters.
     */
    public static final int getFontLeading(int font) {
        if (fontStyles[font][0] == 0) {
            return 0;
        }
        return 0;
    }

    public static final int textWidth(int font, Object text) {
        if (text instanceof String) {
            return rangeWidth(font, text, 0, ((String) text).length());
        }
        return rangeWidth(font, text, 0, ((char[]) text).length);
    }

    /**
     * Adds the style's extra spacing between characters but not after the last, e.g. 5 characters
     * of 4 pixels with spacing 1 measure 20 + 4 = 24.
     */
    public static final int rangeWidth(int font, Object text, int offset, int length) {
        if (fontStyles[font][0] == 0) {
            if (length == 0) {
                return 0;
            }
            byte spacing = fontStyles[font][5];
            return (text instanceof String ? fonts[font].substringWidth((String) text, offset, length)
                    : fonts[font].charsWidth((char[]) text, offset, length)) + spacing * (length - 1);
        }
        return 0;
    }

    public static final int getBaseline(int font) {
        if (fontStyles[font][0] == 0) {
            return fonts[font].getBaselinePosition() + fontStyles[font][6];
        }
        return 0;
    }

    public static final int getFontHeight(int font) {
        if (fontStyles[font][0] == 0) {
            return fonts[font].getHeight();
        }
        return 0;
    }

    /**
     * Sets colour and font from the style, then draws with the style's baseline offset added to y.
     * With extra spacing it draws one character at a time to insert the gap, and the returned
     * width leaves out the gap after the last character, as rangeWidth does.
     */
    private static final int drawSystemText(int font, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] style = fontStyles[font];
        g.setColor((style[2] & 0xff) << 16 | (style[3] & 0xff) << 8 | style[4] & 0xff);
        Font systemFont = fonts[font];
        g.setFont(systemFont);
        if ((anchor & 2) != 0) {
            // text cannot be vertically centred: anchor at the top and move up
            anchor = (anchor ^ 2) | 0x10;
            y -= getFontHeight(font) >> 1;
        }
        int baseY = y + style[6];
        boolean isString = text instanceof String;
        byte spacing;
        if ((spacing = style[5]) != 0) {
            int startX = x;
            for (; length > 0; length--) {
                char c = isString ? ((String) text).charAt(offset) : ((char[]) text)[offset];
                g.drawChar(c, x, baseY, anchor);
                x += systemFont.charWidth(c) + spacing;
                offset++;
            }
            return x - startX - spacing;
        }
        if (isString) {
            String string = (String) text;
            g.drawSubstring(string, offset, length, x, baseY, anchor);
            return systemFont.substringWidth(string, offset, length);
        }
        char[] chars = (char[]) text;
        g.drawChars(chars, offset, length, x, baseY, anchor);
        return systemFont.charsWidth(chars, offset, length);
    }

    /**
     * When several are held, up wins over down, down over left and left over right; returns a
     * direction bit, or 0 when none is held.
     */
    public static final int readScrollKey() {
        if (isActionDown(Canvas.UP)) {
            return 1;
        }
        if (isActionDown(Canvas.DOWN)) {
            return 4;
        }
        if (isActionDown(Canvas.LEFT)) {
            return 8;
        }
        if (isActionDown(Canvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    /**
     * Codes outside -63 to 63 are never recorded by onKeyPressed.
     */
    public static final boolean isKeyPressed(int keyCode) {
        if (keyCode >= 0) {
            if ((keysHeld & 1L << keyCode) > 0L) {
                return true;
            }
            return false;
        }
        if ((negativeKeysHeld & 1L << -keyCode) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isActionDown(int action) {
        // actionsHeld holds one bit per held game action.
        if ((actionsHeld & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearAction(int action) {
        actionsHeld &= ~(1L << action);
    }

    /**
     * Clears held game actions only; raw key bits are cleared by clearPressedKeys.
     */
    public static final void clearAllKeysHeld() {
        actionsHeld = 0L;
    }

    public static final void clearPressedKeys() {
        keysHeld = 0L;
        negativeKeysHeld = 0L;
    }

    public static final int getLastKeyTime() {
        return lastKeyTime;
    }

    public static final void resetLastKeyTime() {
        lastKeyTime = 0;
    }

    /**
     * Records the raw key and its game action as held, then routes the press: while paused it only
     * watches for -6, which resumes; soft keys run their slots; other keys feed the typed code and
     * then go to the pager, the list, the FIRE or -8 slot, the command numbered by the negated
     * action, and finally command 32.
     */
    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            // pressTick is updated even for key code 0, which is otherwise ignored.
            pressTick = tickCount;
            if (keyCode == 0) {
                return;
            }
            lastKeyTime = getTime();
            if (keyCode >= 0 && keyCode <= 63) {
                keysHeld |= 1L << keyCode;
                // A new press cancels a release of the same key still waiting from this tick.
                Main.keysReleased &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                negativeKeysHeld |= 1L << -keyCode;
                negativeKeysReleased &= ~(1L << -keyCode);
            }
            boolean handled;
            // While paused every key stops here, so no game action bit is set and no command runs
            // except the resume.
            if (phase == 2) {
                if (keyCode == -6) {
                    resume();
                }
                handled = true;
            } else if (keyCode == -6) {
                // Left soft key: slot 0, or slot 5 when 0 is empty; right soft key: slot 1, or
                // slot 3.
                if (!runCommand(0)) {
                    runCommand(5);
                }
                handled = true;
            } else if (keyCode == -7) {
                if (!runCommand(1)) {
                    runCommand(3);
                }
                handled = true;
            } else if (keyCode != 0) {
                handled = false;
            } else {
                runCommand(3);
                handled = true;
            }
            if (handled) {
                return;
            }
            int action;
            // Game actions come from the canvas mapping; getGameAction gives soft keys 0 and key
            // code 0 FIRE.
            if ((action = getGameAction(keyCode)) != 0) {
                actionsHeld |= 1L << action;
                actionsReleased &= ~(1L << action);
            }
            // '*' starts a code, digits append to it, '#' runs it
            if (keyCode == Canvas.KEY_STAR) {
                cheatCode = 0;
            } else if (keyCode == Canvas.KEY_POUND) {
                handleCheatCode(cheatCode);
                cheatCode = -1;
            } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                cheatCode <<= 4;
                cheatCode = cheatCode | keyCode - Canvas.KEY_NUM0;
            }
            if (handleScreenKey()) {
                return;
            }
            if (updateSelection()) {
                return;
            }
            if (action != 0) {
                // FIRE uses slot 5 and action -8 slot 4; otherwise executeCommand(-action) is
                // tried, so table 4 can bind commands to negated game action numbers.
                if (action == Canvas.FIRE && useSlot(5) || action == -8 && useSlot(4) || executeCommand(-action)) {
                    return;
                }
            }
            // Command 32 is the catch-all for a key nothing above consumed.
            executeCommand(32);
            return;
        }
    }
    /**
     * A text pager scrolls with UP and DOWN itself, once per frame, so those keys are left to it
     * while one is shown.
     */
    public static final boolean handleScreenKey() {
        return activePager != null && (isActionDown(Canvas.UP) || isActionDown(Canvas.DOWN));
    }

    /**
     * Releases are split the same way as presses, raw key bits by sign and game action bits, and
     * each is cleared now or left for renderFrame.
     */
    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            // A release in the same tick as its press leaves the held bit set, so the press is
            // seen for at least one tick. The release is then noted in keysReleased,
            // negativeKeysReleased or actionsReleased instead.
            if (tickCount > pressTick) {
                if (keyCode >= 0 && keyCode <= 63) {
                    keysHeld &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    negativeKeysHeld &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                keysReleased |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                negativeKeysReleased |= 1L << -keyCode;
            }
            int action;
            if ((action = getGameAction(keyCode)) != 0) {
                if (tickCount > pressTick) {
                    actionsHeld &= ~(1L << action);
                } else {
                    actionsReleased |= 1L << action;
                }
            }
            return;
        }
    }

    /**
     * Moves index by delta within 0 to size - 1, wrapping to the other end with wrap and stopping
     * at the ends without it; e.g. index 0, size 3, delta -1 gives 2 with wrap and 0 without. A
     * non-zero delta clears held actions, so a held key moves the selection only once.
     */
    public static final int moveSelection(int index, int size, boolean wrap, int delta) {
        if (delta != 0) {
            index += delta;
            size--;
            if (index < 0) {
                index = wrap ? size : 0;
            }
            if (index > size) {
                index = wrap ? 0 : size;
            }
            clearAllKeysHeld();
        }
        return index;
    }
    /**
     * Built on first use by arcTan.
     */
    private static int[] tanTable;

    /**
     * Key code 0 counts as FIRE and the soft keys -6 and -7 as no action; all other codes go to
     * the canvas mapping.
     */
    public static final int getGameAction(int keyCode) {
        if (keyCode == 0) return Canvas.FIRE;
        if (keyCode == -6) return 0;
        if (keyCode == -7) return 0;
        return canvas.getGameAction(keyCode);
    }

    /**
     * Reads record 1 of the named store into buffer and restores progress from it; a missing or
     * empty store, or any error, resets progress instead.
     */
    public static final void loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null) {
                resetState();
                return;
            }
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                resetState();
                return;
            }
            // The record is copied to the start of buffer, where readState reads its two bytes.
            rs.getRecord(1, buffer, 0);
            readState(0);
            rs.closeRecordStore();
        } catch (Exception e) {
            resetState();
            // The store is closed on failure too.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Writes the state into buffer, then adds it as record 1 on the first save and overwrites
     * record 1 on later saves. Errors are ignored.
     */
    public static final void saveRecord(String name) {
        RecordStore rs = null;
        try {
            int len = writeState(0);
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, len);
            } else {
                rs.setRecord(1, buffer, 0, len);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // The store is closed on failure too.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }
    /**
     * True when the savegame store exists and holds at least one record; opening a missing store
     * throws, which gives false.
     */
    public static final boolean hasSavedGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("savegame", false);
            boolean saved = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * tables[table] holds tableWidths[table] entries per row, so (row, column) sits at row * stride + column.
     */
    public static final int tableValue(int table, int row, int column) {
        return tables[table][row * tableWidths[table] + column];
    }

    // Fixed-point arithmetic with 12 fractional bits
    public static final int mulFixed(int a, int b) {
        // The product is taken in long so that values around 1.0 (4096) cannot overflow; e.g. 6144
        // * 8192 >> 12 = 12288, that is 1.5 * 2 = 3.
        return (int) (((long) a * (long) b) >> 12);
    }

    /**
     * a / b with 12 fractional bits, e.g. fixedRatio(1, 2) = 2048, one half; b must not be 0.
     */
    public static final int fixedRatio(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * Takes a ratio in 12-bit fixed point from 0 to 4096 and returns whole degrees 0-45, the index
     * of the table entry the search settles on. The table holds tangents of 0-45 degrees with 16
     * fractional bits, so the ratio is shifted left by 4 to match; e.g. a ratio of 4096 returns
     * 45.
     */
    public static final int arcTan(int ratio) {
        if (tanTable == null) {
            tanTable = new int[]{
                    0, 1144, 2289, 3435, 4583, 5734, 6888, 8047,
                    9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560,
                    18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818,
                    29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378,
                    40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070,
                    54991, 56970, 59009, 61113, 63287, 65536
            };
        }
        int target = ratio << 4;
        int lo = 0;
        int hi = tanTable.length - 1;
        int idx = (lo + hi) >> 1;
        int diff;
        // Binary search until an entry lies within 572 of the target
        while ((diff = abs(tanTable[idx] - target)) >= 572) {
            if (tanTable[idx] > target) {
                hi = idx - 1;
            } else {
                lo = idx + 1;
            }
            idx = (lo + hi) >> 1;
            // The search also ends when lo meets hi, and then returns the index reached even if
            // that entry is not within 572 of the target.
            if (lo >= hi) break;
        }
        return idx;
    }

    /**
     * Compares squared distance with the squared radius in long, so no square root is needed and
     * 16.16 coordinates do not overflow.
     */
    public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        return (long) (x1 - x2) * (long) (x1 - x2) + (long) (y1 - y2) * (long) (y1 - y2) <= (long) radius * (long) radius;
    }

    public static final Image loadImageNamed(String name) {
        int len = loadResource(name);
        return createImageFromBytes(buffer, len);
    }

    /**
     * Decodes the first offset bytes of data, starting at index 0.
     */
    public static final Image createImageFromBytes(byte[] data, int offset) {
        return DirectUtils.createImage(data, 0, offset);
    }

    /**
     * transform is the combined rotation and flip value built by drawOutfit and
     * drawFrameTransformed.
     */
    public static final void drawImageDirect(Graphics g, Image img, int x, int y, int anchor, int transform) {
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transform);
    }

    /**
     * Draws one cell of a sheet of frameW by frameH cells: it clips to the cell's rectangle on
     * screen and draws the whole image shifted so that cell lands at (x, y), working out where the
     * cell ends up after a rotation or flip. The caller's clip is restored at the end.
     */
    public static final void drawFrameTransformed(Graphics g, int x, int y, int frameW, int frameH, Image img, int frameIdx, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Cells are numbered row by row, e.g. a 36-pixel-wide sheet with 12x12 cells puts frame 4
        // at column 1, row 1, so srcX and srcY are both 12.
        int framesPerRow = imgW / frameW;
        int srcX = (frameIdx % framesPerRow) * frameW;
        int srcY = (frameIdx / framesPerRow) * frameH;
        int left = max(x, clipX);
        int top = max(y, clipY);
        // The clip is the overlap of the cell and the caller's clip, so drawing never spills
        // outside either.
        setClipRect(g, left, top,
                min(x + frameW, clipX + clipW) - left,
                min(y + frameH, clipY + clipH) - top);

        boolean swapped = false;
        int offX, offY;
        // Position of the cell inside the image after a turn of 90 (case 1), 180 or 270 degrees;
        // for quarter turns the turned image is imgH wide and imgW high.
        switch (transform & 3) {
            case 1:
                swapped = true;
                offX = srcY;
                offY = imgW - srcX - frameW;
                break;
            case 2:
                offX = imgW - srcX - frameW;
                offY = imgH - srcY - frameH;
                break;
            case 3:
                swapped = true;
                offX = imgH - srcY - frameH;
                offY = srcX;
                break;
            default:
                offX = srcX;
                offY = srcY;
                break;
        }

        int adjX = offX, adjY = offY;
        // A flip mirrors the cell's position within the turned image's width or height; the image
        // origin then goes to x or y minus that position.
        switch (transform & 12) {
            case 4:
                adjX = swapped ? x - (imgH - (offX + frameH)) : x - (imgW - (offX + frameW));
                adjY = y - offY;
                break;
            case 8:
                adjX = x - offX;
                adjY = swapped ? y - (imgW - (offY + frameW)) : y - (imgH - (offY + frameH));
                break;
            case 12:
                adjX = swapped ? x - (imgH - (offX + frameH)) : x - (imgW - (offX + frameW));
                adjY = swapped ? y - (imgW - (offY + frameW)) : y - (imgH - (offY + frameH));
                break;
            default:
                adjX = x - offX;
                adjY = y - offY;
                break;
        }

        int combined = (transform & 3) * 90 | (transform & 12) << 11;
        if (combined == 0) {
            // 20 is TOP | LEFT.
            g.drawImage(img, adjX, adjY, 20);
        } else {
            drawImageDirect(g, img, adjX, adjY, 20, combined);
        }
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Runs every frameDelay ms, first after one delay; a second call without stopTimer replaces
     * tickTask while the earlier task keeps running.
     */
    public final void startTimer() {
        tickTask = new GameTickTask();
        timer.schedule(tickTask, frameDelay, frameDelay);
    }

    /**
     * Does nothing when no task is scheduled.
     */
    public final void stopTimer() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * While phase is 2 only drawing happens; logic, input and mask clearing are skipped.
     */
    public static void renderFrame(Graphics g, int w, int h) {
        boolean loading = phase == 2;
        if (!loading) {
            // The app clock is brought up to date before anything this frame reads getTime.
            clock.updateElapsed();
            // paintTime is the time of the previous paint, so the timeout command runs on the
            // first frame after a paint that reached the deadline.
            if (paintTime >= screenDeadline) {
                executeCommand(31);
            }

            // Column 6 of table 0 is the current screen's per-frame action.
            runAction(tableValue(0, mode, 6));

            // The first-draw action and the worker start wait until the screen has been painted
            // once.
            if (drawn) {
                if (!leaveActionDone) {
                    leaveActionDone = true;
                    runAction(tableValue(0, mode, 0));
                }
                if (!initDone) {
                    initDone = true;
                    // Column 1 chooses a worker: 1, 2 and 3 start workers 0, 1 and 2.
                    switch (tableValue(0, mode, 1)) {
                        case 1:
                            startWorker(0);
                            break;
                        case 2:
                            startWorker(1);
                            break;
                        case 3:
                            startWorker(2);
                            break;
                    }
                }
            }

            // The pager reacts to held keys once per frame, and the soft key is then kept in step
            // with its 'more' command.
            if (activePager != null) {
                activePager.handleKey();
                updateMenuSelection();
            }

            // Releases parked because they came in the same tick as their press take effect now,
            // after this frame has seen the press.
            actionsHeld &= ~actionsReleased;
            actionsReleased = 0L;
            keysHeld &= ~keysReleased;
            keysReleased = 0L;
            negativeKeysHeld &= ~negativeKeysReleased;
            negativeKeysReleased = 0L;
        }

        // Painting starts from a clip covering the whole area the caller gives.
        setClipRect(g, 0, 0, w, h);
        paintScreen(g);
        // A command queued during the update or the paint runs only once this frame has been
        // drawn.
        runPendingCommand();
    }

    /**
     * Language code that names the string resource.
     */
    public static String getLanguage() {
        return "en";
    }

    /**
     * Index of the comma-separated field drawPauseMenu shows; 0 picks the first field.
     */
    public static int getDefaultMode() {
        return 0;
    }

    /**
     * A single saved clip shared by saveClip and restoreClip, so those calls cannot be nested.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    public static final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Narrows the current clip to its overlap with the rectangle; it can never widen it.
     */
    public static final void intersectClip(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Only text screens (table 0 column 4 equal to 1) have a pager, taken from the slot in column
     * 8; other screens give null.
     */
    public static final TextPager getScreenPager() {
        return tableValue(0, mode, 4) == 1 ? pagers[tableValue(0, mode, 8)] : null;
    }

    /**
     * Configures the pager with its packed bounds, body and heading fonts and its 'more' command,
     * then installs it in the slot.
     */
    public static final void setPager(TextPager pager, int slot, long bounds, int bodyFont, int headingFont, int moreCommand) {
        pager.setBounds(bounds, bodyFont, headingFont, moreCommand);
        pagers[slot] = pager;
    }

    // Returns how many characters starting at startIdx fit on one line of maxWidth pixels
    public static final int measureText(int font, int maxWidth, String text, int startIdx) {
        int textLen = text.length();
        if (textLen < 1 || startIdx >= textLen) return 0;

        int i = startIdx;
        int totalWidth = 0;
        char ch = 0;
        boolean newLine = false;
        int lineHeight = 0;
        int lastSpaceIdx = -1;

        // Walks characters until a '|' forces a break, the width reaches maxWidth or the text
        // ends; lineHeight is the gap from getFontLeading, added before each following character.
        while (!newLine && totalWidth < maxWidth && i < textLen) {
            totalWidth += lineHeight;
            ch = text.charAt(i);
            lineHeight = getFontLeading(font);

            // A '{...}' markup tag adds no width of its own, but a 't' inside moves the width up
            // to the next multiple of 12, e.g. 30 becomes 36; the character after '}' is measured
            // here and handled by the branches below.
            if (ch == '{') {
                i++;
                while (ch != '}' && i < textLen) {
                    ch = text.charAt(i);
                    if (ch == 't') {
                        totalWidth = (totalWidth / 12 + 1) * 12;
                    }
                    i++;
                }
                if (i < textLen) {
                    totalWidth += lineHeight;
                    ch = text.charAt(i);
                    lineHeight = getFontLeading(font);
                    totalWidth += getCharWidth(font, ch);
                }
            } else {
                totalWidth += getCharWidth(font, ch);
            }

            // A blank is a possible break unless the next character is ':', '?' or '!', or it sits
            // between two digits or at the start before a digit, so "12 000" and "Go !" stay
            // together.
            if (ch == ' ' || ch == '\t') {
                if (i < textLen - 1) {
                    char next = text.charAt(i + 1);
                    if (next >= '0' && next <= '9') {
                        if (i > 0) {
                            char prev = text.charAt(i - 1);
                            if (prev < '0' || prev > '9') {
                                lastSpaceIdx = i;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        lastSpaceIdx = i;
                    }
                } else {
                    lastSpaceIdx = i;
                }
                i++;
            } else if (ch == '-' && totalWidth < maxWidth) {
                lastSpaceIdx = i;
                i++;
            } else if (ch == '_' && totalWidth < maxWidth) {
                lastSpaceIdx = i;
                rememberWord(text);
                i++;
                totalWidth -= getCharWidth(font, ch);
                totalWidth -= lineHeight;
            } else if (ch == '|') {
                newLine = true;
                i++;
            } else if (0 < totalWidth && totalWidth < maxWidth) {
                i++;
            }
        }

        // When the line ended on width, blanks at the cut are swallowed into this line; otherwise
        // the cut moves back to just after the last break point, and a word with no break point is
        // cut where it overflowed.
        if (!newLine && i < textLen) {
            ch = text.charAt(i);
            if (ch == ' ' || ch == '\t') {
                do {
                    ch = text.charAt(i);
                    i++;
                } while ((ch == ' ' || ch == '\t') && i < textLen);
                return i - startIdx;
            }
            if (lastSpaceIdx > -1) {
                i = lastSpaceIdx + 1;
            }
        }

        return i - startIdx;
    }

    /**
     * Draws lineCount lines from line firstLine, each taking its character count from lineLengths;
     * textOffset must be the character offset where line firstLine begins. y moves down by each
     * line's font height.
     */
    public static final void drawTextLines(Graphics g, int x, int y, String text, int textOffset,
                                        short[] lineLengths, int firstLine, int lineCount,
                                        int headingFont, int bodyFont, int anchor) {
        int offset = textOffset;
        int font = -1;

        for (int i = 0; i < lineCount; i++) {
            int width = lineLengths[firstLine + i];
            font = lineFont(font, text, offset, headingFont, bodyFont);
            // The current frame's width is the area used for centred and right-aligned lines.
            int areaWidth = (int) (packFrame() >> 16) & 0xFFFF;
            boolean highlight = isRememberedWord(text, offset, width);
            drawTextBlock(g, font, text, offset, width, x, y, anchor, highlight, areaWidth);
            y += getFontHeight(font);
            offset += width;
        }
    }

    /**
     * Gives the heading font to a paragraph marked with '{h}' and the body font otherwise. With no
     * current font it scans back from pos to the previous '|' for a '{h}'; with a current font it
     * can change only at a paragraph start (pos 0 or right after '|').
     */
    public static final int lineFont(int currentFont, String text, int pos, int headingFont, int bodyFont) {
        if (currentFont < 0) {
            if (text.length() - pos > 2) {
                char next = text.charAt(pos + 1);
                char afterNext = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{' && next == 'h' && afterNext == '}') {
                        return headingFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = c;
                }
            }
            return bodyFont;
        }
        if (pos <= 0 || text.charAt(pos - 1) == '|') {
            if (text.length() - pos > 2 && text.charAt(pos) == '{' &&
                text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
                return headingFont;
            }
            return bodyFont;
        }
        return currentFont;
    }

    /**
     * Keeps at most 20 texts; once full, new texts are not added.
     */
    private static final void rememberWord(String word) {
        if (rememberedWords == null) {
            rememberedWords = new String[20];
        }
        for (int i = 0; i < 20; i++) {
            if (rememberedWords[i] == null) {
                rememberedWords[i] = word;
                return;
            }
            if (rememberedWords[i].equals(word)) {
                return;
            }
        }
    }

    /**
     * True when this whole text was remembered and a '_' lies inside this line's range.
     */
    private static final boolean isRememberedWord(String word, int offset, int length) {
        if (rememberedWords == null) return false;
        for (int i = 0; i < 20; i++) {
            if (rememberedWords[i] == null) return false;
            if (rememberedWords[i].equals(word)) {
                int idx = word.indexOf(95, offset);
                return idx >= 0 && idx < offset + length;
            }
        }
        return false;
    }

    /**
     * Draws one measured line: trailing blanks and '|' are dropped, markup tags are skipped while
     * the text between them is drawn, a 't' tag moves x to the next multiple of 12, and text after
     * '{r}' is drawn right-aligned against areaWidth.
     */
    private static final void drawTextBlock(Graphics g, int font, String text, int offset, int length, int x, int y,
            int anchor, boolean highlight, int areaWidth) {
        char ch;
        // Drop trailing blanks and line separators
        for (; length > 0 && ((ch = text.charAt(offset + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        if (highlight) {
            // Soft hyphens are removed, except a trailing one which is shown as '-'
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = text.charAt(offset + i);
                if (c == '_') {
                    if (i == length - 1) {
                        sb.append('-');
                    }
                } else {
                    sb.append(c);
                }
            }
            text = sb.toString();
            offset = 0;
            length = text.length();
        }
        int end = offset + length;
        // end stops just after '{r}', so the tag is skipped as markup here and the rest of the
        // line goes to the recursive call.
        int rightIdx = text.indexOf("{r}", offset);
        if (rightIdx >= offset && rightIdx < end) {
            end = rightIdx + "{r}".length();
        }
        if ((anchor & 1) != 0) {
            x += areaWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }
        int pos;
        int open;
        // Each pass draws the plain run before '{' (character 123) and moves pos onto the matching
        // '}' (125); the loop's pos++ then steps past it.
        for (pos = offset; (open = text.indexOf(123, pos)) >= 0 && open < end; pos++) {
            x += drawChars(font, g, text, pos, open - pos, x, y, anchor);
            if ((pos = text.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            // Only a tag whose last character before '}' is 't' moves x.
            if (text.charAt(pos - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }
        }
        drawChars(font, g, text, pos, end - pos, x, y, anchor);
        // Text after "{r}" is drawn right-aligned
        if (end < offset + length) {
            drawTextBlock(g, font, text, end, length + offset - end, 0, y, 24, highlight, areaWidth);
        }
    }

    /**
     * Big-endian, as PNG requires; returns the offset after the 4 bytes so calls chain.
     */
    public static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value >>> 24);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset++] = (byte) (value >>> 8);
        buf[offset++] = (byte) value;
        return offset;
    }

    /**
     * Transform 0 returns src itself, not a copy. Otherwise rotation comes first, then the
     * vertical flip (bit 8), then the horizontal flip (bit 4). Transforms 1 and 3 turn a
     * quarter, so the result is h wide and w high.
     */
    public static byte[] transformBitmap(byte[] src, int w, int h, int transform) {
        if (transform == 0) return src;

        byte[] dst = new byte[w * h];

        switch (transform & 3) {
            // Each case moves the pixel at (x, y) of the w by h source to its turned place; e.g.
            // in case 1 the top-right pixel (w - 1, 0) goes to index 0.
            case 1:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[(w - x - 1) * h + y] = src[y * w + x];
                break;
            case 2:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[(h - y - 1) * w + (w - x - 1)] = src[y * w + x];
                break;
            case 3:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[x * h + (h - y - 1)] = src[y * w + x];
                break;
            default:
                System.arraycopy(src, 0, dst, 0, w * h);
                break;
        }
        // A quarter turn leaves a bitmap h wide and w high, and the flips work on that.
        if ((transform & 1) != 0) {
            int t = w;
            w = h;
            h = t;
        }

        if ((transform & 8) != 0) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h >> 1; y++) {
                    int a = y * w + x;
                    int b = (h - y - 1) * w + x;
                    byte tmp = dst[a];
                    dst[a] = dst[b];
                    dst[b] = tmp;
                }
            }
        }

        if ((transform & 4) != 0) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w >> 1; x++) {
                    int left = y * w + x;
                    int right = y * w + w - x - 1;
                    byte tmp = dst[left];
                    dst[left] = dst[right];
                    dst[right] = tmp;
                }
            }
        }

        return dst;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320; the table is built in crcTable on first
     * use. Zero length returns 0, and "123456789" gives 0xCBF43926.
     */
    public static long crc32(byte[] data, int offset, int length) {
        int crc = -1;

        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 7; k >= 0; k--) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc & 0xFFFFFFFFL;
    }

    /**
     * Text for a text screen whose table 0 column 9 is 0; screens not listed give null.
     */
    public final String getModeString() {
        switch (mode) {
            case 31:
                return getOkLabel();
            case 9:
                return getHelpText();
            case 12:
                return getInGameHelpText();
            case 34:
                return getCurrentLabel();
            case 16:
                return getCreditsText();
            case 14:
                return getVersionString();
            case 43:
                return getCurrentMessage();
            default:
                return null;
        }
    }

    /**
     * The value a list screen edits: the help page on screens 7 and 10, the level list selection
     * on 40, and the menu selection on every other screen.
     */
    public static final int getModeValue() {
        switch (mode) {
            case 7:
                return helpPage;
            case 10:
                return helpPage;
            case 40:
                return levelListSelection;
            default:
                return getSelection();
        }
    }

    /**
     * Writes the same value getModeValue reads for the current screen.
     */
    public static final void setModeValue(int value) {
        int old = getModeValue();
        switch (mode) {
            case 7:
                helpPage = value;
                break;
            case 10:
                helpPage = value;
                break;
            case 40:
                levelListSelection = value;
                break;
            default:
                setSelection(value);
                break;
        }
        // refreshCommands runs only on a real change, which is why old is read before the write.
        if (value != old) {
            refreshCommands();
        }
    }

    /**
     * Item count for the list on the current screen, in the same screen split as getModeValue.
     */
    public static final int getModeItemCount() {
        switch (mode) {
            case 7:
                return getHelpTopicCount();
            case 10:
                return getHelpTopicCount();
            case 40:
                return getUnlockedLevelCount();
            default:
                return menuCommandCount;
        }
    }

    /**
     * Label of item id on the current screen, in the same screen split as getModeValue.
     */
    public static final String getModeText(int id) {
        switch (mode) {
            case 7:
                return getHelpTopic(id);
            case 10:
                return getHelpTopic(id);
            case 40:
                return getLevelName(id);
            default:
                return getSlotLabel(id);
        }
    }

    /**
     * Body of worker 0; other indexes return at once. It loads fonts and outfits, installs the
     * four pagers, indexes the string resource, sleeps out the rest of the screen's time and then
     * runs command 33 under lock. Any throwable is rethrown unchecked.
     */
    public final void runPhase(int which) {
        try {
            switch (which) {
                case 0:
                    Thread.sleep(500L);

                    loadFonts();
                    loadOutfits();

                    // Slots 0 to 3 get one pager each; getScreenPager chooses among them by table
                    // 0 column 8.
                    Main.setPager(new LevelRunner(), 0, 3377755561984036L, 1, 1, 12);
                    Main.setPager(new TextPager(), 1, 3940662565404781L, 1, 1, 12);
                    Main.setPager(new ScrollingPager(), 2, 3096439499128887L, 1, 2, 12);
                    Main.setPager(new MenuController(), 3, 3659385157320758L, 1, 2, 12);

                    // Index the entries of the language resource by string id.
                    DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguage()).toString()));
                    // Skips 3 header bytes; together with the 2-byte entry count they make the 5
                    // that offset starts at.
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    in.readUnsignedByte();

                    int entryCount = in.readUnsignedShort();
                    int offset = 5;
                    for (int entry = 0; entry < entryCount; entry++) {
                        int id = in.readUnsignedShort();
                        offset += 2;
                        // stringOffsets[id] is the byte offset of the entry's length field, not of
                        // its id. Example: the first id sits at bytes 5-6, so its offset is 7;
                        // with a 10-byte text the next id starts at 7 + 2 + 10 = 19. Ids must be
                        // below 67.
                        stringOffsets[id] = offset;
                        int length = in.readUnsignedShort();
                        in.skipBytes(length);
                        offset = offset + length + 2;
                    }
                    in.close();

                    // Sleeps 6000 minus the smaller of the time elapsed since screenStartTime and the
                    // timeout span. Example: 2500 elapsed with no timeout sleeps 3500.
                    // Thread.sleep reads the amount as milliseconds, and waits under 100 are
                    // skipped.
                    int sleepTime = 6000 - min(getTime() - screenStartTime, screenDeadline - screenStartTime);
                    if (sleepTime >= 100) {
                        Thread.sleep(sleepTime);
                    }
                    synchronized (lock) {
                        // Command 33 runs under lock because the paint thread reads the same
                        // state.
                        executeCommand(33);
                    }

                    return;
                default:
                    return;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Entry point of worker threads: a thread finds its own slot, runs runPhase for it and then
     * empties the slot unless a newer thread has taken it. A thread found in no slot returns at
     * once.
     */
    public final void run() {
        int self = -1;
        synchronized (workers) {
            final Thread current = Thread.currentThread();
            for (int i = 0; i < workers.length; i++) {
                if (workers[i] == current) {
                    self = i;
                    break;
                }
            }
            if (self == -1) {
                return;
            }
        }
        try {
            runPhase(self);
        } catch (Exception e) {
        }
        synchronized (workers) {
            if (!isWorkerStopped(self)) {
                clearWorker(self);
            }
        }
    }

    /**
     * True when slot i no longer holds the calling thread, e.g. after clearWorker or a newer
     * startWorker for the same slot.
     */
    public static final boolean isWorkerStopped(int i) {
        synchronized (workers) {
            return workers[i] != Thread.currentThread();
        }
    }

    public static final void clearWorker(int i) {
        synchronized (workers) {
            workers[i] = null;
        }
    }

    public static final void startWorker(int i) {
        startThread(i, 1);
    }

    /**
     * The slot is filled before the thread starts, so run always finds it.
     */
    public static final void startThread(int i, int priority) {
        final Thread t;
        (t = new Thread(midlet)).setPriority(priority);
        synchronized (workers) {
            workers[i] = t;
        }
        t.start();
    }

    /**
     * Pauses the clock and cancels the tick task under lock; unconditional is not read.
     */
    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            clock.pause();
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
            }

            if (mode == 37) {
                return;
            }
        }
    }

    /**
     * Does its setup only on the first call, while phase is 0: creates the canvas and timer,
     * unpacks the db tables, resumes, shows the canvas, loads the logos, fills the per-screen
     * command masks and enters screen 39. Later calls change nothing; a paused game resumes
     * through key -6 in onKeyPressed.
     */
    public void startApp() {
        synchronized (lock) {
            if (phase == 0) {
                phase = 2;
                midlet = this;
                display = Display.getDisplay(this);
                canvas = new GameCanvas();

                timer = new Timer();
                loadResource("/db");

                // Unpack the tables of variable-width integers from the database.
                int idx = 3;
                // Layout of db: 3 header bytes and a table count, then per table a column count,
                // one size byte per column, a 2-byte row count and the values.
                int tableCount = buffer[idx++];
                tables = new int[tableCount][];
                tableWidths = new int[tableCount];

                for (int table = 0; table < tableCount; table++) {
                    final byte columns = buffer[idx++];
                    final byte[] sizes = new byte[columns];
                    for (int column = 0; column < columns; column++) {
                        sizes[column] = buffer[idx++];
                    }

                    int rows = ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

                    // Values are stored row-major: field c of row r is at r * tableWidths[table] +
                    // c.
                    int[] values = new int[rows * columns];
                    int writeIndex = 0;
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            int value = 0;
                            // A column of size n takes n bytes, big-endian; e.g. size 2 with bytes
                            // 0xFF 0x10 gives -240, and size 0 stores 0.
                            for (int byteIndex = 0; byteIndex < sizes[column]; byteIndex++) {
                                int b = buffer[idx++];
                                value = value << 8;
                                // Only the first byte keeps its sign.
                                if (byteIndex > 0) {
                                    b &= 0xFF;
                                }
                                value |= b;
                            }
                            values[writeIndex++] = value;
                        }
                    }

                    tables[table] = values;
                    tableWidths[table] = columns;
                }

                // resume needs the phase of 2 set above in order to start the clock and the timer.
                resume();

                display.setCurrent(canvas);

                logos = new Image[2];
                logos[0] = loadImageNamed("/logo.png");

                // Further logos are named "/logo.png" followed by a number from 2, e.g.
                // "/logo.png2".
                for (int i = 1; i < 2; i++) {
                    logos[i] = loadImageNamed(new StringBuffer().append("/logo.png").append(i + 1).toString());
                }

                // The masks below are fixed per-screen command sets in which bit n offers command
                // n.
                clearCommands();

                screenCommands[1] = 0L;
                screenCommands[2] = 0L;
                screenCommands[3] = 0L;
                screenCommands[4] = 0L;
                screenCommands[5] = 0L;
                screenCommands[6] = 89129480L;
                screenCommands[7] = 72L;
                screenCommands[8] = 0L;
                screenCommands[9] = 131200L;
                screenCommands[10] = 72L;
                screenCommands[11] = 0L;
                screenCommands[12] = 131200L;
                screenCommands[13] = 0L;
                screenCommands[14] = 131200L;
                screenCommands[15] = 805306440L;
                screenCommands[16] = 131200L;
                screenCommands[17] = 131078L;
                screenCommands[18] = 0L;
                screenCommands[19] = 131078L;
                screenCommands[20] = 0L;
                screenCommands[21] = 0L;
                screenCommands[22] = 0L;
                screenCommands[23] = 0L;
                screenCommands[24] = 0L;
                screenCommands[25] = 0L;
                screenCommands[26] = 0L;
                screenCommands[27] = 0L;
                screenCommands[28] = 0L;
                screenCommands[29] = 9216L;
                screenCommands[30] = 0L;
                screenCommands[31] = 1L;
                screenCommands[32] = 98304L;
                screenCommands[33] = 13369416L;
                screenCommands[34] = 1L;
                screenCommands[35] = 131078L;
                screenCommands[36] = 131078L;
                screenCommands[37] = 0L;
                screenCommands[38] = 0L;
                screenCommands[39] = 0L;
                screenCommands[40] = 16512L;
                screenCommands[41] = 0L;
                screenCommands[42] = 0L;
                screenCommands[43] = 0L;

                // Screen 39 is the first screen shown.
                switchScreen(39, false);
            }
        }

    }

    /**
     * Always clears held input; when paused it also restarts the clock and tick timer and asks for
     * a full repaint, so the pause band disappears.
     */
    public static final void resume() {
        clearAllKeysHeld();
        clearPressedKeys();
        if (phase == 2) {
            phase = 1;
            clock.resume();
            midlet.startTimer();
            markDirty(true);
            canvas.refresh();
        }
    }

    /**
     * Pauses a running game: clears input, asks for a full repaint so the pause band is drawn,
     * pauses the clock and stops the timer. Does nothing when pauseLocked is set or the game is
     * not running.
     */
    public static final void deactivate() {
        if (pauseLocked) {
            return;
        }
        if (phase == 1) {
            phase = 2;
            clearAllKeysHeld();
            clearPressedKeys();
            markDirty(true);
            clock.pause();
            midlet.stopTimer();
            canvas.refresh();
        }
    }

    /**
     * Sets the clip to 128x128 at the current translation and fills it white; the clip is left
     * that way.
     */
    public static final void clearScreen() {
        setClipRect(graphics, 0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 128, 128);
    }

    public void pauseApp() {
        synchronized (lock) {
            deactivate();
        }
    }

    public static final void pauseGame() {
        synchronized (lock) {
            deactivate();
        }
    }

    /**
     * Runs one whole frame under lock so key callbacks cannot interleave with it, and while paused
     * draws the pause band over it.
     */
    public static final void paint(final Graphics graphics, final int width, final int height) {
        synchronized (lock) {
            renderFrame(graphics, width, height);
            if (phase == 2) {
                drawPauseMenu(graphics);
            }

        }
    }

    /**
     * Draws a 44-pixel black band at the bottom with a grey line near its top, the pause label
     * centred and the resume label at the bottom left; getField picks field getDefaultMode of each
     * comma-separated label.
     */
    private static final void drawPauseMenu(final Graphics graphics) {
        final int bandHeight = max(44, 42);

        graphics.setColor(0x00000000);
        graphics.fillRect(0, 128 - bandHeight, 128, bandHeight);

        graphics.setColor(0x00CCCCCC);
        drawLineSegment(graphics, 1, 128 - bandHeight + 2, 126, 128 - bandHeight + 2);

        graphics.setFont(getDefaultFont());
        graphics.drawString(getField("Paused", getDefaultMode(), ','), 64, 128 - bandHeight + 6, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(getField("Resume", getDefaultMode(), ','), 2, 126, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final int getTime() {
        return clock.time;
    }
    /**
     * The clock time, or -1 while fewer than delay ms have passed since the given time.
     */
    public static final int timeIfElapsed(int since, int delay) {
        int now = getTime();
        return now - since >= delay ? now : -1;
    }

    // -128 marks an empty slot.
    public static final String getLeftSoftKeyLabel() {
        int primarySlot = commandSlots[0];
        if(primarySlot == -128)
            primarySlot =  commandSlots[5];
        return primarySlot == -128 ? null : getCommandLabel(primarySlot);
    }

    /**
     * Slot 1, else slot 3, the same order onKeyPressed uses for key -7.
     */
    public static final String getRightSoftKeyLabel() {
        int secondarySlot = commandSlots[1];
        if(secondarySlot == -128)
            secondarySlot =  commandSlots[3];

        return secondarySlot == -128 ? null : getCommandLabel(secondarySlot);
    }

    /**
     * Runs the slot's command; false for an empty slot.
     */
    public static final boolean useSlot(final int slot) {
        final int command = commandSlots[slot];
        if(command == -128)
            return false;

        executeCommand(command);
        return true;
    }

    public static final int getSelection() {
        return screenSelection[mode];
    }

    /**
     * Stores the selection for the current screen and asks for a partial repaint.
     */
    public static final void setSelection(final int level) {
        screenSelection[mode] = level;
        markDirty(false);
    }

    public static final String getSlotLabel(final int i) {
        return getCommandLabel(menuCommands[i]);
    }

    /**
     * A full repaint request sticks until the next paint, even if later calls pass false.
     */
    public static final void markDirty(final boolean force) {
        repaintRequested = true;
        fullRepaint = fullRepaint || force;
    }

    public static final boolean isRepaintingAll() {
        // A paused game also counts as repainting all.
        return repaintingAll || phase == 2;
    }

    /**
     * Leaves the current screen and enters newScreen: runs the first-draw action if still pending
     * and the leave action (column 7), drops pager, list state and commands, runs the enter action
     * (column 5), sets up a text pager or a list, rebuilds the commands and restarts the screen
     * timer. back is true when returning, which keeps the return target unchanged.
     */
    public static final void switchScreen(final int newScreen, final boolean back) {
        final int previousScreen = mode;
        if (!back) {
            // Remembers where newScreen was entered from, for a later command -4.
            previousScreens[newScreen] = previousScreen;
        }

        // refreshCommands is blocked while the actions below change state, since the commands are
        // rebuilt at the end anyway.
        commandsLocked = true;
        if (!leaveActionDone) {
            runAction(tableValue(0, mode, 0));
            leaveActionDone = true;
        }

        runAction(tableValue(0, mode, 7));

        if (activePager != null) {
            // TextPager.text is shared by every pager, so it is cleared whenever a pager screen is
            // left.
            TextPager.text = null;
        }

        activePager = null;
        listSize = 0;
        listFocus = 0;

        clearCommands();

        resetListScroll();


        mode = newScreen;
        leaveActionDone = false;
        drawn = false;
        initDone = false;
        // The enter action runs before the pager or list reads state it may set up.
        runAction(tableValue(0, mode, 5));


        final int screenKind = tableValue(0, mode, 4);
        if (screenKind == 1) {
            TextPager slot = getScreenPager();

            int entry = tableValue(0, mode, 9);
            if (entry == 0) {
                // Column 9 of 0 takes the text from getModeString; any other value n uses string
                // 43 + n.
                slot.setText(midlet.getModeString());
            } else {
                slot.setText(getResourceString(43 + entry));
            }
            activePager = slot;

        } else if (screenKind == 2) {
            listSize = getModeItemCount();
            listFocus = getModeValue();
            // A stored value past the end is pulled back to the last item, e.g. 5 items and a
            // stored 7 give 4.
            if (listFocus >= listSize) {
                listFocus = listSize - 1;
                setModeValue(listFocus);
            }
        }

        buildCommands();
        clock.updateElapsed();

        screenStartTime = getTime();

        // The timeout applies only when the condition of the screen's command 31 holds.
        if (checkCondition(commandEntry(31, 4))) {
            final int timeout = tableValue(0, mode, 2);
            // A timeout of 0 or less means no timeout. When the condition fails, the previous
            // screenDeadline is kept.
            screenDeadline = timeout > 0 ? screenStartTime + timeout : Integer.MAX_VALUE;
        }

        commandsLocked = false;

        // Switching to the same screen asks only for a partial repaint.
        markDirty(previousScreen != newScreen);

    }
    /**
     * Forgets the scroll offset and selection that the last drawn list kept, so a new list is
     * drawn from its top.
     */
    public static final void resetListScroll() {
        listTop = 0;
        lastListSelection = -1;
    }

    /**
     * Runs the slot's command and clears raw key bits, so the key is not seen again as held.
     */
    public static final boolean runCommand(final int slot) {
        if (commandSlots[slot] != -128) {
            useSlot(slot);
            clearPressedKeys();
            return true;
        }
        return false;
    }

    public static final boolean runPendingCommand() {
        if (pendingCommand != -1) {
            return executeCommand(pendingCommand);
        }
        return false;
    }

    /**
     * Applies up or down movement to a list screen, then lets the pager consume its 'more'
     * command. Otherwise the command's table 4 row for this screen gives a condition (column 4),
     * an action (column 3) and a target (column 2), and the target is followed only if the action
     * did not switch screens. A command with no row reads 0 everywhere, so it does nothing and
     * returns false.
     */
    public static final boolean executeCommand(final int command) {
        // Cleared first so the action below can queue a new command.
        pendingCommand = -1;
        if (listSize > 0) {
            final int previousFocus = listFocus;

            // Held up or down moves the focus by one, wrapping at the ends.
            listFocus = moveSelection(listFocus, listSize, true, dirY(readScrollKey()));

            if (listFocus != previousFocus) {
                markDirty(false);
                setModeValue(listFocus);
            }
        }
        final TextPager pager = Main.activePager;

        if (pager != null && pager.getMoreCommand() == command) {

            pager.advance();
            updateMenuSelection();
            return true;
        }
        final int previousScreen = mode;

        if (!checkCondition(commandEntry(command, 4))) {
            return false;
        }
        runAction(commandEntry(command, 3));

        if (previousScreen == mode) {
            return handleCommand(commandEntry(command, 2));
        }
        return false;
    }

        /**
         * Runs one numbered action from the tables. Actions 5, 8, 9, 10, 13 and 17 set up a run of
         * load steps; 27 to 33 poll loads or advance such runs and queue a command when done; 26
         * is one game update; the rest pause, resume or reset clocks, change the timer, switch
         * characters and similar.
         */
        public static final void runAction(int action) {
            int next, size;
            switch(action) {
                case 1:
                    activeEntity.moving = false;
                    if(activeEntity.command == 18)
                        activeEntity.setCommand((byte)1);
                    int prev;
                    // Finds the next team slot after the active unit's type that holds a unit,
                    // wrapping through 0 to 2; e.g. active type 1 with slot 2 empty lands on 0.
                    for(prev = activeEntity.type; entities[next = (prev + 1) % 3] == null; prev = next);
                    selectCharacter(next);
                    break;

                case 2:
                    // Dismisses the pending message; dismissing message 63 wins the level.
                    if(pendingMessage != -1) {
                        if(pendingMessage == 63)
                            levelWon = true;
                        pendingMessage = -1;
                    } 
                    clearAllKeysHeld();
                    clearPressedKeys();
                    break;

                case 3:
                    gameClock.reset();
                    break;

                case 4:
                    gameClock.pause();
                    resetSelectionPending = true;
                    break;

                case 5:
                    loadStep = 0;
                    loadStepCount = 11;
                    stepStartTime = 0;
                    break;

                case 6:
                    {
                        // Cheats are allowed when the MIDlet-Allow-Cheats property is missing or
                        // equals "true".
                        String s = midlet.getAppProperty("MIDlet-Allow-Cheats");
                        cheatsAllowed = s == null || s.equals("true");
                        // The game runs with a 10 ms tick; restarting the timer makes the new
                        // period take effect.
                        frameDelay = 10;
                        midlet.stopTimer();
                        midlet.startTimer();
                        gameClock = new Clock(clock);
                        // Map arrays are sized for 999 cells, so a level's width times height must
                        // not exceed that.
                        tileMap = new byte[999];
                        objects = new MapObject[128];
                        backBuffer = null;
                        backBufferGraphics = null;
                        cacheX = 0;
                        cacheY = 0;
                        cellsDirty = false;
                        fullRedraw = true;
                        // 132 = 12 x 11 back buffer cells.
                        dirtyCells = new boolean[132];
                        pendingMessage = -1;
                        listTop = -1;
                        lastListSelection = -1;
                        tileTypes = new byte[999];
                        // Border piece per neighbour mask, one string per quarter of a cell.
                        topLeftPieces = "\0\1\0\1\0\1\0\1\2\3\2\3\2\3\2\3";
                        topRightPieces = "\0\1\2\3\0\1\2\3\0\1\2\3\0\1\2\3";
                        bottomLeftPieces = "\0\0\0\0\1\1\1\1\2\2\2\2\3\3\3\3";
                        bottomRightPieces = "\0\0\2\2\1\1\3\3\0\0\2\2\1\1\3\3";
                        // Four quarters for each of the 999 cells.
                        borderPieces = new byte[3996];
                        Missile.liveCount = 0;
                        levelCount = 18;
                        member0JoinLevel = 3;
                        member2JoinLevel = 7;
                        // The type-1 unit always exists and starts as the controlled one; the
                        // other members join by level in load step 2.
                        activeEntity = new Unit((byte)1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        entities = new Unit[3];
                        entities[1] = activeEntity;
                        resetSelectionPending = false;
                    }
                    break;

                case 8:
                    {
                        clearLoadProgress();
                        loadStep = 0;
                        loadStepCount = 5;
                        stepStartTime = 0;
                    }
                    break;

                case 9:
                    {
                        clearLoadProgress();
                        loadStep = 0;
                        loadStepCount = 13;
                        stepStartTime = 0;
                    }
                    break;

                case 10:
                    {
                        clearLoadProgress();
                        // Starting at -2 makes loadResourceStep first only advance, then clear
                        // buffers and start the load at -1.
                        loadStep = -2;
                        loadStepCount = 2;
                        stepStartTime = 0;
                    }
                    break;

                case 13:
                    clearLoadProgress();
                    loadStepCount = 5;
                    loadStep = 0;
                    stepStartTime = 0;
                    break;

                case 14:
                    gameClock.reset();
                    removeAllObjects(true, false);
                    break;

                case 16:
                    gameClock.pause();
                    break;

                case 17:
                    resetProgress();
                    loadStep = 0;
                    loadStepCount = 6;
                    stepStartTime = 0;
                    break;

                case 18:
                    removeAllObjects(false, true);
                    gameClock.reset();
                    // Command 39 follows once this frame has been drawn.
                    pendingCommand = 39;
                    break;

                case 22:
                    {
                        frameDelay = 80;
                        midlet.stopTimer();
                        midlet.startTimer();
                    }
                    break;

                case 23:
                    {
                        frameDelay = 10;
                        midlet.stopTimer();
                        midlet.startTimer();
                    }
                    break;

                case 24:
                    gameClock.resume();
                    clearAllKeysHeld();
                    clearPressedKeys();
                    break;

                case 19:
                    gameClock.resume();
                    clearPressedKeys();
                    clearAllKeysHeld();
                    break;

                case 20:
                    {
                        gameClock.resume();
                        clearPressedKeys();
                        clearAllKeysHeld();
                    }
                    break;

                case 15:
                    // On the level list, the selected row becomes the chosen level.
                    if(mode == 40)
                        chosenLevel = (byte)getModeValue();
                    currentLevel = chosenLevel;
                    break;

                case 12:
                    // The selection resets to 0 only after action 4 has asked for it.
                    if(resetSelectionPending) {
                        setModeValue(0);
                        resetSelectionPending = false;
                    }
                    break;

                case 25:
                    centerView();
                    break;

                case 21:
                    // Cycles the chosen level, wrapping from the last back to 0.
                    setChosenLevel((byte)((chosenLevel + 1) % levelCount));
                    break;

                case 7:
                default:
                    break;

                case 27:
                    // Polls a load of group mask 4 and queues command 38 once it reports done.
                    if(updateLoading(4, -1, -1, false, true))
                        pendingCommand = 38;
                    break;

                case 30:
                    {
                        // Level loading runs in steps, one step per call
                        switch(loadStep) {
                            case 0:
                                // Each step waits over 50 ms after the previous one; step 0 clears
                                // the type layer and step 1 reads the level into buffer.
                                if(advanceStepAfter(50)) {
                                    // Clears the whole 999-cell type layer, not only the new
                                    // level's cells.
                                    for(int pos = 998; pos >= 0; pos--)
                                        tileTypes[pos] = 0;

                                }
                                break;

                            case 4:
                                if(advanceStepAfter(50)) {
                                    int pos = levelDataPos;
                                    for(int row = 0; row < mapHeight; row++) {
                                        for(int col = 0; col < mapWidth; col++) {
                                            // Step 4 reads a second width by height layer of
                                            // object codes, which follows the tile layer read in
                                            // step 3.
                                            byte code = buffer[pos];
                                            // A code applies only to cells that have no type yet,
                                            // so the bridge types set in step 3 are kept.
                                            if(code != 0 && getTileType(col, row) == 0)
                                                if(isGuardTile(code)) {
                                                    // Guard codes 4 and 5 create a type-3 unit and leave
                                                    // the cell with no type.
                                                    Unit.create((byte)3, col, row, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                                    setTileType(col, row, (byte)0);
                                                } else
                                                if(code >= 1 && code <= 3) {
                                                    // Codes 1 to 3 create the team member of type code -
                                                    // 1 only when its slot is still empty.
                                                    if(entities[code - 1] == null)
                                                        Unit.create((byte)(code - 1), col, row, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                                } else
                                                if(code == 8) {
                                                    // Code 8 marks the start cell; step 5 places the
                                                    // team around it.
                                                    startTileX = col;
                                                    startTileY = row;
                                                    setTileType(col, row, (byte)8);
                                                } else
                                                if(isItemTile(code)) {
                                                    // Item code 22 leaves no type on its cell.
                                                    if(code == 22)
                                                        setTileType(col, row, (byte)0);
                                                    else
                                                        setTileType(col, row, (byte)code);
                                                } else
                                                if(isBlockObjectTile(code)) {
                                                    // A block code saves the cell's tile and level in
                                                    // blockData, draws a block tile one level higher and
                                                    // points the type at the block's index.
                                                    byte tile = getTileAt(col, row);
                                                    int height = getTileLevel(tile, false) + 1;
                                                    packBlock(blockData, nextBlockIndex, col, row, height, tile, 0, 0L);
                                                    int placed = (code != 19 ? 30 : 28) + (height - 1);
                                                    placeTile(col, row, (byte)placed, true);
                                                    setTileType(col, row, (byte)-nextBlockIndex);
                                                    nextBlockIndex++;
                                                } else
                                                if(code == 31) {
                                                    // Code 31 creates a type-6 unit and marks the cell
                                                    // with type 31.
                                                    Unit.create((byte)6, col, row, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                                    setTileType(col, row, (byte)31);
                                                } else
                                                if(getTileType(col, row) == 0)
                                                    setTileType(col, row, (byte)code);
                                            pos++;
                                        }

                                    }

                                    levelDataPos = pos;
                                }
                                break;

                            case 5:
                                if(advanceStepAfter(50)) {
                                    Unit unit = entities[1];
                                    // The type-1 unit stands on the start cell when it is the
                                    // controlled one and one row above otherwise; types 2 and 0 go
                                    // right and left of the start.
                                    long packed = packPosition(startTileX, unit != activeEntity ? startTileY - 1 : startTileY);
                                    unit.place(packed);
                                    unit.setDirection(1);
                                    // The view is centred on the placed unit before the first
                                    // draw.
                                    updateScrollPosition(unpackHigh(packed), unpackLow(packed));
                                    Unit right;
                                    if((right = entities[2]) != null && !right.placed) {
                                        right.place(packPosition(startTileX + 1, startTileY));
                                        right.setDirection(1);
                                    }
                                    Unit left;
                                    if((left = entities[0]) != null && !left.placed) {
                                        left.place(packPosition(startTileX - 1, startTileY));
                                        left.setDirection(1);
                                    }
                                    clearPushHint();
                                    centerView();
                                }
                                break;

                            case 6:
                                if(advanceStepAfter(50)) {
                                    // Borders are rebuilt for every cell after all tiles are
                                    // placed, since each cell's border depends on its neighbours.
                                    requestFullRedraw();
                                    for(int row = mapHeight - 1; row >= 0; row--) {
                                        for(int col = mapWidth - 1; col >= 0; col--)
                                            refreshCellBorders(col, row);

                                    }

                                }
                                break;

                            case 7:
                                if(advanceStepAfter(50)) {
                                    levelLost = false;
                                    selectTime = 0;
                                    onSwitchTime = -1;
                                    levelAbandoned = false;
                                    slidingBlockX = Integer.MIN_VALUE;
                                    slidingBlockY = Integer.MIN_VALUE;
                                    slidingBlockDir = Integer.MIN_VALUE;
                                    // With slidingBlockX at MIN_VALUE, updateHint works out the
                                    // push hint for the new level.
                                    updateHint();
                                    bridgesRaised = false;
                                    health = 30;
                                    StringBuffer text = new StringBuffer();
                                    text.append(health);
                                    healthText = text.toString();
                                    pendingDamageTime = -1;
                                    lastSwitchTime = 0;
                                    Missile.lastLaunchTime = 0;
                                    for(int slot = 2; slot >= 0; slot--) {
                                        Unit unit;
                                        if((unit = entities[slot]) != null)
                                            unit.lastFireTime = 0;
                                    }

                                    levelWon = false;
                                    frameTime = 0L;
                                    walkDirection = 0;
                                }
                                break;

                            case 8:
                                if(advanceStepAfter(50)) {
                                    // Every placed object works out again whether it is on screen.
                                    for(MapObject obj = entityHead; obj != null; obj = obj.findNextPlaced())
                                        obj.updateVisibility(true);

                                }
                                break;

                            case 9:
                                advanceStepAfter(50);
                                break;

                            case 10:
                                advanceStepAfter(50);
                                break;

                            case 2:
                                if(advanceStepAfter(50)) {
                                    // Level header: width, height, two skipped bytes, then the
                                    // block count; one more slot than that is allocated because
                                    // index 0 is never a block.
                                    levelDataPos = 0;
                                    mapWidth = buffer[levelDataPos++];
                                    mapHeight = buffer[levelDataPos++];
                                    levelDataPos += 2;
                                    blockSlotCount = buffer[levelDataPos++] + 1;
                                    blockData = new long[blockSlotCount];
                                    nextBlockIndex = 1;
                                    // A map narrower than the 128-pixel view is centred, e.g. 8
                                    // columns are 96 pixels, giving mapOffsetX 16; rows are
                                    // centred the same way in 114 pixels.
                                    if((size = mapWidth * 12) < 128) {
                                        mapOffsetX = 0 + (128 - size) / 2;
                                        viewPixelW = size;
                                    } else {
                                        mapOffsetX = 0;
                                        viewPixelW = 128;
                                    }
                                    if((size = mapHeight * 12) < 114) {
                                       mapOffsetY = 0 + (114 - size)/2;
                                       viewHeight = size;
                                    } else {
                                       mapOffsetY = 0;
                                       viewHeight = 114;
                                    }
                                    // View sizes in 16.16 cell units, e.g. 96 pixels is 8 cells,
                                    // 524288.
                                    viewSpanX = toFixed(viewPixelW);
                                    viewSpanY = toFixed(viewHeight);
                                    halfViewW = toFixed(viewPixelW + 1) >> 1;
                                    halfViewH = toFixed(viewHeight + 1) >> 1;
                                    // The centre may range from half a view in to half a view from
                                    // the far edge; when the map is smaller than the view both
                                    // limits are the half view, so the centre stays fixed.
                                    maxScrollX = (mapWidth << 16) - halfViewW;
                                    if(halfViewW > maxScrollX)
                                        maxScrollX = halfViewW;
                                    maxScrollY = (mapHeight << 16) - halfViewH;
                                    if(halfViewH > maxScrollY)
                                        maxScrollY = halfViewH;
                                    // Type 0 joins after level member0JoinLevel and type 2 after
                                    // member2JoinLevel; before those levels their slots are
                                    // emptied.
                                    if(currentLevel > member0JoinLevel) {
                                        if(entities[0] == null)
                                            entities[0] = new Unit((byte)0, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                    } else {
                                        entities[0] = null;
                                    }
                                    if(currentLevel > member2JoinLevel) {
                                        if(entities[2] == null)
                                            entities[2] = new Unit((byte)2, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                    } else {
                                        entities[2] = null;
                                    }
                                    for(int slot = 2; slot >= 0; slot--) {
                                        Unit unit;
                                        if((unit = entities[slot]) != null) {
                                            unit.lastHitTime = -1;
                                            unit.facing = 0;
                                        }
                                    }

                                    // When the controlled unit's slot has been emptied, control
                                    // goes back to the type-1 unit.
                                    if(activeEntity == null || entities[activeEntity.type] == null)
                                        activeEntity = entities[1];
                                }
                                break;

                            case 3:
                                if(advanceStepAfter(50)) {
                                    int pos = levelDataPos;
                                    for(int row = 0; row < mapHeight; row++) {
                                        for(int col = 0; col < mapWidth; col++) {
                                            byte code;
                                            // Tile code 1 becomes a pit chosen from the tiles
                                            // above, which this same pass has already set because
                                            // rows run top to bottom.
                                            if((code = buffer[pos]) == 1)
                                                code = choosePitTile(col, row);
                                            setCellValue(col, row, code);
                                            // Bridge cells get type 65, so step 4 leaves them
                                            // alone.
                                            if(isBridgeTile(code))
                                                setTileType(col, row, (byte)65);
                                            pos++;
                                        }

                                    }

                                    levelDataPos = pos;
                                }
                                break;

                            case 11:
                                // The last step lingers 500 ms before command 38 leaves the
                                // loading screen.
                                if(advanceStepAfter(500))
                                    pendingCommand = 38;
                                break;

                            case 1:
                                if(advanceStepAfter(50)) {
                                    clearBuffers();
                                    // Level n is entry n + 1 of the levels resource; it is read
                                    // into buffer for the steps that follow.
                                    readEntry("/levels", currentLevel + 1, false);
                                }
                                break;
                        }
                    }
                    break;

                case 11:
                    break;

                case 28:
                    // Step 0 restores saved progress, steps 1 to 4 advance as soon as the clock
                    // has moved, and step 5 then queues command 38.
                    if(loadStep == 0) {
                        loadRecord("savegame");
                        advanceStep();
                    } else if(loadStep == 5) {
                        if(advanceStepAfter(0))
                            pendingCommand = 38;
                    } else {
                        advanceStepAfter(0);
                    }
                    break;

                case 29:
                    if(updateLoading(10, -1, -1, false, true)) {
                        // The CRC table is only used while building images, so it is dropped once
                        // the load is done.
                        crcTable = null;
                        pendingCommand = 38;
                    }
                    break;

                case 31:
                    {
                        loadResourceStep(34);
                    }
                    break;

                case 33:
                    // Steps 0 to 2 wait 300 ms each, step 3 saves, step 4 waits 300 ms and step 5
                    // waits 500 ms before queueing command 38.
                    if(loadStep == 3) {
                        clearBuffers();
                        saveRecord("savegame");
                        advanceStep();
                    } else if(loadStep == 5 ) {
                        if(advanceStepAfter(500))
                            pendingCommand = 38;
                    } else {
                        advanceStepAfter(300);
                    }
                    break;

                case 32:
                    {
                        loadResourceStep(50);
                    }
                    break;

                case 26:
                    // One game update. A lost level queues command 36, and a pending message
                    // queues command 37, before anything moves.
                    if(levelLost) {
                        pendingCommand = 36;
                        break;
                    }
                    boolean handled = false;
                    if(pendingMessage != -1) {
                        clearAllKeysHeld();
                        clearPressedKeys();
                        pendingCommand = 37;
                        handled = true;
                    } 
                    if(handled)
                        break;
                    if(levelWon) {
                        // A win unlocks the next level if it is beyond the unlocked one; after the
                        // last level the choice resets to 0 and command 35 is queued instead of
                        // 39.
                        byte nextLevel;
                        if((nextLevel = (byte)(currentLevel + 1)) < levelCount && unlockedLevel < nextLevel)
                            unlockedLevel = nextLevel;
                        if(nextLevel < levelCount) {
                            pendingCommand = 39;
                        } else {
                            setChosenLevel(0);
                            pendingCommand = 35;
                        }
                    } else {
                        // currentTime is read once from the level clock and used by every object
                        // this update.
                        gameClock.updateElapsed();
                        currentTime = gameClock.time;
                        // A hit recorded more than 8 updates ago now costs one health.
                        applyDueDamage();
                        if(levelLost) {
                            break;
                        }
                        updateAborted = false;
                        // Each placed object updates; acting objects also act when more than their
                        // interval has passed since they last did. abortUpdate, called for example
                        // when health reaches 0, ends the walk.
                        for(MapObject obj = entityHead; obj != null; obj = obj.findNextPlaced()) {
                            obj.update();
                            if(obj.placed) {
                                int now = currentTime;
                                if(obj.acting) {
                                    if(obj.getActInterval() < now - obj.lastActTime) {
                                        obj.act();
                                        obj.lastActTime = now;
                                    }
                                } else {
                                    // An idle object keeps its timer current, so it acts a full
                                    // interval after it starts acting.
                                    obj.lastActTime = now;
                                }
                            }
                            if(updateAborted)
                                break;
                        }

                        if(levelLost) {
                            break;
                        }
                        label0:
                        {
                            // Move the pushed block one cell in the push direction
                            if(slidingBlockX != Integer.MIN_VALUE) {
                                int oldX = slidingBlockX;
                                int oldY = slidingBlockY;
                                int dir = slidingBlockDir;
                                // The sliding cell's type is minus the block index, and the
                                // block's record holds its current cell.
                                int blockIndex = -getTileType(oldX, oldY);
                                int fromX = (int) (blockData[blockIndex] >> 40);
                                int fromY = (int) ((blockData[blockIndex] & 0xff00000000L) >> 32);
                                byte blockTile;
                                int fromLevel = getTileLevel(blockTile = getTileAt(fromX, fromY), false);
                                int toX = fromX + dirX(dir);
                                int toY = fromY + dirY(dir);
                                // The block moves only into a cell lower than its level, as
                                // isTileBlocked decides.
                                if(!isTileBlocked(fromLevel, toX, toY)) {
                                    byte target = getTileAt(toX, toY);
                                    byte targetType = getTileType(toX, toY);
                                    int toLevel = getTileLevel(target, false);
                                    // Sliding onto a pit, nest rock, cracked floor or hole 2
                                    // lowers the block by a level; cracked floor also breaks its
                                    // four neighbours, and pits and nest rocks spawn an object of
                                    // code 0.
                                    if(isPitTile(target) || isNestRockTile(target) || isCrackedFloorTile(target) || target == 2) {
                                        toLevel = toLevel - 1;
                                        if(isCrackedFloorTile(target)) {
                                            breakTile(toX - 1, toY, false);
                                            breakTile(toX + 1, toY, false);
                                            breakTile(toX, toY + 1, false);
                                            breakTile(toX, toY - 1, false);
                                        } else
                                        if(isPitTile(target) || isNestRockTile(target)) {
                                            MapObject.create((byte)0, packPosition(toX, toY), getTileLevel(target, false) << 12);
                                        }
                                    } else
                                    if(isNestTile(target)) {
                                        // A block pushed onto a nest is removed.
                                        removeBlock(blockIndex, fromX, fromY);
                                        break label0;
                                    }
                                    // A drop of more than one level changes the block's tile
                                    if(toLevel - fromLevel < -1)
                                        if(target == 2) {
                                            blockTile = isSolidBlockTile(blockTile) ? (byte)88 : (byte)87;
                                        } else
                                        if(blockTile == 28)
                                            blockTile = 32;
                                        else
                                        if(blockTile == 30)
                                            blockTile = 35;
                                        else
                                            blockTile--;
                                    boolean occupied = false;
                                    // A movable object on the target cell stops the block where it
                                    // is.
                                    for(MapObject obj = getNodeAt(toX, toY); obj != null; obj = obj.getObjectBelow())
                                        if(obj.canMove()) {
                                            occupied = true;
                                            break;
                                        }

                                    if(occupied) {
                                        stopBlock(blockIndex, fromX, fromY);
                                    } else {
                                        // Moves the block: its old cell gets back what it covered,
                                        // and the new cell shows the block while its record saves
                                        // the tile and type now covered, plus the direction.
                                        unplaceBlock(blockIndex, fromX, fromY);
                                        placeTile(toX, toY, blockTile, true);
                                        setTileType(toX, toY, (byte)-blockIndex);
                                        refreshColumn(toX, toY);
                                        packBlock(blockData, blockIndex, toX, toY, getTileLevel(blockTile, false), target, targetType, dir);
                                        byte last = -1;
                                        // Crushable objects on the target are gathered first and
                                        // killed afterwards, since kill can change the cell's
                                        // object chain; at most 10 are gathered.
                                        MapObject victims[] = new MapObject[10];
                                        for(MapObject obj = getNodeAt(toX, toY); obj != null; obj = obj.getObjectBelow())
                                            if(obj.isCrushable())
                                                victims[++last] = obj;

                                        for(int v = last; v >= 0; v--)
                                            victims[v].kill(true);

                                        slidingBlockX = toX;
                                        slidingBlockY = toY;
                                        // A block that slid onto anything other than solid ground
                                        // or cracked floor keeps sliding next update; if the cell
                                        // it left has type 60, that cell goes back to 33 and the
                                        // bridges are lowered. On solid ground or cracked floor it
                                        // stops.
                                        if(!isSolidTile(target) && !isCrackedFloorTile(target)) {
                                            if(getTileType(oldX, oldY) == 60) {
                                                setTileType(oldX, oldY, (byte)33);
                                                lowerBridges();
                                            }
                                        } else {
                                            stopBlock(blockIndex, toX, toY);
                                        }
                                    }
                                } else {
                                    stopBlock(blockIndex, fromX, fromY);
                                }
                            }
                        }
                        // The controlled unit walks only while its command is 1 or 18.
                        if(activeEntity != null && ((activeEntity.command == 1) || (activeEntity.command == 18)))
                            updateEntityLogic(activeEntity);
                        if(levelLost) {
                            break;
                        }
                        // The type-2 member tries an automatic shot every 8 updates.
                        if(frameTime % 8L == 0L)
                            autoFireGunner();
                        if(levelLost || levelAbandoned) {
                            break;
                        }
                        // Up, down, left and right, or keys 2, 8, 4 and 6, in that order of
                        // priority, set walkDirection.
                        walkDirection = isActionDown(Canvas.UP) || isKeyPressed(Canvas.KEY_NUM2) ? 1 : !isActionDown(Canvas.DOWN) && !isKeyPressed(Canvas.KEY_NUM8) ? !isActionDown(Canvas.LEFT) && !isKeyPressed(Canvas.KEY_NUM4) ? !isActionDown(Canvas.RIGHT) && !isKeyPressed(Canvas.KEY_NUM6) ? 0 : 2 : 8 : 4;
                        // Nests regrow every 80 updates, offset by 2.
                        if(frameTime % 80L == 2L) {
                            regrowNests();
                        }
                        if (activeEntity.moving) {
                            centerView();
                        }
                        // The selection marker shows for 50 updates.
                        if(selectTime != -1 && frameTime - selectTime > 50L) {
                            selectTime = -1;
                        }
                        frameTime++;

                        break;
                    }
            }
        }

    /**
     * Interprets a command target: 0 does nothing and returns false, -3 only reports it handled,
     * -2 runs the selected menu command, -1 quits, -4 goes back to the previous screen, 44 and
     * above is a conditional from tables 2 and 3, and any other value is a screen to switch to.
     */
    public static final boolean handleCommand(int command) {
        if (command == 0) {
            return false;
        }
        if (command == -3) {
            return true;
        }
        if (command == -2) {
            int index = screenSelection[mode];
            executeCommand(menuCommands[index]);
        } else if (command == -1) {
            // Mode 0 and no commands are set before the app is destroyed.
            mode = 0;
            clearCommands();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else {
            int target;
            boolean back;
            if (command == -4) {
                target = previousScreens[mode];
                back = true;
            } else {
                if (command >= 44) {
                    // conditional command: the first row whose condition holds is run
                    int row = tableValue(2, command - 44, 0);
                    while (true) {
                        if (checkCondition(tableValue(3, row, 1))) {
                            // The effect runs before the row's target command.
                            applyEffect(tableValue(3, row, 2));
                            handleCommand(tableValue(3, row, 0));
                            return true;
                        }
                        row++;
                    }
                }
                target = command;
                back = false;
            }
            switchScreen(target, back);
        }
        return true;
    }

    /**
     * 0 and any unknown id are true; 1 to 3 test for a saved game, sound and music, and -1 to -3
     * test the opposite.
     */
    public static final boolean checkCondition(int condition) {
        switch (condition) {
            case -3:
                if (!isMusicEnabled()) {
                    return true;
                }
                return false;
            case -2:
                if (!isSoundEnabled()) {
                    return true;
                }
                return false;
            case -1:
                if (!hasSavedGame()) {
                    return true;
                }
                return false;
            case 1:
                return hasSavedGame();
            case 2:
                return isSoundEnabled();
            case 3:
                return isMusicEnabled();
            default:
                return true;
        }
    }
    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static final boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Effects 40 to 43 switch sound on and off and music on and off; any other effect is an
     * action. The commands are rebuilt, since their conditions may now give other results.
     */
    public static final void applyEffect(int effect) {
        switch (effect) {
            case 40:
                soundEnabled = true;
                break;
            case 41:
                soundEnabled = false;
                break;
            case 42:
                musicEnabled = true;
                break;
            case 43:
                musicEnabled = false;
                break;
            default:
                runAction(effect);
                return;
        }
        refreshCommands();
    }

    /**
     * Draws the current screen by mode, using the frame stack set up by setGraphics. Modes that
     * draw parts only when isRepaintingAll is true leave the previous paint on screen otherwise.
     */
    public static final void paintScreen(Graphics g) {
        paintTime = getTime();
        boolean alwaysRepaint = tableValue(0, mode, 3) != 0;
        // Painting is skipped unless a repaint was requested, table 0 column 3 marks the state as
        // repainting every frame, or phase is 2.
        if (!repaintRequested && !alwaysRepaint && phase != 2) {
            return;
        }
        repaintRequested = false;
        // The full repaint request is used up here; isRepaintingAll reads repaintingAll for the
        // rest of this paint.
        repaintingAll = fullRepaint;
        fullRepaint = false;
        setGraphics(g);
        switch (mode) {
            case 1:
                // Packed area constants in this method use the packFrame layout.
                fillArea(8388736L, 0);
                break;
            case 2:
                fillArea(8388736L, 0);
                break;
            case 3:
                // Progress counts load steps and loaded items together, e.g. step 3 of 5 with 4 of
                // 10 items shows 7 of 15.
                drawProgressBar(6, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 5:
                drawProgressBar(6, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 6:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 7:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 8:
                {
                    // Soft key bar: a filled strip, then the left and right labels each in its own
                    // packed area.
                    fillArea(489634660366L, 0);
                    pushArea(1126398127046668L);
                    drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                    popFrame();
                    pushArea(18296371706331148L);
                    drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                    popFrame();
                    break;
                }
            case 9:
                // Help and message screens mark themselves dirty while drawing, so they repaint on
                // every frame.
                showMessage(getHelpTopic(helpPage));
                markDirty(true);
                break;
            case 10:
                drawMenu(formatLevelName(currentLevel), true, true, true, true, false, true, -1, -1, false);
                break;
            case 11:
                {
                    fillArea(489634660366L, 0);
                    pushArea(1126398127046668L);
                    drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                    popFrame();
                    pushArea(18296371706331148L);
                    drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                    popFrame();
                    break;
                }
            case 12:
                if (isRepaintingAll()) {
                    fillArea(8388736L, 0);
                    drawGame();
                    drawHud(true);
                    fillArea(489634660366L, 0);
                    pushArea(1126398127046668L);
                    drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                    popFrame();
                    pushArea(18296371706331148L);
                    drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                    popFrame();
                }
                // The panel and the pager are drawn on every paint, over the game that is drawn
                // only on full repaints.
                drawInnerPanel(6, 42, 116, 70, 0, 5596825);
                drawPager(0);
                break;
            case 13:
                {
                    fillArea(489634660366L, 0);
                    pushArea(1126398127046668L);
                    drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                    popFrame();
                    pushArea(18296371706331148L);
                    drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                    popFrame();
                    break;
                }
            case 14:
                showMessage(getResourceString(38));
                markDirty(true);
                break;
            case 15:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 16:
                showMessage(getResourceString(2));
                markDirty(true);
                break;
            case 17:
                drawTextPage(getResourceString(10), false);
                break;
            case 18:
                drawProgressBar(6, 1, 1, loadStep, loadStepCount);
                break;
            case 19:
                drawTextPage(getResourceString(7), false);
                break;
            case 20:
                drawProgressBar(3, 1, 1, loadStep, loadStepCount);
                break;
            case 21:
                drawProgressBar(3, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 22:
                {
                    fillArea(489634660366L, 0);
                    pushArea(1126398127046668L);
                    drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                    popFrame();
                    pushArea(18296371706331148L);
                    drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                    popFrame();
                    break;
                }
            case 23:
                drawProgressBar(3, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 24:
                drawProgressBar(66, 1, 1, 0, 1);
                break;
            case 25:
                drawProgressBar(66, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 26:
                drawProgressBar(66, 1, 1, loadStep + loadProgress[1], loadStepCount + loadProgress[0]);
                break;
            case 27:
                fillArea(8388736L, 0);
                break;
            case 28:
                if (isRepaintingAll()) {
                    fillArea(8388736L, 0);
                }
                drawGame();
                drawHud(false);
                break;
            case 29:
                if (isRepaintingAll()) {
                    fillArea(8388736L, 0);
                }
                drawGame();
                drawHud(pendingMessage == -1);
                break;
            case 30:
                drawFrame(8388736L);
                break;
            case 31:
                Main.midlet.drawMessagePanel(true);
                break;
            case 32:
                drawQuestion(4);
                break;
            case 33:
                drawMenu(null, true, true, false, false, false, true, -1, -1, false);
                break;
            case 34:
                Main.midlet.drawMessagePanel(true);
                break;
            case 35:
                drawQuestion(9);
                break;
            case 36:
                drawQuestion(8);
                break;
            case 37:
                // splash screens, each shown for at least three seconds
                if (splashIndex < 2) {
                    // Elapsed time stops growing at screenDeadline.
                    int elapsed = min(getTime() - screenStartTime, screenDeadline - screenStartTime);
                    // A logo is drawn once and its slot is cleared so later paints only wait; the
                    // next logo comes once more than 3000 ms have passed since it appeared.
                    if (logos[splashIndex] != null) {
                        clearScreen();
                        graphics.drawImage(logos[splashIndex], 64, 64, 3);
                        logos[splashIndex] = null;
                        splashStartTime = elapsed;
                        break;
                    }
                    if (isRepaintingAll()) {
                        clearScreen();
                    }
                    if (elapsed - splashStartTime > 3000) {
                        splashIndex++;
                    }
                    break;
                }
                // After the last logo the screen stays white.
                clearScreen();
                break;
            case 38:
                drawFrame(8388736L);
                break;
            case 40:
                drawMenu(getResourceString(5), true, false, true, true, true, false, -1, -1, true);
                break;
            case 41:
                fillFrame(0);
                drawText(1, "www.gamestudio.example", 3);
                break;
            case 42:
                {
                    fillFrame(0);
                    drawText(1, "www.gamestudio.example", 3);
                    break;
                }
            case 43:
                drawGame();
                drawHud(true);
                Main.midlet.drawMessagePanel(false);
                markDirty(true);
                break;
            default:
                break;
        }
        // Drawing helpers need a new setGraphics before they can be used again.
        graphics = null;
        repaintingAll = false;
        // Tells renderFrame that the screen has been shown.
        drawn = true;
    }

    /**
     * Keeps the left soft key in step with the pager's 'more' command: when it changes, slots 0
     * and 5 are emptied and the new command is added, or, when the pager has none, the normal
     * commands are rebuilt.
     */
    public static void updateMenuSelection() {
        if (activePager != null) {
            int selected = activePager.getMoreCommand();
            if (lastMenuSelection != selected) {
                removeCommand(commandSlots[0]);
                removeCommand(commandSlots[5]);
                if (selected != -128) {
                    lastMenuSelection = selected;
                    addCommand(selected);
                } else {
                    lastMenuSelection = -128;
                    refreshCommands();
                }
                markDirty(true);
            }
        }
    }

    // rebuilds the commands when one of them no longer matches its condition
    public static final void refreshCommands() {
        if (!commandsLocked) {
            int command = 0;
            long mask = screenCommands[mode];
            boolean changed;
            while (true) {
                long current = mask;
                if (mask == 0L) {
                    changed = false;
                    break;
                }
                // Walks the mask bit by bit from command 0; the first offered command whose
                // condition no longer matches whether it is present triggers a full rebuild.
                if (current % 2L != 0L) {
                    if (checkCondition(commandEntry(command, 4))) {
                        if (!hasCommand(command)) {
                            changed = true;
                            break;
                        }
                    } else if (hasCommand(command)) {
                        changed = true;
                        break;
                    }
                }
                command++;
                mask = current >> 1;
            }
            if (!changed) {
                return;
            }
            clearCommands();
            buildCommands();
            markDirty(true);
            return;
        }
    }

    /**
     * Finds the table 4 row for the current screen (column 0) and command (column 1) by a linear
     * scan; with no row every column reads 0.
     */
    public static final int commandEntry(int command, int column) {
        int table = 4;
        int rows = tables[table].length / tableWidths[table];
        int row = -1;
        for (int candidate = 0; candidate < rows; candidate++) {
            if (tableValue(4, candidate, 0) == mode && tableValue(4, candidate, 1) == command) {
                row = candidate;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        return tableValue(4, row, column);
    }

    /**
     * Adds each offered command whose condition holds, in command order, so the menu lists them in
     * that order.
     */
    public static final void buildCommands() {
        int command = 0;
        long mask = screenCommands[mode];
        while (true) {
            long current = mask;
            if (mask == 0L) {
                break;
            }
            if (current % 2L != 0L && checkCondition(commandEntry(command, 4))) {
                addCommand(command);
            }
            command++;
            mask = current >> 1;
        }
        int selected;
        // A menu selection past the new end moves to the last item.
        if ((selected = screenSelection[mode]) > 0 && selected > menuCommandCount - 1) {
            screenSelection[mode] = menuCommandCount - 1;
        }
        // Resetting lastMenuSelection makes updateMenuSelection re-add the pager's command.
        lastMenuSelection = -128;
        updateMenuSelection();
    }

    // slot 2 is the menu list, any other slot holds a single command
    public static final void addCommand(int command) {
        int slot;
        // Column 0 of table 1 is the slot each command goes to.
        if ((slot = tableValue(1, command, 0)) == 2) {
            menuCommands[menuCommandCount++] = command;
        } else {
            commandSlots[slot] = command;
        }
    }

    /**
     * For the menu, removes the first match and shifts the rest down by one.
     */
    public static final void removeCommand(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = tableValue(1, command, 0)) == 2) {
            for (int index = 0; index < menuCommandCount; index++) {
                if (menuCommands[index] == command) {
                    System.arraycopy(menuCommands, index + 1, menuCommands, index, menuCommands.length - (index + 1));
                    menuCommandCount--;
                    return;
                }
            }
        } else {
            commandSlots[slot] = -128;
        }
    }

    public static final boolean hasCommand(int command) {
        int slot;
        if ((slot = tableValue(1, command, 0)) == 2) {
            boolean found = false;
            for (int index = 0; index < menuCommandCount; index++) {
                if (menuCommands[index] == command) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
            return false;
        }
        // For a single-slot command, true when it occupies its slot.
        if (commandSlots[slot] == command) {
            return true;
        }
        return false;
    }

    /**
     * Empties the menu list and sets all six slots to -128.
     */
    public static final void clearCommands() {
        menuCommandCount = 0;
        for (int index = 0; index < commandSlots.length; index++) {
            commandSlots[index] = -128;
        }
    }

    /**
     * Only menu screens 6, 15 and 33 move their selection with up and down here; a move returns
     * true, which ends onKeyPressed's handling of the key.
     */
    public static final boolean updateSelection() {
        if (Main.menuCommandCount == 0) {
            return false;
        }
        int previous;
        int selected = previous = getSelection();
        switch (mode) {
            case 6:
            case 15:
            case 33:
                {
                    int current = getSelection();
                    int count = Main.menuCommandCount;
                    boolean wrap = true;
                    selected = moveSelection(current, count, wrap, dirY(readScrollKey()));
                    break;
                }
            default:
                break;
        }
        if (selected != previous) {
            setSelection(selected);
            return true;
        }
        return false;
    }

    /**
     * Pixels to 16.16 cell units with 12-pixel cells, e.g. 18 pixels gives 98304, one and a half
     * cells.
     */
    public static final int toFixed(int value) {
        return (value << 16) / 12;
    }

    /**
     * 16.16 cell units back to pixels, e.g. 98304 gives 18.
     */
    public static final int fromFixedPoint(int value) {
        return value * 12 >> 16;
    }

    /**
     * Ends the object walk in action 26 after the current object.
     */
    public static final void abortUpdate() {
        updateAborted = true;
    }

    // keeps the object list sorted by the objects' sort keys
    public static final void insertNode(MapObject object, MapObject before, MapObject after) {
        int key = object.getSortKey();
        // Starting from the given pair it walks forward past smaller keys and back past larger
        // ones; equal keys stop both walks, so a tie stays on whichever side of the start it was.
        for (; after != null && after.getSortKey() < key; after = after.findNextPlaced()) {
            before = after;
        }
        for (; before != null && before.getSortKey() > key; before = before.findPrevPlaced()) {
            after = before;
        }
        MapObject.link(before, object);
        MapObject.link(object, after);
        // With nothing before it, the object becomes the head.
        if (before == null) {
            Main.entityHead = object;
        }
    }

    /**
     * Moves the head on when the head itself is removed.
     */
    public static final void removeNode(MapObject object) {
        if (object == entityHead) {
            entityHead = object.findNextPlaced();
        }
        MapObject.link(object.findPrevPlaced(), object.findNextPlaced());
    }

    /**
     * Only a change of whole cell moves the object from one cell chain to another.
     */
    public static final void moveObject(MapObject object, long previousPosition) {
        int previousX;
        int previousTileX = ((previousX = unpackHigh(previousPosition)) < 0 ? previousX - 65536 : previousX) >> 16;
        int currentX;
        int currentTileX = ((currentX = unpackHigh(object.position)) < 0 ? currentX - 65536 : currentX) >> 16;
        int previousY;
        int previousTileY = ((previousY = unpackLow(previousPosition)) < 0 ? previousY - 65536 : previousY) >> 16;
        int currentY;
        int currentTileY = ((currentY = unpackLow(object.position)) < 0 ? currentY - 65536 : currentY) >> 16;
        if (currentTileX != previousTileX || currentTileY != previousTileY) {
            unplaceObject(object, previousTileX, previousTileY);
            placeObject(object);
        }
    }

    /**
     * Puts the object on top of its cell: what the cell held, a tile or the object below, is kept
     * in underTile and the cell points at the object's slot. The cell must be on the map, since
     * the write to tileMap is not guarded.
     */
    public static final void placeObject(MapObject object) {
        int x;
        int tileX = ((x = unpackHigh(object.position)) < 0 ? x - 65536 : x) >> 16;
        int y;
        int tileY = ((y = unpackLow(object.position)) < 0 ? y - 65536 : y) >> 16;
        object.underTile = tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight ? tileMap[tileY * mapWidth + tileX] : (byte) 0;
        tileMap[tileY * mapWidth + tileX] = object.slot;
        object.tileX = tileX;
        object.tileY = tileY;
        object.onEnterTile(tileX, tileY);
    }

    /**
     * Finds the object in the cell's chain and splices it out by handing its underTile to the
     * object above it, or back to the cell when it was on top.
     */
    public static final void unplaceObject(MapObject object, int tileX, int tileY) {
        MapObject current = getNodeAt(tileX, tileY);
        MapObject above = null;
        for (; current != object; current = current.getObjectBelow()) {
            above = current;
        }
        if (above == null) {
            tileMap[tileY * mapWidth + tileX] = object.underTile;
        } else {
            above.underTile = object.underTile;
        }
        object.underTile = 0;
        object.onLeaveTile(tileX, tileY);
    }

    /**
     * Centre of a cell in 16.16 units, e.g. cell 3 gives 229376, three and a half cells.
     */
    public static final int toFixedCoord(int tile) {
        return (tile << 16) + 32768;
    }

    public static final long packPosition(int tileX, int tileY) {
        return packLong(toFixedCoord(tileX), toFixedCoord(tileY));
    }

    public static final boolean isCellValid(long position) {
        int x = unpackHigh(position);
        int y = unpackLow(position);
        return isTileInsideMap((x < 0 ? x - 65536 : x) >> 16, (y < 0 ? y - 65536 : y) >> 16);
    }

    public static final boolean isCellInside(int x, int y) {
        return isTileInsideMap((x < 0 ? x - 65536 : x) >> 16, (y < 0 ? y - 65536 : y) >> 16);
    }

    public static final boolean isTileInsideMap(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets the ground tile of a cell; when objects stand on it, the tile goes into the underTile
     * of the bottom object in the chain instead.
     */
    public static final void setCellValue(int tileX, int tileY, byte tile) {
        MapObject object;
        if ((object = getNodeAt(tileX, tileY)) == null) {
            tileMap[tileY * mapWidth + tileX] = tile;
        } else {
            byte under;
            while ((under = object.underTile) < 0) {
                object = objects[-(under + 1)];
            }
            object.underTile = tile;
        }
        markCellDirty(tileX, tileY);
    }

    /**
     * Top object of a cell, or null when the cell is off the map or holds only a tile.
     */
    public static final MapObject getNodeAt(int tileX, int tileY) {
        if (!isTileInsideMap(tileX, tileY)) {
            return null;
        }
        byte tile;
        if ((tile = tileMap[tileY * mapWidth + tileX]) >= 0) {
            return null;
        }
        return objects[-(tile + 1)];
    }

    /**
     * Ground tile of a cell, asking the top object through getGroundTile when one stands there;
     * cells off the map read as 0.
     */
    public static final byte getTileAt(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            byte tile;
            if ((tile = tileMap[tileY * mapWidth + tileX]) < 0) {
                return objects[-(tile + 1)].getGroundTile();
            }
            return tile;
        }
        return 0;
    }

    /**
     * Takes the next free slot, scanning from nextObjectSlot and wrapping to 0 after slot 126, and
     * stores -(slot + 1) in the object as its cell code. The scan ends only at a free slot, so one
     * of slots 0 to 126 must be free.
     */
    public static final void registerObject(MapObject object) {
        while (objects[nextObjectSlot] != null) {
            nextObjectSlot++;
            if (nextObjectSlot == 127) {
                nextObjectSlot = 0;
            }
        }
        objects[nextObjectSlot] = object;
        object.slot = (byte) -(nextObjectSlot + 1);
    }

    public static final void clearBuffers() {
        backBuffer = null;
        backBufferGraphics = null;
    }

    public static final void requestFullRedraw() {
        fullRedraw = true;
        cellsDirty = true;
    }

    // marks a tile for redrawing if it lies in the visible 12 x 11 window
    public static final void markCellDirty(int tileX, int tileY) {
        if (tileY < cacheY || tileX < cacheX || tileY >= cacheY + 11 || tileX >= cacheX + 12) {
            return;
        }
        // Cells map to slots modulo 12 and 11, the same wrapping drawGame uses for the back
        // buffer.
        dirtyCells[tileY % 11 * 12 + tileX % 12] = true;
        cellsDirty = true;
    }

    /**
     * Needs cheats allowed. One code unlocks every level on any screen; the others act only on
     * screen 29, where they refill health, kill or heal the controlled unit, win or lose the
     * level, or toggle Unit.frozen.
     */
    public static void handleCheatCode(int code) {
        if (!cheatsAllowed) {
            return;
        }
        if (code == 4386) {
            unlockedLevel = (byte) (levelCount - 1);
        }
        if (Main.mode != 29) {
            return;
        }
        if (code == 8226) {
            health = 99;
            healthText = "99";
            return;
        }
        if (code == 26209) {
            killUnit(activeEntity);
            return;
        }
        if (code == 26210) {
            healUnit(activeEntity);
            return;
        }
        if (code == 26211) {
            winGame();
            return;
        }
        if (code == 26212) {
            loseGame();
            return;
        }
        if (code == 26471) {
            Unit.frozen = !Unit.frozen;
        }
    }
    public static void killUnit(Unit unit) {
        unit.kill(true);
    }

    // Frees the character from a stun or an enemy's hold and gives back full health.
    public static void healUnit(Unit unit) {
        if (unit.command == 16 || unit.command == 17) {
            unit.setCommand((byte) 1);
        }
        changeHealth(30);
    }

    /**
     * Picked up by the next game update in action 26.
     */
    public static void winGame() {
        levelWon = true;
    }

    public static void loseGame() {
        levelLost = true;
    }

    // A* search over the tile map; returns 0 when nothing is left to search,
    // 1 when the goal was reached and 2 when the search stopped early
    public static final int findPath(Unit unit, int goalX, int goalY) {
        // The search is bounded: 25 open nodes, 25 closed nodes and an f cost of 25.
        openCount = 0;
        closedCount = 0;
        pathOriginX = unit.tileX;
        pathOriginY = unit.tileY;
        long position = unit.position;
        long center = packPosition(unit.tileX, unit.tileY);
        // pathNextX and pathNextY become the neighbouring tile on the side toward which the unit sits
        // off its tile centre.
        int direction = directionOf(unpackHigh(position) - unpackHigh(center), unpackLow(position) - unpackLow(center));
        pathNextX = unit.tileX + dirX(direction);
        pathNextY = unit.tileY + dirY(direction);
        addOpenNode(-1, unit.tileX, unit.tileY, unit.tileX, unit.tileY, goalX, goalY);
        int nodeX;
        int nodeY;
        boolean open;
        do {
            // Picks the open node with the lowest f; the scan runs backwards and replaces only on
            // a strictly lower cost, so a tie goes to the node added last.
            long[] nodes = Main.openList;
            int best = Integer.MAX_VALUE;
            int bestIndex = -1;
            for (int index = openCount - 1; index >= 0; index--) {
                int cost;
                // Packed node fields: x in bits 36-43, y 28-35, f 20-27, g 12-19, h 4-11 and the
                // direction code in 0-3.
                if ((cost = (int) ((0xff00000L & nodes[index]) >> 20)) < best) {
                    best = cost;
                    bestIndex = index;
                }
            }
            if (bestIndex == -1) {
                return 0;
            }
            nodeX = (int) ((0xff000000000L & Main.openList[bestIndex]) >> 36);
            nodeY = (int) ((0xff0000000L & Main.openList[bestIndex]) >> 28);
            int closedIndex;
            // With the closed list full, the path is built to the last closed node instead.
            if (closedCount == 25) {
                closedIndex = -1;
            } else {
                long node = Main.openList[bestIndex];
                if (openCount > bestIndex + 1) {
                    System.arraycopy(Main.openList, bestIndex + 1, Main.openList, bestIndex, openCount - bestIndex - 1);
                }
                openCount--;
                closedList[closedCount] = node;
                closedCount++;
                closedIndex = closedCount - 1;
            }
            if (closedIndex == -1) {
                int last = closedCount - 1;
                buildPath(unit, (int) ((0xff000000000L & closedList[last]) >> 36), (int) ((0xff0000000L & closedList[last]) >> 28));
                return 2;
            }
            if ((int) ((0xff00000L & closedList[closedIndex]) >> 20) > 25) {
                buildPath(unit, nodeX, nodeY);
                return 2;
            }
            if (nodeX == goalX && nodeY == goalY) {
                buildPath(unit, nodeX, nodeY);
                return 1;
            }
            // Neighbours are tried up, right, down and left; expandNode returns false when the
            // open list is full, which ends the search.
            if (open = expandNode(unit, closedIndex, nodeX, nodeY, nodeX, nodeY - 1, goalX, goalY)) {
                open = expandNode(unit, closedIndex, nodeX, nodeY, nodeX + 1, nodeY, goalX, goalY);
            }
            if (open) {
                open = expandNode(unit, closedIndex, nodeX, nodeY, nodeX, nodeY + 1, goalX, goalY);
            }
            if (open) {
                open = expandNode(unit, closedIndex, nodeX, nodeY, nodeX - 1, nodeY, goalX, goalY);
            }
        } while (open);
        // Reached only when a neighbour could not be added; the path leads to the node just
        // expanded.
        buildPath(unit, nodeX, nodeY);
        return 2;
    }

    // walks back from the given tile to the unit, storing each step as x << 8 | y
    public static final void buildPath(Unit unit, int tileX, int tileY) {
        unit.pathIndex = 0;
        int fromX = unit.tileX;
        int fromY = unit.tileY;
        // Steps are stored from the end back; each node's direction code points to its parent, so
        // following it walks toward the unit. At most 25 steps are kept.
        while ((tileX != fromX || tileY != fromY) && unit.pathIndex < 25) {
            unit.path[unit.pathIndex] = (short) (tileX << 8 | tileY);
            int index = findNodeIndex(closedList, closedCount, tileX, tileY);
            // The code was taken from the node toward its parent, so adding dirX and dirY moves
            // one step back.
            int direction = (int) (0xfL & closedList[index]);
            tileX += dirX(direction);
            tileY += dirY(direction);
            unit.pathIndex++;
        }
        // pathIndex ends on the last stored step, the one next to the unit, or -1 when the end is
        // the unit's own cell.
        unit.pathIndex--;
    }

    public static final boolean expandNode(Unit unit, int parentIndex, int fromX, int fromY, int nodeX, int nodeY, int goalX, int goalY) {
        // The closed list is closedList, with closedCount entries. A node already in it is never
        // reopened.
        if (findNodeIndex(closedList, closedCount, nodeX, nodeY) != -1) {
            return true;
        }
        long packedPos = packPosition(nodeX, nodeY);
        // cost is the height of the cell moved from, used as the limit for the target's height in
        // isMoveBlocked.
        int cost = getTileHeight(fromX, fromY, getTileAt(fromX, fromY), 24576);
        byte tileHere = getTileAt(nodeX, nodeY);
        byte tileFrom = getTileAt(fromX, fromY);
        boolean found;
        // Between two ramp tiles the height check is skipped, and only an object on the target
        // cell blocks the move.
        if (isRampTile(tileHere) && isRampTile(tileFrom)) {
            found = getNodeAt(nodeX, nodeY) != null;
        } else {
            found = isMoveBlocked(unit, nodeX, nodeY, unpackHigh(packedPos), unpackLow(packedPos), cost, true, true);
        }
        // isMoveBlocked returns true when the move is refused, so only reachable cells reach the open
        // list.
        if (!found) {
            int openIndex;
            if ((openIndex = findNodeIndex(openList, openCount, nodeX, nodeY)) == -1) {
                boolean added;
                if (!(added = addOpenNode(parentIndex, fromX, fromY, nodeX, nodeY, goalX, goalY))) {
                    return false;
                }
            } else {
                int oldF = (int) ((0xff000L & openList[openIndex]) >> 12);
                int newG;
                // A path through this parent costs the parent's g plus 2, as in addOpenNode. The
                // entry is rewritten only when that is strictly cheaper.
                if ((newG = (int) ((0xff000L & closedList[parentIndex]) >> 12) + 2) < oldF) {
                    // oldF actually holds the entry's g (bits 12-19) and parentLink its h (bits
                    // 4-11); the entry is rewritten with the new g, f = g + h and the direction
                    // toward the new parent.
                    long parentLink = (int) ((0xff0L & openList[openIndex]) >> 4);
                    long dir = directionOf(fromX - nodeX, fromY - nodeY);
                    openList[openIndex] = (long) nodeX << 36 | (long) nodeY << 28 | newG + parentLink << 20 | newG << 12 | parentLink << 4 | dir;
                }
            }
        }
        return true;
    }

    /**
     * Appends a node to the unsorted open list openList. Capacity is fixed at 25; when it is full,
     * false tells the caller to stop.
     */
    public static final boolean addOpenNode(int parentIndex, int fromX, int fromY, int nodeX, int nodeY, int goalX, int goalY) {
        if (openCount == 25) {
            return false;
        }
        // Only the single move from (pathOriginX, pathOriginY) onto (pathNextX, pathNextY)
        // costs 1; every other step costs 2.
        int stepCost = fromX == pathOriginX && fromY == pathOriginY && nodeX == pathNextX && nodeY == pathNextY ? 1 : 2;
        // The start node has a g of 0.
        long gCost = parentIndex == -1 ? 0 : (int) ((0xff000L & closedList[parentIndex]) >> 12) + stepCost;
        // h is the distance to the goal counted along the axes, e.g. 3 across and 2 down gives 5.
        long hCost = abs(nodeX - goalX) + abs(nodeY - goalY);
        long fCost = gCost + hCost;
        // The stored direction points from the new node back to its parent, which buildPath
        // follows.
        long dirCode = directionOf(fromX - nodeX, fromY - nodeY);
        // packed node: x, y, f, g, h and direction code in one long
        openList[openCount] = (long) nodeX << 36 | (long) nodeY << 28 | fCost << 20 | gCost << 12 | hCost << 4 | dirCode;
        openCount++;
        return true;
    }

    /**
     * Linear search from the end; -1 when no node has that cell.
     */
    private static final int findNodeIndex(long[] nodes, int count, int x, int y) {
        for (int n = count - 1; n >= 0; n--) {
            int nx;
            int ny;
            if ((nx = (int) ((0xff000000000L & nodes[n]) >> 36)) == x
                    && (ny = (int) ((0xff0000000L & nodes[n]) >> 28)) == y) {
                return n;
            }
        }
        return -1;
    }

    /**
     * First unit of kind 9 in the 3x3 cells around (x, y), row by row from the top-left, matching
     * type and command unless they are -1.
     */
    public static final Unit findUnitNear(int x, int y, int type, int command, Unit exclude) {
        int minY = y - 1;
        int maxY = y + 1;
        int minX = x - 1;
        int maxX = x + 1;
        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                Unit found;
                if ((found = (Unit) findActorAt(col, row, 9, type, command, exclude, -1)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the object stack of one cell. Each filter set to -1 matches anything, and unplaced
     * objects are never returned. A command filter other than -1 can only match a Unit.
     */
    public static final MapObject findActorAt(int x, int y, int kind, int type, int command, Unit exclude, int level) {
        MapObject actor = getNodeAt(x, y);
        while (true) {
            MapObject current = actor;
            if (actor == null) {
                return null;
            }
            if (current.placed && (kind == -1 || current.kind == kind) && (type == -1 || current.type == type) && (exclude == null || current != exclude)
                    && (level == -1 || current.level == level) && (command == -1 || current instanceof Unit && ((Unit) current).command == command)) {
                return current;
            }
            actor = current.getObjectBelow();
        }
    }

    /**
     * Moves to a 16.16 position; off the map the actor is removed when removeOffMap is set and
     * otherwise stays where it was.
     */
    public static final void moveActor(MapObject actor, int x, int y, boolean removeOffMap) {
        if (!isCellInside(x, y)) {
            if (removeOffMap) {
                actor.remove();
            }
            return;
        }
        actor.setPosition(packLong(x, y));
    }

    /**
     * Marks the cell and the two above it, which a raised tile can cover on screen.
     */
    public static final void refreshColumn(int x, int y) {
        markCellDirty(x, y);
        markCellDirty(x, y - 1);
        markCellDirty(x, y - 2);
    }

    /**
     * Column 0 of table 8 is a tile's level; with liftUp a lift tile in its down state counts one
     * level higher.
     */
    public static final int getTileLevel(byte tile, boolean liftUp) {
        int baseLevel = tableValue(8, tile, 0);
        if (liftUp && isLiftDownTile(tile)) {
            return baseLevel + 1;
        }
        return baseLevel;
    }

    public static final boolean isWithinRange(long first, long second, int radius) {
        return isWithinRadius(unpackHigh(first), unpackLow(first), unpackHigh(second), unpackLow(second), radius);
    }

    /**
     * After a cell changes, each unit in the 3x3 block that reaches into the centre cell (closer
     * than half its size plus half a cell) reacts: team members are killed or have their level
     * updated, guards and units with a blocking neighbour are killed, and other units move to the
     * centre of the cell whose chain holds them.
     */
    public static final void updateUnitsAround(int x, int y, boolean killMembers) {
        int fixedX = toFixedCoord(x);
        int fixedY = toFixedCoord(y);
        int minY = y - 1;
        int maxY = y + 1;
        int minX = x - 1;
        int maxX = x + 1;
        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                MapObject node = getNodeAt(col, row);
                while (true) {
                    MapObject current = node;
                    if (node == null) {
                        break;
                    }
                    int dx;
                    int dy;
                    // Distances are measured to the changed cell's centre, so only units reaching
                    // into it count, wherever their own cell is.
                    if (((dx = unpackHigh(current.position) - fixedX) < 0 ? -dx : dx) < (current.getWidth() >> 1) + 32768
                            && ((dy = unpackLow(current.position) - fixedY) < 0 ? -dy : dy) < (current.getHeight() >> 1) + 32768 && current instanceof Unit) {
                        Unit unit = (Unit) current;
                        int cx;
                        int cy;
                        if (x == col && y == row) {
                            cx = fixedX;
                            cy = fixedY;
                        } else {
                            cx = toFixedCoord(col);
                            cy = toFixedCoord(row);
                        }
                        long cellCenter = packLong(cx, cy);
                        if (unit.isTeamMember()) {
                            if (killMembers) {
                                unit.kill(true);
                            } else {
                                unit.updateLevel();
                            }
                        } else if (unit.isGuard() || unit.hasBlockingNeighbor(cellCenter)) {
                            unit.kill(true);
                        } else {
                            moveActor(unit, unpackHigh(cellCenter), unpackLow(cellCenter), false);
                            unit.updateLevel();
                        }
                    }
                    node = current.getObjectBelow();
                }
            }
        }
    }

    /**
     * Several tile ranges overlap, for example bridges 63–68 with bridge ends 61–64 and items 21–30
     * with cracked floor and ramps. A tile can satisfy more than one of these predicates.
     */
    public static final boolean isBridgeEndTile(byte tile) {
        if (tile >= 61 && tile <= 64) {
            return true;
        }
        return false;
    }

    public static final boolean isArrowTile(byte tile) {
        if (tile >= 13 && tile <= 17) {
            return true;
        }
        return false;
    }

    public static final boolean isDoorTile(byte tile) {
        if (tile != 31 && tile != 32) {
            return false;
        }
        return true;
    }

    public static final boolean isBlockObjectTile(byte tile) {
        if (tile != 19 && tile != 20) {
            return false;
        }
        return true;
    }

    public static final boolean isGuardTile(byte tile) {
        if (tile != 4 && tile != 5) {
            return false;
        }
        return true;
    }

    public static final boolean isExitTile(byte tile) {
        if (tile != 9 && tile != 10) {
            return false;
        }
        return true;
    }

    public static final boolean isItemTile(byte tile) {
        if (tile >= 21 && tile <= 30) {
            return true;
        }
        return false;
    }

    /**
     * No bounds check: x and y must be on the map.
     */
    public static final byte getTileType(int x, int y) {
        return tileTypes[x + y * mapWidth];
    }

    public static final void setTileType(int x, int y, byte tile) {
        tileTypes[x + y * mapWidth] = tile;
    }

    /**
     * Sets the tile, then marks dirty the three columns around it between the rows the old and new
     * tiles reach when drawn raised by their level, one row more each way; e.g. y 5 going from
     * level 0 to level 2 marks rows 2 to 6. With updateBorders the 3x3 borders are rebuilt, since
     * each depends on its neighbours' levels.
     */
    public static final void placeTile(int x, int y, byte tile, boolean updateBorders) {
        int oldLevel = getTileLevel(getTileAt(x, y), false);
        int newLevel = getTileLevel(tile, false);
        int minY = min(y - oldLevel, y - newLevel) - 1;
        int maxY = max(y - oldLevel, y - newLevel) + 1;
        setCellValue(x, y, tile);
        int left = x - 1;
        int right = x + 1;
        for (int row = minY; row <= maxY; row++) {
            for (int col = left; col <= right; col++) {
                markCellDirty(col, row);
            }
        }
        if (!updateBorders) {
            return;
        }
        int top = y - 1;
        int bottom = y + 1;
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                refreshCellBorders(col, row);
            }
        }
    }

    /**
     * Ramps never block; any other cell blocks when its height at fixedY's fraction is above
     * level.
     */
    public static final boolean isHeightBlocked(byte tile, int x, int y, int fixedX, int fixedY, int level) {
        if (isRampTile(tile)) {
            return false;
        }
        if (getTileHeight(x, y, tile, fixedY & 0xffff) > level) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the cell cannot be entered. Empty tiles (0), pits and hole 2 always
     * block.
     */
    public static final boolean isBlockedFor(Unit unit, int x, int y, int posHigh, int posLow, int limit) {
        byte tileType;
        if ((tileType = getTileAt(x, y)) != 0 && !isPitTile(tileType) && tileType != 2) {
            // A type-0 unit cannot enter solid or ramp tiles.
            if (unit.type == 0 && (isSolidTile(tileType) || isRampTile(tileType))) {
                return true;
            }
            // Nest rocks stop team members, and any unit while an object stands on them.
            if (isNestRockTile(tileType)) {
                if (unit.isTeamMember()) {
                    return true;
                }
                if (getNodeAt(x, y) != null) {
                    return true;
                }
            }
            int diff;
            // The target's height must be within 3276 of limit, heights being 4096 per level.
            if (((diff = getTileHeight(x, y, tileType, posLow & 0xffff) - limit) < 0 ? -diff : diff) > 3276) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Counts up to four cells of bridge, pit or tile 1 directly above, starting from 75. It adds 5
     * when the last tile read is in 9–12, so the result is always 75–84, the pit range.
     */
    public static final byte choosePitTile(int x, int y) {
        byte ground = 75;
        byte tile = 1;
        // Stops at the first cell above that is not a bridge, pit or tile 1, or after four steps;
        // e.g. two pits above and then tile 10 give 77, plus 5, so 82.
        for (; ground < 79 && --y >= 0 && (isBridgeTile(tile = getTileAt(x, y)) || tile == 1 || isPitTile(tile)); ground++) {
        }
        if ((tile >= 9 && tile <= 12 ? 1 : 0) != 0) {
            ground += 5;
        }
        return ground;
    }

    /**
     * Height in 12-bit fixed point, 4096 per level. A ramp slopes down as offsetY grows, e.g.
     * offsetY 32768 gives the level minus 2048; a lift follows its lift unit's progress; other
     * tiles add table 8 column 1 as a percentage of a level, e.g. 50 adds 2048.
     */
    public static final int getTileHeight(int x, int y, byte tile, int offsetY) {
        if (isRampTile(tile)) {
            return (getTileLevel(tile, false) << 12) - fixedRatio(mulFixed(offsetY, 4096), 65536);
        }
        Unit unit;
        // A lift rises with its lift unit's progress, which reaches a full extra level at 11. For
        // example, progress 5 adds 20480 / 11 = 1861.
        if (isLiftTile(tile) && (unit = (Unit) findActorAt(x, y, 9, 7, -1, null, -1)) != null) {
            return (getTileLevel(tile, false) << 12) + (unit.progress << 12) / 11;
        }
        return (getTileLevel(tile, false) << 12) + (tableValue(8, tile, 1) << 12) / 100;
    }

    public static final boolean isPitTile(byte tile) {
        if (tile >= 75 && tile <= 84) {
            return true;
        }
        return false;
    }

    public static final boolean isNestRockTile(byte tile) {
        if (tile >= 46 && tile <= 51) {
            return true;
        }
        return false;
    }

    public static final boolean isNestTile(byte tile) {
        if (tile >= 69 && tile <= 74) {
            return true;
        }
        return false;
    }

    public static final boolean isBridgeTile(byte tile) {
        if (tile >= 63 && tile <= 68) {
            return true;
        }
        return false;
    }

    public static final boolean isLiftTile(byte tile) {
        if (tile >= 38 && tile <= 45) {
            return true;
        }
        return false;
    }

    public static final boolean isPillarTile(byte tile) {
        if (tile >= 13 && tile <= 15) {
            return true;
        }
        return false;
    }

    public static final boolean isCrackedFloorTile(byte tile) {
        if (tile >= 23 && tile <= 25) {
            return true;
        }
        return false;
    }

    /**
     * Hole 2, solid blocks, 20–22, 35–37, 88, pillars and nests are solid.
     */
    public static final boolean isSolidTile(byte tile) {
        if (tile != 2 && !isSolidBlockTile(tile)) {
            if ((tile >= 35 && tile <= 37 || tile == 88 ? 1 : 0) == 0 && (tile >= 20 && tile <= 22 ? 1 : 0) == 0 && !isPillarTile(tile)
                    && !isNestTile(tile)) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isSolidBlockTile(byte tile) {
        if (tile != 30 && tile != 31) {
            return false;
        }
        return true;
    }

    public static final boolean isBlockTile(byte tile) {
        if (tile >= 28 && tile <= 31) {
            return true;
        }
        return false;
    }

    public static final boolean isRampTile(byte tile) {
        if (tile != 26 && tile != 27) {
            return false;
        }
        return true;
    }

    /**
     * The low, mid and high ground sets feed isSameGroup, which treats two tiles from one set as
     * matching for border corners.
     */
    public static final boolean isLowGroundTile(byte tile) {
        if (tile == 3) {
            return true;
        }
        return false;
    }

    public static final boolean isMidGroundTile(byte tile) {
        if (tile != 4 && tile != 9 && tile != 11 && tile != 16 && tile != 54) {
            return false;
        }
        return true;
    }

    public static final boolean isHighGroundTile(byte tile) {
        if (tile != 5 && tile != 10 && tile != 12 && tile != 85 && tile != 86 && tile != 17 && tile != 18 && tile != 19 && tile != 55
                && tile != 56 && tile != 57) {
            return false;
        }
        return true;
    }

    /**
     * Returns false and leaves cellsDirty alone when the clamped position is unchanged, so callers
     * can skip the redraw.
     */
    public static final boolean updateScrollPosition(int x, int y) {
        int clampedX = clamp(x, halfViewW, maxScrollX);
        int clampedY = clamp(y, halfViewH, maxScrollY);
        if (clampedX == viewCenterX && clampedY == viewCenterY) {
            return false;
        }
        viewCenterX = clampedX;
        viewCenterY = clampedY;
        cellsDirty = true;
        return true;
    }

    /**
     * Culls against a view of viewSpanX by viewSpanY centred on (viewCenterX, viewCenterY). The top
     * edge is raised by the scaled height plus two units.
     */
    public static final boolean isVisibleOnScreen(long pos, int scale, int width, int height) {
        int left = unpackHigh(pos) - 65536;
        int edgeX = viewCenterX - (viewSpanX >> 1);
        if (left + width < edgeX) {
            return false;
        }
        if (left > edgeX + viewSpanX) {
            return false;
        }
        // mulFixed(65536, scale) is scale * 16, so a scale of 4096, one level, raises the top by
        // 65536, one cell.
        int top = unpackLow(pos) - mulFixed(65536, scale) - 131072;
        int edgeY;
        if (top > (edgeY = viewCenterY - (viewSpanY >> 1)) + viewSpanY) {
            return false;
        }
        if (top + height < edgeY) {
            return false;
        }
        return true;
    }

    public static final void fillArea(long area, int color) {
        pushArea(area);
        fillFrame(color);
        popFrame();
    }

    /**
     * Always true, so drawHud always draws outfit 20 and the health text.
     */
    public static final boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Redraws the soft key bar only on full repaints, then outfit 20 and the health text in their
     * own packed areas on every call.
     */
    public static final void drawHud(boolean withSoftKeys) {
        if (isRepaintingAll() && withSoftKeys) {
            fillArea(489634660366L, 0);
            pushArea(1126398127046668L);
            drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
            popFrame();
            pushArea(18296371706331148L);
            drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
            popFrame();
        }
        if (isFeatureEnabled()) {
            pushArea(844442110590984L);
            drawIcon(graphics, 20, frameWidth >> 1, frameHeight >> 1);
            popFrame();
            int fontH = getFontHeight(0);
            pushArea(4785083196964876L);
            drawString(0, graphics, healthText, 0, (frameHeight - fontH >> 1) + 1, Graphics.TOP | Graphics.LEFT);
            popFrame();
        }
    }

    public static final void drawTitleBand(String text, boolean showLogo) {
        setViewport(0, 5, 128, 35);
        fillFrame(0);
        if (text == null) {
            if (showLogo) {
                drawIconFrame(graphics, 63, frameWidth >> 1, 17, 0);
            }
        } else {
            drawText(0, text, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(7855615);
        graphics.fillRect(0, 0, frameWidth, 1);
        graphics.fillRect(0, frameHeight - 1, frameWidth, 1);
        popFrame();
    }

    public static final void clearPanel() {
        fillFrame(0);
        drawOutline(frameWidth, frameHeight, 5596825, false);
    }

    public static final void drawPanel(int x, int y, int w, int h, int fill, int border) {
        setViewport(x, y, w, h);
        graphics.setColor(fill);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(border);
        graphics.drawRect(0, 0, frameWidth - 1, frameHeight - 1);
        popFrame();
    }

    public static final void drawInnerPanel(int x, int y, int w, int h, int fill, int border) {
        setViewport(x, y, w, h);
        graphics.setColor(fill);
        graphics.fillRect(2, 2, frameWidth - 4, frameHeight - 4);
        drawOutline(frameWidth, frameHeight, border, true);
        popFrame();
    }

    public static final void drawPager(int y) {
        getScreenPager().draw(graphics, 0, y);
    }

    public static final void drawFrame(long pos) {
        fillArea(pos, 0);
    }

    public static final void drawBackground(int color, long pos, int offsetX, int offsetY, int mode) {
        pushShiftedArea(pos, offsetX, offsetY);
        drawDiagonalPattern(graphics, 0, 0, frameWidth, frameHeight, color, mode);
        popFrame();
    }

    public static void drawDiagonalPattern(Graphics graphics, int x, int y, int w, int h, int color, int mode) {
        graphics.setColor(color);
        int span = (mode != 1 && mode != 4 ? h : w) - 1;
        int step = 0;
        while (span >= 0) {
            int offset = mode != 4 && mode != 2 ? h - step - 1 : step;
            int x1;
            int y1;
            int x2;
            int y2;
            int dy;
            if (mode != 1 && mode != 4) {
                x1 = x + offset;
                y1 = y + step;
                x2 = x + offset;
                y2 = y + step;
                dy = span;
            } else {
                x1 = x + step;
                y1 = y + offset;
                x2 = x + step + span;
                y2 = y;
                dy = offset;
            }
            drawLineSegment(graphics, x1, y1, x2, y2 + dy);
            span -= 2;
            step++;
        }
    }

    public static final void drawOutline(int w, int h, int color, boolean flag) {
        if (flag) {
            fillFrame(0);
        }
        graphics.setColor(color);
        graphics.drawRect(0, 0, w - 1, h - 1);
    }

    public static final int passThrough(int i) {
        return i;
    }

    public static final void fillColorBlock(Graphics graphics, int colorIndex, int x, int y, int size) {
        if (colorIndex < 0 || colorIndex >= 7) {
            colorIndex = 1;
        }
        int color = tileColors[colorIndex];
        graphics.setColor(color == 0 ? 0 : color);
        graphics.fillRect(x, y, size, size);
    }

    public static final void clearBackBuffer() {
        Graphics backBuffer;
        if ((backBuffer = Main.backBufferGraphics) != null) {
            backBuffer.setColor(tileColors[0]);
            backBuffer.fillRect(0, 0, 144, 132);
        }
    }

    public static final void drawQuestion(int message) {
        if (isRepaintingAll()) {
            fillArea(8388736L, 0);
        }
        drawGame();
        drawHud(true);
        fillArea(489634660366L, 0);
        pushArea(1126398127046668L);
        drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
        popFrame();
        pushArea(18296371706331148L);
        drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
        popFrame();
        drawTitleBand(getResourceString(message), true);
    }

    public static final void resetProgress() {
        currentLevel = 0;
        unlockedLevel = 0;
        setChosenLevel(0);
    }

    /**
     * Spawns objects on every nest rock or nest tile that has no unit spawned there, scanning from
     * the bottom-right corner.
     */
    public static final void regrowNests() {
        for (int x = mapWidth - 1; x >= 0; x--) {
            for (int y = mapHeight - 1; y >= 0; y--) {
                byte tileType;
                if ((isNestRockTile(tileType = getTileAt(x, y)) || isNestTile(tileType)) && findUnitSpawnedAt(x, y) == null) {
                    regrowNest(x, y);
                }
            }
        }
    }

    public static void regrowNest(int x, int y) {
        if (x == Integer.MIN_VALUE) {
            return;
        }
        byte tileType;
        byte kind;
        if (isNestRockTile(tileType = getTileAt(x, y))) {
            if (!isSpawnEmpty(x, y)) {
                return;
            }
            kind = 16;
        } else {
            if (!isNestTile(tileType) || !isSpawnEmpty(x, y)) {
                return;
            }
            // A nest tile (69–74) is replaced by the tile 23 below it, which falls in the nest rock
            // range 46–51.
            placeTile(x, y, (byte) (tileType - 23), true);
            kind = 17;
        }
        MapObject.create(kind, packPosition(x, y), getTileLevel(tileType, false) << 12).facing = tileType;
    }

    private static boolean isSpawnEmpty(int x, int y) {
        if (getNodeAt(x, y) == null && findUnitNear(x, y, -1, -1, null) == null) {
            return true;
        }
        return false;
    }

    public static Unit findUnitSpawnedAt(int x, int y) {
        MapObject node = entityHead;
        while (true) {
            MapObject current = node;
            if (node == null) {
                return null;
            }
            Unit unit;
            if (current instanceof Unit && (unit = (Unit) current).spawnX == x && unit.spawnY == y) {
                return unit;
            }
            node = current.findNextPlaced();
        }
    }

    public static final boolean isMoveBlocked(Unit unit, int x, int y, int posHigh, int posLow, int limit, boolean checkGuard, boolean checkDoor) {
        if (isBlockedFor(unit, x, y, posHigh, posLow, limit)) {
            return true;
        }
        if (unit.isGuard()) {
            Unit near;
            if (checkGuard && (near = (Unit) findActorAt(x, y, 9, 3, -1, null, unit.level)) != null && near.isGuard()) {
                return true;
            }
            if (checkDoor && findActorAt(x, y, 9, 6, -1, null, unit.level) != null) {
                return true;
            }
        }
        byte cellType;
        if ((cellType = getTileType(x, y)) == 0) {
            return false;
        }
        if (unit.isTeamMember()) {
            if (cellType == 18) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void refreshArea(int x, int y) {
        int minY = y - 1;
        int maxY = y + 1;
        int minX = x - 1;
        int maxX = x + 1;
        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                markCellDirty(col, row);
            }
        }
    }

    public static final String formatLevelName(int index) {
        index++;
        StringBuffer buffer;
        replaceMarker(buffer = new StringBuffer(getResourceString(66)), 0, new StringBuffer().append(index).append("").toString());
        return buffer.toString();
    }

    public static final void removeAllObjects(boolean abandoned, boolean reloading) {
        Main.levelAbandoned = abandoned;
        Main.loadingLevel = reloading;
        while (entityHead != null) {
            entityHead.remove();
        }
        Main.loadingLevel = false;
        clearBackBuffer();
    }

    public static final void centerView() {
        MapObject entity;
        if (!(entity = activeEntity).placed) {
            return;
        }
        long position;
        updateScrollPosition(unpackHigh(position = entity.position), unpackLow(position) - 65536);
    }

    public static String getCurrentMessage() {
        return getResourceString(pendingMessage);
    }

    public static String getCurrentLabel() {
        return getResourceString(pendingMessage);
    }

    public static int getMessagePanelHeight() {
        if (TextPager.scrollIndex != 0) {
            return 53;
        }
        int fontH = getFontHeight(1);
        return 53 - max(0, 36 / fontH - TextPager.lineCount) * fontH;
    }

   public final void drawMessagePanel(boolean withDetails) {
      if(isRepaintingAll()) {
         fillArea(8388736L, 0);
         drawGame();
         drawHud(true);
      }

      int offset = hasFreeSpace() ? 52 : 0;
      if(isRepaintingAll()) {
         drawPanel(5, 7 + offset, 118, getMessagePanelHeight(), 0, 5596825);
      }

      if(withDetails) {
         drawPager(offset);
      }

   }

   public static final byte readBlockGround(int index) {
      return index < 0?-1:(byte)((blockData[index] & 16711680L) >> 16);
   }

   // stored with an offset of 127 so that negative values fit in one byte
   public static final byte readBlockType(int index) {
      return index < 0?-1:(byte)((int)((blockData[index] & 65280L) >> 8) - 127);
   }

   public static final void packBlock(long[] codes, int index, long x, long y, long height, long tile, long value, long flags) {
      codes[index] = x << 40 | y << 32 | height << 24 | tile << 16 | value + 127L << 8 | flags;
   }

   public static void removeBlock(int index, int x, int y) {
      // Draws from the old cell code before stopBlock repacks it.
      unplaceBlock(index, x, y);
      stopBlock(index, x, y);
   }

   public static void unplaceBlock(int index, int x, int y) {
      byte tile = readBlockGround(index);
      byte value = readBlockType(index);
      placeTile(x, y, tile, true);
      setTileType(x, y, value);
      refreshColumn(x, y);
      updateUnitsAround(x, y, false);
   }

   public static final boolean isTileBlocked(int height, int x, int y) {
      if(!isTileInsideMap(x, y)) {
         return true;
      } else {
         byte tile;
         if((tile = getTileAt(x, y)) != 0 && tile != 26) {
            byte tileType;
            if((tileType = getTileType(x, y)) != 9 && tileType != 8 && !isItemTile(tileType)) {
               int difference;
               // Passable only when the tile's level is strictly below the given height. Off-map
               // cells, tiles 0 and 26, types 8 and 9, and item types are always blocked.
               if((difference = getTileLevel(tile, false) - height) >= 0) {
                  return true;
               } else {
                  return false;
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      }
   }

   public static void stopBlock(int index, int x, int y) {
      byte tile = readBlockGround(index);
      byte value;
      if((value = readBlockType(index)) == 33) {
         value = 60;
      }

      packBlock(blockData, index, x, y, (blockData[index] & 4278190080L) >> 24, tile, value, 0L);
      // The MIN_VALUE sentinel in slidingBlockX makes updateHint recompute. Without it the hint would
      // keep pointing at the old tile.
      slidingBlockX = Integer.MIN_VALUE;
      slidingBlockY = Integer.MIN_VALUE;
      slidingBlockDir = Integer.MIN_VALUE;
      updateHint();
      // Kind 9 when tryRaiseBridges raised the bridges, kind 10 when it did not.
      if(value == 60) {
         boolean started = tryRaiseBridges();
         MapObject.create(started?(byte)9:(byte)10, packPosition(x, y), getTileLevel(tile, false) >> 12).facing = 13408614;
      }

   }

   public static final void clearPushHint() {
      pushHint = Long.MIN_VALUE;
   }

   public static final void updateHint() {
      if(activeEntity.type == 1) {
         long position = activeEntity.position;
         if(slidingBlockX == Integer.MIN_VALUE) {
            int tileX = unpackHigh(position);
            int tileY = unpackLow(position);
            tileX = (tileX < 0?tileX - 65536:tileX) >> 16;
            tileY = (tileY < 0?tileY - 65536:tileY) >> 16;
            hintX = Integer.MIN_VALUE;
            hintY = Integer.MIN_VALUE;
            hintLevel = Integer.MIN_VALUE;
            byte direction = activeEntity.direction;
            int nextX = tileX + dirX(direction);
            int nextY = tileY + dirY(direction);
            byte tile;
            int tileLevel = getTileLevel(tile = getTileAt(nextX, nextY), false);
            // Heights on entities are tile levels shifted left by 12, so 2048 is half a level. The
            // tile one step past the next, in the direction away from the entity's tile, must not
            // be blocked at the block's level.
            if(isBlockTile(tile) && abs((tileLevel - 1 << 12) - activeEntity.level) < 2048 && !isTileBlocked(tileLevel, nextX + signum(nextX - activeEntity.tileX), nextY + signum(nextY - activeEntity.tileY))) {
               hintX = nextX;
               hintY = nextY;
               hintLevel = tileLevel;
            }

            // MIN_VALUE means no hint. handleActionKey only acts on the block when this holds a
            // packed tile.
            pushHint = hintY == Integer.MIN_VALUE?Long.MIN_VALUE:packLong(hintX, hintY);
         }
      }

   }

   public static final boolean isAttacking(Unit unit) {
      byte command;
      if((command = unit.command) != 45 && command != 46 && command != 47 && command != 52 && command != 53 && command != 54) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isPatrolling(Unit unit) {
      byte command = unit.command;
      return !isAttacking(unit) && command >= 40 && command <= 54;
   }

   public static boolean isSupported() {
      return true;
   }

   public static final void selectCharacter(int type) {
      // With no entity in slot 0, only pendingMessage changes and activeEntity stays as it was.
      if(entities[0] == null) {
         pendingMessage = 64;
      } else {
         activeEntity = entities[type];
         selectTime = (int)frameTime;
         activeEntity.updateVisibility(true);
         centerView();
      }
   }

   public static final boolean hasFreeSpace() {
      int limit = fromFixedPoint(viewCenterY);
      int screenY = activeEntity.screenY;
      return screenY - 6 < limit;
   }

   public static final void lowerBridges() {
      // Undoes tryRaiseBridges. The second swap restores the node types, and the state flag is
      // cleared last.
      if(bridgesRaised) {
         if(bridgesMoving()) {
            reverseBridges();
         }

         retractBridges();
         bridgesRaised = false;
      }
   }

   public static final boolean tryRaiseBridges() {
      if(!bridgesRaised) {
         // Any tile of type 33 left on the map stops the bridges from rising. The nested breaks end
         // the scan at the first one found.
         boolean noneLeft = true;

         for(int x = mapWidth - 1; x >= 0; --x) {
            for(int y = mapHeight - 1; y >= 0; --y) {
               byte tileType;
               if((tileType = getTileType(x, y)) == 33) {
                  noneLeft = false;
                  break;
               }
            }

            if(!noneLeft) {
               break;
            }
         }

         // Returns true only when it switches into the pending state, so a second call returns
         // false until lowerBridges runs.
         if(noneLeft) {
            if(bridgesMoving()) {
               reverseBridges();
            }

            extendBridges();
            bridgesRaised = true;
            return true;
         }
      }

      return false;
   }

   public static boolean bridgesMoving() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 10 && node.type >= 11 && node.type <= 14) {
            return true;
         }
      }

      return false;
   }

   public static final void extendBridges() {
      for(int x = mapWidth - 1; x >= 0; --x) {
         for(int y = mapHeight - 1; y >= 0; --y) {
            byte tile;
            if(isBridgeTile(tile = getTileAt(x, y))) {
               long position = packPosition(x, y);
               int height = getTileLevel(tile, false) << 12;
               boolean vertical;
               // Only a bridge tile with no bridge on either side along its axis gets markers, one for
               // each open side. Runs of bridge tiles get none.
               if(!(vertical = tile >= 63 && tile <= 65)) {
                  if(!isBridgeTile(getTileAt(x - 1, y)) && !isBridgeTile(getTileAt(x + 1, y))) {
                     MapObject marker;
                     (marker = MapObject.create((byte)13, position, height)).facing = 2;
                     marker = MapObject.create((byte)13, position, height);
                     marker.facing = 8;
                  }
               } else if(!isBridgeTile(getTileAt(x, y - 1)) && !isBridgeTile(getTileAt(x, y + 1))) {
                  MapObject marker;
                  (marker = MapObject.create((byte)13, position, height)).facing = 1;
                  marker = MapObject.create((byte)13, position, height);
                  marker.facing = 4;
               }
            }
         }
      }

   }

   public static final void retractBridges() {
      for(int x = mapWidth - 1; x >= 0; --x) {
         for(int y = mapHeight - 1; y >= 0; --y) {
            byte tileType;
            // A negative type is a negated index into blockData, and the stored value is used
            // instead.
            if((tileType = getTileType(x, y)) < 0) {
               tileType = readBlockType(-tileType);
            }

            if(isBridgeEndTile(tileType)) {
               MapObject.create((byte)14, packPosition(x, y), getTileLevel(getTileAt(x, y), false) << 12).facing = 1 << tileType - 61;
            }
         }
      }

   }

   private static final void reverseBridges() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 10) {
            if(node.type == 11) {
               node.type = 12;
               node.facing = oppositeDirection(node.facing);
            } else if(node.type == 13) {
               node.type = 14;
               node.facing = oppositeDirection(node.facing);
            } else if(node.type == 12) {
               node.type = 11;
               node.facing = oppositeDirection(node.facing);
            } else if(node.type == 14) {
               node.type = 13;
               node.facing = oppositeDirection(node.facing);
            }
         }
      }

   }

   public static final void toggleDoors(Unit unit) {
      // Throttled to one pulse per 8 frameTime units. lastSwitchTime is shared with toggleLifts,
      // so either call also delays the other.
      if(frameTime - lastSwitchTime < 8L) {
         return;
      } else {
         lastSwitchTime = (int)frameTime;
         boolean allIdle = true;

         MapObject node;
         for(node = entityHead; node != null; node = node.findNextPlaced()) {
            if(node.kind == 9 && node.type == 6 && ((Unit)node).command != 0) {
               allIdle = false;
               break;
            }
         }

         if(!allIdle) {
            (node = MapObject.create((byte)10, unit.position, unit.level)).facing = 13408614;
         } else {
            (node = MapObject.create((byte)9, unit.position, unit.level)).facing = 13408614;

            for(byte x = 0; x < mapWidth; ++x) {
               for(byte y = 0; y < mapHeight; ++y) {
                  byte tileType;
                  if((tileType = getTileType(x, y)) == 32) {
                     closeDoorAt(x, y);
                  }
               }
            }

            // Starts every idle type-6 unit; the ones closeDoorAt just created have a command
            // already. A door to the right picks command 5, otherwise 4. The tile is then marked
            // as type 32.
            for(node = entityHead; node != null; node = node.findNextPlaced()) {
               Unit other;
               if(node.kind == 9 && node.type == 6 && (other = (Unit)node).command == 0) {
                  byte tileType = getTileType(other.tileX + 1, other.tileY);
                  other.setCommand(isDoorTile(tileType)?(byte)5:4);
                  setTileType(other.tileX, other.tileY, (byte)32);
               }
            }

         }
      }
   }

   public static final void closeDoorAt(byte x, byte y) {
      Unit target = Unit.create((byte)6, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
      byte tileType = getTileType(x + 1, y);
      int fixedX = unpackHigh(target.position);
      int fixedY = unpackLow(target.position);
      byte command;
      int newX;
      if(isDoorTile(tileType)) {
         newX = fixedX - 65536;
         command = 6;
      } else {
         newX = fixedX + 65536;
         command = 7;
      }

      target.setCommand(command);
      target.setPosition(packLong(newX, fixedY));
      setTileType(x, y, (byte)31);
   }

   public static final boolean isLiftDownTile(byte tile) {
      return tile == 38 || tile == 40 || tile == 42 || tile == 44;
   }

   public static final boolean isLiftAtHomeTile(byte tile) {
      return tile == 39 || tile == 40 || tile == 43 || tile == 44;
   }

   public static final boolean isLiftHomeDownTile(byte tile) {
      return tile == 40 || tile == 41 || tile == 44 || tile == 45;
   }

   public static final void toggleLifts(Unit unit) {
      if(frameTime - lastSwitchTime < 8L) {
         return;
      } else {
         lastSwitchTime = (int)frameTime;
         // Any existing type-7 unit blocks a new lift move, and the pulse only leaves a kind-10
         // marker.
         boolean free = liftsIdle();
         if(!free) {
            MapObject.create((byte)10, unit.position, unit.level).facing = 13408665;
         } else {
            MapObject node;
            (node = MapObject.create((byte)9, unit.position, unit.level)).facing = 13408665;

            for(int x = mapWidth - 1; x >= 0; --x) {
               for(int y = mapHeight - 1; y >= 0; --y) {
                  byte tile;
                  // At most one type-7 unit is created per lift tile.
                  if(isLiftTile(tile = getTileAt(x, y)) && findActorAt(x, y, 9, 7, 0, null, -1) == null) {
                     Unit.create((byte)7, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
                  }
               }
            }

            for(node = entityHead; node != null; node = node.findNextPlaced()) {
               Unit claimer;
               if(node.kind == 9 && node.type == 7) {
                  byte tile = getTileAt((claimer = (Unit)node).tileX, claimer.tileY);
                  boolean raise = isLiftHomeDownTile(tile);
                  moveLift(raise, claimer, tile);
                  claimer.restoring = true;
               }
            }

         }
      }
   }

   public static final boolean liftsIdle() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 9 && node.type == 7) {
            return false;
         }
      }

      return true;
   }

   public static final void moveLift(boolean raise, Unit unit, byte tile) {
      int goal;
      if(raise) {
         unit.pendingTile = (byte)(tile + 1);
         unit.progress = 0;
         goal = 11;
      } else {
         placeTile(unit.tileX, unit.tileY, (byte)(tile - 1), true);
         unit.progress = 11;
         goal = 0;
      }

      unit.progressGoal = goal;
      unit.setCommand((byte)10);
      unit.updateLevel();
      if(unit.partner != null) {
         unit.partner.level = unit.level;
         unit.partner.updateScreenPos();
      }

   }

   public static final boolean breakTile(int x, int y, boolean pillar) {
      if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         byte tile;
         boolean onRail;
         // On a block the tile type holds a negated index into blockData, and the tile under the
         // block is read from there.
         if(onRail = isBlockTile(tile = getTileAt(x, y))) {
            int index = -getTileType(x, y);
            tile = readBlockGround(index);
         }

         if(pillar) {
            if(!isPillarTile(tile)) {
               return false;
            }
         } else if(!isCrackedFloorTile(tile)) {
            return false;
         }

         int rank = tableValue(8, tile, 0);
         byte newTile;
         if(pillar) {
            newTile = rank == 2?(byte)4:(byte)3;
         } else {
            newTile = 2;
         }

         // On a block the new tile goes into the packed block, and the map shows the block code
         // minus one.
         if(onRail) {
            byte railTile = (byte)(getTileAt(x, y) - 1);
            int index = -getTileType(x, y);
            packBlock(blockData, index, x, y, railTile, newTile, readBlockType(index), 0L);
            newTile = railTile;
         }

         placeTile(x, y, newTile, true);
         int height = rank - 1 << 12;
         MapObject.create(pillar?(byte)5:(byte)6, packLong(toFixedCoord(x), toFixedCoord(y)), height);
         refreshArea(x, y);
         updateUnitsAround(x, y, true);
         return true;
      }

      return false;
   }

   public static final void breakAround(int x, int y, boolean pillar) {
      breakTile(x - 1, y, pillar);
      breakTile(x + 1, y, pillar);
      breakTile(x, y - 1, pillar);
      breakTile(x, y + 1, pillar);
   }

   public static int writeState(int offset) {
      buffer[offset++] = unlockedLevel;
      buffer[offset++] = chosenLevel;
      return offset;
   }

   public static int readState(int offset) {
      unlockedLevel = buffer[offset++];
      setChosenLevel(buffer[offset++]);
      return offset;
   }

   public static void resetState() {
      resetProgress();
   }

   public static final void scheduleDamage() {
      if(health == 0) {
         return;
      }

      if(pendingDamageTime != -1) {
         changeHealth(-1);
      }

      pendingDamageTime = (int)frameTime;
   }

   public static final void applyDueDamage() {
      if(pendingDamageTime != -1 && frameTime - pendingDamageTime > 8L) {
         changeHealth(-1);
         pendingDamageTime = -1;
      }

   }

   private static final void changeHealth(int delta) {
      // Kept within 0-30. Reaching 0 loses the level and aborts the object update.
      health = clamp(health + delta, 0, 30);
      StringBuffer text;
      (text = new StringBuffer()).append(health);
      healthText = text.toString();
      markDirty(true);
      if(health == 0) {
         levelLost = true;
         abortUpdate();
      }

   }

   public static final void handleActionKey() {
      // Type 0 acts only on tile type 34 (door switch) or 35 (lift switch). Type 1 pushes the
      // hinted block. Other types fire.
      if(isKeyPressed(Canvas.KEY_STAR) || isActionDown(Canvas.FIRE) || isKeyPressed(Canvas.KEY_NUM5)) {
         if(activeEntity.type == 0) {
            byte tileType;
            if((tileType = getTileType(activeEntity.tileX, activeEntity.tileY)) != 34) {
               if(tileType == 35) {
                  toggleLifts(activeEntity);
               }

               return;
            }

            toggleDoors(activeEntity);
         } else if(pushHint != Long.MIN_VALUE && activeEntity.type == 1) {
            if(pushHint != Long.MIN_VALUE) {
               int startX = unpackHigh(pushHint);
               int startY = unpackLow(pushHint);
               if(isBlockTile(getTileAt(startX, startY))) {
                  byte direction = activeEntity.direction;
                  int stepX = dirX(direction);
                  int stepY = dirY(direction);
                  int x = startX + stepX;
                  int y = startY + stepY;
                  int height = getTileLevel(getTileAt(startX, startY), false);
                  Unit target;

                  // follow the push path until something blocks it or a unit is found
                  while(true) {
                     if(x < 0 || x >= mapWidth || y <= 0 || y >= mapHeight) {
                        target = null;
                        break;
                     }

                     if(isTileBlocked(height, x, y)) {
                        target = null;
                        break;
                     }

                     Unit found;
                     if((found = (Unit)findActorAt(x, y, 9, 0, -1, null, -1)) == null) {
                        found = (Unit)findActorAt(x, y, 9, 2, -1, null, -1);
                     }

                     if(found != null) {
                        target = found;
                        break;
                     }

                     byte tile;
                     if(isSolidTile(tile = getTileAt(x, y)) || isNestRockTile(tile) || isNestTile(tile) || isCrackedFloorTile(tile) || tile == 2 || isPitTile(tile)) {
                        target = null;
                        break;
                     }

                     height = getTileLevel(getTileAt(x, y), false) + 1;
                     x += stepX;
                     y += stepY;
                  }

                  // A walk that finds no unit starts the block sliding from its tile and drops
                  // the hint.
                  if(target == null) {
                     slidingBlockX = startX;
                     slidingBlockY = startY;
                     slidingBlockDir = activeEntity.direction;
                     pushHint = Long.MIN_VALUE;
                  } else {
                     if(target.command == 1) {
                        target.setCommand((byte)18);
                     }

                     selectCharacter(target.type);
                  }
               }

               // Held and pressed keys are cleared, so one press triggers one push.
               clearAction(Canvas.FIRE);
               clearPressedKeys();
               return;
            }
         } else {
            if(activeEntity.type == 0 || activeEntity.type == 1 && entities[2] != null) {
               return;
            }

            if(frameTime - activeEntity.lastFireTime < 5L) {
               return;
            }

            byte direction = activeEntity.direction;
            long attackPosition = activeEntity.getAttackPosition();
            if(Missile.launch(activeEntity, attackPosition, bitToAngle(direction), 36864, true, true) != null) {
               Unit.notifyNearby(attackPosition, 245760, true);
               activeEntity.lastFireTime = (int)frameTime;
            }
         }
      }
   }

   public static final void updateEntityLogic(Unit unit) {
      unit.moving = false;
      int tileX = unit.tileX;
      int tileY = unit.tileY;
      int moveDirection;
      // walkDirection is used as a direction, and 0 means no move this frame.
      if((moveDirection = walkDirection) != 0) {
         byte tile;
         int tileLevel = getTileLevel(tile = getTileAt(tileX + dirX(moveDirection), tileY + dirY(moveDirection)), false);
         // The second argument is false only when the next tile is a block exactly one level above
         // the unit.
         unit.moveStep(moveDirection, !isBlockTile(tile) || tileLevel != (unit.level >> 12) + 1, true);
         updateHint();
      }

      handleActionKey();
   }

   public static final void autoFireGunner() {
      Unit gunner;
      boolean canAttack;
      if((gunner = entities[2]) != null && activeEntity != gunner && gunner.command != 16 && gunner.command != 17) {
         canAttack = true;
      } else {
         canAttack = false;
      }

      if(canAttack) {
         for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
            Unit guard;
            if(node instanceof Unit && (guard = (Unit)node).isGuard() && canAttack && Unit.tryShootAt(gunner, gunner.position, guard)) {
               break;
            }
         }

      }
   }

   public static final boolean advanceStepAfter(int delay) {
      // Elapsed time is capped at screenDeadline. With screenDeadline at Integer.MAX_VALUE the clock
      // alone decides.
      int elapsed = min(getTime() - screenStartTime, screenDeadline - screenStartTime);
      // With stepStartTime 100 and limit 50, an elapsed of 151 returns true and resets the
      // reference to 151.
      if(elapsed - stepStartTime > delay) {
         advanceStep();
         return true;
      } else {
         return false;
      }
   }

   public static final void advanceStep() {
      stepStartTime = min(getTime() - screenStartTime, screenDeadline - screenStartTime);
      // Counts the step.
      ++loadStep;
   }

   public static void clearLoadProgress() {
      loadProgress[0] = 0;
      loadProgress[1] = 0;
   }

    public static void loadResourceStep(int groupMask) {
        // loadStep selects the handling. -2 only advances the step. -1 clears the buffers and
        // tries the load. 0 advances only when the load is done. 3 runs command 38 once
        // advanceStepAfter(700) reports true. Any other value only checks the 500 limit.
        if (loadStep == -2) {
            advanceStep();
            return;
        }
        if (loadStep == -1) {
            clearBuffers();
            updateLoading(groupMask, -1, -1, false, true);
            advanceStep();
            return;
        }
        if (loadStep == 0) {
            if (updateLoading(groupMask, -1, -1, false, true)) {
                advanceStep();
                return;
            }
        } else if (loadStep == 3) {
            if (advanceStepAfter(700)) {
                crcTable = null;
                pendingCommand = 38;
                return;
            }
        } else {
            advanceStepAfter(500);
        }
    }

    public static final void drawCell(final Graphics graphics, byte cell, final int tileX, final int tileY, final int x, final int y, final int layer) {
        if ((cell == 31 || cell == 29) && layer == 0) {
            cell = readBlockGround(-getTileType(tileX, tileY));
        } else if (cell >= 75 && cell <= 84) {
            graphics.setColor(Main.pitColors[cell - 75]);
            graphics.fillRect(x, y, 12, 12);
            drawIconFrame(graphics, 36, x, y, 6);
            byte above;
            if ((above = getTileAt(tileX, tileY - 1)) == 66 || above == 63) {
                // redraw the upper half of the tile above over this one
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                intersectClip(graphics, x, y, 12, 6);
                drawCell(graphics, (byte)65, tileX, tileY, x, y, 1);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        else if (cell >= 9 && cell <= 10) {
            graphics.setColor(14540253);
            graphics.fillRect(x, y, 12, 12);
        }
        switch (cell) {
            case 0:
                if (layer == 0 && getTileAt(tileX, tileY - 1) == 0) {
                    fillColorBlock(graphics, 0, x, y, 12);
                    return;
                }
                break;
            case 6:
                if (layer == 0) {
                    fillColorBlock(graphics, 4, x, y, 12);
                    return;
                }
                break;
            case 13:
            case 14:
            case 15:
                if (layer == cell - 13) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 53);
                    return;
                }
                break;
            case 2:
                byte above;
                // Type 2 takes its look from the tile above. A block tile above is first resolved
                // through the type table.
                if (isBlockTile(above = getTileAt(tileX, tileY - 1))) {
                    above = readBlockGround(-getTileType(tileX, tileY - 1));
                }
                if (above == 2) {
                    drawIcon(graphics, 43, x, y);
                    drawIcon(graphics, 43, x + 6, y);
                    drawIcon(graphics, 43, x, y + 6);
                    drawIcon(graphics, 43, x + 6, y + 6);
                    return;
                }
                if (above == 88) {
                    drawCell(graphics, (byte)36, tileX, tileY, x, y, 0);
                    return;
                }
                if (above == 87) {
                    drawCell(graphics, (byte)33, tileX, tileY, x, y, 0);
                    return;
                }
                break;
            case 3:
                if (layer == 0) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 39);
                    return;
                }
                break;
            case 16:
            case 54:
            case 4:
            case 7:
            case 9:
            case 11:
                if (layer == 1) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 40);
                    return;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 55:
            case 56:
            case 57:
            case 85:
            case 86:
            case 5:
            case 8:
            case 10:
            case 12:
                if (layer == 2) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 41);
                    return;
                }
                break;
            case 23:
            case 24:
            case 25:
                if (layer == cell - 23) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 42);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
                final int runIndex = cell - 20;
                if (layer == runIndex) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 44 + runIndex);
                    return;
                }
                break;
            case 33:
            case 28:
                if (layer == 1) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 48);
                    return;
                }
                break;
            case 34:
            case 29:
                if (layer == 2) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 49);
                    return;
                }
                break;
            case 36:
            case 30:
                if (layer == 1) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 51);
                    drawQuad(graphics, x, y);
                    return;
                }
                break;
            case 37:
            case 31:
                if (layer == 2) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 52);
                    drawQuad(graphics, x, y);
                    return;
                }
                break;
            case 87:
            case 32:
                if (layer == 0) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 47);
                    return;
                }
                break;
            case 88:
            case 35:
                if (layer == 0) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 50);
                    drawQuad(graphics, x, y);
                    return;
                }
                break;
            case 66:
            case 67:
            case 68:
                if (layer == cell - 66) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 55);
                    return;
                }
                break;
            case 63:
            case 64:
            case 65:
                if (layer == cell - 63) {
                    drawTileSprite(graphics, tileX, tileY, x, y, cell, 56);
                    return;
                }
                break;
        }
        int frame;
        if ((layer == 0 && (cell == 16 || cell == 17 || cell == 19)) || (layer == 1 && (cell == 17 || cell == 18))) {
            drawIconFrame(graphics, 36, x, y, 4);
        } else if ((frame = tableValue(8, cell, 3 + layer)) == -1) {
            fillColorBlock(graphics, tableValue(8, cell, 2), x, y, 12);
        } else {
            drawIconFrame(graphics, 36, x, y, frame);
        }
    }
    
    private static final void drawQuad(final Graphics graphics, final int x, final int y) {
        drawIcon(graphics, 54, x, y);
        drawIcon(graphics, 54, x + 6, y);
        drawIcon(graphics, 54, x, y + 6);
        drawIcon(graphics, 54, x + 6, y + 6);
    }
    
    private static final void drawTileSprite(final Graphics graphics, final int tileX, final int tileY, final int x, final int y, final byte tile, final int outfit) {
        final int colorIndex = tableValue(8, tile, 2);
        // four border pieces per cell, one for each 6x6 quarter
        final int slot = tileX + tileY * Main.mapWidth << 2;
        final byte topLeft = Main.borderPieces[slot];
        final byte topRight = Main.borderPieces[slot + 1];
        final byte bottomLeft = Main.borderPieces[slot + 2];
        final byte bottomRight = Main.borderPieces[slot + 3];
        if (topLeft == -1 && topRight == -1 && bottomLeft == -1 && bottomRight == -1) {
            fillColorBlock(graphics, colorIndex, x, y, 12);
            return;
        }
        drawTileOrFallback(graphics, x, y, outfit, colorIndex, topLeft);
        drawTileOrFallback(graphics, x + 6, y, outfit, colorIndex, topRight);
        drawTileOrFallback(graphics, x, y + 6, outfit, colorIndex, bottomLeft);
        drawTileOrFallback(graphics, x + 6, y + 6, outfit, colorIndex, bottomRight);
    }
    
    private static final void drawTileOrFallback(final Graphics graphics, final int x, final int y, final int outfit, final int colorIndex, final int piece) {
        if (piece == -1) {
            fillColorBlock(graphics, colorIndex, x, y, 6);
            return;
        }
        drawIconFrame(graphics, outfit, x, y, piece);
    }

    public static final void drawCellOverlay(final Graphics graphics, final int tileX, final int tileY, final int x, final int y) {
        byte tileType;
        if ((tileType = getTileType(tileX, tileY)) == 0) {
            return;
        }
        if (tileType == 8 || tileType == 9) {
            drawIconFrame(graphics, 57, x + 6, y + 6, 0);
        } else if (tileType == 32 || tileType == 31) {
            graphics.setColor(3355443);
            graphics.fillRect(x, y + 12 - 6 - 2, 12, 7);
            graphics.setColor(8934690);
            graphics.fillRect(x, y + 4 + 1, 12, 1);
            graphics.fillRect(x, y + 8 + 1, 12, 1);
        } else if (tileType == 34) {
            drawIconFrame(graphics, 16, x + 6, y, 0);
        } else if (tileType == 35) {
            drawIconFrame(graphics, 16, x + 6, y, 1);
        } else if (tileType == 60) {
            drawIconFrame(graphics, 21, x + 6, y + 6, 1);
        } else if (tileType == 33) {
            drawIconFrame(graphics, 21, x + 6, y + 6, 0);
        } else if (tileType == 36) {
            graphics.setColor(4473924 + passThrough(10066329));
            graphics.fillRect(x + 6 - 1, y + 6, 2, 2);
            drawIconFrame(graphics, 38, x + 6, y + 6, 0);
        } else if (isItemTile(tileType)) {
            drawUnknownTile(graphics, x + 6, y + 6);
        }
    }
    
    public static final void refreshCellBorders(int x, int y) {
        byte tile;
        if ((tile = getTileAt(x, y)) != 0 && !isRampTile(tile)) {
            updateCellBorders(x, y, tile, true);
        }
    }
    
    private static final void updateCellBorders(final int x, final int y, final byte tile, final boolean keepCorners) {
        final int tileLevel = getTileLevel(tile, true);
        // bit mask of neighbours (up, right, down, left) that are not higher than this tile
        int lowerMask = 0;
        if (getTileLevel(getTileAt(x, y - 1), true) <= tileLevel) {
            lowerMask = 1;
        }
        if (getTileLevel(getTileAt(x + 1, y), true) <= tileLevel) {
            lowerMask |= 0x2;
        }
        if (getTileLevel(getTileAt(x, y + 1), true) <= tileLevel) {
            lowerMask |= 0x4;
        }
        if (getTileLevel(getTileAt(x - 1, y), true) <= tileLevel) {
            lowerMask |= 0x8;
        }
        // The mask (0 to 15) indexes each string, so topLeftPieces, topRightPieces,
        // bottomLeftPieces and bottomRightPieces need at least 16 characters. Corner masks 9, 3, 12
        // and 6 pair up/left, up/right, down/left and down/right with slots 0 to 3. This matches
        // the quarter order used by drawTileSprite.
        setBorderTile(x, y, tile, keepCorners, lowerMask, topLeftPieces, 9, 0);
        setBorderTile(x, y, tile, keepCorners, lowerMask, topRightPieces, 3, 1);
        setBorderTile(x, y, tile, keepCorners, lowerMask, bottomLeftPieces, 12, 2);
        setBorderTile(x, y, tile, keepCorners, lowerMask, bottomRightPieces, 6, 3);
    }
    
    private static final void setBorderTile(final int x, final int y, final byte cell, final boolean keepCorners, final int lowerMask, final String pieces, final int corner, final int quarter) {
        char piece = pieces.charAt(lowerMask);
        final int slot = (x + y * Main.mapWidth << 2) + quarter;
        // A piece whose low three bits are 3 becomes an inner corner piece (4 to 7). This happens
        // only when the neighbour at dirX/dirY of the corner mask is not higher than this
        // tile.
        if ((piece & 0x7) == 0x3 && getTileLevel(getTileAt(x + dirX(corner), y + dirY(corner)), true) <= getTileLevel(cell, true)) {
            // refreshCellBorders passes true, which skips this check and always keeps a piece.
            if (!keepCorners) {
                // corner fully surrounded by the same group: no border piece
                int mask = 0;
                if (isSameGroup(cell, getTileAt(x, y - 1))) {
                    mask = 1;
                }
                if (isSameGroup(cell, getTileAt(x + 1, y))) {
                    mask |= 0x2;
                }
                if (isSameGroup(cell, getTileAt(x, y + 1))) {
                    mask |= 0x4;
                }
                if (isSameGroup(cell, getTileAt(x - 1, y))) {
                    mask |= 0x8;
                }
                if ((mask & corner) == corner) {
                    Main.borderPieces[slot] = -1;
                    return;
                }
            }
            if (corner == 9) {
                piece = 4;
            }
            else if (corner == 3) {
                piece = 5;
            }
            else if (corner == 12) {
                piece = 6;
            }
            else if (corner == 6) {
                piece = 7;
            }
        }
        Main.borderPieces[slot] = (byte)piece;
    }
    
    public static final boolean isSameGroup(final byte tile, final byte other) {
        return tile == other || (isLowGroundTile(tile) && isLowGroundTile(other)) || (isMidGroundTile(tile) && isMidGroundTile(other)) || (isHighGroundTile(tile) && isHighGroundTile(other));
    }
    
    public static final void drawTileStack(final Graphics graphics, final int tileX, final int tileY, final int x, final int y) {
        byte twoBelow;
        if (getTileLevel(twoBelow = getTileAt(tileX, tileY + 2), false) == 2) {
            drawTileLayer(graphics, twoBelow, tileX, tileY + 2, x, y, 2);
        } else {
            byte below;
            if (getTileLevel(below = getTileAt(tileX, tileY + 1), false) >= 1) {
                drawTileLayer(graphics, below, tileX, tileY + 1, x, y, 1);
            } else {
                drawTileLayer(graphics, getTileAt(tileX, tileY), tileX, tileY, x, y, 0);
            }
        }
    }
    
    public static final void drawTileLayer(final Graphics graphics, final byte tile, final int tileX, final int tileY, final int x, final int y, final int layer) {
        drawCell(graphics, tile, tileX, tileY, x, y, layer);
        if (getTileLevel(tile, false) == layer) {
            drawCellOverlay(graphics, tileX, tileY, x, y);
        }
    }
    
    public static final void drawEffect(final Missile missile) {
        final int screenX = missile.screenX;
        int screenY = missile.screenY;
        if (missile.exploded) {
            final byte type = missile.type;
            final int outfit = missile.impactOutfit;
            final int birthTime = missile.spawnTime;
            final int lifetime = tableValue(missile.kind, type, 0);
            final int age = currentTime - birthTime;
            if (outfit == -1) {
                drawDotBurst(screenX, screenY, lifetime, age << 1, 1, 9, birthTime);
                return;
            }
            final int impactFrame = missile.impactFrame;
            // The sprite shows only during the first half of the lifetime. An impactFrame of -1
            // means the frame comes from animFrame instead.
            if (hasOutfit(outfit) && age < lifetime >> 1) {
                int frameIndex = impactFrame;
                if (impactFrame == -1) {
                    frameIndex = missile.animFrame;
                }
                drawIconFrame(graphics, outfit, screenX, screenY + 6, frameIndex);
            }
            drawDotBurst(screenX, screenY, lifetime, age, 5, 30, 43);
            // rising arc during the first three quarters of the lifetime
            if (age < lifetime * 3 >> 2) {
                screenY += -sineScale(age * 180 / (lifetime * 3 >> 2), 24);
                drawIconFrame(graphics, (outfit == 26) ? 27 : 29, screenX, screenY, age & 0xF);
            }
        } else {
            drawMissileTrail(screenX, screenY);
        }
    }
    
    public static final void drawMob(final Unit unit) {
        final byte type = unit.type;
        final int screenX = unit.screenX;
        final int screenY = unit.screenY;
        int n = 0;
        if (type == 1) {
            drawEntity(unit);
            if (unit.command == 23) {
                drawIconFrame(Main.graphics, 17, screenX, screenY - 18, 0);
            }
        }
        else if (type == 2) {
            drawEntity(unit);
            if (unit.command == 23) {
                drawIconFrame(Main.graphics, 17, screenX, screenY - 18, 1);
            }
        }
        else if (unit.isGuard()) {
            drawEntity(unit);
            if (isAttacking(unit)) {
                n = 1;
            }
            if (n != 0) {
                drawIconFrame(Main.graphics, 17, screenX, screenY - 18, 1);
            }
            else if (unit.command == 44 || unit.command == 48 || unit.command == 50 || unit.command == 23) {
                drawIconFrame(Main.graphics, 17, screenX, screenY - 18, 0);
            }
        }
        else if (type == 0) {
            drawIconFrame(Main.graphics, 33, unit.screenX, unit.screenY, directionIndex(unit.direction));
        }
        else if (type == 8) {
            drawIconFrame(Main.graphics, 34, unit.screenX, unit.screenY, (unit.moving ? unit.animFrame : 1));
            if (unit.command == 0) {
                drawIconFrame(Main.graphics, 17, screenX, screenY - 18, 1);
            }
            if (unit.moving) {
                unit.nextAnimFrame();
            }
        }
        else if (type == 6) {
            final int homeX = unpackHigh(unit.savedPosition);
            final int homeY = unpackLow(unit.savedPosition);
            final int floorX = (homeX < 0) ? (homeX - 65536) : homeX;
            final int homeTileX = floorX >> 16;
            final int floorY = (homeY < 0) ? (homeY - 65536) : homeY;
            final int homeTileY = floorY >> 16;
            final int windowX = homeTileX * 12;
            final int windowY = homeTileY * 12 - 24;
            drawBlockSprite(unit.screenX - 3, unit.screenY, 25, 0, windowX, windowY, 12, 36, -1, -1);
            drawBlockSprite(unit.screenX + 3, unit.screenY, 25, 0, windowX, windowY, 12, 36, -1, -1);
        }
        else if (type == 7) {
            if (unit.progress != 0) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                byte occupant;
                if (isLiftHomeDownTile(occupant = unit.getGroundTile())) {
                    n = 1;
                }
                // Drawing is limited to a 12x24 window, and the caller's clip is restored
                // afterwards. The window starts 24 pixels higher instead of 12 when
                // isLiftHomeDownTile holds for the tile under it.
                intersectClip(graphics, unit.screenX - 6, fromFixedPoint(unpackLow(unit.savedPosition)) + 6 - (unit.savedLevel * 12 >> 12) - ((n != 0) ? 24 : 12), 12, 24);
                drawIconFrame(graphics, 24, unit.screenX, unit.screenY, 0);
                drawIconFrame(graphics, 23, unit.screenX, unit.screenY + 12, 0);
                setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            }
        }
        if (Main.activeEntity == unit) {
            if (Main.onSwitchTime != -1 && type == 0 && Main.walkDirection == 0) {
                drawIconFrame(Main.graphics, 18, screenX, screenY - 20, (int)(Main.frameTime / 2L % 2L));
            }
            else if (type == 1 && Main.pushHint != Long.MIN_VALUE) {
                drawIconFrame(Main.graphics, 18, screenX, screenY - 20, (int)(Main.frameTime / 2L % 2L));
            }
            else if (Main.selectTime != -1) {
                final int hopTime = Main.currentTime - Main.selectTime;
                final int markerX = unit.screenX + ((unit.type != 0) ? dirX(unit.direction) : 0);
                final int markerY = unit.screenY - abs(sineScale(hopTime >> 1, 5));
                drawIconFrame(Main.graphics, 0, markerX, markerY - 20, 0);
            }
        }
    }
    
    public static void drawMissingOutfit(Graphics graphics, int outfit, int x, int y, int time) {
        if (outfit == 15) {
            // Type 15 draws the current object through MapObject.draw. drawGame sets currentEntity
            // just before calling drawMapObject.
            currentEntity.draw();
        } else {
            if (outfit == 57) {
                drawDiagonalPattern(graphics, x - 2, y - 2, 5, 5, 65280, 1);
            } else if (outfit == 0) {
                drawDiagonalPattern(graphics, x - 2, y - 2, 5, 5, 65535, 4);
            } else if (outfit == 18) {
                graphics.setColor(frameTime % 2L == 0L ? 65280 : 43520);
                int size = sineScale(currentTime / 3 % 180, 9);
                graphics.fillArc(x - (size >> 1), y - (size >> 1) - 4, size, size, 0, 360);
            }
        }
    }

    public static final void drawGame() {
        if (backBufferGraphics == null) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(144, 132);
                backBufferGraphics = backBuffer.getGraphics();
            }
            clearBackBuffer();
            requestFullRedraw();
        }
        if (isRepaintingAll()) {
            pushArea(8388722L);
            fillFrame(tileColors[0]);
            popFrame();
        }
        final int offX = fromFixedPoint(Main.viewCenterX) - (viewPixelW >> 1);
        final int offY = fromFixedPoint(Main.viewCenterY) - (Main.viewHeight >> 1);
        setViewport(Main.mapOffsetX, Main.mapOffsetY, viewPixelW, Main.viewHeight);
        final int viewW = viewPixelW;
        final int viewH = Main.viewHeight;
        if (cellsDirty) {
            cellsDirty = false;
            final int firstCol = offX / 12;
            final int firstRow = offY / 12;
            final int lastCol = Main.mapWidth - 1;
            final int viewLastCol = firstCol + 12 - 1;
            final int endCol = lastCol < viewLastCol ? lastCol : viewLastCol;
            final int lastRow = Main.mapHeight - 1;
            final int viewLastRow = firstRow + 11 - 1;
            final int endRow = lastRow < viewLastRow ? lastRow : viewLastRow;
            // redraw cells that are new in the view or still marked dirty in the wrapping tile cache
            for (int i = firstRow; i <= endRow; ++i) {
                final int bufferY = i * 12 % 132;
                final int dirtyRow = i % 11 * 12;
                for (int j = firstCol; j <= endCol; ++j) {
                    if (Main.fullRedraw || i < Main.cacheY || j < Main.cacheX || i >= Main.cacheY + 11 || j >= Main.cacheX + 12 ||
                            Main.dirtyCells[i % 11 * 12 + j % 12]) {
                        final int bufferX = j * 12 % 144;
                        // A cell whose cellStillDirty is left true stays marked dirty and keeps
                        // cellsDirty set, so it is drawn again on the next frame; drawTileStack
                        // never sets it.
                        cellStillDirty = false;
                        drawTileStack(backBufferGraphics, j, i, bufferX, bufferY);
                        dirtyCells[dirtyRow + j % 12] = cellStillDirty;
                        if (cellStillDirty) {
                            cellsDirty = true;
                        }
                    }
                }
            }
            cacheX = firstCol;
            cacheY = firstRow;
            fullRedraw = false;
        }
        // blit the wrapped back buffer in up to four pieces
        final int wrapX = offX % 144;
        final int wrapY = offY % 132;
        final int i = 144 - wrapX;
        final int j = 132 - wrapY;
        saveClip(graphics);
        // Each later piece sets its own clip so the copies don't overlap, and restoreClip undoes
        // those clips.
        graphics.drawImage(Main.backBuffer, -wrapX, -wrapY, Graphics.TOP | Graphics.LEFT);
        if (j < viewH) {
            setClipRect(graphics, 0, j, (viewW < i) ? viewW : i, viewH - j);
            graphics.drawImage(Main.backBuffer, -wrapX, j, Graphics.TOP | Graphics.LEFT);
        }
        if (i < viewW) {
            setClipRect(graphics, i, 0, viewW - i, (viewH < j) ? viewH : j);
            graphics.drawImage(Main.backBuffer, i, -wrapY, Graphics.TOP | Graphics.LEFT);
            if (j < viewH) {
                setClipRect(graphics, i, j, viewW - i, viewH - j);
                graphics.drawImage(Main.backBuffer, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        restoreClip(graphics);
        // Map objects are drawn in world coordinates. The translation must therefore come after
        // the blit and be undone before popFrame.
        graphics.translate(-offX, -offY);
        for (MapObject mapObject = entityHead; mapObject != null; mapObject = mapObject.findNextPlaced()) {
            if (mapObject.onScreen) {
                if (mapObject.kind == 10 && (mapObject.type == 9 || mapObject.type == 10)) {
                    mapObject.draw();
                } else {
                    currentEntity = mapObject;
                    drawMapObject(mapObject.screenX, mapObject.screenY, mapObject.tileX, mapObject.tileY, mapObject.getGroundTile(), 15, 0, mapObject.getSpriteSize(), mapObject.getRange());
                    if (mapObject instanceof Unit && ((Unit) mapObject).command == 17) {
                        graphics.setColor(65535);
                        graphics.drawArc(mapObject.screenX - 14, mapObject.screenY - 7 - 14, 28, 28, (currentTime >> 1) % 360, 45);
                    }
                }
            }
        }
        graphics.translate(offX, offY);
        popFrame();
    }

    public static void drawUnknownTile(Graphics g, int x, int y)
    {
        // The cell is 12 pixels centred on (x, y), and the fill leaves a 1-pixel margin.
        int left = x - 6;
        int top = y - 6;
        g.setColor(0x44FF);
        g.fillRect(left + 1, top + 1, 10, 10);
        drawString(0, g, "?", x, top + 6 - (getFontHeight(0) >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawEntity(Unit entity)
    {
        int i = 8;
        int dirIndex = directionIndex(entity.direction);
        if(dirIndex < 0)
            return;
        int frame = entity.getSpriteFrame(i * 2, i >> 1, dirIndex);
        int legs;
        int body;
        int gun;
        if(entity.type == 3)
        {
            legs = 26;
            body = 27;
            gun = 35;
        } else
        if(entity.type == 1)
        {
            legs = 26;
            body = 32;
            gun = entities[2] == null ? 35 : -1;
        } else
        {
            legs = 30;
            body = 31;
            gun = entities[2] == null ? -1 : 35;
        }
        int x = entity.screenX;
        int y = entity.screenY;
        int direction = entity.direction;
        int hopY = 0;
        if(entity.lastHitTime != -1)
        {
            // Hop the body sprite along a sine arc after a hit
            int hopSpan = entity.getStunTicks() >> 1;
            int hopAge = (int)(frameTime - entity.lastHitTime);
            int hopHeight = entity.isTeamMember() ? 12 : 36;
            hopY = -sineScale((hopAge * 180) / hopSpan, hopHeight);
            hopY -= 3;
            if(hopAge > hopSpan)
                entity.lastHitTime = -1;
        }
        // Directions 2 and 4 draw the gun on top; other directions draw it underneath.
        if(direction == 2 || direction == 4)
        {
            if(legs != -1)
                drawIconFrame(graphics, legs, x, y, frame);
            if(body != -1)
                drawIconFrame(graphics, body, x, y + hopY, frame);
            if(gun != -1)
                drawIconFrame(graphics, gun, x, y, frame);
        } else
        {
            if(gun != -1)
                drawIconFrame(graphics, gun, x, y, frame);
            if(legs != -1)
                drawIconFrame(graphics, legs, x, y, frame);
            if(body != -1)
                drawIconFrame(graphics, body, x, y + hopY, frame);
        }
    }

    public static final void drawMapObject(int x, int y, int tileX, int tileY, byte tile, int outfit, int frame, int spriteSize, int range)
    {
        int cellW = 12;
        int cellH = 12;
        int cellX = tileX * cellW;
        int level = getTileLevel(tile, false);
        int cellY = (tileY - level) * cellH;
        int side = 1;
        if(x % cellW < 6)
            side = -1;
        int frontRise = getTileLevel(getTileAt(tileX, tileY + 1), false) - level;
        if(frontRise <= level && level == 0)
            frontRise = getTileLevel(getTileAt(tileX, tileY + 2), false) - level - 1;
        int extraH = 0;
        int yInCell = y % cellH;
        if(!isCoveredAbove(tileX, tileY, tile, level, yInCell, range))
            extraH = cellH;
        else
        if(level == 0 && frontRise == -1)
            frontRise++;
        int sideFrontRise = getTileLevel(getTileAt(tileX + side, tileY + 1), false) - level;
        if(sideFrontRise <= level && level == 0)
            sideFrontRise = getTileLevel(getTileAt(tileX + side, tileY + 2), false) - level - 1;
        byte leftCell = getTileAt(tileX - 1, tileY);
        // Ramp tiles count as this cell's height. A taller neighbour sets a clip edge on that
        // side of the column.
        int leftRise = isRampTile(leftCell) ? 0 : getTileLevel(leftCell, false) - level;
        byte rightCell = getTileAt(tileX + 1, tileY);
        int rightRise = isRampTile(rightCell) ? 0 : getTileLevel(rightCell, false) - level;
        int leftEdge = leftRise <= 0 ? -1 : cellX;
        int rightEdge = rightRise <= 0 ? -1 : cellX + cellW;
        // Ramp cells draw one 24-pixel block instead of two 12-pixel halves.
        if(isRampTile(tile))
        {
            drawBlockSprite(x, y, outfit, frame, x - cellW, cellY - 240, 24, ((21 - frontRise) * cellH) + extraH, leftEdge, rightEdge);
        } else
        {
            int sideExtraH = 0;
            if(!isCoveredAbove(tileX + side, tileY, tile, level, yInCell, range))
                sideExtraH = cellH;
            else
            if(level == 0 && sideFrontRise == -1)
                sideFrontRise++;
            drawBlockSprite(x, y, outfit, frame, cellX, cellY - 240, cellW, ((21 - frontRise) * cellH) + extraH, leftEdge, rightEdge);
            drawBlockSprite(x, y, outfit, frame, cellX + side * cellW, cellY - 240, cellW, ((21 - sideFrontRise) * cellH) + sideExtraH, leftEdge, rightEdge);
        }
        // A third block on the opposite side is drawn only when a sprite is given and spriteSize
        // exceeds one cell width.
        if(outfit != -1 && spriteSize > cellW)
        {
            int farSideFrontRise = getTileLevel(getTileAt(tileX - side, tileY + 1), false) - level;
            if(farSideFrontRise <= level && level == 0)
                farSideFrontRise = getTileLevel(getTileAt(tileX - side, tileY + 2), false) - level - 1;
            extraH = 0;
            if(!isCoveredAbove(tileX - side, tileY, tile, level, yInCell, range))
                extraH = cellH;
            else
            if(level == 0 && farSideFrontRise == -1)
                farSideFrontRise++;
            drawBlockSprite(x, y, outfit, frame, cellX - side * cellW, cellY - 240, cellW, ((21 - farSideFrontRise) * cellH) + extraH, leftEdge, rightEdge);
        }
    }

    private static final boolean isCoveredAbove(int tileX, int tileY, byte tile, int level, int yInCell, int range)
    {
        boolean ramp = isRampTile(tile);
        // Above level 1, only ramp cells can be covered.
        if(level > 1 && !ramp)
            return false;
        int rowLevel1 = getTileLevel(getTileAt(tileX, tileY + 1), false);
        // Rows tileY+1 to tileY+3 cover the cell when their level, lowered by 0, 1 and 2
        // respectively, is above level, or equal to level for a ramp cell.
        if(rowLevel1 <= level && (rowLevel1 != level || !ramp))
        {
            int rowLevel2 = getTileLevel(getTileAt(tileX, tileY + 2), false);
            if(rowLevel2 - 1 <= level && (rowLevel2 - 1 != level || !ramp))
            {
                int rowLevel3 = getTileLevel(getTileAt(tileX, tileY + 3), false);
                if(rowLevel3 - 2 <= level && (rowLevel3 - 2 != level || !ramp))
                {
                    // Otherwise the cell counts as covered only when yInCell is past 12 - range, the
                    // first row is at most level 1, and a row up to four below, lowered by its
                    // distance, rises above that first row.
                    if(yInCell > 12 - range)
                    {
                        if(rowLevel1 > 1)
                            return false;
                        if(rowLevel2 > rowLevel1)
                            return true;
                        if(rowLevel3 - 1 > rowLevel1)
                            return true;
                        int rowLevel4 = getTileLevel(getTileAt(tileX, tileY + 4), false);
                        if(rowLevel4 - 2 > rowLevel1)
                            return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public static final void drawBlockSprite(int x, int y, int outfit, int frame, int areaX, int areaY, int areaW, int areaH, int leftEdge, int rightEdge)
    {
        if(outfit == -1)
            return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // leftEdge and rightEdge are optional left and right edges of the visible part, with -1
        // meaning no limit on that side. The clips intersect, so the sprite shows only where all of
        // them overlap.
        if(leftEdge != -1)
        {
            if(rightEdge == -1)
                intersectClip(graphics, leftEdge, areaY, (areaW - leftEdge) + areaX, areaH);
            else
                intersectClip(graphics, leftEdge, areaY, rightEdge - leftEdge, areaH);
        } else
        if(rightEdge != -1)
            intersectClip(graphics, areaX, areaY, rightEdge - areaX, areaH);
        intersectClip(graphics, areaX, areaY, areaW, areaH);
        drawIconFrame(graphics, outfit, x, y, frame);
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static String getOkLabel()
    {
        return getResourceString(65);
    }

    public static String getHelpText()
    {
        return getResourceString(44 + helpPage);
    }

    public static String getCreditsText()
    {
        return getResourceString(47);
    }

    public static String getVersionString()
    {
        String version = midlet.getAppProperty("MIDlet-Version");
        if(version == null)
            version = "1.2.6";
        return formatTemplate(getResourceString(48), version);
    }

    private static final String formatTemplate(String template, String arg)
    {
        StringBuffer strbuf = new StringBuffer(template);
        replaceMarker(strbuf, 0, arg);
        return strbuf.toString();
    }

    public static int getHelpTopicCount()
    {
        return 3;
    }

    public static String getHelpTopic(int index)
    {
        return getResourceString(11 + index);
    }

    public final String getInGameHelpText()
    {
        return getHelpText();
    }

    public static final void showMessage(String title)
    {
        drawMenu(title, false, false, true, true, true, true, -1, -1, false);
        drawPager(0);
    }

    public static final void drawEffect(MapObject prim)
    {
        int type = prim.type;
        // On odd frames only a few effect kinds are redrawn
        if(frameTime % 2L == 1L && type != 16 && type != 17 && type != 19 && type != 15)
            return;
        int startTime = prim.spawnTime;
        int subtype = prim.facing;
        int centerX = prim.screenX;
        int centerY = prim.screenY;
        int totalSpan = tableValue(prim.kind, type, 0);
        int currentAge = currentTime - startTime;
        if(type == 0)
            drawDotBurst(centerX, centerY, totalSpan, currentAge, 5, 30, 0x2b);
        else
        if(type == 4)
            drawDotBurst(centerX, centerY, totalSpan, currentAge, 1, 9, startTime);
        else
        if(type == 15)
        {
            int outfit = subtype == 3 ? 27 : 29;
            int angle = (180 * currentAge) / totalSpan;
            centerY -= sineScale(angle, 24);
            drawIconFrame(graphics, outfit, centerX, centerY, currentAge / frameDelay);
        } else
        if(type == 1)
            drawDotBurst(centerX, centerY, totalSpan, currentAge, 5, 40, 0x2b);
        else
        if(type == 5)
        {
            Graphics g = graphics;
            g.setColor(0xccff66);
            int left = centerX - 6;
            int top = centerY - 24;
            // Sparks thin out with age. The loop draws sparks + 1 pixels, 9 at birth and 1 near the
            // end, at random spots in a 12 by 24 box above the centre.
            int sparks = (totalSpan - currentAge << 3) / totalSpan;
            for(; sparks >= 0; sparks--)
            {
                int cx = left + randomMod(12);
                int cy = top + randomMod(24);
                g.fillRect(cx, cy, 1, 1);
            }

        } else
        if(type == 9)
            drawArcGauge(centerX, centerY, totalSpan, currentAge, true);
        else
        if(type == 10)
            drawArcGauge(centerX, centerY, totalSpan, currentAge, false);
        else
        if(type == 16)
            drawSpriteFrame(prim, centerX, centerY, totalSpan, currentAge, true);
        else
        if(type == 17)
            drawSpriteFrame(prim, centerX, centerY, totalSpan, currentAge, false);
    }

    public static final void drawSpriteFrame(MapObject prim, int cx, int cy, int totalSpan, int currentAge, boolean rising)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        intersectClip(graphics, cx - 6, (cy - 6) - 24, 12, 12 + 24);
        if(rising)
        {
            int markerOffsetY = 24 - (((currentAge * 12) << 1) / totalSpan);
            drawIconFrame(graphics, 32 + 4, cx - 6, (cy - 6) + markerOffsetY, 9);
            if(prim.hitState != 1)
            {
                drawIconFrame(graphics, 26, cx, cy + markerOffsetY, 4);
                drawIconFrame(graphics, 26 + 1, cx, cy + markerOffsetY, 4);
            }
        } else
        {
            int markerOffsetY = ((currentAge * 12) << 1) / totalSpan;
            drawIconFrame(graphics, 32 + 4, cx - 6, (cy - 6) + markerOffsetY, 9);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawArcGauge(int centerX, int centerY, int totalSpan, int currentAge, boolean quarterSweep)
    {
        int angle;
        int maxSize;
        if(quarterSweep)
        {
            // With quarterSweep the angle sweeps 0 to 90 over the effect's life, otherwise 0 to 180.
            angle = (currentAge * 90) / totalSpan;
            maxSize = 216;
        } else
        {
            angle = (currentAge * 180) / totalSpan;
            maxSize = 72;
        }
        int length = sineScale(angle, maxSize);
        graphics.drawArc(centerX - (length >> 1), centerY - (length >> 1), length, length, 0, 360);
    }

    public static final void drawDotBurst(int centerX, int centerY, int totalSpan, int currentAge, int spreadRate, int dotPercent, int baseAngle)
    {
        int radius = 50;
        int currentRadius = (radius * dotPercent) / 100;
        drawRadialDots(graphics, centerX, centerY, currentAge, baseAngle, spreadRate, totalSpan, currentRadius, 0xffffff, 0xffffff);
    }

    public static final void drawMissileTrail(int newX, int newY)
    {
        Graphics g = graphics;
        Missile missile = (Missile)currentEntity;
        int oldX = missile.spawnX;
        int oldY = missile.spawnY;
        if(newX == oldX && newY == oldY)
            return;
        int flashMs = 100;
        int color1 = currentTime - missile.spawnTime >= flashMs ? (frameTime % 2L != 0L ? 0xff0000 : 0xffaaaa) : 0xffffff;
        g.setColor(color1);
        saveClip(g);
        int size = 7;
        int half = size >> 1;
        intersectClip(g, newX - half, newY - half, size, size);
        drawLineSegment(g, newX, newY, oldX, oldY);
        // Second line thickens the trail across its direction of travel
        int lineDist = 45;
        int angle = missile.angle % 180;
        if(angle > lineDist && (180 - angle) > lineDist)
            drawLineSegment(g, newX + 1, newY, oldX + 1, oldY);
        else
            drawLineSegment(g, newX, newY + 1, oldX, oldY + 1);
        restoreClip(g);
    }

    public static final void drawRadialDots(Graphics g, int centerX, int centerY, int currentAge, int baseAngle, int spreadRate, int totalSpan, int dotPercent, int color1, int color2)
    {
        int radius = 50;
        // The percentage is scaled by half again here. From drawDotBurst, a dotPercent of
        // 30 becomes 15 and then 7.
        int maxDots = (dotPercent * radius) / 100;
        boolean twinkle = false;
        if(mode == 29)
            twinkle = true;
        int dotPhase = 45 + baseAngle;
        int dotPhaseStep = 105 + dotPhase % 40;
        // Spread grows linearly with age, up to spreadRate * 32 at the end of life.
        int spread = currentAge * (spreadRate << 5) / totalSpan;
        int dot;
        // Dot count grows to its maximum at mid-life, then shrinks again
        if(currentAge <= totalSpan >> 1)
            dot = maxDots;
        else
            dot = maxDots - ((currentAge - (totalSpan >> 1)) * maxDots) / (totalSpan >> 1);
        g.setColor(twinkle && randomMod(2) != 0 ? color2 : color1);
        // dot both counts the dots and sets each dot's angle. A count of 0 skips the loop, so 360 *
        // dot / maxDots never divides by zero.
        for(dot--; dot >= 0; dot--)
        {
            int distance = sineScale(dotPhase + dotPhaseStep * dot, spread);
            int angle = 360 * dot / maxDots;
            int dotX = centerX + sineScale(angle + 90, distance);
            int dotY = centerY - sineScale(angle, distance);
            if(twinkle && randomMod(2) == 0 && currentAge < totalSpan - 300)
                g.fillRect(dotX, dotY, randomMod(2) + 1, randomMod(2) + 1);
            else
                g.fillRect(dotX, dotY, 1, 1);
        }

    }

    public static boolean isSelectionUnlocked()
    {
        return getModeValue() <= unlockedLevel;
    }

    public static final void setChosenLevel(int level)
    {
        levelListSelection = level;
        // The byte copy keeps only the low 8 bits, so levels above 127 read back negative from
        // chosenLevel.
        chosenLevel = (byte)level;
    }

    public static String getLevelName(int index)
    {
        return formatLevelName(index);
    }

    public static int getUnlockedLevelCount()
    {
        return unlockedLevel + 1;
    }

    public static void drawTextPage(String title, boolean withPager)
    {
        drawMenu(title, false, false, true, true, true, true, -1, -1, false);
        if(withPager)
            drawPager(0);
        markDirty(true);
    }

    public static final void drawMenu(String title, boolean withList, boolean inGame, boolean drawList, boolean showMessageFlag, boolean withTitle, boolean showLogo, int back, int cancel, boolean flag5)
    {
        if(isRepaintingAll())
        {
            fillArea(8388736L, 0);
            if(inGame)
                clearScreen();
            else
            {
                pushArea(844433528062063L);
                clearPanel();
                popFrame();
            }
            if(withTitle)
                drawTitleBand(title, showLogo);
            if(inGame)
                drawHud(true);
            else
            {
                fillArea(489634660366L, 0);
                pushArea(1126398127046668L);
                drawText(0, getLeftSoftKeyLabel(), Graphics.LEFT | Graphics.VCENTER);
                popFrame();
                pushArea(18296371706331148L);
                drawText(0, getRightSoftKeyLabel(), Graphics.RIGHT | Graphics.VCENTER);
                popFrame();
            }
        }
        if(withList)
            midlet.renderList(inGame, showMessageFlag, flag5);
    }

    public final void renderList(boolean inGame, boolean drawie, boolean redraw)
    {
        boolean redrawAll = isRepaintingAll();
        int itemCount = getModeItemCount();
        int visibleRows = itemCount <= 3 ? itemCount : 3;
        int sel = getModeValue();
        // Keep the selected entry inside the visible window
        if(itemCount <= visibleRows)
            listTop = 0;
        else
        if(sel < listTop)
            listTop = (byte)sel;
        else
        if(sel >= listTop + visibleRows)
            listTop = (byte)((sel - visibleRows) + 1);
        if(itemCount > visibleRows && !isRepaintingAll() && (lastListTop != 0 && listTop == 0 || sel == itemCount - 1 && lastListSelection != sel))
        {
            markDirty(true);
            return;
        }
        // A scroll since the last call forces every row to be redrawn; lastListTop holds the
        // previous offset.
        if(!redrawAll && lastListTop != listTop)
            redrawAll = true;
        if(redrawAll)
        {
            if(inGame)
                drawInnerPanel(6, 48 - 6, 116, 70, 0, 0x556699);
            if(listTop != 0)
                drawBackground(0x77ddff, 17451633239982085L, 0, 0, 1);
            if(listTop < itemCount - 3 && sel != itemCount - 1)
                drawBackground(0x77ddff, 17451903822921733L, 0, 0, 4);
            for(int row = visibleRows - 1; row >= 0; row--)
            {
                int idx = row + listTop;
                if(idx == sel || idx == lastListSelection)
                    continue;
                drawListItem(idx, row, inGame, drawie);
            }

        }
        // lastListSelection holds the previous selection and is redrawn only if still inside the
        // window. The current selection is drawn last, so its bar ends up on top.
        int oldRow = lastListSelection - listTop;
        if(oldRow < visibleRows && lastListSelection >= listTop)
            drawListItem(lastListSelection, oldRow, inGame, drawie);
        drawListItem(sel, sel - listTop, inGame, drawie);
        lastListTop = listTop;
        lastListSelection = (byte)sel;
    }

    private final void drawListItem(int item, int row, boolean inGame, boolean drawie)
    {
        int rowY = row * 18;
        boolean selected = item == getModeValue();
        if(selected)
            drawSelectionBar(rowY);
        else
        if(inGame)
        {
            pushShiftedArea(2814964522549266L, 0, rowY);
            fillFrame(0);
            popFrame();
        } else
        {
            clearListRow(rowY, drawie);
        }
        pushShiftedArea(3659402337189900L, 0, rowY);
        String s = getModeText(item);
        int rowHeight = 12;
        int height = getFontHeight(0);
        int y = ((rowHeight - height) >> 1) + 1;
        int w = textWidth(0, s);
        drawStringAt(0, s, (102 - w) >> 1, y, Graphics.TOP | Graphics.LEFT);
        popFrame();
    }

    private static void drawSelectionBar(int rowY)
    {
        pushShiftedArea(2814964522549266L, 0, rowY);
        Graphics g = graphics;
        g.setColor(0x111133);
        g.fillRect(1, 1, frameWidth - 2, frameHeight - 2);
        drawOutline(frameWidth, frameHeight, 0x77ddff, false);
        popFrame();
    }

    private static void clearListRow(int rowY, boolean drawie)
    {
        pushArea(844433528062063L);
        Graphics g = graphics;
        // Save clipping region
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        setClipRect(g, 7, 48 + rowY, 108, 18);
        clearPanel();
        // Restore clipping region
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        popFrame();
    }

    public static final void drawProgressBar(int textId, int slice, int sliceCount, int step, int stepCount)
    {
        synchronized(lock)
        {
            if(isRepaintingAll())
                fillArea(8388736L, 0);
            String s = textId == 66 ? formatLevelName(currentLevel) : getResourceString(textId);
            if(s != null)
            {
                pushArea(844622506622990L);
                fillFrame(0);
                drawText(0, s, Graphics.HCENTER | Graphics.VCENTER);
                popFrame();
            }
            if(stepCount != -1)
            {
                int w = 92;
                int backColor = 0;
                int barColor = 0x4466aa;
                int borderColor = 0x77bb;
                // Values below 1 become 1, so the divisions below never divide by zero. A stepCount of
                // -1 skips the bar entirely.
                int wide = max(1, sliceCount);
                int current = clamp(slice, 0, wide);
                int pages = max(1, stepCount);
                int page = clamp(step, 0, pages);
                pushArea(5066807284858886L);
                int h = frameHeight - 2;
                Graphics g = graphics;
                g.setColor(backColor);
                g.fillRect(1, 1, w - 2, h);
                int fill2 = min(page, pages);
                int sliceW = (w - 2) / wide;
                int xPos = max(0, current - 1) * sliceW;
                int partialW = (sliceW * fill2 / pages);
                int fillW = (current == wide && fill2 == pages) ? (w - 2) : (xPos + partialW);
                g.setColor(barColor);
                g.fillRect(1, 1, fillW, h);
                g.setColor(borderColor);
                g.drawRect(0, 0, w - 1, frameHeight - 1);
                popFrame();
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
