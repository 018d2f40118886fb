import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int counter;
    public static int[] settings = new int[72];
    public static int selection;
    private static final String[] texts = new String[67];
    public static boolean active;
    public static int frameCount;
    public static int tick;
    public static int[] offset = new int[2];
    private static boolean started = false;
    public static int mode;
    public static int subMode;
    public static int phase;
    public static int[][] tables;
    public static int[] tableColumns;
    private static final Menu[] menus = new Menu[4];
    public static int helpPage;
    public static int helpPageCount;
    public static Thread[] threads = new Thread[3];
    public static volatile int loadState = 0;
    public static Image[] splashImages;
    public static int splashIndex;
    public static int splashStartTime;
    // one bit per command that a state may offer
    public static long[] stateCommandMasks = new long[44];
    public static int[] stateSelection = new int[44];
    public static final Resource defaultResource = new Resource(null);
    public static int state = 0;
    private static int[] commandSlots = new int[6];
    public static int[] menuCommands = new int[16];
    public static int menuCommandCount;
    public static int startTime;
    public static int timeLimit = Integer.MAX_VALUE;
    public static int currentTime;
    public static boolean repaintRequested;
    private static boolean fullRepaint;
    private static boolean fullRepaintActive;
    public static Menu activeMenu;
    public static int cursor;
    public static boolean menuChanged;
    public static boolean painted;
    private static boolean commandsLocked = false;
    private static int lastMenuSelection = -128;
    private static int[] previousStates = new int[44];
    public static GameObject firstObject;
    public static boolean refreshRequested;
    public static int mapWidth;
    public static int mapHeight;
    // a negative entry -(n + 1) refers to objects[n]
    public static byte[] tileMap;
    public static GameObject[] objects;
    public static byte nextObjectSlot;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int viewTileX;
    public static int viewTileY;
    public static boolean viewDirty;
    public static boolean viewReset;
    public static boolean[] dirtyTiles;
    public static boolean viewScrolled;
    public static boolean cheatsEnabled;
    public static final int[] menuColors = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    public static final int[] panelColors = {4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    public static final long[] openList;
    public static final long[] closedList;
    public static int openCount;
    public static int closedCount;
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    public static byte[] levelProgress;
    public static byte currentLevel;
    public static byte unlockedLevel;
    public static byte levelCount;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int gameResult;
    public static long gameTime;
    public static Unit selectedUnit;
    public static int money;
    public static String moneyText;
    public static Resource currentResource;
    public static long lastTick;
    public static int menuX;
    public static int menuY;
    public static String title;
    public static String message;
    public static String subtitle;
    public static byte difficulty;
    public static byte language;

    public static final boolean handleCommand(int command) {
        // 0 means no command and is reported as unhandled; -3 counts as handled without doing
        // anything.
        if (command == 0) {
            return false;
        }
        if (command == -3) {
            return true;
        }
        if (command == -2) {
            // -2 runs the menu command at this state's remembered selection.
            int index = stateSelection[state];
            executeCommand(menuCommands[index]);
        } else if (command == -1) {
            state = 0;
            clearCommands();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else {
            int target;
            boolean back;
            if (command == -4) {
                // -4 returns to the state recorded as this state's predecessor.
                target = previousStates[state];
                back = true;
            } else {
                if (command >= 44) {
                    // conditional command: the first row whose condition holds is run
                    int row = getTableValue(2, command - 44, 0);
                    while (true) {
                        if (checkCondition(getTableValue(3, row, 1))) {
                            applyEffect(getTableValue(3, row, 2));
                            // The chosen row's command goes through the same dispatch, so it may
                            // be a state or another conditional command.
                            handleCommand(getTableValue(3, row, 0));
                            return true;
                        }
                        row++;
                    }
                }
                // Values below 44 are state numbers.
                target = command;
                back = false;
            }
            changeState(target, back);
        }
        return true;
    }

    public static final boolean checkCondition(int condition) {
        // A negative code is the opposite of its positive one; 0 and unknown codes always hold.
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

    public static final void paintState(Graphics screen) {
        currentTime = getTime();
        boolean alwaysRepaint = getTableValue(0, state, 3) != 0;
        // Painting is skipped unless a repaint was requested, table 0 column 3 marks the state as
        // repainting every frame, or loadState is 2.
        if (!repaintRequested && !alwaysRepaint && loadState != 2) {
            return;
        }
        repaintRequested = false;
        // The full-repaint request is copied for this pass and cleared, so it serves one pass
        // only.
        fullRepaintActive = fullRepaint;
        fullRepaint = false;
        beginPaint(screen);
        switch (state) {
            case 1:
                fillArea(8388736L, 0);
                break;
            case 2:
                fillArea(8388736L, 0);
                break;
            case 3:
                drawPanel(6, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 5:
                drawPanel(6, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 6:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 7:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 8:
                {
                    int line = 0;
                    fillArea(489634660366L, 0);
                    setTextArea(1126398127046668L);
                    drawText(line, getHeaderText(), 6);
                    resetTextArea();
                    setTextArea(18296371706331148L);
                    drawText(line, getFooterText(), 10);
                    resetTextArea();
                    break;
                }
            case 9:
                drawMessage(getHelpText(helpPage));
                drawSoftkeys(true);
                break;
            case 10:
                drawMenu(getLevelTitle(currentLevel), true, true, true, true, false, true, -1, -1, false);
                break;
            case 11:
                {
                    int line = 0;
                    fillArea(489634660366L, 0);
                    setTextArea(1126398127046668L);
                    drawText(line, getHeaderText(), 6);
                    resetTextArea();
                    setTextArea(18296371706331148L);
                    drawText(line, getFooterText(), 10);
                    resetTextArea();
                    break;
                }
            case 12:
                if (needsFullRepaint()) {
                    fillArea(8388736L, 0);
                    drawGame();
                    drawHud(true);
                    int line = 0;
                    fillArea(489634660366L, 0);
                    setTextArea(1126398127046668L);
                    drawText(line, getHeaderText(), 6);
                    resetTextArea();
                    setTextArea(18296371706331148L);
                    drawText(line, getFooterText(), 10);
                    resetTextArea();
                }
                drawBox(6, 42, 116, 70, 0, 5596825);
                drawProgress(0);
                break;
            case 13:
                {
                    int line = 0;
                    fillArea(489634660366L, 0);
                    setTextArea(1126398127046668L);
                    drawText(line, getHeaderText(), 6);
                    resetTextArea();
                    setTextArea(18296371706331148L);
                    drawText(line, getFooterText(), 10);
                    resetTextArea();
                    break;
                }
            case 14:
                drawMessage(getText(38));
                drawSoftkeys(true);
                break;
            case 15:
                drawMenu(null, true, false, true, true, true, true, -1, -1, false);
                break;
            case 16:
                drawMessage(getText(2));
                drawSoftkeys(true);
                break;
            case 17:
                drawTextPage(getText(10), false);
                break;
            case 18:
                drawPanel(6, 1, 1, menuX, menuY);
                break;
            case 19:
                drawTextPage(getText(7), false);
                break;
            case 20:
                drawPanel(3, 1, 1, menuX, menuY);
                break;
            case 21:
                drawPanel(3, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 22:
                {
                    int line = 0;
                    fillArea(489634660366L, 0);
                    setTextArea(1126398127046668L);
                    drawText(line, getHeaderText(), 6);
                    resetTextArea();
                    setTextArea(18296371706331148L);
                    drawText(line, getFooterText(), 10);
                    resetTextArea();
                    break;
                }
            case 23:
                drawPanel(3, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 24:
                drawPanel(66, 1, 1, 0, 1);
                break;
            case 25:
                drawPanel(66, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 26:
                drawPanel(66, 1, 1, menuX + offset[1], menuY + offset[0]);
                break;
            case 27:
                fillArea(8388736L, 0);
                break;
            case 28:
                if (needsFullRepaint()) {
                    fillArea(8388736L, 0);
                }
                drawGame();
                drawHud(false);
                break;
            case 29:
                if (needsFullRepaint()) {
                    fillArea(8388736L, 0);
                }
                drawGame();
                drawHud(gameResult == -1);
                break;
            case 30:
                drawFrame(8388736L);
                break;
            case 31:
                Main.instance.drawOverlay(true);
                break;
            case 32:
                drawPage(4);
                break;
            case 33:
                drawMenu(null, true, true, false, false, false, true, -1, -1, false);
                break;
            case 34:
                Main.instance.drawOverlay(true);
                break;
            case 35:
                drawPage(9);
                break;
            case 36:
                drawPage(8);
                break;
            case 37:
                // splash screens, each shown for at least three seconds
                if (splashIndex < 2) {
                    // Elapsed time stops growing at timeLimit.
                    int elapsed = min(getTime() - startTime, timeLimit - startTime);
                    // Each image is drawn once and its reference dropped so it can be freed; its
                    // display time is recorded and later frames only wait.
                    if (splashImages[splashIndex] != null) {
                        clearScreen();
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on (64, 64).
                        graphics.drawImage(splashImages[splashIndex], 64, 64, 3);
                        splashImages[splashIndex] = null;
                        splashStartTime = elapsed;
                        break;
                    }
                    if (needsFullRepaint()) {
                        clearScreen();
                    }
                    if (elapsed - splashStartTime > 3000) {
                        splashIndex++;
                    }
                    break;
                }
                clearScreen();
                break;
            case 38:
                drawFrame(8388736L);
                break;
            case 40:
                drawMenu(getText(5), true, false, true, true, true, false, -1, -1, true);
                break;
            case 41:
                fillScreen(0);
                drawText(1, "www.gamestudio.example", 3);
                break;
            case 42:
                {
                    fillScreen(0);
                    drawText(1, "www.gamestudio.example", 3);
                    break;
                }
            case 43:
                drawGame();
                drawHud(true);
                Main.instance.drawOverlay(false);
                drawSoftkeys(true);
                break;
            default:
                break;
        }
        // The Graphics belongs to this pass only, so the reference is dropped.
        graphics = null;
        fullRepaintActive = false;
        painted = true;
    }

    public static void updateMenuSelection() {
        if (activeMenu != null) {
            int selected = activeMenu.getSelection();
            // -128 stands for no selection; a change swaps the commands in slots 0 and 5 for the
            // selected one, while losing the selection rebuilds from the state's mask.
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
                drawSoftkeys(true);
            }
        }
    }

    // rebuilds the commands when one of them no longer matches its condition
    public static final void refreshCommands() {
        // While commandsLocked is set the commands are left as they are.
        if (!commandsLocked) {
            int command = 0;
            long mask = stateCommandMasks[state];
            boolean changed;
            while (true) {
                long current = mask;
                if (mask == 0L) {
                    changed = false;
                    break;
                }
                // Bit n of the state's mask stands for command n; the scan stops at the first
                // command whose presence no longer agrees with its condition, and only then are
                // the commands rebuilt.
                if (current % 2L != 0L) {
                    if (checkCondition(getCommandValue(command, 4))) {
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
            drawSoftkeys(true);
            return;
        }
    }

    public static final int getCommandValue(int command, int column) {
        int table = 4;
        int rows = tables[table].length / tableColumns[table];
        int row = -1;
        for (int index = 0; index < rows; index++) {
            // Table 4 rows are keyed by state in column 0 and command in column 1; the first match
            // wins.
            if (getTableValue(4, index, 0) == state && getTableValue(4, index, 1) == command) {
                row = index;
                break;
            }
        }
        // A missing (state, command) row yields 0, which checkCondition treats as always true.
        if (row == -1) {
            return 0;
        }
        return getTableValue(4, row, column);
    }

    public static final void buildCommands() {
        int command = 0;
        long mask = stateCommandMasks[state];
        while (true) {
            long current = mask;
            if (mask == 0L) {
                break;
            }
            if (current % 2L != 0L && checkCondition(getCommandValue(command, 4))) {
                addCommand(command);
            }
            command++;
            mask = current >> 1;
        }
        int selected;
        // When the menu list shrank, the remembered selection is pulled back to its last entry;
        // with an empty list a positive selection becomes -1.
        if ((selected = stateSelection[state]) > 0 && selected > menuCommandCount - 1) {
            stateSelection[state] = menuCommandCount - 1;
        }
        // Resetting to -128 makes updateMenuSelection treat any current selection as new, so its
        // command is added again after the rebuild cleared the slots.
        lastMenuSelection = -128;
        updateMenuSelection();
    }

    // slot 2 is the menu list, any other slot holds a single command
    public static final void addCommand(int command) {
        int slot;
        // Column 0 of table 1 gives the slot, which must be 0 to 5; the menu list holds at most 16
        // commands.
        if ((slot = getTableValue(1, command, 0)) == 2) {
            menuCommands[menuCommandCount++] = command;
        } else {
            commandSlots[slot] = command;
        }
    }

    public static final void removeCommand(int command) {
        // -128 marks an empty slot, so there is nothing to remove.
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2) {
            for (int index = 0; index < menuCommandCount; index++) {
                if (menuCommands[index] == command) {
                    // Shifts the tail left over the removed entry; only the first match is
                    // removed.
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
        if ((slot = getTableValue(1, command, 0)) == 2) {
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
        if (commandSlots[slot] == command) {
            return true;
        }
        return false;
    }

    public static final void clearCommands() {
        menuCommandCount = 0;
        for (int index = 0; index < commandSlots.length; index++) {
            commandSlots[index] = -128;
        }
    }

    public static final boolean updateSelection() {
        if (Main.menuCommandCount == 0) {
            return false;
        }
        int previous;
        int selected = previous = getSelectedIndex();
        // Only states 6, 15 and 33 move the selection, vertically and wrapping at both ends.
        switch (state) {
            case 6:
            case 15:
            case 33:
                {
                    int current = getSelectedIndex();
                    int count = Main.menuCommandCount;
                    boolean wrap = true;
                    selected = stepIndex(current, count, wrap, directionY(getKeyDirection()));
                    break;
                }
            default:
                break;
        }
        if (selected != previous) {
            setSelectedIndex(selected);
            return true;
        }
        return false;
    }

    public static final int toFixedUnits(int value) {
        // One tile is 12 units, in 16.16 fixed point: 3 becomes 196608 / 12 = 16384, a quarter
        // tile. Inputs must stay below 32768 in size or the shift overflows.
        return (value << 16) / 12;
    }

    public static final int fromFixedUnits(int value) {
        // Truncates: 5 goes to 27306 and back to 327672 >> 16 = 4.
        return value * 12 >> 16;
    }

    public static final void requestRefresh() {
        refreshRequested = true;
    }

    // keeps the object list sorted by the objects' sort keys
    public static final void insertObject(GameObject object, GameObject before, GameObject after) {
        int key = object.getSortKey();
        // before and after are only a starting guess; the first loop moves forward past lower keys
        // and the second back past higher ones, so the list stays sorted from any start. For keys
        // 1, 3, 5 and a new key 4, the object ends between 3 and 5.
        for (; after != null && after.getSortKey() < key; after = after.getNext()) {
            before = after;
        }
        for (; before != null && before.getSortKey() > key; before = before.getPrevious()) {
            after = before;
        }
        GameObject.link(before, object);
        GameObject.link(object, after);
        // With nothing before it the object becomes the new head.
        if (before == null) {
            Main.firstObject = object;
        }
    }

    public static final void removeObject(GameObject object) {
        // The head must move on before unlinking, or firstObject would keep pointing at the
        // removed object.
        if (object == firstObject) {
            firstObject = object.getNext();
        }
        GameObject.link(object.getPrevious(), object.getNext());
    }

    public static final void moveObject(GameObject object, long previousPosition) {
        int previousX;
        // The upper 16 bits of a coordinate give its tile: 0x28000 lies in tile 2. Negative
        // coordinates are shifted down one more tile first, so -1 maps to tile -2.
        int previousTileX = ((previousX = positionX(previousPosition)) < 0 ? previousX - 65536 : previousX) >> 16;
        int currentX;
        int currentTileX = ((currentX = positionX(object.position)) < 0 ? currentX - 65536 : currentX) >> 16;
        int previousY;
        int previousTileY = ((previousY = positionY(previousPosition)) < 0 ? previousY - 65536 : previousY) >> 16;
        int currentY;
        int currentTileY = ((currentY = positionY(object.position)) < 0 ? currentY - 65536 : currentY) >> 16;
        // The tile map only changes when the object crosses into another tile; it is taken off its
        // old tile before being placed on the new one.
        if (currentTileX != previousTileX || currentTileY != previousTileY) {
            unplaceObject(object, previousTileX, previousTileY);
            placeObject(object);
        }
    }

    public static final void placeObject(GameObject object) {
        int x;
        int tileX = ((x = positionX(object.position)) < 0 ? x - 65536 : x) >> 16;
        int y;
        int tileY = ((y = positionY(object.position)) < 0 ? y - 65536 : y) >> 16;
        // The cell's previous value, ground or another object's id, is kept in underTile, so
        // objects on one tile form a stack with the ground at the bottom.
        object.underTile = tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight ? tileMap[tileY * mapWidth + tileX] : (byte) 0;
        tileMap[tileY * mapWidth + tileX] = object.id;
        object.tileX = tileX;
        object.tileY = tileY;
        object.onPlaced(tileX, tileY);
    }

    public static final void unplaceObject(GameObject object, int tileX, int tileY) {
        GameObject current = getObjectAt(tileX, tileY);
        GameObject above = null;
        // Walks down the stack from the top; the object must be on this tile, since the walk only
        // ends when it is found.
        for (; current != object; current = current.getBelow()) {
            above = current;
        }
        // The top object hands its underTile back to the map cell; a lower one is spliced out by
        // giving its underTile to the object above it.
        if (above == null) {
            tileMap[tileY * mapWidth + tileX] = object.underTile;
        } else {
            above.underTile = object.underTile;
        }
        object.underTile = 0;
        object.onRemoved(tileX, tileY);
    }

    public static final int tileCenter(int tile) {
        // Adds half a tile: tile 2 becomes 163840, which is 2.5 tiles.
        return (tile << 16) + 32768;
    }

    public static final long tileToPosition(int tileX, int tileY) {
        return makePosition(tileCenter(tileX), tileCenter(tileY));
    }

    public static final boolean isPositionInsideMap(long position) {
        int x = positionX(position);
        int y = positionY(position);
        return isTileInsideMap((x < 0 ? x - 65536 : x) >> 16, (y < 0 ? y - 65536 : y) >> 16);
    }

    public static final boolean isFixedInsideMap(int x, int y) {
        return isTileInsideMap((x < 0 ? x - 65536 : x) >> 16, (y < 0 ? y - 65536 : y) >> 16);
    }

    public static final boolean isTileInsideMap(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            return true;
        }
        return false;
    }

    public static final void setTile(int tileX, int tileY, byte tile) {
        GameObject object;
        if ((object = getObjectAt(tileX, tileY)) == null) {
            tileMap[tileY * mapWidth + tileX] = tile;
        } else {
            byte under;
            // The ground lies under the bottom object of the stack, so follow the underTile ids
            // down to it.
            while ((under = object.underTile) < 0) {
                object = objects[-(under + 1)];
            }
            object.underTile = tile;
        }
        invalidateTile(tileX, tileY);
    }

    public static final GameObject getObjectAt(int tileX, int tileY) {
        if (!isTileInsideMap(tileX, tileY)) {
            return null;
        }
        byte tile;
        // Non-negative cells are ground; a negative cell -(n + 1) is objects[n], so -1 is slot 0
        // and -128 slot 127.
        if ((tile = tileMap[tileY * mapWidth + tileX]) >= 0) {
            return null;
        }
        return objects[-(tile + 1)];
    }

    public static final byte getTile(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            byte tile;
            if ((tile = tileMap[tileY * mapWidth + tileX]) < 0) {
                // For an occupied cell the answer comes from the top object's getGroundTile.
                return objects[-(tile + 1)].getGroundTile();
            }
            return tile;
        }
        return 0;
    }

    public static final void registerObject(GameObject object) {
        // Only slots 0 to 126 are used, giving ids -1 to -127; the scan ends only on a free slot,
        // so at least one must stay free.
        while (objects[nextObjectSlot] != null) {
            nextObjectSlot++;
            if (nextObjectSlot == 127) {
                nextObjectSlot = 0;
            }
        }
        objects[nextObjectSlot] = object;
        object.id = (byte) -(nextObjectSlot + 1);
    }

    public static final void releaseBuffer() {
        // Dropping both references lets the off-screen image be freed.
        bufferImage = null;
        bufferGraphics = null;
    }

    public static final void invalidateView() {
        viewReset = true;
        viewDirty = true;
    }

    // marks a tile for redrawing if it lies in the visible 12 x 11 window
    public static final void invalidateTile(int tileX, int tileY) {
        if (tileY < viewTileY || tileX < viewTileX || tileY >= viewTileY + 11 || tileX >= viewTileX + 12) {
            return;
        }
        // The 12 x 11 flags wrap by tile number, so scrolling needs no copying: tile (14, 3) marks
        // index 3 * 12 + 2 = 38.
        dirtyTiles[tileY % 11 * 12 + tileX % 12] = true;
        viewDirty = true;
    }

    public static void handleCheatCode(int code) {
        if (!cheatsEnabled) {
            return;
        }
        if (code == 4386) {
            // Unlocks up to the last level in any state; the remaining codes act only during state
            // 29.
            unlockedLevel = (byte) (levelCount - 1);
        }
        if (Main.state != 29) {
            return;
        }
        if (code == 8226) {
            money = 99;
            moneyText = "99";
            return;
        }
        if (code == 26209) {
            killUnit(selectedUnit);
            return;
        }
        if (code == 26210) {
            healUnit(selectedUnit);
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
            Unit.showPaths = !Unit.showPaths;
        }
    }

    // A* search over the tile map; returns 0 when nothing is left to search,
    // 1 when the goal was reached and 2 when the search stopped early
    public static final int findPath(Unit unit, int goalX, int goalY) {
        openCount = 0;
        closedCount = 0;
        startX = unit.tileX;
        startY = unit.tileY;
        long position = unit.position;
        long center = tileToPosition(unit.tileX, unit.tileY);
        // targetX and targetY become the neighbouring tile on the side toward which the unit sits
        // off its tile centre.
        int direction = directionOf(positionX(position) - positionX(center), positionY(position) - positionY(center));
        targetX = unit.tileX + directionX(direction);
        targetY = unit.tileY + directionY(direction);
        // The start node has parent -1.
        addPathNode(-1, unit.tileX, unit.tileY, unit.tileX, unit.tileY, goalX, goalY);
        int nodeX;
        int nodeY;
        boolean open;
        do {
            long[] nodes = Main.openList;
            int best = Integer.MAX_VALUE;
            int bestIndex = -1;
            for (int index = openCount - 1; index >= 0; index--) {
                int cost;
                // Open and closed nodes pack x into bits 36 to 43, y into bits 28 to 35, the cost
                // into bits 20 to 27 and the step direction into the low 4 bits, so coordinates
                // must stay below 256. Scanning downward with a strict comparison keeps the
                // highest index among equal costs, so the latest added node wins ties.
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
            // The closed list holds at most 25 nodes; once it is full, the path is built to the
            // last closed node and the search reports an early stop.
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
            if ((int) ((0xff00000L & closedList[bestIndex]) >> 20) > 25) {
                buildPath(unit, nodeX, nodeY);
                return 2;
            }
            if (nodeX == goalX && nodeY == goalY) {
                buildPath(unit, nodeX, nodeY);
                return 1;
            }
            // Neighbours are tried in the order up, right, down, left; a false result from
            // expandNode ends the search with a path to the current node.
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
        buildPath(unit, nodeX, nodeY);
        return 2;
    }

    // walks back from the given tile to the unit, storing each step as x << 8 | y
    public static final void buildPath(Unit unit, int tileX, int tileY) {
        unit.pathLength = 0;
        int fromX = unit.tileX;
        int fromY = unit.tileY;
        // Steps are stored from the end tile back toward the unit, at most 25 of them; a step
        // packs as x << 8 | y, so tile (3, 7) becomes 775.
        while ((tileX != fromX || tileY != fromY) && unit.pathLength < 25) {
            unit.path[unit.pathLength] = (short) (tileX << 8 | tileY);
            int index = findNode(closedList, closedCount, tileX, tileY);
            int direction = (int) (0xfL & closedList[index]);
            tileX += directionX(direction);
            tileY += directionY(direction);
            unit.pathLength++;
        }
        // The entry stored last, beside the unit's tile, is left outside the count; when the walk
        // starts on the unit's tile the length ends at -1.
        unit.pathLength--;
    }
}
