/**
 * Base map entity that keeps a packed fixed-point position, a height level, a derived screen
 * position and links in a doubly linked list of objects. place registers the object with Main,
 * links it in, marks it placed and runs onPlace. remove undoes that registration and then runs
 * onRemoved, which for kind 10 can rewrite tiles and create follow-on objects. setPosition keeps
 * the list ordered by ascending getSortKey once the object is placed. Subclasses override hooks
 * such as update, isActive, collidesWith and onRemoved, while size and drawing branch on whether
 * the object is a Missile or a Unit.
 */
public class MapObject {
    public boolean placed; // true while linked into the map
    public boolean acting;
    public MapObject prev; // linked list
    public MapObject next; // linked list
    /**
     * Set from Main.gameClock.time when the object is placed.
     */
    public int lastActTime;
    /**
     * Read x with Main.unpackHigh and y with Main.unpackLow; shifting either right by 16 gives a
     * tile coordinate, so one tile spans 65536 units. getSortKey casts the whole long to int,
     * keeping its low 32 bits.
     */
    public long position;
    /**
     * Pool index in the same negative encoding as underTile; remove clears Main.objects[-(slot +
     * 1)].
     */
    public byte slot;
    public byte underTile;

    // static int
    public static int count; // number of objects

    public boolean onScreen;
    /**
     * Height in steps of 4096: onRemoved uses level >> 12 as a whole step, and updateScreenPos
     * lifts y by level << 4, which is 65536 (one tile) at level 4096.
     */
    public int level;
    public int tileX, tileY; // tile position
    public int screenX, screenY; // screen position
    /**
     * Random offset that spreads the updateVisibility checks of different objects across frames.
     */
    public int phase;
    public byte kind;
    public byte type;
    /**
     * Start of the lifetime that update measures; set again when a Missile explodes.
     */
    public int spawnTime;
    public int animFrame; // animation frame counter
    public int lastAnimTime;
    /**
     * Direction passed to Main.dirX and Main.dirY to find the neighbouring tile.
     */
    public int facing;
    public int hitState;


    /**
     * Walks back through prev links recursively, skipping unplaced nodes; the recursion is one
     * level deeper for each node skipped.
     */
    public final MapObject findPrevPlaced() {
        if (prev == null) {
            return null;
        } else if (prev.placed) { // placed is true when on map
            return prev;
        } else {
            return prev.findPrevPlaced();
        }
    }

    public final MapObject findNextPlaced() {
        if (next == null) {
            return null;
        } else if (next.placed) { // placed is true when on map
            return next;
        } else {
            return next.findNextPlaced();
        }
    }

    public final void place(long position) {
        // placed is still false here, so only the screen position is set; the list reordering and
        // Main.moveObject are skipped.
        setPosition(position);

        // The cap is 128. If no evictable object is found, placement goes ahead anyway and the
        // count passes 128.
        if (Main.placedObjectCount >= 128) {
            // map is full: free a slot by removing the first static object of a removable type
            for (MapObject i = Main.entityHead; i != null; i = i.findNextPlaced()) {
                if (i.kind == 10 && (
                        i.type == 0 || i.type == 3 || i.type == 4 ||
                        i.type == 9 || i.type == 10 || i.type == 15 ||
                        i.type == 18 || i.type == 19)) {
                    i.remove();
                    break;
                }
            }
        }

        Main.registerObject(this);
        Main.placedObjectCount++;
        Main.placeObject(this);
        // The object is linked before placed is set, so findPrevPlaced and findNextPlaced
        // elsewhere do not yet count it.
        Main.insertNode(this, null, Main.entityHead);
        this.placed = true;
        this.lastActTime = Main.gameClock.time;
        this.onPlace();
        // Forced, so onScreen is correct from the first frame and does not wait for the staggered
        // check.
        this.updateVisibility(true);
        count++;
    }

    public final void setPosition(long position) {
        // An unchanged position returns at once, so Main.moveObject is not called.
        if (this.position == position) return;
        long oldPosition = this.position;
        this.position = position;
        updateScreenPos();
        if (!this.placed) return;
        MapObject before = findPrevPlaced();
        MapObject after = findNextPlaced();
        int key = getSortKey();
        // The object is relinked only when a placed neighbour is out of ascending key order; equal
        // keys count as in order.
        if (after != null && after.getSortKey() < key || before != null && before.getSortKey() > key) {
            Main.removeNode(this);
            Main.insertNode(this, before, after);
        }
        // Main.moveObject gets the old position after the list has been updated.
        Main.moveObject(this, oldPosition);
    }

