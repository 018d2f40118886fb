public final class Unit extends MapObject {
    private static final int STUCK_DELAY_MS = 330;
    private static final int STUCK_DELAY_HEAVY_MS = 250;
    private static final int CHARGE_RANGE_HEAVY = 147456;
    private static final int CHARGE_RANGE_LIGHT = 196608;
    private static final int CHARGE_COOLDOWN_HEAVY = 30;
    private static final int CHARGE_COOLDOWN_LIGHT = 15;
    private static final int CHARGE_RELOAD_MS = 50;
    public int spawnX;
    public int spawnY;
    public int ticks;
    public boolean moved;
    public int nextScanTime;
    public byte command;
    public byte direction = 4;
    public boolean moving;
    public int stepSize = 4096;
    public long savedPosition;
    public int savedHeading;
    public byte queuedOrder;
    public int progress;
    public int progressGoal;
    public int pathCache;
    public short[] path;
    public int pathIndex;
    public int waitStart;
    public boolean restoring;
    public int stuckSince;
    public Unit partner;
    public Unit target;

    public int lastFireTime;
    public int lastSpecialTime;

    public boolean targetLost;
    public long savedDirection;

    public static boolean frozen;

    public Unit(byte type, int spawnX, int spawnY) {
        super((byte) 9, type);
        // setCommand does nothing when the table gives 0, so paused is left as set by the
        // superclass.
        setCommand((byte) Main.tableValue(kind, type, 3));
        if (this.command != 0) {
            this.paused = true;
        }
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        setDirection(4);
        this.queuedOrder = -1;
        this.pathCache = -1;
        this.waitStart = -1;
        // Places the first scan within 5 frames of frame 0.
        scheduleScan(0);
        // Only heavy units have a path array. followPath reads it unchecked.
        if (isHeavy()) {
            this.pathIndex = 0;
            this.path = new short[25];
        }
        // The -1 values here and above mean unset, and their readers test for -1.
        this.stuckSince = -1;
        this.lastSpecialTime = -1;
    }

    public static Unit create(byte type, int tileX, int tileY, int spawnX, int spawnY) {
        Unit unit = new Unit(type, spawnX, spawnY);
        unit.place(Main.packLong(Main.toFixedCoord(tileX), Main.toFixedCoord(tileY)));
        // This snapshot is taken after placement and is refreshed by finishRestore.
        unit.savedPosition = unit.position;
        unit.savedHeading = unit.level;
        return unit;
    }

    /**
     * This sets the tick limit for command 16.
     */
    public final int getRange2() {
        if (this.type == 2 && Main.activeEntity != this) {
            return 10;
        }
        return 20;
    }

    /**
     * With randomMod(10) in 0..9, the scan time lands within now − 5 to now + 4, so the 67-frame
     * gate in notifyNearby varies per unit.
     */
    private void scheduleScan(int now) {
        this.nextScanTime = now + Main.randomMod(10) - 5;
    }

    public final void setTarget(Unit target) {
        if (target == this.target) {
            return;
        }
        this.target = target;
    }

    public final void onTouch(int index, int z) {
        byte floor = Main.getTileAt(index, z);
        byte type = Main.getTileType(index, z);
        if (isLight()) {
            if (this == Main.activeEntity) {
                handleTile(type, index, z);
            }
            tryBuildAt(index, z, floor);
        } else if (isHeavy()) {
            // A heavy unit chasing into a wall tile backs to the tile centre (command 42) instead
            // of building.
            if (Main.isAttacking(this) || this.command != 41 || !Main.isArrowTile(type)) {
                tryBuildAt(index, z, floor);
            } else {
                setCommand((byte) 42);
            }
        }
        // onLoad clears this and chaseTarget reads it.
        this.moved = true;
    }

    public final void onRelease(int index, int z) {
        if (this == Main.activeEntity) {
            byte tile;
            if ((tile = Main.getTileType(index, z)) == 60
                    && Main.findActorAt(index, z, 9, -1, -1, null, this.level) == null) {
                Main.setTileType(index, z, (byte) 33);
                Main.refreshColumn(index, z);
                Main.lowerBridges();
            } else if (this.type == 0) {
                if (tile == 34 || tile == 35) {
                    Main.onSwitchTime = -1;
                }
            }
        }
    }

    /**
     * Builds only on type-B floors with no type-7 object present. Builder and blocker point at
     * each other until updateProgress unlinks them.
     */
    private void tryBuildAt(int index, int z, byte floor) {
        if (Main.isLiftAtHomeTile(floor)) {
            Unit blocker;
            if ((blocker = (Unit) Main.findActorAt(index, z, 9, 7, 0, null, -1)) == null) {
                Unit partner;
                (partner = Unit.create((byte) 7, index, z, 0x80000000, 0x80000000)).partner = this;
                this.partner = partner;
                setCommand((byte) 9);
            }
        }
    }

    private void handleTile(byte floor, int index, int z) {
        if (Main.isExitTile(floor)) {
            setCommand((byte) 13);
            return;
        }
        // For tiles 34 and 35, only an active entity of type 0 reacts.
        if (floor == 34 || floor == 35) {
            if (Main.activeEntity.type == 0) {
                setCommand((byte) 8);
                Main.refreshColumn(index, z);
                return;
            }
        } else if (floor == 33) {
            // Tile 33 becomes 60 here, and onRelease turns it back once no kind-9 object remains.
            Main.setTileType(index, z, (byte) 60);
            Main.refreshColumn(index, z);
            setCommand((byte) 19);
            boolean turn = Main.tryRaiseBridges();
            byte type = turn ? (byte) 9 : (byte) 10;
            MapObject portal = MapObject.create(type, Main.packPosition(index, z), Main.activeEntity.level);
            portal.facing = 0xCC9966;
        } else if (floor == 60) {
            setCommand((byte) 19);
        } else if (Main.isItemTile(floor)) {
            MapObject.clearTile(index, z);
        }
    }

    public final boolean canMove() {
        return isHeavy() || isLight();
    }

    public final boolean isTargetable() {
        return !isHeavy() && !isLight();
    }

    public final void kill(boolean withEffect) {
        if (withEffect) {
            if (isLight()) {
                Main.selectCharacter(this.type);
                long pos = this.position;
                int speed = 24576;
                int angle = 270;
                int x = Main.unpackHigh(pos) + Main.sineScale(angle + 90, speed);
                int y = Main.unpackLow(pos) + Main.sineScale(angle, speed);
                MapObject.create((byte) 1, Main.packLong(x, y), this.level);
            } else if (isHeavy()) {
                MapObject.create((byte) 0, this.position, this.level);
                MapObject effect = MapObject.create((byte) 15, this.position, this.level);
                effect.facing = this.type;
                // Blockers carry spawn 0x80000000 but have type 7, so they never reach this call.
                Main.regrowNest(this.spawnX, this.spawnY);
            }
        }
        // remove runs only for placed objects.
        if (this.placed) {
            remove();
        }
    }

    public final void onPlace() {
        this.stepSize = 4096;
        this.moving = false;
        this.counter = 0;
        this.lastCounterTime = 0;
        if (isLight()) {
            boolean isHuman = false;
            // A light unit held in entities[0..2] starts in command 14.
            for (int i = 2; i >= 0; i--) {
                if (this == Main.entities[i]) {
                    isHuman = true;
                }
            }
            if (isHuman) {
                setCommand((byte) 14);
            }
        }
        this.ticks = 0;
        updateLevel();
    }

    public final int getSpriteSize() {
        if (this.type == 1 || isHeavy()) {
            return 13;
        }
        if (this.type == 2) {
            return 13;
        }
        if (this.type == 0) {
            return 12;
        }
        return 12;
    }

    public final int getRange() {
        if (this.type == 1 || isHeavy()) {
            return 1;
        }
        if (this.type == 2) {
            return 1;
        }
        if (this.type == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Command 1 skips both the dispatch and the tick count. Only a command that stays unchanged
     * through the whole call advances ticks, because setCommand already resets it to 0.
     */
    public final void onLoad() {
        if (this.command == 1) {
            return;
        }
        this.moving = false;
        byte prevCommand = this.command;
        this.moved = false;

        // frozen halts heavy units only. Command 0 is never dispatched but still counts ticks.
        if ((!frozen || !isHeavy()) && this.command != 0) {
            if (this.command == 40) {
                handleLostTarget(this);
            } else if (this.command == 41) {
                chaseTarget(this);
            } else if (this.command == 42) {
                this.stepSize = 4096;
                if (!tryStep(-1, 0, 1) || this.ticks > 20) {
                    setCommand((byte) 43);
                }
            } else if (this.command == 43) {
                patrol(this);
            } else if (this.command == 44) {
                flee(this);
            } else if (this.command == 45) {
                attackNearest(this);
            } else if (this.command == 52) {
                pursue(this);
            } else if (this.command == 46) {
                gather(this);
            } else if (this.command == 47) {
                attackTarget(this);
            } else if (this.command == 48) {
                if (this.ticks > 10) {
                    this.target = null;
                    this.targetLost = true;
                    Unit player = Main.activeEntity;
                    long pPos = player.position;
                    int dx = 0, dy = 0;
                    // Turns onto the axis perpendicular to the current facing, toward the player.
                    // Only one of dx and dy is ever non-zero.
                    if (Main.dirX(this.direction) == 0) {
                        dx = Main.unpackHigh(pPos) - Main.unpackHigh(this.position);
                    } else {
                        dy = Main.unpackLow(pPos) - Main.unpackLow(this.position);
                    }
                    setDirection(Main.directionOf(dx, dy));
                    setCommand((byte) 41);
                }
            } else if (this.command == 49) {
                boolean found = engage(this, false, false);
                if (!found && this.ticks > 10) {
                    setCommand((byte) 41);
                }
            } else if (this.command == 50) {
                if (this.ticks > 3) {
                    setCommand((byte) 45);
                }
            } else if (this.command == 16) {
                if (this.ticks > getRange2()) {
                    setCommand((byte) 1);
                }
            } else if (this.command == 17) {
                // No unit within 3 tiles ends the rally. Otherwise a cancel is requested once no
                // entity slot is held outside command 17, and the streak timer restarts every 40
                // frames.
                Unit other = Main.findUnitNear(this.tileX, this.tileY, 3, -1, null);
                boolean sameRally = (other == null);
                if (!sameRally) {
                    boolean anyInRally = false;
                    for (int i = 2; i >= 0; i--) {
                        Unit e = Main.entities[i];
                        if (e != null && e.command != 17) {
                            anyInRally = true; break;
                        }
                    }
                    if (!anyInRally) {
                        Main.levelLost = true;
                    } else if (Main.frameTime % 40 == 0) {
                        Main.scheduleDamage();
                    }
                } else {
                    setCommand((byte) 1);
                }
            } else if (this.command == 15) {
                updateUnits();
            } else if (this.command == 10) {
                updateProgress(this);
            } else if (this.command == 12) {
                // Waits until no other kind-9 object shares the tile before toggling.
                if (isTileFree(this)) {
                    setCommand((byte) 11);
                }
            } else if (this.command == 11) {
                toggleMode(this);
            } else if (this.command == 8) {
                this.stepSize = 4096;
                if (!tryStep(this.direction, 0, 1) || this.ticks > 20) {
                    Main.onSwitchTime = (int) Main.frameTime;
                    setCommand((byte) 1);
                }
            } else if (this.command == 9) {
                this.stepSize = 4096;
                if (!tryStep(this.direction, 0, 1) || this.ticks > 20) {
                    returnToPartner(this);
                }
            } else if (this.command == 18) {
                if (this.ticks > 5 && Main.walkDirection != 0) {
                    setCommand((byte) 1);
                }
            } else if (this.command == 13) {
                advance();
            } else if (this.command == 14) {
                idle();
            } else if (this.command == 4) {
                steerToward(2, true);
            } else if (this.command == 5) {
                steerToward(8, true);
            } else if (this.command == 6) {
                steerToward(2, false);
            } else if (this.command == 7) {
                steerToward(8, false);
            } else if (this.command == 19) {
                boolean stepped = tryStep(-1, 0, 1);
                if (!stepped || this.ticks > 20) {
                    setCommand((byte) 1);
                }
            }
        }

        // Switching command this tick leaves ticks at 0, so the next command starts counting from
        // zero.
        if (this.command == prevCommand) {
            this.ticks++;
        }
    }

    public final void steerToward(int direction, boolean positive) {
        // On tick 12 the move ends: positive removes the unit, otherwise it snaps to its tile with
        // command 0. Before that, only x changes.
        if (this.ticks == 12) {
            if (positive) remove(); else { setPosition(Main.packPosition(this.tileX, this.tileY)); setCommand((byte) 0); }
        } else {
            int newX = Main.unpackHigh(this.position) + Main.toFixed(Main.dirX(direction));
            int newY = Main.unpackLow(this.position);
            setPosition(Main.packLong(newX, newY));

            if (this.command == 6 || this.command == 7) {
                hasBlockingNeighbor(this.position);
            }
        }
    }

    public final void update() {
        updateVisibility(false);
    }

    /**
     * Returns whether contact with target is allowed. Some branches also change commands or kill
     * as a side effect.
     */
    public boolean canAttack(MapObject target) {
        if (target instanceof Missile) {
            Missile missile = (Missile) target;
            return missile.owner != this;
        }
        if (target instanceof Unit) {
            Unit other = (Unit) target;
            if (other.isLight()) {
                if (this == Main.activeEntity) {
                    return registerSlot(other);
                }
                if (isLight()) {
                    return false;
                }
                if (isHeavy()) {
                    return tryRallyTo(this, other);
                }
                if (this.type == 6) {
                    syncFormation(other, this);
                }
            } else if (other.isHeavy()) {
                if (isHeavy()) {
                    return true;
                }
                if (isLight()) {
                    return tryRallyTo(other, this);
                }
                if (this.type == 6) {
                    syncFormation(other, this);
                }
            } else if (other.type == 7) {
                // A blocker in command 11 lets everything through except a builder in command 9.
                // In command 10 it lets a unit through only when that unit faces it.
                if (other.command == 11) {
                    return this.command != 9;
                }
                if (other.command == 10) {
                    int direction = Main.directionOf(other.tileX - this.tileX, other.tileY - this.tileY);
                    return this.direction == direction;
                }
                return false;
            } else if (other.type == 6) {
                if (isLight() || isHeavy()) {
                    syncFormation(this, other);
                }
            }
        }
        return true;
    }

    /**
     * Kills unit only when other is in command 6 or 7 and both are on the same level.
     */
    private static void syncFormation(Unit unit, Unit other) {
        if (unit.level != other.level) {
            return;
        }
        byte cmd = other.command;
        if (cmd == 6 || cmd == 7) {
            unit.kill(true);
        }
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * A command equal to the current one keeps ticks. Any change restarts the tick count, and
     * paused holds exactly when the command is non-zero.
     */
    public final void setCommand(byte command) {
        if (this.command == command) {
            return;
        }
        this.command = command;
        this.ticks = 0;
        this.paused = (command != 0);
    }

    /**
     * Sets the maximum step per tick, never below 4096. For a table value of 150, a heavy unit
     * gets 150·4096/100 = 6144 and a light unit gets 150·4096·80/6000 = 8192.
     */
    private int computeStep() {
        int base, div;
        boolean heavy = isHeavy();
        if (heavy) {
            base = Main.tableValue(kind, this.type, 2) << 12;
            div = 100;
        } else {
            // For the product to stay within int range, the table value must be below 6554.
            base = (Main.tableValue(kind, this.type, 2) << 12) * 80;
            div = 6000;
        }
        int result = base / div;
        byte tileType = getOccupantType();
        // On portal tiles, directions 1 and 4 move at one third of the speed before the 4096 floor
        // is applied.
        if (Main.isRampTile(tileType)) {
            if (this.direction == 1 || this.direction == 4) {
                result /= 3;
            }
        }
        if (heavy) {
            result = 100 * result / 100;
        }
        return (result > 4096) ? result : 4096;
    }

    public static void updateUnits() {
        Main.updateActiveEntity();
    }

    private int directionTo(Unit target) {
        long tPos = target.position;
        int x = Main.unpackHigh(tPos) - Main.unpackHigh(this.position);
        int y = Main.unpackLow(tPos) - Main.unpackLow(this.position);
        return Main.directionOf(x, y);
    }

    /**
     * Steps toward the centre of the current tile. It returns true while still travelling, and
     * false once it has snapped into place or was blocked. Commands 8, 9, 19 and 42 treat false as
     * finished.
     */
    public boolean tryStep(int direction, int offset, int maxSteps) {
        return tryStepTo(direction, offset, maxSteps, Main.packPosition(this.tileX, this.tileY));
    }

    private boolean tryStepTo(int direction, int offset, int maxSteps, long targetPos) {
        int targetX = Main.unpackHigh(targetPos);
        int targetY = Main.unpackLow(targetPos) + (offset << 12);
        int currentX = Main.unpackHigh(this.position);
        int currentY = Main.unpackLow(this.position);
        int xDiff = targetX - currentX;
        int yDiff = targetY - currentY;
        int absXDiff = Main.abs(xDiff);
        int absYDiff = Main.abs(yDiff);
        // The x tolerance is maxSteps × 4096 and the y tolerance is fixed at 4096. Within both,
        // the unit jumps straight to the target.
        if (absXDiff <= (maxSteps << 12) && absYDiff <= 4096) {
            this.moving = false;
            tryMoveTo(targetX, targetY);
            return false;
        }
        // Halves the larger gap on each call. With maxSteps 1, a 12288 x gap goes 6144, then 3072,
        // then snaps on the third call. tryMoveTo returns true when blocked.
        if (absXDiff > 4096) {
            int midX = (currentX + targetX) >> 1;
            if (tryMoveTo(midX, currentY)) { this.moving = false; return false; }
        } else {
            int midY = (currentY + targetY) >> 1;
            if (tryMoveTo(currentX, midY)) { this.moving = false; return false; }
        }
        // A direction of -1 means the facing is derived from the remaining offset.
        setDirection((direction != -1) ? direction : (byte) Main.directionOf(xDiff, yDiff));
        this.moving = true;
        return true;
    }

    private final boolean tryMoveTo(int x, int y) {
        boolean blocked = hasBlockingNeighbor(Main.packLong(x, y));
        if (!blocked) {
            Main.moveActor(this, x, y, false);
        }
        return blocked;
    }

    /**
     * Direction 0 means no move. With accelerate set, stepSize grows by 4096 per successful step,
     * up to computeStep(), and shrinks by 4096 per failed step, down to 4096. For a limit of 6144
     * it goes 4096, 8192, then is clamped to 6144, so it can overshoot by one tick.
     */
    public final boolean moveStep(int direction, boolean followHeightChange, boolean accelerate) {
        if (direction == 0) {
            return false;
        }
        boolean stepped = trySlide(direction, followHeightChange);
        if (stepped) {
            this.moving = true;
            if (accelerate) {
                int limit = computeStep();
                if (this.stepSize > limit) {
                    this.stepSize = limit;
                }
                if (this.stepSize < limit) {
                    this.stepSize += 4096;
                }
            }
        } else if (accelerate && this.stepSize > 4096) {
            this.stepSize -= 4096;
        }
        setDirection(direction);
        return stepped;
    }

    // Moves one step; when a corner of the edge ahead is blocked, slides sideways toward the free side.
    private boolean trySlide(int direction, boolean followHeightChange) {
        // Moves along one axis only, so direction must be one of 1, 2, 4 or 8. Directions 1 and 4
        // move the y half of position and take the branch below; 2 and 8 move x. The step length
        // is the current stepSize, before moveStep adjusts it.
        if (followHeightChange) {
            setDirection(direction);
        }
        boolean vertical = (direction & 5) != 0;
        int primaryDx, secondaryDx, primaryPos, secondaryPos;
        int size, otherSize, expectedCoord;
        if (vertical) {
            primaryDx = Main.dirX(direction);
            secondaryDx = Main.dirY(direction);
            primaryPos = Main.unpackHigh(this.position);
            secondaryPos = Main.unpackLow(this.position);
            size = getWidth();
            otherSize = getHeight();
            expectedCoord = this.tileY;
        } else {
            primaryDx = Main.dirY(direction);
            secondaryDx = Main.dirX(direction);
            primaryPos = Main.unpackLow(this.position);
            secondaryPos = Main.unpackHigh(this.position);
            size = getHeight();
            otherSize = getWidth();
            expectedCoord = this.tileX;
        }
        int startPrimary = primaryPos;
        int startSecondary = secondaryPos;
        int halfSize = size >> 1;
        int halfOtherSize = otherSize >> 1;
        int newSecondary = secondaryPos + secondaryDx * (halfOtherSize + stepSize);
        int checkX, checkY;
        if (vertical) {
            checkX = primaryPos;
            checkY = newSecondary;
        } else {
            checkX = newSecondary;
            checkY = primaryPos;
        }
        int slideDirection;
        if (!Main.isCellInside(checkX, checkY)) {
            slideDirection = 0;
        } else {
            // This is the cell the leading edge reaches. If it is still the unit's own cell,
            // nothing new is crossed and the unit moves straight.
            int cellCoord = (newSecondary < 0 ? newSecondary - 65536 : newSecondary) >> 16;
            if (cellCoord != expectedCoord) {
                int primaryStart = primaryPos - halfSize;
                int startCell = (primaryStart < 0 ? primaryStart - 65536 : primaryStart) >> 16;
                int itemPri = 0;
                // isMoveBlocked returning true counts as blocked. Bit 1 stands for the corner at the
                // low end of the leading edge, bit 2 for the corner at the high end.
                itemPri |= (Main.isMoveBlocked(this, vertical ? startCell : cellCoord, vertical ? cellCoord : startCell, vertical ? primaryPos : newSecondary, vertical ? newSecondary : primaryPos, this.level, true, false) ? 1 : 0);
                int primaryEnd = primaryPos + halfSize - 1;
                int endCell = (primaryEnd < 0 ? primaryEnd - 65536 : primaryEnd) >> 16;
                // When the edge fits inside one cell and that cell is clear, the second probe is
                // skipped. If that single cell is blocked, both probes hit the same cell, so the
                // result becomes 3 and the move stops.
                if ((itemPri != 0) || (startCell != endCell)) {
                    itemPri |= (Main.isMoveBlocked(this, vertical ? endCell : cellCoord, vertical ? cellCoord : endCell, vertical ? primaryPos : newSecondary, vertical ? newSecondary : primaryPos, this.level, true, false) ? 2 : 0);
                    // A blocked low corner slides toward the high side (2 or 4), and a blocked
                    // high corner slides toward the low side (8 or 1). Both blocked gives 0,
                    // meaning no move.
                    if (itemPri == 1) slideDirection = vertical ? 2 : 4;
                    else if (itemPri == 2) slideDirection = vertical ? 8 : 1;
                    else if (itemPri == 3) slideDirection = 0;
                    else slideDirection = direction;
                } else {
                    slideDirection = direction;
                }
            } else {
                slideDirection = direction;
            }
        }
        int finalCoord;
        if (slideDirection != direction) {
            // This is where the leading edge sits flush with the boundary of the current cell.
            // With expectedCoord 3, secondaryDx +1 and halfOtherSize 8192: 196608 + 32768 + 24576
            // = 253952, which is 8192 short of 262144.
            int wallEdge = (expectedCoord << 16) + 32768 + secondaryDx * (32768 - halfOtherSize);
            // The unit is already flush or past it, so the straight move is refused. The slide is
            // tried only when allowed.
            if (secondaryDx * (wallEdge - startSecondary) <= 0) {
                if (followHeightChange && slideDirection != 0) {
                    int targetPos = ((vertical ? tileX : tileY) << 16) + 32768 + primaryDx * (32768 - halfSize);
                    int diff = targetPos - startPrimary;
                    int maxStep = computeStep();
                    // Caps the sideways step so it stops at the aligned position rather than
                    // overshooting it. The value is the smaller of computeStep() and the remaining
                    // distance.
                    stepSize = maxStep < Main.abs(diff) ? maxStep : Main.abs(diff);
                    // Passing false means the recursion goes at most one level deep.
                    return trySlide(slideDirection, false);
                }
                return false;
            }
            // Not yet flush: the unit moves only up to the boundary and keeps its primary
            // coordinate.
            finalCoord = wallEdge;
        } else {
            startPrimary = primaryPos + primaryDx * stepSize;
            finalCoord = secondaryPos + secondaryDx * stepSize;
        }
        int newX = vertical ? startPrimary : finalCoord;
        int newY = vertical ? finalCoord : startPrimary;
        if (hasBlockingNeighbor(Main.packLong(newX, newY))) {
            return false;
        }
        // moveActor runs only for objects still placed. A unit removed during the
        // blocking check reports no step.
        if (!super.placed) {
            return false;
        }
        Main.moveActor(this, newX, newY, false);
        updateLevel();
        return true;
    }

    public final long getAttackPosition() {
        int dx, dy;
        switch (this.direction) {
            case 1: dx = 24576; dy = moving ? -32768 : -16384; break;
            case 2: dx = moving ? 40960 : 20480; dy = -8192; break;
            case 4: dx = -24576; dy = moving ? 20480 : 8192; break;
            default: dx = moving ? -45056 : -24576; dy = -8192; break;
        }
        return Main.addPacked(this.position, Main.packLong(dx, dy));
    }

    public static final void handleLostTarget(Unit unit) {
        unit.target = null;
        if (!tryAssign(unit)) {
            unit.targetLost = true;
            searchAround(unit, (int) unit.savedDirection, true);
        }
    }

    /**
     * Tries a random direction and then two left rotations, three in all.
     */
    private static boolean tryAssign(Unit unit) {
        int checkDir = Main.randomDirection();
        for (int i = 2; i >= 0; i--) {
            if (isPathClear(unit, unit.tileX, unit.tileY, unit.level, checkDir)) {
                unit.targetLost = false;
                unit.setDirection(checkDir);
                unit.setCommand((byte) 49);
                return true;
            }
            checkDir = Main.rotateLeft(checkDir);
        }
        return false;
    }

    private static void searchAround(Unit unit, int startDir, boolean searchOnly) {
        int rotDir = (Main.randomMod(2) == 0) ? 1 : 0;
        int checkDir;
        // A non-zero startDir is never tried itself, because the first candidate is already
        // rotated away from it. If no neighbouring tile is free, the command stays unchanged.
        if (startDir != 0) {
            checkDir = rotDir != 0 ? Main.rotateLeft(startDir) : Main.rotateRight(startDir);
        } else {
            checkDir = Main.randomDirection();
        }
        for (int i = 2; i >= 0; i--) {
            int dx = Main.dirX(checkDir), dy = Main.dirY(checkDir);
            int dirX = unit.tileX + dx, dirY = unit.tileY + dy;
            long chkPos = Main.packPosition(dirX, dirY);
            if (!Main.isMoveBlocked(unit, dirX, dirY, Main.unpackHigh(chkPos), Main.unpackLow(chkPos), unit.level, true, false)) {
                unit.setDirection(checkDir);
                unit.setCommand(searchOnly ? (byte) 49 : (byte) 41);
                break;
            }
            checkDir = rotDir != 0 ? Main.rotateLeft(checkDir) : Main.rotateRight(checkDir);
        }
    }

    private static boolean isPathClear(Unit unit, int tx, int ty, int level, int dir) {
        int dx = Main.dirX(dir), dy = Main.dirY(dir);
        int cx = tx + dx, cy = ty;
        // cy is advanced in the loop condition, so the first cell checked is the diagonal
        // neighbour (tx + dx, ty + dy). The method is true only when a wall tile is reached before
        // any blocked cell.
        while (Main.isTileInsideMap(cx, cy += dy)) {
            byte ft = Main.getTileAt(cx, cy);
            // The tracked level rises by 4096 for direction 1 and falls by 4096 for direction 4 on
            // portal tiles, before that cell is tested.
            if (Main.isRampTile(ft)) {
                if (dir == 1) { level += 4096; }
                else if (dir == 4) { level -= 4096; }
            }
            int wx = Main.toFixedCoord(cx), wy = Main.toFixedCoord(cy);
            if (Main.isMoveBlocked(unit, cx, cy, wx, wy, level, true, false)) return false;
            byte tt = Main.getTileType(cx, cy);
            if (Main.isArrowTile(tt)) return true;
            cx += dx;
        }
        return false;
    }

    public static final void chaseTarget(Unit unit) {
        boolean stepped = unit.moveStep(unit.direction, true, true);
        if (unit.command == 41) {
            boolean found = engage(unit, false, false);
            if (found) return;
            // moved is cleared at the start of each onLoad and set by onTouch.
            if (unit.targetLost && unit.moved && tryAssign(unit)) return;
            // The fallback to command 40 needs more than 10 ticks and a failed step on this tick.
            if (!stepped && unit.ticks > 10) {
                unit.setCommand((byte) 40);
                unit.savedDirection = unit.direction;
            }
        }
    }

    public static final void patrol(Unit unit) {
        boolean found = engage(unit, false, false);
        if (found) return;
        if (unit.ticks > Main.randomMod(6)) {
            unit.targetLost = false;
            byte tt = Main.getTileType(unit.tileX, unit.tileY);
            if (tt == 17) {
                searchAround(unit, 0, true);
                return;
            }
            // Tiles 13 to 16 map to directions 1, 2, 4 and 8. For example, tile 15 gives 1 << 2 =
            // 4.
            unit.setDirection(1 << tt - 13);
            unit.setCommand((byte) 41);
        }
    }

    public static final void flee(Unit unit) {
        if (unit.ticks > 8) {
            boolean found = engage(unit, false, false);
            if (found) return;
            // setDirection ignores 0, so a cleared savedDirection keeps the current facing.
            unit.setDirection((byte) unit.savedDirection);
            unit.savedDirection = 0;
            unit.setCommand((byte) 41);
        }
    }

    public static final void attackNearest(Unit unit) {
        Unit target = findBestTarget(unit, false);
        if (target == null) { unit.setCommand((byte) 40); return; }
        unit.target = target;
        long targetPos = target.position;
        int targetX = Main.unpackHigh(targetPos);
        int targetY = Main.unpackLow(targetPos);
        // findPath results 1 and 2 count as success.
        int pathResult = Main.findPath(unit, (targetX < 0 ? targetX - 65536 : targetX) >> 16,
                (targetY < 0 ? targetY - 65536 : targetY) >> 16);
        if (pathResult != 1 && pathResult != 2) { giveUp(unit); return; }
        unit.setCommand((byte) 52);
    }

    /**
     * Checks the cooldown against lastFireTime, then range, then line of sight. It does not fire
     * itself: command 46 turns toward the target after one tick, and 47 fires and returns to 52.
     */
    private static final boolean tryCharge(Unit unit, Unit target) {
        boolean heavy = (unit.type == 3);
        int cd = heavy ? CHARGE_COOLDOWN_HEAVY : CHARGE_COOLDOWN_LIGHT;
        if (Main.frameTime - unit.lastFireTime < cd) return false;
        int range = heavy ? CHARGE_RANGE_HEAVY : CHARGE_RANGE_LIGHT;
        if (!Main.isWithinRange(target.position, unit.position, range)) return false;
        if (!isClearLine(unit, target.position, 245760)) return false;
        unit.setCommand((byte) 46);
        return true;
    }

    public static final void pursue(Unit unit) {
        Unit target = findBestTarget(unit, false);
        // A target in command 17 is handed to tryAttach instead of being chased.
        if (target != null && target.command == 17) { tryAttach(unit); return; }
        if (hasLostTarget(unit)) return;
        // A change in the best target sends the unit back to command 45 to re-plan.
        if (target != unit.target) { unit.setCommand((byte) 45); unit.waitStart = -1; return; }
        // pathIndex below zero means the path is used up. A target in line of sight resets the
        // wait. Without it, re-planning continues for 330 frames of frameTime (250 for type 3)
        // from waitStart, and then the unit gives up.
        if (unit.pathIndex < 0) {
            boolean needPath = false;
            if (isInRange(unit, unit.target.position, unit.level, true)) {
                unit.waitStart = -1;
                needPath = true;
            } else if (unit.waitStart == -1 || (Main.frameTime - unit.waitStart) < (unit.type == 3 ? STUCK_DELAY_HEAVY_MS : STUCK_DELAY_MS)) {
                needPath = true;
                if (unit.waitStart == -1) {
                    unit.waitStart = (int) Main.frameTime;
                }
            }
            if (needPath) {
                int pathResult = Main.findPath(unit, target.tileX, target.tileY);
                if (pathResult == 1 || pathResult == 2) return;
            }
            giveUp(unit);
            return;
        }
        // A false result means followPath has already called giveUp.
        if (!followPath(unit)) return;
        if (tryCharge(unit, unit.target)) unit.waitStart = -1;
        // Re-plans every 20 ticks while the target stays in line.
        if ((unit.ticks % 20) == 0) {
            if (isInRange(unit, target.position, unit.level, true)) {
                Main.findPath(unit, target.tileX, target.tileY);
            }
        }
    }

    // Path entries hold the tile x in the high byte and the tile y in the low byte.
    private static final boolean followPath(Unit unit) {
        // Entries are consumed from the highest index down, so path[0] is the final goal. Tile x
        // must stay below 128, because a set sign bit turns x negative after the shift. For
        // example, tile (5, 12) is stored as 0x050C.
        short waypoint = unit.path[unit.pathIndex];
        int wx = waypoint >> 8;
        int wy = waypoint & 0xff;
        if (unit.tileX == wx && unit.tileY == wy) {
            if (unit.pathIndex > 0) {
                int prev = unit.pathIndex - 1;
                int dir = Main.directionOf((unit.path[prev] >> 8) - wx, (unit.path[prev] & 0xff) - wy);
                // If the next waypoint lies straight ahead, the unit keeps moving without
                // re-centring on this tile.
                if (dir == unit.direction) {
                    unit.moveStep(unit.direction, false, true);
                    unit.pathIndex--;
                    return true;
                }
            }
            // Otherwise it centres with a 5 × 4096 x tolerance before taking the next waypoint.
            if (!unit.tryStep(-1, 0, 5)) {
                unit.pathIndex--;
            }
        } else {
            unit.moveStep(Main.directionOf(wx - unit.tileX, wy - unit.tileY), true, true);
            if (!unit.moving) {
                if (unit.stuckSince == -1) {
                    unit.stuckSince = (int) Main.frameTime;
                } else if (Main.frameTime - unit.stuckSince > 50L) {
                    // After more than 50 frames without movement, the path is rebuilt. Only a
                    // result of 1 counts as success here, while pursue and attackNearest also
                    // accept 2.
                    unit.stuckSince = -1;
                    int goalX, goalY;
                    if (unit.command == 52 && unit.target != null) {
                        goalX = unit.target.tileX;
                        goalY = unit.target.tileY;
                    } else {
                        short start = unit.path[0];
                        goalX = start >> 8;
                        goalY = start & 0xff;
                    }
                    if (Main.findPath(unit, goalX, goalY) != 1) {
                        giveUp(unit);
                        return false;
                    }
                }
                unit.moving = false;
            } else {
                // Moving again ends the stall, so the next one is timed from its own start.
                unit.stuckSince = -1;
            }
        }
        return true;
    }

    public static final void gather(Unit unit) {
        if (unit.ticks > 1) { unit.setDirection(unit.directionTo(unit.target)); unit.setCommand((byte) 47); }
    }

    public static final void attackTarget(Unit unit) {
        unit.setDirection(unit.directionTo(unit.target));
        boolean heavy = (unit.type == 3);
        fireProjectile(unit, unit.target, heavy ? 10 : 5, heavy ? 30 : 15, true);
        Main.findPath(unit, unit.target.tileX, unit.target.tileY);
        unit.setCommand((byte) 52);
    }

    public final void idle() {
        this.moving = false;
        setCommand((byte) 1);
        if (Main.currentLevel == 0) Main.pendingMessage = 62;
    }

    public final void advance() {
        if (Main.currentLevel == Main.levelCount - 1) { Main.pendingMessage = 63; return; }
        setCommand((byte) 0);
        Main.levelWon = true;
    }

    public final boolean isHeavy() {
        return this.type == 3;
    }

    public final boolean isLight() {
        return this.type == 1 || this.type == 0 || this.type == 2;
    }

    public final int scaledRandom(int divisor, int multiplier, int total) {
        // In mode 29, during commands 16 and 17, it cycles the counter modulo divisor.
        if ((this.command == 17 || this.command == 16) && Main.mode == 29) {
            this.counter++;
            return this.counter % divisor;
        }
        // divisor / multiplier must be at least 1 while moving, or the modulo divides by zero. For
        // example, 12, 4 and 2 give 6 + randomRange() % 3.
        int base = divisor / multiplier;
        int result = total * base;
        if (this.moving) result += randomRange() % base; else this.counter = 0;
        return result;
    }

    public final int randomRange() {
        return tickCounter(Main.tableValue(kind, this.type, 4));
    }

    /**
     * 0 never overwrites the facing.
     */
    public final void setDirection(int direction) {
        if (direction != 0) {
            this.direction = (byte) direction;
        }
    }

    /**
     * Walks every placed object. Only heavy, movable units react, and only once frameTime is more
     * than 67 past nextScanTime. When hid is set, a clear line is also required.
     */
    public static void notifyNearby(long pos, int maxTiles, boolean hid) {
        MapObject node = Main.entityHead;
        while (node != null) {
            if (node instanceof Unit) {
                Unit unit = (Unit) node;
                if (unit.isHeavy() && Main.isPatrolling(unit) && (Main.frameTime - unit.nextScanTime) > 67 && Main.isWithinRange(pos, unit.position, maxTiles) && (!hid || isClearLine(unit, pos, 245760))) {
                    // flee later restores this direction.
                    unit.savedDirection = unit.direction;
                    unit.direction = (byte) Main.directionOf(Main.unpackHigh(pos) - Main.unpackHigh(unit.position), Main.unpackLow(pos) - Main.unpackLow(unit.position));
                    boolean engaged;
                    // If engage finds a target, the unit goes to command 50, and the scan cooldown
                    // is not restarted.
                    if (!(engaged = engage(unit, false, true))) {
                        unit.setCommand((byte) 44);
                        unit.scheduleScan((int) Main.frameTime);
                    }
                }
            }
            node = node.findNextPlaced();
        }
    }

    /**
     * Keeps the current target unless the active entity is moving. Otherwise it picks the visible
     * slot with the highest score: type, +10 in command 16, −10 in 17, −30 when not inRange. On
     * ties the higher slot index wins. It falls back to the current target, which may be null.
     */
    private static Unit findBestTarget(Unit unit, boolean ignoreVisibility) {
        Unit current = unit.target;
        if (current != null && !Main.activeEntity.moving) return current;
        int bestScore = Integer.MIN_VALUE;
        Unit best = null;
        for (int i = 2; i >= 0; i--) {
            Unit e = Main.entities[i];
            if (e != null) {
                int score = e.type;
                if (e.command == 16) score += 10; else if (e.command == 17) score -= 10;
                if (!e.isClose) score -= 30;
                if (score > bestScore && isInRange(unit, e.position, e.level, ignoreVisibility)) {
                    best = e; bestScore = score;
                }
            }
        }
        return (best != null) ? best : current;
    }

    private static boolean isInRange(Unit unit, long pos, int level, boolean alwaysVisible) {
        if (!isClearLine(unit, pos, 245760)) return false;
        if (alwaysVisible) return true;
        long diff = Main.subtractPacked(pos, unit.position);
        int angle = Main.angleOf(diff);
        int base = Main.bitToAngle((int) unit.direction);
        int diff2 = Main.abs(angle - base);
        // The bearing difference is folded into 0..180 and must be under 70. For example, 350
        // against 10 gives 340, then 20, which is inside.
        return (diff2 > 180 ? 360 - diff2 : diff2) < 70;
    }

    private static boolean isClearLine(Unit unit, long pos, int maxTiles) {
        long myPos = unit.position;
        int tx = Main.unpackHigh(pos), ty = Main.unpackLow(pos);
        int cx = Main.unpackHigh(myPos), cy = Main.unpackLow(myPos);
        if (!Main.isWithinRadius(cx, cy, tx, ty, maxTiles)) return false;
        int level = unit.level;
        if (isLineBlocked(level, cx, cy, tx, ty)) return false;
        return true;
    }

    private static final boolean isLineBlocked(int level, int x1, int y1, int x2, int y2) {
        // Takes one sample per 12288 of the longer axis, and the loop runs steps + 1 times. A
        // delta of 131072 gives 10 steps and 11 samples.
        int steps = Main.max(1, (Main.max(Main.abs(x1 - x2), Main.abs(y1 - y2)) << 2) / 49152);
        int dx = (x2 - x1) / steps, dy = (y2 - y1) / steps, x = x1, y = y1;
        for (int i = steps; i >= 0; i -= 1) {
            int cx = (x < 0 ? x - 65536 : x) >> 16;
            int cy = (y < 0 ? y - 65536 : y) >> 16;
            byte tt = Main.getTileAt(cx, cy);
            // Portal tiles reset the reference height. Elsewhere, a height more than 2048 away
            // from it blocks the line.
            if (Main.isRampTile(tt)) {
                level = Main.getTileHeight(cx, cy, tt, y & 65535);
            } else {
                if (Main.isPitTile(tt) || tt == 2) return true;
                int h = Main.getTileHeight(cx, cy, tt, y & 65535);
                if (h > level + 2048 || h < level - 2048) return true;
                Unit wall = (Unit) Main.findActorAt(cx, cy, 9, 6, -1, null, -1);
                if (wall != null) return true;
            }
            x = x + dx; y += dy;
        }
        return false;
    }

    /**
     * A cd of -1 skips the cooldown. The extra 50-frame lockout starts at lastSpecialTime, which
     * tryAttach sets. lastFireTime and waitStart change only when launch returns a missile.
     */
    private static Missile fireProjectile(Unit unit, Unit target, int spread, int cd, boolean slow) {
        int now = (int) Main.frameTime;
        if (cd != -1 && (now - unit.lastFireTime) < cd) return null;
        if (unit.lastSpecialTime != -1 && (now - unit.lastSpecialTime) < CHARGE_RELOAD_MS) return null;
        if (Main.isWithinRange(target.position, unit.position, 98304)) spread = 1;
        long src = unit.getAttackPosition();
        long dst = target.position;
        // Centres the random spread. A spread of 10 gives an offset of randomMod(10) - 5, and a
        // spread of 1 gives none.
        Missile m = Missile.launch(unit, src, 360 + Main.angleOf(Main.subtractPacked(dst, src)) + Main.randomMod(spread) - (spread >> 1), 28672, slow, false);
        if (m == null) return null;
        unit.lastFireTime = now; unit.waitStart = -1; return m;
    }

    public static boolean engage(Unit unit, boolean ignoreVisibility, boolean forceCount) {
        Unit target = findBestTarget(unit, ignoreVisibility);
        if (target != null) {
            unit.setTarget(target);
            unit.setDirection(unit.directionTo(unit.target));
            unit.setCommand(forceCount ? (byte) 50 : (byte) 45);
            return true;
        }
        return false;
    }

    private static void giveUp(Unit unit) {
        unit.waitStart = -1; unit.targetLost = true; unit.target = null; unit.setCommand((byte) 48);
    }

    /**
     * Returns true only when the unit shares the target's tile and the step toward its exact
     * position has ended or was blocked.
     */
    private static boolean hasLostTarget(Unit unit) {
        Unit target = unit.target;
        if (target == null || target.tileX != unit.tileX || target.tileY != unit.tileY) return false;
        boolean stepped = unit.tryStepTo(unit.direction, 0, 1, target.position);
        return !stepped;
    }

    private static void tryAttach(Unit unit) {
        Unit player = Main.activeEntity;
        // Attaches only to a moving player in range and in line, and starts the fire lockout.
        if (!player.moving || !Main.isWithinRange(player.position, unit.position, 245760) || !isClearLine(unit, player.position, 245760)) return;
        unit.setTarget(player);
        unit.lastSpecialTime = (int) Main.frameTime;
        unit.setCommand((byte) 52);
        Main.findPath(unit, player.tileX, player.tileY);
    }

    public static final boolean tryShootAt(Unit unit, long origin, Unit target) {
        if (Main.isWithinRange(origin, target.position, 688128) && isClearLine(unit, target.position, 589824)) {
            int dir = unit.directionTo(target);
            // Fires only when already facing the target; otherwise it turns this call. It returns
            // true whenever the target qualified.
            if (unit.direction == dir) {
                fireProjectile(unit, target, 1, 6, false);
            } else {
                unit.setDirection(dir);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false if the light unit is already rallying or the levels differ by 2457 or more. If
     * its entity slot is empty, it returns true without rallying.
     */
    private static boolean tryRallyTo(Unit heavy, Unit light) {
        if (light.command == 17) return false;
        if (Main.abs(heavy.level - light.level) >= 2457) return false;
        if (Main.entities[light.type] == null) return true;
        heavy.setDirection(heavy.directionTo(light));
        int cx = heavy.tileX, cy = heavy.tileY;
        // Clears command 17 from everything in the 3×3 around the heavy unit before setting it on
        // the light unit, so only one unit nearby is rallying.
        for (int x = cx - 1; x <= cx + 1; x += 1) {
            for (int y = cy - 1; y <= cy + 1; y += 1) {
                MapObject node = Main.getNodeAt(x, y);
                while (node != null) {
                    if (node instanceof Unit) {
                        Unit u = (Unit) node;
                        if (u.command == 17) u.setCommand((byte) 1);
                    }
                    node = node.getOccupant();
                }
            }
        }
        light.setCommand((byte) 17);
        heavy.setTarget(light);
        return true;
    }

    /**
     * The slot index is the light unit's type, and pendingMessage becomes 49 + type. The slot is
     * filled only when empty.
     */
    private static boolean registerSlot(Unit light) {
        byte type = light.type;
        if (Main.entities[type] == null) {
            int lastCmd = 49 + type;
            Main.pendingMessage = lastCmd;
            Main.entities[type] = light;
            return true;
        }
        return false;
    }

    public static final Unit findNearestFriend(Unit unit) {
        int dir = unit.direction, dx = Main.dirX(dir), dy = Main.dirY(dir);
        int cx = unit.tileX, cy = unit.tileY;
        // Checks four tiles along the facing, starting with the unit's own tile.
        for (int i = 3; i >= 0; i -= 1) {
            Unit u = (Unit) Main.findActorAt(cx, cy, 9, -1, -1, unit, -1);
            if (u != null && (u.type == 3 || u.type == 4)) return u;
            cx += dx; cy += dy;
        }
        return null;
    }

    /**
     * Requires builder.partner, which tryBuildAt sets.
     */
    public static void returnToPartner(Unit builder) {
        Unit blocker = builder.partner;
        byte tt = Main.getTileAt(blocker.tileX, blocker.tileY);
        Main.moveLift(Main.isLiftHomeDownTile(tt), blocker, tt);
        builder.setCommand(builder == Main.activeEntity ? (byte) 15 : (byte) 0);
        blocker.setCommand((byte) 10);
    }

    /**
     * progress moves 1 toward progressGoal per tick, and the partner follows the blocker's level.
     */
    public static void updateProgress(Unit blocker) {
        if (blocker.progressGoal == blocker.progress) {
            Unit builder = blocker.partner;
            if (builder != null) {
                // Restores the builder's default command from the table and unlinks both objects.
                builder.setCommand((byte) Main.tableValue(9, builder.type, 3));
                builder.partner = null;
                blocker.setCommand((byte) 12);
            } else if (blocker.placed) blocker.remove();
            blocker.progress = 0;
            blocker.progressGoal = 0;
            // queuedOrder -1 means nothing is queued.
            if (blocker.queuedOrder != -1) {
                Main.placeTile(blocker.tileX, blocker.tileY, blocker.queuedOrder, true);
                blocker.queuedOrder = -1;
            }
            blocker.partner = null;
            if (blocker.restoring) {
                finishRestore(blocker);
                if (blocker.placed) blocker.remove();
            }
        } else {
            blocker.progress = blocker.progressGoal > blocker.progress ? blocker.progress + 1 : blocker.progress - 1;
            blocker.updateLevel();
            if (blocker.partner != null) {
                blocker.partner.level = blocker.level;
                blocker.partner.updateScreenPos();
            }
        }
    }

    private static void finishRestore(Unit blocker) {
        byte currentTile = Main.getTileAt(blocker.tileX, blocker.tileY);
        // Shifts the tile code by −2 or +2, then re-snapshots the position.
        int snapDelta = Main.isLiftHomeDownTile(currentTile) ? -2 : 2;
        Main.placeTile(blocker.tileX, blocker.tileY, (byte)(currentTile + snapDelta), true);
        blocker.updateLevel();
        blocker.savedPosition = blocker.position;
        blocker.savedHeading = blocker.level;
        blocker.restoring = false;
    }

    /**
     * Same as returnToPartner's claim, with the isLiftHomeDownTile flag inverted.
     */
    public static void toggleMode(Unit blocker) {
        byte tt = Main.getTileAt(blocker.tileX, blocker.tileY);
        Main.moveLift(!Main.isLiftHomeDownTile(tt), blocker, tt);
    }

    /**
     * The slot's own object is excluded.
     */
    public static boolean isTileFree(Unit slot) {
        MapObject obstruction = Main.findActorAt(slot.tileX, slot.tileY, 9, -1, -1, slot, -1);
        return obstruction == null;
    }
}
