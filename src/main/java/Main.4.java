import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static GameCanvas canvas;
    public static Display display;
    public static Main midlet;
    public final static Object lock = new Object();
    public static Graphics graphics;
    public static int tickCount;
    public static int frameCount;
    // Byte offsets of the entries in the language resource, indexed by string id.
    public static final int[] cursorOffset = new int[67];
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static long lastTickTime;
    public static int[] lastKeys = new int[2];
    public static final byte[] buffer = new byte[3929];
    private static byte[] rawData;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    private static byte[][] dataBlocks = new byte[3][];
    public static Font[] fonts = new Font[3];
    public static long frameTime;
    public static long lastFrameTime;
    public static long elapsedTime;
    public static long pauseTime;
    public static int[][] colorGrid;
    public static int[] frameSizes;
    private static int[] tableIndex;
    public Timer timer;
    public GameTickTask loader;
    private static final TextPager[] pagers = new TextPager[4];
    private static String[] stringCache;
    public static int[] keyCodes;
    public static int pointerX;
    public static int pointerY;
    public static Thread[] workers = new Thread[3];
    public static volatile int phase = 0;
    private static boolean pauseLocked;
    public static Image[] images;
    public static long[] screenFlags = new long[44];
    public static int[] levels = new int[44];
    public static final Assets assets = new Assets(null);
    public static int mode = 0;
    public static int menuState = -1;
    private static int[] slotStack = new int[6];
    public static int[] colorTable = new int[16];
    public static int baseTime;
    public static int bestDistance = Integer.MAX_VALUE;
    public static boolean dirty;
    private static boolean changed;
    private static boolean active;
    public static TextPager activeSlot;
    public static int mapHeight;
    public static int focusIndex;
    public static boolean leaveActionDone;
    public static boolean initDone;
    public static boolean drawn;
    private static boolean busy = false;
    private static int[] commandStack = new int[44];
    public static boolean soundOn;
    public static boolean musicOn;
    public static final int[] menuPalette = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    public static final int[] backgroundPalette = {4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    public static byte[] saveData;
    public static byte saveVersion;
    public static long saveTime;
    public static long[] saveTimes;
    public static long playTime;
    public static String statusText;

    public final void runPhase(int which) {
        try {
            switch (which) {
                case 0:
                    Thread.sleep(500L);

                    loadFonts();
                    loadOutfits();

                    Main.setSlot(new TextPager(), 0, 3377755561984036L, 1, 1, 12);
                    Main.setSlot(new TextPager(), 1, 3940662565404781L, 1, 1, 12);
                    Main.setSlot(new TextPager(), 2, 3096439499128887L, 1, 2, 12);
                    Main.setSlot(new TextPager(), 3, 3659385157320758L, 1, 2, 12);

                    // Index the entries of the language resource by string id.
                    DataInputStream kb = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguage()).toString()));
                    kb.readUnsignedByte();
                    kb.readUnsignedByte();
                    kb.readUnsignedByte();

                    int st0 = kb.readUnsignedShort();
                    // 5 covers the three header bytes plus the two-byte entry count, so the
                    // running offset tracks the stream position.
                    int sc0 = 5;
                    for (int s0 = 0; s0 < st0; s0++) {
                        int si0 = kb.readUnsignedShort();
                        sc0 += 2;
                        // cursorOffset[id] is the byte offset of the entry's length field, not of
                        // its id. Example: the first id sits at bytes 5-6, so its offset is 7;
                        // with a 10-byte text the next id starts at 7 + 2 + 10 = 19. Ids must be
                        // below 67.
                        cursorOffset[si0] = sc0;
                        int tl0 = kb.readUnsignedShort();
                        kb.skipBytes(tl0);
                        sc0 = sc0 + tl0 + 2;
                    }
                    kb.close();

                    // Sleeps 6000 minus the smaller of the time elapsed since baseTime and the
                    // timeout span. Example: 2500 elapsed with no timeout sleeps 3500.
                    // Thread.sleep reads the amount as milliseconds, and waits under 100 are
                    // skipped.
                    int sleep0 = 6000 - min(getTime() - baseTime, bestDistance - baseTime);
                    if (sleep0 >= 100) {
                        Thread.sleep(sleep0);
                    }
                    synchronized (lock) {
                        // Held under lock because paint and the app callbacks change the same
                        // static state under it.
                        activateSlot(33);
                    }

                    return;
                default:
                    return;
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    public final void run() {
        int self = -1;
        synchronized (workers) {
            final Thread current = Thread.currentThread();
            for (int i = 0; i < workers.length; i++) {
                // A worker finds its index by thread identity. A thread not registered here exits
                // without running a phase.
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
            // Any Exception from a phase is dropped here, but Errors still end the thread.
            runPhase(self);
        } catch (Exception e) {
        }
        synchronized (workers) {
            // The slot is cleared only if it still holds this thread. Otherwise a worker that
            // startThread put on the same index would be dropped.
            if (!isWorkerStopped(self)) {
                clearWorker(self);
            }
        }
    }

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

    public static final void startThread(int i, int priority) {
        final Thread t;
        (t = new Thread(midlet)).setPriority(priority);
        synchronized (workers) {
            // Registered before start() so that run() in the new thread can find its index.
            workers[i] = t;
        }
        t.start();
    }

    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            assets.stop();
            if (loader != null) {
                loader.cancel();
                loader = null;
            }

            if (mode == 37) {
                return;
            }
        }
    }

    public void startApp() {
        synchronized (lock) {
            // Phase 0 means not started, so this setup runs once. Later startApp calls after a
            // pause leave phase at 2.
            if (phase == 0) {
                phase = 2;
                midlet = this;
                display = Display.getDisplay(this);
                canvas = new GameCanvas();

                timer = new Timer();
                loadData("/db");

                // Unpack the tables of variable-width integers from the database.
                int idx = 3;
                // Index 3 skips three header bytes. The bank count is read as a signed byte, so it
                // must stay below 128.
                int channels = buffer[idx++];
                colorGrid = new int[channels][];
                frameSizes = new int[channels];

                for (int bank = 0; bank < channels; bank++) {
                    final byte bytes_value = buffer[idx++];
                    final byte[] sizes = new byte[bytes_value];
                    for (int byte_index = 0; byte_index < bytes_value; byte_index++) {
                        sizes[byte_index] = buffer[idx++];
                    }

                    // The row count is an unsigned big-endian 16-bit value.
                    int slots = ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);

                    // Values are stored row-major: field c of row r is at r * frameSizes[bank] +
                    // c.
                    int[] values = new int[slots * bytes_value];
                    int write_idx = 0;
                    for (int row = 0; row < slots; row++) {
                        for (int byte_index = 0; byte_index < bytes_value; byte_index++) {
                            int value = 0;
                            // Each field is big-endian and sign-extended from its first byte.
                            // Example: width 2 with bytes 0xFF, 0x10 gives -240. Width 0 gives 0,
                            // and widths above 4 shift the high bytes out.
                            for (int remaining_bits = 0; remaining_bits < sizes[byte_index]; remaining_bits++) {
                                int b = buffer[idx++];
                                value = value << 8;
                                // Only the first byte keeps its sign.
                                if (remaining_bits > 0) {
                                    b &= 0xFF;
                                }
                                value |= b;
                            }
                            values[write_idx++] = value;
                        }
                    }

                    colorGrid[bank] = values;
                    frameSizes[bank] = bytes_value;
                }

                loaded();

                display.setCurrent(canvas);

                images = new Image[2];
                images[0] = loadImageNamed("/logo.png");

                for (int i = 1; i < 2; i++) {
                    images[i] = loadImageNamed(new StringBuffer().append("/logo.png").append(i + 1).toString());
                }

                clearHistory();

                screenFlags[1] = 0L;
                screenFlags[2] = 0L;
                screenFlags[3] = 0L;
                screenFlags[4] = 0L;
                screenFlags[5] = 0L;
                screenFlags[6] = 89129480L;
                screenFlags[7] = 72L;
                screenFlags[8] = 0L;
                screenFlags[9] = 131200L;
                screenFlags[10] = 72L;
                screenFlags[11] = 0L;
                screenFlags[12] = 131200L;
                screenFlags[13] = 0L;
                screenFlags[14] = 131200L;
                screenFlags[15] = 805306440L;
                screenFlags[16] = 131200L;
                screenFlags[17] = 131078L;
                screenFlags[18] = 0L;
                screenFlags[19] = 131078L;
                screenFlags[20] = 0L;
                screenFlags[21] = 0L;
                screenFlags[22] = 0L;
                screenFlags[23] = 0L;
                screenFlags[24] = 0L;
                screenFlags[25] = 0L;
                screenFlags[26] = 0L;
                screenFlags[27] = 0L;
                screenFlags[28] = 0L;
                screenFlags[29] = 9216L;
                screenFlags[30] = 0L;
                screenFlags[31] = 1L;
                screenFlags[32] = 98304L;
                screenFlags[33] = 13369416L;
                screenFlags[34] = 1L;
                screenFlags[35] = 131078L;
                screenFlags[36] = 131078L;
                screenFlags[37] = 0L;
                screenFlags[38] = 0L;
                screenFlags[39] = 0L;
                screenFlags[40] = 16512L;
                screenFlags[41] = 0L;
                screenFlags[42] = 0L;
                screenFlags[43] = 0L;

                switchScreen(39, false);
            }
        }

    }

    public static final void loaded() {
        clearAllKeysHeld();
        clearPressedKeys();
        // Moves phase from 2 to 1 only. deactivate moves it from 1 back to 2, and paint draws the
        // pause menu while it is 2.
        if (phase == 2) {
            phase = 1;
            assets.start();
            midlet.startTimer();
            markDirty(true);
            canvas.refresh();
        }
    }

    public static final void deactivate() {
        // While pauseLocked is set, pause requests are ignored.
        if (pauseLocked) {
            return;
        }
        if (phase == 1) {
            phase = 2;
            clearAllKeysHeld();
            clearPressedKeys();
            markDirty(true);
            assets.resume();
            midlet.stopTimer();
            canvas.refresh();
        }
    }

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

    public static final void paint(final Graphics graphics, final int i, final int i1) {
        synchronized (lock) {
            renderFrame(graphics, i, i1);
            if (phase == 2) {
                drawPauseMenu(graphics);
            }

        }
    }

    private static final void drawPauseMenu(final Graphics graphics) {
        // The band is 44 high and covers y 84 to 127 of the 128-pixel screen. The title sits 6
        // pixels below its top edge, and "Resume" sits in the bottom-left corner.
        final int LINE_HEIGHT = max(44, 42);

        graphics.setColor(0x00000000);
        graphics.fillRect(0, 128 - LINE_HEIGHT, 128, LINE_HEIGHT);

        graphics.setColor(0x00CCCCCC);
        drawLineSegment(graphics, 1, 128 - LINE_HEIGHT + 2, 126, 128 - LINE_HEIGHT + 2);

        graphics.setFont(getDefaultFont());
        graphics.drawString(formatText("Paused", getDefaultMode(), ','), 64, 128 - LINE_HEIGHT + 6, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(formatText("Resume", getDefaultMode(), ','), 2, 126, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final int getTime() {
        return assets.time;
    }

    // -128 marks an empty slot.
    public static final String getPrimaryLabel() {
        // Slot 0 falls back to slot 5. The result is null when both are empty.
        int primarySlot = slotStack[0];
        if(primarySlot == -128)
            primarySlot =  slotStack[5];
        return primarySlot == -128 ? null : getString(primarySlot);
    }

    public static final String getSecondaryLabel() {
        // Slot 1 falls back to slot 3.
        int secondarySlot = slotStack[1];
        if(secondarySlot == -128)
            secondarySlot =  slotStack[3];

        return secondarySlot == -128 ? null : getString(secondarySlot);
    }

    public static final boolean useSlot(final int i) {
        final int activeSlot = slotStack[i];
        if(activeSlot == -128)
            return false;

        activateSlot(activeSlot);
        return true;
    }

    public static final int getLevel() {
        return levels[mode];
    }

    public static final void setLevel(final int level) {
        levels[mode] = level;
        markDirty(false);
    }

    public static final String getSlotLabel(final int i) {
        return getString(colorTable[i]);
    }

    public static final void markDirty(final boolean force) {
        dirty = true;
        // dirty is set on every call, but changed only accumulates and is never cleared here.
        changed = changed || force;
    }

    public static final boolean isActive() {
        // A paused game also counts as active.
        return active || phase == 2;
    }

    public static final void switchScreen(final int newScreen, final boolean flag) {
        final int PREVIOUS_SCREEN_ID = mode;
        if (!flag) {
            // With flag false, the screen being left is recorded as the return target of the new
            // screen.
            commandStack[newScreen] = PREVIOUS_SCREEN_ID;
        }

        busy = true;
        // The leave action in column 0 runs at most once per screen visit, while column 7 runs on
        // every switch. Both read the old mode, so they must run before mode is assigned.
        if (!leaveActionDone) {
            runState(tileAt(0, mode, 0));
            leaveActionDone = true;
        }

        runState(tileAt(0, mode, 7));

        if (activeSlot != null) {
            TextPager.text = null;
        }

        activeSlot = null;
        mapHeight = 0;
        focusIndex = 0;

        clearHistory();

        clearSavedState();


        mode = newScreen;
        leaveActionDone = false;
        drawn = false;
        initDone = false;
        runState(tileAt(0, mode, 5));


        final int screen_database_parameter = tileAt(0, mode, 4);
        if (screen_database_parameter == 1) {
            TextPager slot = getCurrentSlot();

            int entry = tileAt(0, mode, 9);
            if (entry == 0) {
                slot.setText(midlet.getModeString());
            } else {
                // Column 9 picks the text. 0 uses the mode string, and any other n uses resource
                // string 43 + n.
                slot.setText(getResourceString(43 + entry));
            }
            activeSlot = slot;

        } else if (screen_database_parameter == 2) {
            mapHeight = getModeCounter();
            focusIndex = getModeValue();
            // Clamps the restored focus to the last item. With a count of 0, this stores -1.
            if (focusIndex >= mapHeight) {
                focusIndex = mapHeight - 1;
                setModeValue(focusIndex);
            }
        }

        resetSelection();
        assets.reset();

        baseTime = getTime();

        if (canProceed(findLayerIndex(31, 4))) {
            final int TIMEOUT_DURATION = tileAt(0, mode, 2);
            // A timeout of 0 or less means no timeout. When canProceed fails, the previous
            // bestDistance is kept.
            bestDistance = TIMEOUT_DURATION > 0 ? baseTime + TIMEOUT_DURATION : Integer.MAX_VALUE;
        }

        busy = false;

        // A forced redraw happens only when the screen actually changed.
        markDirty(PREVIOUS_SCREEN_ID != newScreen);

    }

    public static final boolean trySlot(final int slot) {
        if (slotStack[slot] != -128) {
            useSlot(slot);
            // Pressed keys are cleared so that the same press is not handled again.
            clearPressedKeys();
            return true;
        }
        return false;
    }

    public static final boolean tryPending() {
        if (menuState != -1) {
            return activateSlot(menuState);
        }
        return false;
    }

    public static final boolean activateSlot(final int loadCategoryScreenID2) {
        // The pending request is consumed first, even when the call returns false.
        menuState = -1;
        if (mapHeight > 0) {
            final int CURRENT_SELECTION = focusIndex;

            // Moves focus by the pressed direction and wraps around the list. The value is stored
            // only if focus actually moved.
            focusIndex = wrapIndex(focusIndex, mapHeight, true, mapDirection(getPressedDirection()));

            if (focusIndex != CURRENT_SELECTION) {
                markDirty(false);
                setModeValue(focusIndex);
            }
        }
        final TextPager activeSlot = Main.activeSlot;

        // Activating the pager's own id scrolls it instead of running the entry's actions.
        if (activeSlot != null && activeSlot.getColor() == loadCategoryScreenID2) {

            activeSlot.scrollDown();
            updateMenu();
            return true;
        }
        final int PREVIOUS_SCREEN_ID2 = mode;

        if (!canProceed(findLayerIndex(loadCategoryScreenID2, 4))) {
            return false;
        }
        runState(findLayerIndex(loadCategoryScreenID2, 3));

        // Column 2 is handled only if the column 3 actions left the screen unchanged. After a
        // screen switch, the call returns false.
        if (PREVIOUS_SCREEN_ID2 == mode) {
            return handleMenuAction(findLayerIndex(loadCategoryScreenID2, 2));
        }
        return false;
    }

}