    public final void updateScreenPos() {
        int x = Main.unpackHigh(position);
        int y = Main.unpackLow(position);
        y -= level << 4;
        // Worked example: x = 196608 (tile 3) gives 196608 * 12 >> 16 = 36, i.e. 12 screen units
        // per tile. The product is int arithmetic, so this holds while x stays under
        // Integer.MAX_VALUE / 12.
        screenX = (x * 12) >> 16;
        screenY = (y * 12) >> 16;
    }

    /**
     * A negative underTile is a pool reference, index -(underTile + 1), so -1 is entry 0; the chain
     * is followed until a non-negative tile is found.
     */
    public final byte getGroundTile() {
        if (underTile < 0) {
            return Main.objects[-(underTile + 1)].getGroundTile();
        } else {
            return underTile;
        }
    }

    /**
     * Null when underTile holds a tile rather than a pool reference.
     */
    public final MapObject getObjectBelow() {
        if (this.underTile < 0) {
            return Main.objects[-(this.underTile + 1)];
        }

        return null;
    }

    /**
     * slot uses the same encoding as underTile: -1 clears objects[0]. Only prev is cleared; next
     * is left as it is.
     */
    public final void remove() {
        // The map cell is taken from tileX and tileY, not from position.
        Main.unplaceObject(this, this.tileX, this.tileY);
        Main.objects[-(this.slot + 1)] = null;
        Main.placedObjectCount--;
        Main.removeNode(this);
        this.placed = false;
        this.prev = null;
        // onRemoved runs after the object has left the list and the pool, so objects it creates
        // cannot evict or find this one.
        this.onRemoved();
        count--;
    }

    /**
     * Either argument may be null, which leaves that end open.
     */
    public static final void link(MapObject first, MapObject second) {
        if (first != null) {
            first.next = second;
        }
        if (second != null) {
            second.prev = first;
        }
    }

    public MapObject(byte kind, byte type) {
        this.kind = kind;
        this.type = type;
        this.spawnTime = Main.currentTime;
        // Position stays 0 until place is called.
        this.phase = Main.randomMod(Integer.MAX_VALUE);
        Main.randomMod(Integer.MAX_VALUE); // second draw is discarded
        this.animFrame = 0;
        this.lastAnimTime = Main.currentTime;
    }

    public boolean canMove() { return false; }

    public int getSpriteSize() { return 48; }

    /**
     * Kind 10 objects are crushable only for types 16 and 17; every other kind always is.
     */
    public boolean isCrushable() {
        if (this.kind == 10) {
            if (this.type == 17 || this.type == 16) {
                return true;
            }
            return false;
        }
        return true;
    }

    public void onEnterTile(int x, int y) { }

    public void onLeaveTile(int x, int y) { }

    public static MapObject create(byte type, long position, int layer) {
        MapObject result = null;
        if (Main.isCellValid(position)) {
            result = new MapObject((byte) 10, type);
            // Level is set before place so the screen position computed during placement already
            // includes it.
            result.level = layer;
            result.place(position);
        }
        return result;
    }

    public int getRange() { return 0; }

    public void onPlace() {}

