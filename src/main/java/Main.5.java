import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

    public class Main extends MIDlet implements Runnable {
        public static int frameDelay = 80;
        public static GameCanvas canvas;
        public static Main midlet;
        public static int lastState;
        public static int cursorIndex;
        public static int baseValue;
        private static final String[] stringTable = new String[67];
        public static boolean imagesLoaded;
        public static boolean fontsLoaded;
        public static boolean initialized;
        public static DataInputStream imageStream;
        public static int level;
        public static int counter;
        public static int frameIndex;
        public static int frameCounter;
        public static final byte[] buffer = new byte[3929];
        private static boolean loadingLevel = false;
        private static byte[][] chunkTable = new byte[68][];
        private static byte[][] frameInfo;
        private static byte[][] frameData;
        private static Image[] frameImages;
        private static byte[] tileData;
        public static int count;
        private static byte[][] chunkCache = new byte[3][];
        public static int inputValue = -1;
        public static int[] menuItems2;
        public static int dragState;
        private static boolean active;
        public static int musicTrack;
        public static long[] actorSlots = new long[44];
        public static final Assets assets = new Assets(null);
        public static int mode = 0;
        public static int menuState = -1;
        public static int[] colorTable = new int[16];
        public static int viewX;
        public static int viewY;
        public static int bestDistance = Integer.MAX_VALUE;
        public static int anchorX;
        public static int anchorY;
        public static MapObject entityHead;
        public static boolean fadeIn;
        public static int mapWidth;
        public static int mapHeight2;
        public static byte[] cellData;
        public static MapObject[] nodePool;
        public static byte cellTypeCache2;
        public static Image backBuffer;
        public static Graphics g2;
        public static int cacheX;
        public static int cacheY;
        public static boolean canUpdate;
        public static boolean fullRedraw;
        public static boolean[] dirtyCells;
        public static boolean cheatsAllowed;
        public static final int[] colorsB = {};
        public static int refreshTimer;
        public static int refreshCount;
        public static int streakTimer;
        public static int scrollX;
        public static int scrollY;
        public static byte[] bufferData;
        public static int halfViewW;
        public static int halfViewH;
        public static int maxScrollX;
        public static int cursorX;
        public static byte cellTypeCache;
        public static byte hoverTile;
        public static byte brushType;
        public static byte lastCellType;
        public static byte phase;
        public static boolean musicOn;
        public static boolean dirty2;
        public static boolean lostGame;
        public static int byteCursor;
        public static int lastCommand;
        public static long[] cellCodes;
        public static int pathLength;
        public static byte levelCode;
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
        public static int pendingEvent;
        public static Assets activeTerrain;
        public static int currentTime;
        public static long frameTime;
        public static int busyTimer;
        public static boolean cancelRequested;
        public static int menuStart;
        public static int nextState;
        public static int lastCheckValue;
        public static String label1;
        public static String hintText;
        public static String statusText2;
        public static String footerText;
        public static byte[] levelBuffer;
        public static byte bitA;
        public static boolean hasStreak;
        public static byte bitB;
        public static byte hasLinkedNode;
        public static int mapOffsetX;
        public static int mapOffsetY;
        public static int viewPixelW;
        public static int viewHeight;

        public static final void runState(int state) {
            int next, size;
            switch(state) {
                case 1: // '\001'
                    activeEntity.moving = false;
                    if(activeEntity.command == 18)
                        activeEntity.setCommand((byte)1);
                    int prev;
                    for(prev = activeEntity.type; entities[next = (prev + 1) % 3] == null; prev = next);
                    loadLevel(next);
                    break;

                case 2: // '\002'
                    if(lastCommand != -1) {
                        if(lastCommand == 63)
                            musicOn = true;
                        lastCommand = -1;
                    } 
                    clearAllKeysHeld();
                    clearPressedKeys();
                    break;

                case 3: // '\003'
                    activeTerrain.reset();
                    break;

                case 4: // '\004'
                    activeTerrain.clear();
                    hasStreak = true;
                    break;

                case 5: // '\005'
                    menuStart = 0;
                    nextState = 11;
                    lastCheckValue = 0;
                    break;

                case 6: // '\006'
                    {
                        String s = midlet.getAppProperty("MIDlet-Allow-Cheats");
                        cheatsAllowed = s == null || s.equals("true");
                        Main main = midlet;
                        frameDelay = 10;
                        main.stopTimer();
                        main.startTimer();
                        activeTerrain = new Assets(assets);
                        cellData = new byte[0x3e7];
                        nodePool = new MapObject[128];
                        backBuffer = null;
                        g2 = null;
                        cacheX = 0;
                        cacheY = 0;
                        canUpdate = false;
                        fullRedraw = true;
                        dirtyCells = new boolean[132];
                        lastCommand = -1;
                        bitB = -1;
                        hasLinkedNode = -1;
                        bufferData = new byte[999];
                        label1 = "";
                        hintText = "";
                        statusText2 = "";
                        footerText = "";
                        levelBuffer = new byte[3996];
                        Missile.liveCount = 0;
                        brushType = 18;
                        lastCellType = 3;
                        phase = 7;
                        activeEntity = new Unit((byte)1, 0x80000000, 0x80000000);
                        entities = new Unit[3];
                        entities[1] = activeEntity;
                        hasStreak = false;
                    }
                    break;

                case 8: // '\b'
                    {
                        Main main = midlet;
                        clearCounters();
                        menuStart = 0;
                        nextState = 5;
                        lastCheckValue = 0;
                    }
                    break;

                case 9: // '\t'
                    {
                        Main main = midlet;
                        clearCounters();
                        menuStart = 0;
                        nextState = 13;
                        lastCheckValue = 0;
                    }
                    break;

                case 10: // '\n'
                    {
                        Main main = midlet;
                        clearCounters();
                        menuStart = -2;
                        nextState = 2;
                        lastCheckValue = 0;
                    }
                    break;

                case 13: // '\r'
                    clearCounters();
                    nextState = 5;
                    menuStart = 0;
                    lastCheckValue = 0;
                    break;

                case 14: // '\016'
                    activeTerrain.reset();
                    setPausedState(true, false);
                    break;

                case 16: // '\020'
                    activeTerrain.clear();
                    break;

                case 17: // '\021'
                    resetEditorState();
                    menuStart = 0;
                    nextState = 6;
                    lastCheckValue = 0;
                    break;

                case 18: // '\022'
                    setPausedState(false, true);
                    activeTerrain.reset();
                    menuState = 39;
                    break;

                case 22: // '\026'
                    {
                        Main main = midlet;
                        frameDelay = 80;
                        main.stopTimer();
                        main.startTimer();
                    }
                    break;

                case 23: // '\027'
                    {
                        Main main = midlet;
                        frameDelay = 10;
                        main.stopTimer();
                        main.startTimer();
                    }
                    break;

                case 24: // '\030'
                    activeTerrain.rewind();
                    clearAllKeysHeld();
                    clearPressedKeys();
                    break;

                case 19: // '\023'
                    activeTerrain.rewind();
                    clearPressedKeys();
                    clearAllKeysHeld();
                    break;

                case 20: // '\024'
                    {
                        Main main = midlet;
                        activeTerrain.rewind();
                        clearPressedKeys();
                        clearAllKeysHeld();
                    }
                    break;

                case 15: // '\017'
                    if(mode == 40)
                        bitA = (byte)getModeValue();
                    cellTypeCache = bitA;
                    break;

                case 12: // '\f'
                    if(hasStreak) {
                        setModeValue(0);
                        hasStreak = false;
                    }
                    break;

                case 25: // '\031'
                    refreshSelection();
                    break;

                case 21: // '\025'
                    setLevel2((byte)((bitA + 1) % brushType));
                    break;

                case 7: // '\007'
                default:
                    break;

                case 27: // '\033'
                    if(tryAction(4, -1, -1, false, true))
                        menuState = 38;
                    break;

                case 30: // '\036'
                    {
                        Main main = midlet;
                        // Level loading runs in steps, one step per call
                        switch(menuStart) {
                            case 0: // '\0'
                                if(checkTimeLimit(50)) {
                                    for(int pos = 998; pos >= 0; pos--)
                                        bufferData[pos] = 0;

                                }
                                break;

                            case 4: // '\004'
                                if(checkTimeLimit(50)) {
                                    for(int pos = byteCursor, row = 0; row < mapHeight2; row++) {
                                        for(int col = 0; col < mapWidth; col++) {
                                            byte code = buffer[pos];
                                            if(code != 0 && getTileType(col, row) == 0)
                                                if(isWaterTile(code)) {
                                                    Unit.create((byte)3, col, row, 0x80000000, 0x80000000);
                                                    setTileType(col, row, (byte)0);
                                                } else
                                                if(code >= 1 && code <= 3) {
                                                    if(entities[code - 1] == null)
                                                        Unit.create((byte)(0 + (code - 1)), col, row, 0x80000000, 0x80000000);
                                                } else
                                                if(code == 8) {
                                                    targetX = col;
                                                    targetY = row;
                                                    setTileType(col, row, (byte)8);
                                                } else
                                                if(isFloorTile(code)) {
                                                    if(code == 22)
                                                        setTileType(col, row, (byte)0);
                                                    else
                                                        setTileType(col, row, (byte)code);
                                                } else
                                                if(isStairTile(code)) {
                                                    byte tile = getTileAt(col, row);
                                                    int height = getTileLevel(tile, false) + 1;
                                                    storeNode(cellCodes, levelCode, col, row, height, tile, 0, 0L);
                                                    int placed = (code != 19 ? 30 : 28) + (height - 1);
                                                    placeTile(col, row, (byte)placed, true);
                                                    setTileType(col, row, (byte)-levelCode);
                                                    levelCode++;
                                                } else
                                                if(code == 31) {
                                                    Unit.create((byte)6, col, row, 0x80000000, 0x80000000);
                                                    setTileType(col, row, (byte)31);
                                                } else
                                                if(getTileType(col, row) == 0)
                                                    setTileType(col, row, (byte)code);
                                            pos++;
                                        }

                                    }

                                    byteCursor = pos;
                                }
                                break;

                            case 5: // '\005'
                                if(checkTimeLimit(50)) {
                                    Unit unit = entities[1];
                                    long packed = PackPosition(targetX, unit != activeEntity ? targetY - 1 : targetY);
                                    unit.place(packed);
                                    unit.setDirection(1);
                                    int high = unpackHigh(packed);
                                    int low = unpackLow(packed);
                                    updateScrollPosition(high, low);
                                    Unit right;
                                    if((right = entities[2]) != null && !((MapObject) (right)).placed) {
                                        right.place(PackPosition(targetX + 1, targetY));
                                        right.setDirection(1);
                                    }
                                    Unit left;
                                    if((left = entities[0]) != null && !((MapObject) (left)).placed) {
                                        left.place(PackPosition(targetX - 1, targetY));
                                        left.setDirection(1);
                                    }
                                    resetBestTime();
                                    refreshSelection();
                                }
                                break;

                            case 6: // '\006'
                                if(checkTimeLimit(50)) {
                                    requestFullRedraw();
                                    for(int row = mapHeight2 - 1; row >= 0; row--) {
                                        for(int col = mapWidth - 1; col >= 0; col--)
                                            activateCell(col, row);

                                    }

                                }
                                break;

                            case 7: // '\007'
                                if(checkTimeLimit(50)) {
                                    cancelRequested = false;
                                    hitTimer = 0;
                                    dragStart = -1;
                                    dirty2 = false;
                                    cursorMapX = 0x80000000;
                                    cursorMapY = 0x80000000;
                                    cursorLayer = 0x80000000;
                                    updateHint();
                                    drawPending = false;
                                    countdown = 30;
                                    StringBuffer text = new StringBuffer();
                                    text.append(countdown);
                                    statusText = text.toString();
                                    pendingEvent = -1;
                                    lastPulseTime = 0;
                                    Missile.lastLaunchTime = 0;
                                    for(int slot = 2; slot >= 0; slot--) {
                                        Unit unit;
                                        if((unit = entities[slot]) != null)
                                            unit.moveCount = 0;
                                    }

                                    musicOn = false;
                                    frameTime = 0L;
                                    busyTimer = 0;
                                }
                                break;

                            case 8: // '\b'
                                if(checkTimeLimit(50)) {
                                    for(MapObject obj = entityHead; obj != null; obj = obj.findNextPlaced())
                                        obj.updateVisibility(true);

                                }
                                break;

                            case 9: // '\t'
                                checkTimeLimit(50);
                                break;

                            case 10: // '\n'
                                checkTimeLimit(50);
                                break;

                            case 2: // '\002'
                                if(checkTimeLimit(50)) {
                                    byteCursor = 0;
                                    mapWidth = buffer[byteCursor++];
                                    mapHeight2 = buffer[byteCursor++];
                                    byteCursor += 2;
                                    pathLength = buffer[byteCursor++] + 1;
                                    cellCodes = new long[pathLength];
                                    levelCode = 1;
                                    if((size = mapWidth * 12) < 128) {
                                        mapOffsetX = 0 + (128 - size) / 2;
                                        viewPixelW = size;
                                    } else {
                                        mapOffsetX = 0;
                                        viewPixelW = 128;
                                    }
                                    if((size = mapHeight2 * 12) < 114) {
                                       mapOffsetY = 0 + (114 - size)/2;
                                       viewHeight = size;
                                    } else {
                                       mapOffsetY = 0;
                                       viewHeight = 114;
                                    }
                                    scrollX = toFixed(viewPixelW);
                                    scrollY = toFixed(viewHeight);
                                    halfViewW = toFixed(viewPixelW + 1) >> 1;
                                    halfViewH = toFixed(viewHeight + 1) >> 1;
                                    maxScrollX = (mapWidth << 16) - halfViewW;
                                    if(halfViewW > maxScrollX)
                                        maxScrollX = halfViewW;
                                    cursorX = (mapHeight2 << 16) - halfViewH;
                                    if(halfViewH > cursorX)
                                        cursorX = halfViewH;
                                    if(cellTypeCache > lastCellType) {
                                        if(entities[0] == null)
                                            entities[0] = new Unit((byte)0, 0x80000000, 0x80000000);
                                    } else {
                                        entities[0] = null;
                                    }
                                    if(cellTypeCache > phase) {
                                        if(entities[2] == null)
                                            entities[2] = new Unit((byte)2, 0x80000000, 0x80000000);
                                    } else {
                                        entities[2] = null;
                                    }
                                    for(int slot = 2; slot >= 0; slot--) {
                                        Unit unit;
                                        if((unit = entities[slot]) != null) {
                                            unit.pathCache = -1;
                                            unit.facing = 0;
                                        }
                                    }

                                    if(activeEntity == null || entities[activeEntity.type] == null)
                                        activeEntity = entities[1];
                                }
                                break;

                            case 3: // '\003'
                                if(checkTimeLimit(50)) {
                                    for(int pos = byteCursor, row = 0; row < mapHeight2; row++) {
                                        for(int col = 0; col < mapWidth; col++) {
                                            byte code;
                                            if((code = buffer[pos]) == 1)
                                                code = getSecondaryLabelCell(col, row);
                                            setCellValue(col, row, code);
                                            if(isTreeTile(code))
                                                setTileType(col, row, (byte)65);
                                            pos++;
                                        }

                                    }

                                    byteCursor = pos;
                                }
                                break;

                            case 11: // '\013'
                                if(checkTimeLimit(500))
                                    menuState = 38;
                                break;

                            case 1: // '\001'
                                if(checkTimeLimit(50)) {
                                    clearBuffers();
                                    openLevel("/levels", cellTypeCache + 1, false);
                                }
                                break;
                        }
                    }
                    break;

                case 11: // '\013'
                    break;

                case 28: // '\034'
                    if(menuStart == 0) {
                        loadRecord("savegame");
                        resetTimeCheck();
                    } else if(menuStart == 5) {
                        if(checkTimeLimit(0))
                            menuState = 38;
                    } else {
                        checkTimeLimit(0);
                    }
                    break;

                case 29: // '\035'
                    if(tryAction(10, -1, -1, false, true)) {
                        menuItems2 = null;
                        menuState = 38;
                    }
                    break;

                case 31: // '\037'
                    {
                        Main main = midlet;
                        updateState(34);
                    }
                    break;

                case 33: // '!'
                    if(menuStart == 3) {
                        clearBuffers();
                        saveRecord("savegame");
                        resetTimeCheck();
                    } else if(menuStart == 5 ) {
                        if(checkTimeLimit(500))
                            menuState = 38;
                    } else {
                        checkTimeLimit(300);
                    }
                    break;

                case 32: // ' '
                    {
                        Main main = midlet;
                        updateState(50);
                    }
                    break;

                case 26: // '\032'
                    if(cancelRequested) {
                        menuState = 36;
                        break;
                    }
                    boolean handled = false;
                    if(lastCommand != -1) {
                        clearAllKeysHeld();
                        clearPressedKeys();
                        menuState = 37;
                        handled = true;
                    } 
                    if(handled)
                        break;
                    if(musicOn) {
                        byte nextLevel;
                        if((nextLevel = (byte)(cellTypeCache + 1)) < brushType && hoverTile < nextLevel)
                            hoverTile = nextLevel;
                        if(nextLevel < brushType) {
                            menuState = 39;
                        } else {
                            setLevel2(0);
                            menuState = 35;
                        }
                    } else {
                        activeTerrain.advance();
                        currentTime = activeTerrain.time;
                        checkStreakTimer();
                        if(cancelRequested) {
                            break;
                        }
                        fadeIn = false;
                        for(MapObject obj = entityHead; obj != null; obj = obj.findNextPlaced()) {
                            obj.update();
                            if(obj.placed) {
                                int now = currentTime;
                                if(obj.paused) {
                                    int cost;
                                    if((cost = obj.getCost()) < now - obj.createdAt) {
                                        obj.onLoad();
                                        obj.createdAt = now;
                                    }
                                } else {
                                    obj.createdAt = now;
                                }
                            }
                            if(fadeIn)
                                break;
                        }

                        if(cancelRequested) {
                            break;
                        }
                        label0:
                        {
                            // Move the pushed block one cell in the push direction
                            if(cursorMapX != 0x80000000) {
                                int oldX = cursorMapX;
                                int oldY = cursorMapY;
                                int dir = cursorLayer;
                                int nodeIndex = -getTileType(oldX, oldY);
                                int fromX = (int) (cellCodes[nodeIndex] >> 40);
                                int fromY = (int) ((cellCodes[nodeIndex] & 0xff00000000L) >> 32);
                                byte moved;
                                int fromLevel = getTileLevel(moved = getTileAt(fromX, fromY), false);
                                int toX = fromX + directionDx(dir);
                                int toY = fromY + directionDy(dir);
                                if(!isTileBlocked(fromLevel, toX, toY)) {
                                    byte target = getTileAt(toX, toY);
                                    byte targetType = getTileType(toX, toY);
                                    int toLevel = getTileLevel(target, false);
                                    if(isRoadTile(target) || isMountainTile(target) || isBarrierTile(target) || target == 2) {
                                        toLevel = toLevel - 1;
                                        if(isBarrierTile(target)) {
                                            updateAdjacentTile(toX - 1, toY, false);
                                            updateAdjacentTile(toX + 1, toY, false);
                                            updateAdjacentTile(toX, toY + 1, false);
                                            updateAdjacentTile(toX, toY - 1, false);
                                        } else
                                        if(isRoadTile(target) || isMountainTile(target)) {
                                            MapObject.create((byte)0, PackPosition(toX, toY), getTileLevel(target, false) << 12);
                                        }
                                    } else
                                    if(isRockTile(target)) {
                                        RefreshTile(nodeIndex, fromX, fromY);
                                        break label0;
                                    }
                                    // A drop of more than one level changes the block's tile
                                    if(toLevel - fromLevel < -1)
                                        if(target == 2) {
                                            moved = isGateTile(moved) ? (byte)88 : (byte)87;
                                        } else
                                        if(moved == 28)
                                            moved = 32;
                                        else
                                        if(moved == 30)
                                            moved = 35;
                                        else
                                            moved--;
                                    boolean occupied = false;
                                    for(MapObject obj = getNodeAt(toX, toY); obj != null; obj = obj.getOccupant())
                                        if(obj.canMove()) {
                                            occupied = true;
                                            break;
                                        }

                                    if(occupied) {
                                        updateTileState(nodeIndex, fromX, fromY);
                                    } else {
                                        redrawTile(nodeIndex, fromX, fromY);
                                        placeTile(toX, toY, moved, true);
                                        setTileType(toX, toY, (byte)-nodeIndex);
                                        refreshColumn(toX, toY);
                                        storeNode(cellCodes, nodeIndex, toX, toY, getTileLevel(moved, false), target, targetType, dir);
                                        byte last = -1;
                                        MapObject victims[] = new MapObject[10];
                                        for(MapObject obj = getNodeAt(toX, toY); obj != null; obj = obj.getOccupant())
                                            if(obj.isTargetable())
                                                victims[++last] = obj;

                                        for(int v = last; v >= 0; v--)
                                            victims[v].kill(true);

                                        cursorMapX = toX;
                                        cursorMapY = toY;
                                        if(!isSolidTile(target) && !isBarrierTile(target)) {
                                            if(getTileType(oldX, oldY) == 60) {
                                                setTileType(oldX, oldY, (byte)33);
                                                finishTurn();
                                            }
                                        } else {
                                            updateTileState(nodeIndex, toX, toY);
                                        }
                                    }
                                } else {
                                    updateTileState(nodeIndex, fromX, fromY);
                                }
                            }
                        }
                        if(activeEntity != null && ((activeEntity.command == 1) || (activeEntity.command == 18)))
                            updateEntityLogic(activeEntity);
                        if(cancelRequested) {
                            break;
                        }
                        if(frameTime % 8L == (long)0)
                            refreshEntities();
                        if(cancelRequested || cancelRequested || dirty2) {
                            break;
                        }
                        busyTimer = isKeyHeld(1) || isKeyPressed(50) ? 1 : !isKeyHeld(6) && !isKeyPressed(56) ? !isKeyHeld(2) && !isKeyPressed(52) ? !isKeyHeld(5) && !isKeyPressed(54) ? 0 : 2 : 8 : 4;
                        if(frameTime % (long)80 == (long)2) {
                            spawnAllTileObjects();
                        }
                        if (activeEntity.moving) {
                            refreshSelection();
                        }
                        if(hitTimer != -1 && frameTime - (long)hitTimer > (long)50) {
                            hitTimer = -1;
                        }
                        frameTime++;

                        break;
                    }
            }
        }
}
