import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int frameCounter;
    public static int[] cellScores = new int[72];
    public static int frameIndex;
    private static final String[] stringTable = new String[67];
    public static int cursorX2;
    public static int count;
    public static int level;
    public static int cursorIndex;
    private static boolean initialized2 = false;
    private static byte[][] frameInfo;
    private static byte[] tileData;
    private static boolean loaded;
    public static int cursorX3;
    public static int cursorY;
    public static int cameraX;
    private static byte[] flags;
    private static boolean boardDirty;
    public static int inputValue = -1;
    public static int[][] colorGrid;
    public static int menuStart;
    public static int level2;
    public static volatile int phase2 = 0;
    private static boolean active;
    public static Image[] images;
    public static int frameTick;
    public static long[] actorSlots = new long[44];
    public static final Assets assets = new Assets(null);
    public static int baseValue;
    public static int baseTime;
    public static boolean dirty;
    public static MapObject entityHead;
    public static int mapWidth;
    public static int mapHeight2;
    public static byte[] cellData;
    public static Graphics backBuffer2;
    public static boolean canUpdate;
    public static final int[] colorsA = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    public static final long[] heapA;
    public static final long[] bitMasks;
    public static int heapSizeA;
    public static int animFrame;
    public static int comboCount;
    public static int focusIndex2;
    public static int pathOriginX;
    public static int pathOriginY;
    public static int scrollX;
    public static int scrollY;
    public static int halfViewW;
    public static int halfViewH;
    public static int maxScrollX;
    public static int cursorX;
    public static int scrollX2;
    public static int powerLevel;
    public static byte[] bufferData;
    public static byte cellTypeCache;
    public static byte hoverTile;
    public static byte brushType;
    public static byte lastCellType;
    public static byte phase;
    public static boolean musicOn;
    public static boolean dirty2;
    public static boolean loadingLevel;
    public static int lastCommand;
    public static byte levelCode;
    public static Unit activeEntity;
    public static String statusText;
    public static Assets activeTerrain;
    public static boolean cancelRequested;
    public static String label1;
    public static String hintText;
    public static String statusText2;
    public static String footerText;
    public static byte[] levelBuffer;

    /**
     * Expands one neighbour during the path search. Returns false only when the open list is full;
     * an already-closed, blocked or unimproved neighbour still returns true so the search
     * continues.
     */
    public static final boolean expandPathNode(Unit unit, int parentIndex, int fromX, int fromY, int nodeX, int nodeY, int goalX, int goalY) {
        // The closed list is bitMasks, with animFrame entries. A node already in it is never
        // reopened.
        if (findNodeIndex(bitMasks, animFrame, nodeX, nodeY) != -1) {
            return true;
        }
        long packedPos = packPosition(nodeX, nodeY);
        int cost = getTileHeightPixels(fromX, fromY, getTileAt(fromX, fromY), 24576);
        byte tileHere = getTileAt(nodeX, nodeY);
        byte tileFrom = getTileAt(fromX, fromY);
        boolean found;
        // Between two portal tiles the height check is skipped, and only an object on the target
        // cell blocks the move.
        if (isPortalTile(tileHere) && isPortalTile(tileFrom)) {
            found = getNodeAt(nodeX, nodeY) != null;
        } else {
            found = canReach(unit, nodeX, nodeY, unpackHigh(packedPos), unpackLow(packedPos), cost, true, true);
        }
        // canReach returns true when the move is refused, so only reachable cells reach the open
        // list.
        if (!found) {
            int openIndex;
            if ((openIndex = findNodeIndex(heapA, heapSizeA, nodeX, nodeY)) == -1) {
                boolean added;
                if (!(added = addOpenNode(parentIndex, fromX, fromY, nodeX, nodeY, goalX, goalY))) {
                    return false;
                }
            } else {
                // Reads bits 12–19 of the stored entry. addOpenNode writes the g cost there, so
                // this is the node's current g.
                int oldF = (int) ((0xff000L & heapA[openIndex]) >> 12);
                int newG;
                // A path through this parent costs the parent's g plus 1. The entry is rewritten
                // only when that is strictly cheaper.
                if ((newG = (int) ((0xff000L & bitMasks[parentIndex]) >> 12) + 1) < oldF) {
                    // Bits 4–11 hold the heuristic. It is kept and added to the new g to rebuild
                    // the f field.
                    long parentLink = (int) ((0xff0L & heapA[openIndex]) >> 4);
                    long dir = addFixed(fromX - nodeX, fromY - nodeY);
                    heapA[openIndex] = (long) nodeX << 36 | (long) nodeY << 28 | newG + parentLink << 20 | newG << 12 | parentLink << 4 | dir;
                }
            }
        }
        return true;
    }

    /**
     * Appends a node to the unsorted open list heapA. Capacity is fixed at 25; when it is full,
     * false tells the caller to stop.
     */
    public static final boolean addOpenNode(int parentIndex, int fromX, int fromY, int nodeX, int nodeY, int goalX, int goalY) {
        if (heapSizeA == 25) {
            return false;
        }
        // Only the single move from (pathOriginX, pathOriginY) onto (comboCount, focusIndex2)
        // costs 1; every other step costs 2.
        int stepCost = fromX == pathOriginX && fromY == pathOriginY && nodeX == comboCount && nodeY == focusIndex2 ? 1 : 2;
        // A parentIndex of -1 marks the start node, which costs nothing.
        long gCost = parentIndex == -1 ? 0 : (int) ((0xff000L & bitMasks[parentIndex]) >> 12) + stepCost;
        // Manhattan distance. For example, node (10,3) with goal (7,5) gives h = 5; with a parent
        // g of 4 and step 2, g = 6 and f = 11.
        long hCost = abs(nodeX - goalX) + abs(nodeY - goalY);
        long fCost = gCost + hCost;
        // Each packed field is 8 bits wide and the direction is 4 bits, so x, y, f, g and h must
        // stay below 256 or they spill into the next field.
        long dirCode = addFixed(fromX - nodeX, fromY - nodeY);
        // packed node: x, y, f, g, h and direction code in one long
        heapA[heapSizeA] = (long) nodeX << 36 | (long) nodeY << 28 | fCost << 20 | gCost << 12 | hCost << 4 | dirCode;
        heapSizeA++;
        return true;
    }

    /**
     * Scans newest entries first and matches on x and y only. Returns -1 when nothing matches.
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
     * Checks the 3x3 block row by row from the top-left. The first match wins, so with several
     * candidates, the upper-left one is returned.
     */
    public static final Unit findUnitNear(int x, int y, int type, int flag, Unit exclude) {
        int minY = y - 1;
        int maxY = y + 1;
        int minX = x - 1;
        int maxX = x + 1;
        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                Unit found;
                if ((found = (Unit) findActorAt(col, row, 9, type, flag, exclude, -1)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the occupant chain of one cell. Each filter set to -1 matches anything, and unplaced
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
            actor = current.getOccupant();
        }
    }

    /**
     * Off the map, the object is removed only when flag is set. Otherwise it keeps its old
     * position.
     */
    public static final void refreshActorSprite(MapObject actor, int x, int y, boolean flag) {
        if (!isCellInside(x, y)) {
            if (flag) {
                actor.remove();
            }
            return;
        }
        actor.setPosition(packLong(x, y));
    }

    public static final void refreshColumn(int x, int y) {
        markCellDirty(x, y);
        markCellDirty(x, y - 1);
        markCellDirty(x, y - 2);
    }

    public static final int getTileLevel(byte tile, boolean flag) {
        int baseLevel = getTileValue(8, tile, 0);
        if (flag && isTypeA(tile)) {
            return baseLevel + 1;
        }
        return baseLevel;
    }

    public static final boolean isWithinRange(long first, long second, int radius) {
        return isWithinRadius(unpackHigh(first), unpackLow(first), unpackHigh(second), unpackLow(second), radius);
    }

    /**
     * Re-seats or kills every unit whose footprint overlaps the 3x3 block around (x, y). Pass flag
     * to kill light units instead of updating them.
     */
    public static final void updateUnitsAround(int x, int y, boolean flag) {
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
                    // Overlap test in fixed point. 32768 is half of a 65536 step, so a unit counts
                    // when its centre is within half its size plus half a step of the cell.
                    if (((dx = unpackHigh(current.position) - fixedX) < 0 ? -dx : dx) < (current.getWidth() >> 1) + 32768
                            && ((dy = unpackLow(current.position) - fixedY) < 0 ? -dy : dy) < (current.getHeight() >> 1) + 32768 && current instanceof Unit) {
                        Unit unit = (Unit) current;
                        int same;
                        int cx;
                        int cy;
                        if ((same = x == col && y == row ? 1 : 0) != 0) {
                            cx = fixedX;
                            cy = fixedY;
                        } else {
                            cx = toFixedCoord(col);
                            cy = toFixedCoord(row);
                        }
                        long cellScore = packLong(cx, cy);
                        MapObject next;
                        if (unit.isLight()) {
                            if (flag) {
                                unit.kill(true);
                            } else {
                                next = unit;
                                next.updateLevel();
                            }
                        } else if (unit.isHeavy() || unit.hasBlockingNeighbor(cellScore)) {
                            unit.kill(true);
                        } else {
                            refreshActorSprite(unit, unpackHigh(cellScore), unpackLow(cellScore), false);
                            next = unit;
                            next.updateLevel();
                        }
                    }
                    node = current.getOccupant();
                }
            }
        }
    }

    /**
     * Several tile ranges overlap, for example trees 63–68 with ramps 61–64 and floor 21–30 with
     * barriers and portals. A tile can satisfy more than one of these predicates.
     */
    public static final boolean isRampTile(byte tile) {
        if (tile >= 61 && tile <= 64) {
            return true;
        }
        return false;
    }

    public static final boolean isWallTile(byte tile) {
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

    public static final boolean isStairTile(byte tile) {
        if (tile != 19 && tile != 20) {
            return false;
        }
        return true;
    }

    public static final boolean isWaterTile(byte tile) {
        if (tile != 4 && tile != 5) {
            return false;
        }
        return true;
    }

    public static final boolean isCliffTile(byte tile) {
        if (tile != 9 && tile != 10) {
            return false;
        }
        return true;
    }

    public static final boolean isFloorTile(byte tile) {
        if (tile >= 21 && tile <= 30) {
            return true;
        }
        return false;
    }

    /**
     * Row-major index with no bounds check. Coordinates off the map throw or land in the wrong
     * row.
     */
    public static final byte getTileType(int x, int y) {
        return bufferData[x + y * mapWidth];
    }

    public static final void setTileType(int x, int y, byte tile) {
        bufferData[x + y * mapWidth] = tile;
    }

    public static final void placeTile(int x, int y, byte tile, boolean flag) {
        // The old level must be read before setCellValue overwrites the cell.
        int oldLevel = getTileLevel(getTileAt(x, y), false);
        int newLevel = getTileLevel(tile, false);
        // A tile at level L draws L rows higher, so the dirty band covers both the old and the new
        // top. For example, y = 10 going from level 0 to level 2 marks rows 7 to 11.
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
        // Without flag, only redraw is requested and neighbouring cells are not activated.
        if (!flag) {
            return;
        }
        int top = y - 1;
        int bottom = y + 1;
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                activateCell(col, row);
            }
        }
    }

    public static final boolean isHeightBlocked(byte tile, int x, int y, int baseHeight, int height, int limit) {
        if (isPortalTile(tile)) {
            return false;
        }
        if (getTileHeightPixels(x, y, tile, height & 0xffff) > limit) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the cell cannot be entered. Empty tiles (0), roads and tile 2 always
     * block.
     */
    public static final boolean isBlockedFor(Unit unit, int x, int y, int posHigh, int posLow, int limit) {
        byte tileType;
        if ((tileType = getTileAt(x, y)) != 0 && !isRoadTile(tileType) && tileType != 2) {
            if (unit.type == 0 && (isSolidTile(tileType) || isPortalTile(tileType))) {
                return true;
            }
            if (isMountainTile(tileType)) {
                if (unit.isLight()) {
                    return true;
                }
                if (getNodeAt(x, y) != null) {
                    return true;
                }
            }
            int diff;
            // Heights use 4096 per level. A difference over 3276, about 0.8 of a level, blocks, so
            // any full level step is refused.
            if (((diff = getTileHeightPixels(x, y, tileType, posLow & 0xffff) - limit) < 0 ? -diff : diff) > 3276) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Counts up to four cells of tree, road or tile 1 directly above, starting from 75. It adds 5
     * when the last tile read is in 9–12, so the result is always 75–84, the road range.
     */
    public static final byte computeGroundLevel(int x, int y) {
        byte ground = 75;
        byte tile = 1;
        for (; ground < 79 && --y >= 0 && (isTreeTile(tile = getTileAt(x, y)) || tile == 1 || isRoadTile(tile)); ground++) {
        }
        if ((tile >= 9 && tile <= 12 ? 1 : 0) != 0) {
            ground += 5;
        }
        return ground;
    }

    /**
     * Returns height in fixed point at 4096 per level.
     */
    public static final int getTileHeightPixels(int x, int y, byte tile, int factor) {
        if (isPortalTile(tile)) {
            return (getTileLevel(tile, false) << 12) - divFixed(mulFixed(factor, 4096), 65536);
        }
        Unit unit;
        // A building under construction rises with its unit's progress, which reaches a full extra
        // level at 11. For example, progress 5 adds 20480 / 11 = 1861.
        if (isBuildingTile(tile) && (unit = (Unit) findActorAt(x, y, 9, 7, -1, null, -1)) != null) {
            int height;
            return height = (getTileLevel(tile, false) << 12) + (unit.progress << 12) / 11;
        }
        // The tile's second value is a percentage of a level. For example, 50 adds 2048.
        return (getTileLevel(tile, false) << 12) + (getTileValue(8, tile, 1) << 12) / 100;
    }

    public static final boolean isRoadTile(byte tile) {
        if (tile >= 75 && tile <= 84) {
            return true;
        }
        return false;
    }

    public static final boolean isMountainTile(byte tile) {
        if (tile >= 46 && tile <= 51) {
            return true;
        }
        return false;
    }

    public static final boolean isRockTile(byte tile) {
        if (tile >= 69 && tile <= 74) {
            return true;
        }
        return false;
    }

    public static final boolean isTreeTile(byte tile) {
        if (tile >= 63 && tile <= 68) {
            return true;
        }
        return false;
    }

    public static final boolean isBuildingTile(byte tile) {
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

    public static final boolean isBarrierTile(byte tile) {
        if (tile >= 23 && tile <= 25) {
            return true;
        }
        return false;
    }

    /**
     * Tile 2, gates, 20–22, 35–37, 88, pillars and rocks are solid.
     */
    public static final boolean isSolidTile(byte tile) {
        if (tile != 2 && !isGateTile(tile)) {
            byte tile2 = tile;
            if ((tile >= 35 && tile2 <= 37 || tile2 == 88 ? 1 : 0) == 0 && (tile >= 20 && tile <= 22 ? 1 : 0) == 0 && !isPillarTile(tile)
                    && !isRockTile(tile)) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isGateTile(byte tile) {
        if (tile != 30 && tile != 31) {
            return false;
        }
        return true;
    }

    public static final boolean isRailTile(byte tile) {
        if (tile >= 28 && tile <= 31) {
            return true;
        }
        return false;
    }

    public static final boolean isPortalTile(byte tile) {
        if (tile != 26 && tile != 27) {
            return false;
        }
        return true;
    }

    public static final boolean isSpawnTile(byte tile) {
        if (tile == 3) {
            return true;
        }
        return false;
    }

    public static final boolean isLadderTile(byte tile) {
        if (tile != 4 && tile != 9 && tile != 11 && tile != 16 && tile != 54) {
            return false;
        }
        return true;
    }

    public static final boolean isPassableTile(byte tile) {
        if (tile != 5 && tile != 10 && tile != 12 && tile != 85 && tile != 86 && tile != 17 && tile != 18 && tile != 19 && tile != 55
                && tile != 56 && tile != 57) {
            return false;
        }
        return true;
    }

    /**
     * Returns false and leaves canUpdate alone when the clamped position is unchanged, so callers
     * can skip the redraw.
     */
    public static final boolean updateScrollPosition(int x, int y) {
        int clampedX = clamp(x, halfViewW, maxScrollX);
        int clampedY = clamp(y, halfViewH, cursorX);
        if (clampedX == scrollX2 && clampedY == powerLevel) {
            return false;
        }
        scrollX2 = clampedX;
        powerLevel = clampedY;
        canUpdate = true;
        return true;
    }

    /**
     * Culls against a view of scrollX by scrollY centred on (scrollX2, powerLevel). The top edge
     * is raised by the scaled height plus two units.
     */
    public static final boolean isVisibleOnScreen(long pos, int scale, int width, int height) {
        int left = unpackHigh(pos) - 65536;
        int edgeX = scrollX2 - (scrollX >> 1);
        if (left + width < edgeX) {
            return false;
        }
        if (left > edgeX + scrollX) {
            return false;
        }
        int top = unpackLow(pos) - mulFixed(65536, scale) - 131072;
        int edgeY;
        if (top > (edgeY = powerLevel - (scrollY >> 1)) + scrollY) {
            return false;
        }
        if (top + height < edgeY) {
            return false;
        }
        return true;
    }

    public static final void drawSprite(long pos, int frame) {
        setPackedSlot(pos);
        setClipColor(frame);
        flushFrame();
    }

    public static final boolean isFeatureEnabled() {
        return true;
    }

    public static final void drawTitleScreen(boolean flag) {
        boolean isActiveNow;
        if ((isActiveNow = isActive()) && flag) {
            int zero = 0;
            drawSprite(489634660366L, 0);
            setPackedSlot(1126398127046668L);
            drawLabel(zero, getPrimaryLabel(), 6);
            flushFrame();
            setPackedSlot(18296371706331148L);
            drawLabel(zero, getSecondaryLabel(), 10);
            flushFrame();
        }
        if (isFeatureEnabled()) {
            setPackedSlot(844442110590984L);
            drawIcon(graphics, 20, screenWidth >> 1, frameCounter >> 1);
            flushFrame();
            int fontH = getFontHeight(0);
            setPackedSlot(4785083196964876L);
            drawTextString(0, graphics, statusText, 0, (frameCounter - fontH >> 1) + 1, 20);
            flushFrame();
        }
    }

    public static final void drawMessage(String text, boolean flag) {
        setViewport(0, 5, 128, 35);
        setClipColor(0);
        if (text == null) {
            if (flag) {
                drawIconAt(graphics, 63, screenWidth >> 1, 17, 0);
            }
        } else {
            drawLabel(0, text, 3);
        }
        Graphics gfx;
        (gfx = Main.graphics).setColor(7855615);
        gfx.fillRect(0, 0, screenWidth, 1);
        gfx.fillRect(0, frameCounter - 1, screenWidth, 1);
        flushFrame();
    }

    public static final void clearScreen2() {
        setClipColor(0);
        drawOutline(screenWidth, frameCounter, 5596825, false);
    }

    public static final void drawPanel(int x, int y, int w, int h, int fill, int border) {
        setViewport(x, y, w, h);
        Graphics gfx;
        (gfx = Main.graphics).setColor(fill);
        gfx.fillRect(0, 0, w, h);
        gfx.setColor(border);
        gfx.drawRect(0, 0, screenWidth - 1, frameCounter - 1);
        flushFrame();
    }

    public static final void drawInnerPanel(int x, int y, int w, int h, int fill, int border) {
        setViewport(x, y, w, h);
        Graphics gfx;
        (gfx = Main.graphics).setColor(fill);
        gfx.fillRect(2, 2, screenWidth - 4, frameCounter - 4);
        drawOutline(screenWidth, frameCounter, border, true);
        flushFrame();
    }

    public static final void updateHud(int i) {
        TextPager pager;
        (pager = getCurrentSlot()).paint(graphics, 0, i);
    }

    public static final void drawPackedSprite(long pos) {
        drawSprite(pos, 0);
    }

    public static final void drawBackground(int color, long pos, int offsetX, int offsetY, int mode) {
        setPackedPos(pos, offsetX, offsetY);
        drawDiagonalPattern(graphics, 0, 0, screenWidth, frameCounter, color, mode);
        flushFrame();
    }

    /**
     * Each line is two pixels shorter than the one before, producing a triangle. Modes 1 and 4
     * draw horizontally, the others vertically. Modes 2 and 4 start from the near edge.
     */
    public static void drawDiagonalPattern(Graphics graphics, int x, int y, int w, int h, int color, int mode) {
        graphics.setColor(color);
        int span = (mode != 1 && mode != 4 ? h : w) - 1;
        int step = 0;
        while (span >= 0) {
            int offset = mode != 4 && mode != 2 ? h - step - 1 : step;
            Graphics target;
            int x1;
            int y1;
            int x2;
            int y2;
            int dy;
            if (mode != 1 && mode != 4) {
                target = graphics;
                x1 = x + offset;
                y1 = y + step;
                x2 = x + offset;
                y2 = y + step;
                dy = span;
            } else {
                target = graphics;
                x1 = x + step;
                y1 = y + offset;
                x2 = x + step + span;
                y2 = y;
                dy = offset;
            }
            drawLineSegment(target, x1, y1, x2, y2 + dy);
            span -= 2;
            step++;
        }
    }

    public static final void drawOutline(int w, int h, int color, boolean flag) {
        Graphics gfx = Main.graphics;
        if (flag) {
            setClipColor(0);
        }
        gfx.setColor(color);
        gfx.drawRect(0, 0, w - 1, h - 1);
    }

    public static final int passThrough(int i) {
        return i;
    }

    public static final void fillColorBlock(Graphics graphics, int colorIndex, int x, int y, int size) {
        // Any index outside the seven colours falls back to colour 1.
        if (colorIndex < 0 || colorIndex >= 7) {
            colorIndex = 1;
        }
        int color = colorsA[colorIndex];
        graphics.setColor(color == 0 ? 0 : color);
        graphics.fillRect(x, y, size, size);
    }

    public static final void clearBackBuffer() {
        Graphics backBuffer;
        if ((backBuffer = Main.backBuffer2) != null) {
            backBuffer.setColor(colorsA[0]);
            // The fixed 144x132 size must cover the back buffer. A missing buffer is skipped.
            backBuffer.fillRect(0, 0, 144, 132);
        }
    }

    public static final void showLoadingScreen(int i) {
        if (isActive()) {
            drawSprite(8388736L, 0);
        }
        renderScreen();
        drawTitleScreen(true);
        int zero = 0;
        drawSprite(489634660366L, 0);
        setPackedSlot(1126398127046668L);
        drawLabel(zero, getPrimaryLabel(), 6);
        flushFrame();
        setPackedSlot(18296371706331148L);
        drawLabel(zero, getSecondaryLabel(), 10);
        flushFrame();
        drawMessage(getResourceString(i), true);
    }

    public static final void resetEditorState() {
        cellTypeCache = 0;
        hoverTile = 0;
        setLevel2(0);
    }

    /**
     * Spawns objects on every mountain or rock tile that has no unit spawned there, scanning from
     * the bottom-right corner.
     */
    public static final void spawnAllTileObjects() {
        for (int x = mapWidth - 1; x >= 0; x--) {
            for (int y = mapHeight2 - 1; y >= 0; y--) {
                byte tileType;
                if ((isMountainTile(tileType = getTileAt(x, y)) || isRockTile(tileType)) && findUnitAt(x, y) == null) {
                    spawnTileObject(x, y);
                }
            }
        }
    }

    public static void spawnTileObject(int x, int y) {
        // Integer.MIN_VALUE is treated as "no cell".
        if (x == Integer.MIN_VALUE) {
            return;
        }
        byte tileType;
        byte kind;
        if (isMountainTile(tileType = getTileAt(x, y))) {
            if (!isSpawnEmpty(x, y)) {
                return;
            }
            kind = 16;
        } else {
            if (!isRockTile(tileType) || !isSpawnEmpty(x, y)) {
                return;
            }
            // A rock tile (69–74) is replaced by the tile 23 below it, which falls in the mountain
            // range 46–51.
            placeTile(x, y, (byte) (tileType - 23), true);
            kind = 17;
        }
        int level;
        MapObject obj;
        (obj = MapObject.create(kind, packPosition(x, y), (level = getTileLevel(tileType, false)) << 12)).facing = tileType;
    }

    private static boolean isSpawnEmpty(int x, int y) {
        if (getNodeAt(x, y) == null && findUnitNear(x, y, -1, -1, null) == null) {
            return true;
        }
        return false;
    }

    /**
     * Matches the cell a unit spawned on, not where it is now.
     */
    public static Unit findUnitAt(int x, int y) {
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

    /**
     * Returns true when the move is refused. Heavy units also refuse cells holding another heavy
     * unit or a type 6 unit on their level.
     */
    public static final boolean canReach(Unit unit, int x, int y, int posHigh, int posLow, int limit, boolean checkSame, boolean checkSpecial) {
        if (isBlockedFor(unit, x, y, posHigh, posLow, limit)) {
            return true;
        }
        if (unit.isHeavy()) {
            Unit near;
            if (checkSame && (near = (Unit) findActorAt(x, y, 9, -1, -1, null, unit.level)) != null && near.isHeavy()) {
                return true;
            }
            Unit special;
            if (checkSpecial && (special = (Unit) findActorAt(x, y, 9, 6, -1, null, unit.level)) != null) {
                return true;
            }
        }
        byte cellType;
        if ((cellType = getTileType(x, y)) == 0) {
            return false;
        }
        if (unit.isLight()) {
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

    /**
     * Converts a zero-based index to one-based text inside resource string 66. For example, 0
     * gives "1".
     */
    public static final String formatIndex(int index) {
        index++;
        StringBuffer buffer;
        fillBuffer(buffer = new StringBuffer(getResourceString(66)), 0, new StringBuffer().append(index).append("").toString());
        return buffer.toString();
    }

    /**
     * The loop ends only because remove() unlinks entityHead each time. loadingLevel is true
     * during removal and always false afterwards, whatever was passed.
     */
    public static final void setPausedState(boolean dirty2Flag, boolean loadingFlag) {
        Main.dirty2 = dirty2Flag;
        Main.loadingLevel = loadingFlag;
        while (entityHead != null) {
            entityHead.remove();
        }
        Main.loadingLevel = false;
        clearBackBuffer();
    }

    public static final void refreshSelection() {
        MapObject entity;
        if (!((MapObject) (entity = activeEntity)).placed) {
            return;
        }
        long position;
        // Centres the view one unit above the selected entity. An unplaced entity leaves the view
        // where it is.
        updateScrollPosition(unpackHigh(position = entity.position), unpackLow(position) - 65536);
    }

    public static String getCurrentMessage() {
        return getResourceString(lastCommand);
    }

    public static String getCurrentLabel() {
        return getResourceString(lastCommand);
    }

    public static int computeTimeLeft() {
        // While paging, the fixed value 53 is used.
        if (TextPager.firstLine != 0) {
            return 53;
        }
        int fontH = getFontHeight(1);
        // Subtracts unused line space. For example, with a font height of 12 and 2 visible lines,
        // 36 / 12 = 3, so one line is spare and 53 - 12 = 41.
        return 53 - max(0, 36 / fontH - TextPager.visibleLines) * fontH;
    }
}