    /**
     * Kind-10 removal side effects are all skipped while removeAllObjects clears the map.
     */
    public void onRemoved() {
        if (kind == 10) {
            // Loading a level also skips every kind-10 side effect below.
            if (Main.loadingLevel) {
                return;
            }

            if (Main.levelAbandoned) {
                return;
            }

            if (this.type == 5) {
                // Types 5 and 6 differ only in the flag passed to Main.breakAround.
                Main.breakAround(this.tileX, this.tileY, true);
                return;
            }

            if (this.type == 6) {
                Main.breakAround(this.tileX, this.tileY, false);
                return;
            }

            // Types 11 and 13 carry on along their direction: if the next tile is a pit, a type-11
            // object is created there with the same direction.
            if (this.type == 11 || this.type == 13) {
                int dx = Main.dirX(facing);
                int dy = Main.dirY(this.facing);
                int x = this.tileX;
                int y = this.tileY;
                byte tile = Main.getTileAt(x, y);
                int nextX = x + dx;
                int nextY = y + dy;
                byte nextTile = Main.getTileAt(nextX, nextY);
                if (Main.isBridgeTile(tile) || Main.isPitTile(tile)) {
                    if (Main.isPitTile(tile)) {
                        // Tile value is 63 plus the whole level step plus 3 for horizontal travel:
                        // level 4096 with dx = 1 gives 63 + 1 + 3 = 67.
                        Main.placeTile(x, y, (byte) (63 + (this.level >> 12) + (dx != 0 ? 3 : 0)), true);
                        Main.refreshColumn(x, y);
                        Main.updateUnitsAround(x, y, true);
                        if (!Main.isPitTile(nextTile)) {
                            // When the chain stops here, the tile type records the direction it
                            // came from, as 61 plus the index of the opposite facing.
                            Main.setTileType(x, y, (byte) (61 + Main.directionIndex(Main.oppositeDirection(this.facing))));
                        }
                    }
                    if (Main.isPitTile(nextTile)) {
                        MapObject bridge = create((byte) 11, Main.packPosition(nextX, nextY), this.level);
                        bridge.facing = this.facing;
                    }
                }
                return;
            }

            if (this.type == 12 || this.type == 14) {
                int x = this.tileX;
                int y = this.tileY;

                byte tileType = Main.getTileType(x, y);
                // Type 65 stops the spread, whether stored directly or through a negative block
                // reference -tileType.
                if (tileType != 65) {
                    if (tileType < 0 && Main.readBlockType(-tileType) == 65) {
                        return;
                    }

                    byte nextTile = Main.getTileAt(x, y);
                    if (Main.isBlockTile(nextTile)) {
                        // The block is unplaced first so the tile read next is the one beneath it.
                        Main.unplaceBlock(-tileType, x, y);
                        nextTile = Main.getTileAt(x, y);
                    }

                    if (Main.isBridgeTile(nextTile) || Main.isPitTile(nextTile)) {
                        if (Main.isBridgeTile(nextTile)) {
                            Main.placeTile(x, y, Main.choosePitTile(x, y), true);
                            Main.refreshColumn(x, y);
                            Main.updateUnitsAround(x, y, true);
                        }

                        // Both type 12 and type 14 spread as type 12 into the next tile along
                        // facing.
                        MapObject spread = create((byte) 12, Main.packPosition(x + Main.dirX(this.facing), y + Main.dirY(this.facing)), this.level);
                        // Off the map create gives null, and the spread ends there.
                        if (spread != null) {
                            spread.facing = this.facing;
                        }
                    }

                    // The tile type is cleared whether or not the tile was a bridge or a pit.
                    Main.setTileType(x, y, (byte) 0);
                }
                return;
            }

            if (this.type == 1) {
                Main.levelLost = true;
                // Type 1 ends the level: levelLost is set and the rest of the update is aborted.
                Main.abortUpdate();
                return;
            }

            if (this.type == 16) {
                byte nextTile = Main.getTileAt(this.tileX, this.tileY);
                if (Main.isNestRockTile(nextTile)) {
                    // The new tile value is facing + 23.
                    Main.placeTile(this.tileX, this.tileY, (byte) (this.facing + 23), true);

                    // hitState 1 is set by a missile hit in Missile.collidesWith; it suppresses the
                    // unit spawn.
                    if (this.hitState != 1) {
                        Unit.create((byte) 3, this.tileX, this.tileY, this.tileX, this.tileY);
                        return;
                    }
                }
            } else if (this.type == 17 && Main.findUnitSpawnedAt(this.tileX, this.tileY) == null) {
                // Type 17 regrows the nest only when no unit spawned from this tile is found.
                Main.regrowNest(this.tileX, this.tileY);
            }
        }
    }

    /**
     * pendingMessage becomes the tile type plus 31; tile type 5 gives 36.
     */
    public static final void pickUpItem(int x, int y) {
        int tile = Main.getTileType(x, y);
        Main.pendingMessage = 52 + tile - 21;
        Main.setTileType(x, y, (byte) 0);
        Main.refreshColumn(x, y);
    }

    public void act() { }

    public void update() {
        updateVisibility(false);
        // Column 0 of the kind/type table is the lifetime.
        int lifetime = Main.tableValue(kind, type, 0);
        if (this.type == 12) {
            // Type 12 lives a third longer: 600 becomes 600 * 80 / 60 = 800.
            lifetime = lifetime * 80 / 60;
        }
        if (lifetime == 0) return; // 0 means no lifetime limit
        // Strictly greater, so the object survives the tick where the age equals the lifetime.
        if (Main.gameClock.time - this.spawnTime > lifetime) {
            remove();
        }
    }

    public final int getActInterval() {
        if (this.kind == 9) {
            // Any kind 9 object must be a Unit, or this cast throws.
            Unit unit = (Unit) this;
            // Team members act every 50, types 6 and 7 every 80, other units every 70; non-units
            // return 0.
            if (unit.isTeamMember()) return 50;
            if (unit.type != 7 && unit.type != 6) return 70;
            return 80;
        }
        return 0;
    }

    public final int getSortKey() {
        if (this.kind == 10) {
            // Kind 10 type 0 always sorts last and kind 9 type 7 always first in the ascending
            // list order.
            if (this.type == 0) return Integer.MAX_VALUE;
        } else if (this.kind == 9) {
            if (this.type == 7) return Integer.MIN_VALUE;
        }
        return (int) this.position;
    }

    public void kill(boolean withEffect) {
        // withEffect is ignored here; the object is simply removed.
        remove();
    }

    public boolean collidesWith(MapObject target) {
        return false;
    }

    public boolean isActive() {
        // Only the type is checked, so type 16 counts as active whatever its kind.
        if (this.type == 16) return true;
        return false;
    }

    /**
     * Advances animFrame by at most one per call, however long the gap since the last advance.
     */
    public final int advanceAnimFrame(int period) {
        int now = Main.currentTime;
        // Example: period 100, last advance at 1000, now 1250 gives one step and lastAnimTime
        // 1250, so the extra 50 carries nothing forward.
        if (now - this.lastAnimTime >= period) {
            this.lastAnimTime = now;
            this.animFrame++;
        }
        return this.animFrame;
    }

    public final void updateLevel() {
        byte tile = Main.getTileAt(this.tileX, this.tileY);
        // The low 16 bits of y give the offset inside the tile for the height lookup.
        int y = Main.unpackLow(this.position) & 0xffff;
        this.level = Main.getTileHeight(this.tileX, this.tileY, tile, y);
        updateScreenPos();
    }

    public final void updateVisibility(boolean force) {
        // Unforced, onScreen is refreshed only when (frameTime + phase) % 3 is 0, so one frame in
        // three for a given phase.
        if (force || (Main.frameTime + this.phase) % 3L == 0L) {
            this.onScreen = Main.isVisibleOnScreen(this.position, this.level, 131072, 229376);
        }
    }

    /**
     * Checks the 3x3 tile cells around the position, following each cell's object stack, for an
     * active placed object that overlaps and that collidesWith accepts.
     */
    public final boolean hasBlockingNeighbor(long position) {
        int x = Main.unpackHigh(position);
        int y = Main.unpackLow(position);
        // Negative values are lowered by a whole tile before the shift: -1 becomes -65537 and so
        // tile -2, while plain -1 >> 16 is -1; 131072 gives tile 2 as usual.
        x = x < 0 ? x - 65536 : x;
        x = x >> 16;
        y = y < 0 ? y - 65536 : y;
        y = y >> 16;

        // Scans the 3x3 block of cells centred on that tile.
        int loopStartY = y - 1;
        int loopEndY = y + 1;
        int loopStartX = x - 1;
        int loopEndX = x + 1;
        for (int atY = loopStartY; atY <= loopEndY; ++atY) {
            for (int atX = loopStartX; atX <= loopEndX; ++atX) {
                MapObject currentNode = Main.getNodeAt(atX, atY);
                while (currentNode != null) {
                    if (currentNode != this) {
                        if (currentNode.isActive()) {
                            boolean isCloseEnough = false;
                            if (currentNode.placed) { // do not include objects to be placed
                                int distX = Main.unpackHigh(currentNode.position) - Main.unpackHigh(position);
                                // + binds tighter than >>, so this is the mean of the two widths:
                                // two missiles give (12288 + 12288) >> 1 = 12288, and centres must
                                // be strictly closer than that.
                                if ((distX < 0 ? -distX : distX) < this.getWidth() + currentNode.getWidth() >> 1) {
                                    isCloseEnough = Main.abs(Main.unpackLow(currentNode.position) - Main.unpackLow(position)) < this.getHeight() + currentNode.getHeight() >> 1;
                                }
                            }

                            if (isCloseEnough) {
                                // collidesWith is only asked once the overlap is confirmed; it can
                                // change this object, as in Missile.
                                isCloseEnough = this.collidesWith(currentNode);
                            }

                            // Stops at the first accepted neighbour; neighbours rejected earlier
                            // have still had collidesWith run on them.
                            if (isCloseEnough) return true;
                        }
                    }

                    currentNode = currentNode.getObjectBelow();
                }
            }
        }
        return false;
    }

    public final int getWidth() {
        if (this instanceof Missile) return 12288; // 48 * 256
        if (this instanceof Unit) {
            // Unit size comes from table columns 0 and 1 shifted by 12, so a table value of 6
            // gives 24576, the same as the default.
            return Main.tableValue(kind, type, 0) << 12;
        }
        return 24576; // 96 * 256
    }

    public final int getHeight() {
        if (this instanceof Missile) return 12288;
        if (this instanceof Unit) {
            return Main.tableValue(kind, type, 1) << 12;
        }
        return 24576;
    }

    public final void draw() {
        if (this instanceof Missile) {
            Main.drawEffect((Missile) this);
            return;
        }
        if (this instanceof Unit) {
            Main.drawMob((Unit) this);
            return;
        }
        // Objects that are neither Missile nor Unit use the MapObject overload of drawEffect.
        Main.drawEffect(this);
    }

}
