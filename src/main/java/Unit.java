/**
 * Models the kind-9 map objects (team members of types 0–2, guards of type 3, type-6 objects moved
 * by commands 4–7, and type-7 lifts) as a per-frame state machine keyed on the command byte. Each
 * frame act dispatches the current command, and setCommand changes it and resets ticks so each
 * state can time itself from zero. Guards cycle through walking (41), patrolling arrows (43),
 * reacting to noise (44), choosing a target (45), pursuing along a path from Main.findPath (52),
 * aiming (46), firing (47) and giving up or searching (48, 40, 49). Movement goes through moveStep
 * and trySlide for free steps and through tryStep for centring on a tile, all in fixed point where
 * one tile spans 65536. A rider and its lift are linked through partner: boarding puts the rider
 * in command 9, startLiftRide puts the lift in 10, updateProgress ends the ride in 12, and the
 * lift sends itself back in 11 once its tile is free.
 */
public final class Unit extends MapObject {
    /**
     * Frames that pursue keeps re-pathing toward a target it cannot see, counted from waitStart,
     * before giving up. Type-3 units use the shorter guard value.
     */
    private static final int STUCK_DELAY_FRAMES = 330;
    private static final int STUCK_DELAY_GUARD_FRAMES = 250;
    /**
     * Distances used by tryCharge, in fixed point where a tile spans 65536. 147456 is 2.25 tiles
     * for type 3, and 196608 is 3 tiles for the others.
     */
    private static final int CHARGE_RANGE_GUARD = 147456;
    private static final int CHARGE_RANGE_OTHER = 196608;
    /**
     * Minimum frames between shots. tryCharge checks it against lastFireTime, and attackTarget
     * passes it to fireProjectile as the cooldown.
     */
    private static final int CHARGE_COOLDOWN_GUARD = 30;
    private static final int CHARGE_COOLDOWN_OTHER = 15;
    /**
     * Frames after chaseStartTime during which fireProjectile refuses to fire.
     */
    private static final int CHARGE_RELOAD_FRAMES = 50;
    /**
     * Handed to Main.regrowNest when a guard is killed with effect. Lifts carry Integer.MIN_VALUE
     * here.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Frames spent in the current command. setCommand zeroes it, and act adds one only when the
     * command did not change during that frame.
     */
    public int ticks;
    public boolean enteredTile;
    /**
     * Frame of the last noise reaction, with random jitter added by markHeard.
     */
    public int lastHeardTime;
    /**
     * State dispatched by act. Command 1 returns at once and 0 is never dispatched, so both leave
     * the unit inert.
     */
    public byte command;
    /**
     * The directions used here are 1, 2, 4 and 8. trySlide treats 1 and 4 as movement along y
     * because it tests direction & 5.
     */
    public byte direction = 4;
    public boolean moving;
    /**
     * Current step length in fixed point. moveStep grows it by 4096 per accelerated successful
     * step up to computeStep, and shrinks it by 4096 on failure, never below 4096.
     */
    public int stepSize = 4096;
    /**
     * Position and level recorded by create and refreshed by finishRestore.
     */
    public long savedPosition;
    public int savedLevel;
    /**
     * Tile that updateProgress places on the lift's tile when the travel ends. -1 means none is
     * queued.
     */
    public byte pendingTile;
    /**
     * Lift travel counter. updateProgress moves progress one unit per frame toward progressGoal
     * and ends the ride when the two are equal.
     */
    public int progress;
    public int progressGoal;
    public int lastHitTime;
    /**
     * Waypoints packed as x << 8 | y, allocated only for guards. followPath consumes them from
     * pathIndex down to 0, and pursue treats a negative pathIndex as no path left.
     */
    public short[] path;
    public int pathIndex;
    /**
     * Frame at which pursue started waiting on a target it cannot see. -1 when it is not waiting.
     */
    public int waitStart;
    /**
     * When set, the end of the lift's travel calls finishRestore and then removes the lift.
     */
    public boolean restoring;
    /**
     * Frame at which followPath first found the unit unable to move. -1 when it is not stalled.
     */
    public int stuckSince;
    /**
     * Two-way link between a rider and its lift, set by tryBoardLift and cleared by
     * updateProgress.
     */
    public Unit partner;
    /**
     * Set by engage, attackNearest, tryGrab and tryChasePlayer, and read directly by aim and
     * attackTarget.
     */
    public Unit target;

    /**
     * Frame of the last missile that fireProjectile launched.
     */
    public int lastFireTime;
    /**
     * Frame at which tryChasePlayer started a chase. It opens the CHARGE_RELOAD_FRAMES lockout in
     * fireProjectile.
     */
    public int chaseStartTime;

    /**
     * Set when a guard loses or gives up its target. While it is set, walkAhead tries to turn
     * toward a reachable arrow tile each time a new tile is entered.
     */
    public boolean targetLost;
    /**
     * Facing kept for later. walkAhead stores it before command 40 so handleLostTarget can search
     * from it, and notifyNearby stores it so watchNoise can turn back.
     */
    public long savedDirection;

    /**
     * Shared by all units. While it is true, act skips command dispatch for guards, but their
     * ticks still count.
     */
    public static boolean frozen;

    /**
     * Starts the unit in the command from table column 3 for its kind and type, facing 4, with
     * pendingTile, lastHitTime, waitStart, stuckSince and chaseStartTime at -1.
     */
    public Unit(byte type, int spawnX, int spawnY) {
        super((byte) 9, type);
        // setCommand does nothing when the table gives 0, so acting is left as set by the
        // superclass.
        setCommand((byte) Main.tableValue(kind, type, 3));
        if (this.command != 0) {
            this.acting = true;
        }
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        setDirection(4);
        this.pendingTile = -1;
        this.lastHitTime = -1;
        this.waitStart = -1;
        // Jitters lastHeardTime around frame 0, so guards do not all pass the 67-frame hearing
        // gate on the same frame.
        markHeard(0);
        // Only guards have a path array. followPath reads it unchecked.
        if (isGuard()) {
            this.pathIndex = 0;
            this.path = new short[25];
        }
        this.stuckSince = -1;
        this.chaseStartTime = -1;
    }

    /**
     * Converts the tile coordinates to fixed point and places the unit. Only after that are
     * position and level copied into the saved fields, so they hold the placed values.
     */
    public static Unit create(byte type, int tileX, int tileY, int spawnX, int spawnY) {
        Unit unit = new Unit(type, spawnX, spawnY);
        unit.place(Main.packLong(Main.toFixedCoord(tileX), Main.toFixedCoord(tileY)));
        unit.savedPosition = unit.position;
        unit.savedLevel = unit.level;
        return unit;
    }

    /**
     * Length of command 16 in ticks: 10 for a type-2 unit that is not the active entity, 20
     * otherwise.
     */
    public final int getStunTicks() {
        if (this.type == 2 && Main.activeEntity != this) {
            return 10;
        }
        return 20;
    }

    /**
     * With randomMod(10) in 0..9, the heard time lands within now − 5 to now + 4, so the 67-frame
     * gate in notifyNearby varies per unit.
     */
    private void markHeard(int now) {
        this.lastHeardTime = now + Main.randomMod(10) - 5;
    }

    public final void setTarget(Unit target) {
        if (target == this.target) {
            return;
        }
        this.target = target;
    }

    /**
     * Called when the unit arrives on tile (x, y). Among team members only the active entity
     * triggers tile effects, but any of them can board a lift. Other kinds only get enteredTile
     * set.
     */
    public final void onEnterTile(int x, int y) {
        byte floor = Main.getTileAt(x, y);
        byte tileType = Main.getTileType(x, y);
        if (isTeamMember()) {
            if (this == Main.activeEntity) {
                handleTile(tileType, x, y);
            }
            tryBoardLift(x, y, floor);
        } else if (isGuard()) {
            // A guard walking onto an arrow tile backs to the tile centre (command 42) instead
            // of boarding a lift.
            if (Main.isAttacking(this) || this.command != 41 || !Main.isArrowTile(tileType)) {
                tryBoardLift(x, y, floor);
            } else {
                setCommand((byte) 42);
            }
        }
        // act clears this and walkAhead reads it.
        this.enteredTile = true;
    }

    /**
     * Only departures of the active entity matter. Leaving tile 60 with no kind-9 object found
     * there restores tile 33, redraws the column and lowers the bridges. A type-0 unit leaving
     * tile 34 or 35 resets onSwitchTime to -1.
     */
    public final void onLeaveTile(int x, int y) {
        if (this == Main.activeEntity) {
            byte tile;
            if ((tile = Main.getTileType(x, y)) == 60
                    && Main.findActorAt(x, y, 9, -1, -1, null, this.level) == null) {
                Main.setTileType(x, y, (byte) 33);
                Main.refreshColumn(x, y);
                Main.lowerBridges();
            } else if (this.type == 0) {
                if (tile == 34 || tile == 35) {
                    Main.onSwitchTime = -1;
                }
            }
        }
    }

    /**
     * Boards only lift tiles at home with no type-7 object present. Rider and lift point at
     * each other until updateProgress unlinks them.
     */
    private void tryBoardLift(int x, int y, byte floor) {
        if (Main.isLiftAtHomeTile(floor)) {
            if (Main.findActorAt(x, y, 9, 7, 0, null, -1) == null) {
                // The new type-7 object sits on the rider's tile with Integer.MIN_VALUE as its
                // spawn.
                Unit lift;
                (lift = Unit.create((byte) 7, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE)).partner = this;
                // Command 9 centres the rider on the tile and then calls startLiftRide, which
                // reads the partner set here.
                this.partner = lift;
                setCommand((byte) 9);
            }
        }
    }

    /**
     * Checked in order: exit tiles end the level through command 13, switch tiles 34 and 35 start
     * command 8 only for a type-0 active entity, tiles 33 and 60 start command 19, and item tiles
     * are picked up.
     */
    private void handleTile(byte tileType, int x, int y) {
        if (Main.isExitTile(tileType)) {
            setCommand((byte) 13);
            return;
        }
        if (tileType == 34 || tileType == 35) {
            // Any other type on a switch tile leaves the chain with no effect.
            if (Main.activeEntity.type == 0) {
                setCommand((byte) 8);
                Main.refreshColumn(x, y);
                return;
            }
        } else if (tileType == 33) {
            // Tile 33 becomes 60 here, and onLeaveTile turns it back once no kind-9 object remains.
            Main.setTileType(x, y, (byte) 60);
            Main.refreshColumn(x, y);
            setCommand((byte) 19);
            boolean started = Main.tryRaiseBridges();
            // The marker's type records whether tryRaiseBridges reported a start: 9 if so, 10 if
            // not.
            byte markerType = started ? (byte) 9 : (byte) 10;
            MapObject marker = MapObject.create(markerType, Main.packPosition(x, y), Main.activeEntity.level);
            marker.facing = 0xCC9966;
        } else if (tileType == 60) {
            setCommand((byte) 19);
        } else if (Main.isItemTile(tileType)) {
            MapObject.pickUpItem(x, y);
        }
    }

    public final boolean canMove() {
        return isGuard() || isTeamMember();
    }

    public final boolean isCrushable() {
        return !isGuard() && !isTeamMember();
    }

    /**
     * With withEffect false this only removes a placed unit. With it set, a team member also calls
     * selectCharacter for its type and leaves a type-1 object. A guard leaves type-0 and type-15
     * objects and calls regrowNest.
     */
    public final void kill(boolean withEffect) {
        if (withEffect) {
            if (isTeamMember()) {
                Main.selectCharacter(this.type);
                long pos = this.position;
                int speed = 24576;
                int angle = 270;
                int x = Main.unpackHigh(pos) + Main.sineScale(angle + 90, speed);
                int y = Main.unpackLow(pos) + Main.sineScale(angle, speed);
                MapObject.create((byte) 1, Main.packLong(x, y), this.level);
            } else if (isGuard()) {
                MapObject.create((byte) 0, this.position, this.level);
                MapObject effect = MapObject.create((byte) 15, this.position, this.level);
                // The type-15 object's facing carries the killed unit's type.
                effect.facing = this.type;
                // Lifts carry spawn Integer.MIN_VALUE but have type 7, so they never reach this call.
                Main.regrowNest(this.spawnX, this.spawnY);
            }
        }
        // Removal is guarded by placed, so killing a unit that was already removed only plays the
        // effects.
        if (this.placed) {
            remove();
        }
    }

    /**
     * Resets speed, movement and animation each time the unit is placed, then recomputes its
     * level. The command 14 set below is turned into command 1 by idle on the next act.
     */
    public final void onPlace() {
        this.stepSize = 4096;
        this.moving = false;
        this.animFrame = 0;
        this.lastAnimTime = 0;
        if (isTeamMember()) {
            boolean isHuman = false;
            // A team member held in entities[0..2] starts in command 14.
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

    /**
     * Types 1, 2 and 3 get 13. All other types, type 0 included, get 12.
     */
    public final int getSpriteSize() {
        if (this.type == 1 || isGuard()) {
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

    /**
     * Types 0 to 3 give 1, and every other type gives 0.
     */
    public final int getRange() {
        if (this.type == 1 || isGuard()) {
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
     * Runs one frame of the current command. Command 1 returns before anything is touched, so a
     * unit in command 1 keeps its moving flag and ticks from the previous frame.
     */
    public final void act() {
        if (this.command == 1) {
            return;
        }
        // Cleared each frame, so only a step taken during this dispatch marks the unit as moving.
        this.moving = false;
        // Compared after dispatch. A handler that switches command leaves ticks at the 0 that
        // setCommand gave it, so the new command first runs with ticks 0.
        byte prevCommand = this.command;
        this.enteredTile = false;

        // frozen halts guards only. Command 0 is never dispatched but still counts ticks.
        if ((!frozen || !isGuard()) && this.command != 0) {
            if (this.command == 40) {
                handleLostTarget(this);
            } else if (this.command == 41) {
                walkAhead(this);
            } else if (this.command == 42) {
                this.stepSize = 4096;
                if (!tryStep(-1, 0, 1) || this.ticks > 20) {
                    setCommand((byte) 43);
                }
            } else if (this.command == 43) {
                patrol(this);
            } else if (this.command == 44) {
                watchNoise(this);
            } else if (this.command == 45) {
                attackNearest(this);
            } else if (this.command == 52) {
                pursue(this);
            } else if (this.command == 46) {
                aim(this);
            } else if (this.command == 47) {
                attackTarget(this);
            } else if (this.command == 48) {
                if (this.ticks > 10) {
                    this.target = null;
                    this.targetLost = true;
                    Unit player = Main.activeEntity;
                    long pPos = player.position;
                    int dx = 0, dy = 0;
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
                if (this.ticks > getStunTicks()) {
                    setCommand((byte) 1);
                }
            } else if (this.command == 17) {
                // No guard in the 3x3 around ends the hold. Otherwise the level is lost once no
                // entity slot is outside command 17, and damage is scheduled every 40 frames.
                Unit guard = Main.findUnitNear(this.tileX, this.tileY, 3, -1, null);
                boolean noGuardNear = (guard == null);
                if (!noGuardNear) {
                    boolean anyFree = false;
                    for (int i = 2; i >= 0; i--) {
                        Unit member = Main.entities[i];
                        if (member != null && member.command != 17) {
                            anyFree = true; break;
                        }
                    }
                    if (!anyFree) {
                        Main.levelLost = true;
                    } else if (Main.frameTime % 40 == 0) {
                        Main.scheduleDamage();
                    }
                } else {
                    setCommand((byte) 1);
                }
            } else if (this.command == 15) {
                handleActionKey();
            } else if (this.command == 10) {
                updateProgress(this);
            } else if (this.command == 12) {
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
                    startLiftRide(this);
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
                slideDoor(2, true);
            } else if (this.command == 5) {
                slideDoor(8, true);
            } else if (this.command == 6) {
                slideDoor(2, false);
            } else if (this.command == 7) {
                slideDoor(8, false);
            } else if (this.command == 19) {
                boolean stepped = tryStep(-1, 0, 1);
                if (!stepped || this.ticks > 20) {
                    setCommand((byte) 1);
                }
            }
        }

        if (this.command == prevCommand) {
            this.ticks++;
        }
    }

    /**
     * Moves the object by toFixed(dirX(direction)) along x on each tick until ticks reaches 12.
     * Ticks 0 to 11 give 12 moving frames before the final step.
     */
    public final void slideDoor(int direction, boolean opening) {
        if (this.ticks == 12) {
            if (opening) remove(); else { setPosition(Main.packPosition(this.tileX, this.tileY)); setCommand((byte) 0); }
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
     * Decides contact by type pair. A missile gives true unless this unit fired it. When the
     * obstacle is a team member, the active entity tries to recruit it, another team member gives
     * false, a guard tries to grab it, and a type-6 object may crush it. A guard meets a guard
     * with true, and a team member meeting a guard is grabbed by it. Unmatched pairs and every
     * crush case fall through to true.
     */
    public boolean collidesWith(MapObject obstacle) {
        if (obstacle instanceof Missile) {
            Missile missile = (Missile) obstacle;
            return missile.owner != this;
        }
        if (obstacle instanceof Unit) {
            Unit other = (Unit) obstacle;
            if (other.isTeamMember()) {
                if (this == Main.activeEntity) {
                    return tryJoinTeam(other);
                }
                if (isTeamMember()) {
                    return false;
                }
                if (isGuard()) {
                    return tryGrab(this, other);
                }
                if (this.type == 6) {
                    crushUnderDoor(other, this);
                }
            } else if (other.isGuard()) {
                if (isGuard()) {
                    return true;
                }
                if (isTeamMember()) {
                    return tryGrab(other, this);
                }
                if (this.type == 6) {
                    crushUnderDoor(other, this);
                }
            } else if (other.type == 7) {
                // A lift in command 11 lets everything through except a rider in command 9.
                // In command 10 it lets a unit through only when that unit faces it.
                if (other.command == 11) {
                    return this.command != 9;
                }
                if (other.command == 10) {
                    // Example: a lift one tile east of the unit gives directionOf(1, 0), so only a
                    // unit with that facing gets true.
                    int toLift = Main.directionOf(other.tileX - this.tileX, other.tileY - this.tileY);
                    return this.direction == toLift;
                }
                return false;
            } else if (other.type == 6) {
                if (isTeamMember() || isGuard()) {
                    crushUnderDoor(this, other);
                }
            }
        }
        return true;
    }

    /**
     * Kills the victim with effects only when both are on the same level and the type-6 object is
     * in command 6 or 7.
     */
    private static void crushUnderDoor(Unit victim, Unit door) {
        if (victim.level != door.level) {
            return;
        }
        byte cmd = door.command;
        if (cmd == 6 || cmd == 7) {
            victim.kill(true);
        }
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * A command equal to the current one keeps ticks. Any change restarts the tick count, and
     * acting holds exactly when the command is non-zero.
     */
    public final void setCommand(byte command) {
        if (this.command == command) {
            return;
        }
        this.command = command;
        this.ticks = 0;
        this.acting = (command != 0);
    }

    /**
     * Sets the maximum step per tick, never below 4096. For a table value of 150, a guard
     * gets 150·4096/100 = 6144 and a team member gets 150·4096·80/6000 = 8192.
     */
    private int computeStep() {
        int base, div;
        boolean guard = isGuard();
        if (guard) {
            base = Main.tableValue(kind, this.type, 2) << 12;
            div = 100;
        } else {
            base = (Main.tableValue(kind, this.type, 2) << 12) * 80;
            div = 6000;
        }
        int result = base / div;
        byte tileType = getGroundTile();
        // On ramp tiles, directions 1 and 4 move at one third of the speed before the 4096 floor
        // is applied.
        if (Main.isRampTile(tileType)) {
            // Example: a team member's limit of 8192 on a ramp facing 1 becomes 2730, and the
            // floor then lifts it to 4096.
            if (this.direction == 1 || this.direction == 4) {
                result /= 3;
            }
        }
        if (guard) {
            result = 100 * result / 100;
        }
        return (result > 4096) ? result : 4096;
    }

    public static void handleActionKey() {
        Main.handleActionKey();
    }

    /**
     * Direction from this unit's fixed-point position to the target's, computed by
     * Main.directionOf.
     */
    private int directionTo(Unit target) {
        long tPos = target.position;
        int x = Main.unpackHigh(tPos) - Main.unpackHigh(this.position);
        int y = Main.unpackLow(tPos) - Main.unpackLow(this.position);
        return Main.directionOf(x, y);
    }

    /**
     * Steps toward the packed position of the current tile, with offset tiles added to y. See
     * tryStepTo for the result.
     */
    public boolean tryStep(int direction, int offset, int maxSteps) {
        return tryStepTo(direction, offset, maxSteps, Main.packPosition(this.tileX, this.tileY));
    }

    /**
     * Returns true only when a halfway step was taken. False means arrived or blocked, which is
     * why callers end on !tryStep. Once x is within maxSteps·4096 and y within 4096, the unit
     * jumps straight to the target; with maxSteps 5, an x gap of 20480 still snaps.
     */
    private boolean tryStepTo(int direction, int offset, int maxSteps, long targetPos) {
        int targetX = Main.unpackHigh(targetPos);
        int targetY = Main.unpackLow(targetPos) + (offset << 12);
        int currentX = Main.unpackHigh(this.position);
        int currentY = Main.unpackLow(this.position);
        int xDiff = targetX - currentX;
        int yDiff = targetY - currentY;
        int absXDiff = Main.abs(xDiff);
        int absYDiff = Main.abs(yDiff);
        if (absXDiff <= (maxSteps << 12) && absYDiff <= 4096) {
            this.moving = false;
            tryMoveTo(targetX, targetY);
            return false;
        }
        if (absXDiff > 4096) {
            // Halving: an x gap of 32768 becomes 16384, then 8192, then 4096, and the next call
            // snaps. y is only halved once x is within 4096.
            int midX = (currentX + targetX) >> 1;
            if (tryMoveTo(midX, currentY)) { this.moving = false; return false; }
        } else {
            int midY = (currentY + targetY) >> 1;
            if (tryMoveTo(currentX, midY)) { this.moving = false; return false; }
        }
        // A direction of -1 makes the facing follow the movement.
        setDirection((direction != -1) ? direction : Main.directionOf(xDiff, yDiff));
        this.moving = true;
        return true;
    }

    /**
     * Returns whether the spot is blocked. The move happens only when it is not.
     */
    private final boolean tryMoveTo(int x, int y) {
        boolean blocked = hasBlockingNeighbor(Main.packLong(x, y));
        if (!blocked) {
            Main.moveActor(this, x, y, false);
        }
        return blocked;
    }

    /**
     * The step uses the current stepSize before it is adjusted. With a limit of 6144, starting
     * from 4096, successive steps use 4096, 8192, then 6144 from the third step on, because the
     * clamp runs before the increase. The facing is set to the requested direction afterwards,
     * even when no step was taken.
     */
    public final boolean moveStep(int direction, boolean allowSlide, boolean accelerate) {
        if (direction == 0) {
            return false;
        }
        boolean stepped = trySlide(direction, allowSlide);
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
    private boolean trySlide(int direction, boolean allowSlide) {
        if (allowSlide) {
            setDirection(direction);
        }
        // Directions 1 and 4 travel along y (the low half) and 2 and 8 along x. The primary axis
        // is the cross axis, and the secondary axis is the axis of travel.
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
        // Leading edge after this step: half the body plus stepSize ahead along the travel axis.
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
        // A leading edge outside the map gives slide direction 0, so the unit can at most advance
        // to its own tile's edge.
        if (!Main.isCellInside(checkX, checkY)) {
            slideDirection = 0;
        } else {
            int cellCoord = (newSecondary < 0 ? newSecondary - 65536 : newSecondary) >> 16;
            // Only a step whose leading edge crosses into another cell needs the corner tests.
            // Staying inside the current row or column moves freely.
            if (cellCoord != expectedCoord) {
                int primaryStart = primaryPos - halfSize;
                int startCell = (primaryStart < 0 ? primaryStart - 65536 : primaryStart) >> 16;
                int blockedCorners = 0;
                // isMoveBlocked returning true counts as blocked. Bit 1 stands for the corner at the
                // low end of the leading edge, bit 2 for the corner at the high end.
                blockedCorners |= (Main.isMoveBlocked(this, vertical ? startCell : cellCoord, vertical ? cellCoord : startCell, vertical ? primaryPos : newSecondary, vertical ? newSecondary : primaryPos, this.level, true, false) ? 1 : 0);
                // The high corner is tested when the low one is blocked or when the body spans two
                // cells.
                int primaryEnd = primaryPos + halfSize - 1;
                int endCell = (primaryEnd < 0 ? primaryEnd - 65536 : primaryEnd) >> 16;
                if ((blockedCorners != 0) || (startCell != endCell)) {
                    blockedCorners |= (Main.isMoveBlocked(this, vertical ? endCell : cellCoord, vertical ? cellCoord : endCell, vertical ? primaryPos : newSecondary, vertical ? newSecondary : primaryPos, this.level, true, false) ? 2 : 0);
                    // One blocked corner turns the move into a sideways slide toward the free
                    // corner. Both blocked stop it.
                    if (blockedCorners == 1) slideDirection = vertical ? 2 : 4;
                    else if (blockedCorners == 2) slideDirection = vertical ? 8 : 1;
                    else if (blockedCorners == 3) slideDirection = 0;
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
            // Where the leading edge meets the far side of the current tile. For tile 3 moving
            // forward with halfOtherSize 6144: 196608 + 32768 + 26624 = 256000, so the edge lands
            // on 262144.
            int wallEdge = (expectedCoord << 16) + 32768 + secondaryDx * (32768 - halfOtherSize);
            // Already at or past that wall, the unit cannot advance. With sliding allowed and a
            // free side, it retries once sideways with allowSlide false, and stepSize is capped at
            // the distance to targetPos so the slide cannot overshoot. Otherwise the step fails.
            if (secondaryDx * (wallEdge - startSecondary) <= 0) {
                if (allowSlide && slideDirection != 0) {
                    int targetPos = ((vertical ? tileX : tileY) << 16) + 32768 + primaryDx * (32768 - halfSize);
                    int diff = targetPos - startPrimary;
                    int maxStep = computeStep();
                    stepSize = maxStep < Main.abs(diff) ? maxStep : Main.abs(diff);
                    return trySlide(slideDirection, false);
                }
                return false;
            }
            // Not yet at the wall: the move stops exactly at it and leaves the cross axis
            // unchanged.
            finalCoord = wallEdge;
        } else {
            // Straight move: both axes advance by their direction component times stepSize.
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
        // The level is recomputed after each accepted step, because the ground under the new
        // position may differ.
        updateLevel();
        return true;
    }

    /**
     * Where missiles leave the unit, as an offset from its position that depends on the facing and
     * is longer while moving. Facing 2 while moving gives (40960, −8192), which is 0.625 tiles
     * along x. Directions other than 1, 2 and 4 use the default row.
     */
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

    /**
     * Command 40 forgets the target and first tries to turn toward an arrow tile. Failing that, it
     * marks the target lost and searches from the saved facing. If no neighbour is free, the
     * command stays 40 and the search runs again next frame.
     */
    public static final void handleLostTarget(Unit unit) {
        unit.target = null;
        if (!tryTurnToArrow(unit)) {
            unit.targetLost = true;
            searchAround(unit, (int) unit.savedDirection, true);
        }
    }

    /**
     * Tests a random direction and then two successive left rotations of it. The first one that
     * reaches an arrow tile becomes the facing, starts command 49 and clears targetLost.
     */
    private static boolean tryTurnToArrow(Unit unit) {
        int checkDir = Main.randomDirection();
        for (int i = 2; i >= 0; i--) {
            if (isArrowReachable(unit, unit.tileX, unit.tileY, unit.level, checkDir)) {
                unit.targetLost = false;
                unit.setDirection(checkDir);
                unit.setCommand((byte) 49);
                return true;
            }
            checkDir = Main.rotateLeft(checkDir);
        }
        return false;
    }

    /**
     * Picks a random rotation sense, then tests up to three directions, starting one rotation away
     * from startDir, or at a random direction when startDir is 0. The first direction whose
     * neighbouring tile is not move-blocked becomes the facing, and the command becomes 49, or 41
     * when searchOnly is false.
     */
    private static void searchAround(Unit unit, int startDir, boolean searchOnly) {
        int rotDir = (Main.randomMod(2) == 0) ? 1 : 0;
        int checkDir;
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

    private static boolean isArrowReachable(Unit unit, int tx, int ty, int level, int dir) {
        int dx = Main.dirX(dir), dy = Main.dirY(dir);
        int cx = tx + dx, cy = ty;
        // cy is advanced in the loop condition, so the first cell checked is the diagonal
        // neighbour (tx + dx, ty + dy). The method is true only when an arrow tile is reached before
        // any blocked cell.
        while (Main.isTileInsideMap(cx, cy += dy)) {
            byte tile = Main.getTileAt(cx, cy);
            // The tracked level rises by 4096 for direction 1 and falls by 4096 for direction 4 on
            // ramp tiles, before that cell is tested.
            if (Main.isRampTile(tile)) {
                if (dir == 1) { level += 4096; }
                else if (dir == 4) { level -= 4096; }
            }
            int wx = Main.toFixedCoord(cx), wy = Main.toFixedCoord(cy);
            if (Main.isMoveBlocked(unit, cx, cy, wx, wy, level, true, false)) return false;
            byte tileType = Main.getTileType(cx, cy);
            if (Main.isArrowTile(tileType)) return true;
            cx += dx;
        }
        return false;
    }

    public static final void walkAhead(Unit unit) {
        boolean stepped = unit.moveStep(unit.direction, true, true);
        if (unit.command == 41) {
            boolean found = engage(unit, false, false);
            if (found) return;
            // enteredTile is cleared at the start of each act and set by onEnterTile.
            if (unit.targetLost && unit.enteredTile && tryTurnToArrow(unit)) return;
            // A failed step only counts after 10 ticks in command 41. The facing is then saved for
            // handleLostTarget.
            if (!stepped && unit.ticks > 10) {
                unit.setCommand((byte) 40);
                unit.savedDirection = unit.direction;
            }
        }
    }

    /**
     * Command 43 looks for a target each tick. Otherwise, once ticks exceeds a fresh random value
     * from 0 to 5, it leaves its tile in the direction that the tile type gives.
     */
    public static final void patrol(Unit unit) {
        boolean found = engage(unit, false, false);
        if (found) return;
        if (unit.ticks > Main.randomMod(6)) {
            unit.targetLost = false;
            byte tileType = Main.getTileType(unit.tileX, unit.tileY);
            if (tileType == 17) {
                searchAround(unit, 0, true);
                return;
            }
            // Tile types 13 to 16 map to directions 1, 2, 4 and 8. Tile 15 gives 1 << 2 = 4.
            unit.setDirection(1 << tileType - 13);
            unit.setCommand((byte) 41);
        }
    }

    /**
     * Command 44 waits 8 ticks facing the noise. It then engages a visible target, or turns back
     * to the saved facing and walks on, with savedDirection reset to 0.
     */
    public static final void watchNoise(Unit unit) {
        if (unit.ticks > 8) {
            boolean found = engage(unit, false, false);
            if (found) return;
            unit.setDirection((byte) unit.savedDirection);
            unit.savedDirection = 0;
            unit.setCommand((byte) 41);
        }
    }

    /**
     * Command 45 needs a target inside the 70° view cone, because findBestTarget passes false to
     * canSee as alwaysVisible. It paths to the target's tile: results 1 and 2 start pursuit, and
     * any other result gives up.
     */
    public static final void attackNearest(Unit unit) {
        Unit target = findBestTarget(unit, false);
        if (target == null) { unit.setCommand((byte) 40); return; }
        unit.target = target;
        long targetPos = target.position;
        int targetX = Main.unpackHigh(targetPos);
        int targetY = Main.unpackLow(targetPos);
        int pathResult = Main.findPath(unit, (targetX < 0 ? targetX - 65536 : targetX) >> 16,
                (targetY < 0 ? targetY - 65536 : targetY) >> 16);
        if (pathResult != 1 && pathResult != 2) { giveUp(unit); return; }
        unit.setCommand((byte) 52);
    }

    /**
     * Switches to aiming (46) when the cooldown since lastFireTime has passed, the target is
     * within the type's range, and the line to it is clear within 245760 (3.75 tiles).
     */
    private static final boolean tryCharge(Unit unit, Unit target) {
        boolean guard = (unit.type == 3);
        int cooldown = guard ? CHARGE_COOLDOWN_GUARD : CHARGE_COOLDOWN_OTHER;
        if (Main.frameTime - unit.lastFireTime < cooldown) return false;
        int range = guard ? CHARGE_RANGE_GUARD : CHARGE_RANGE_OTHER;
        if (!Main.isWithinRange(target.position, unit.position, range)) return false;
        if (!isClearLine(unit, target.position, 245760)) return false;
        unit.setCommand((byte) 46);
        return true;
    }

    /**
     * Command 52 runs each frame: it re-checks the target, follows the path and may switch to
     * aiming. A new best target sends the unit back to 45 for a fresh path.
     */
    public static final void pursue(Unit unit) {
        Unit target = findBestTarget(unit, false);
        // A target in command 17 is handed to tryChasePlayer instead of being chased.
        if (target != null && target.command == 17) { tryChasePlayer(unit); return; }
        if (hasReachedTarget(unit)) return;
        if (target != unit.target) { unit.setCommand((byte) 45); unit.waitStart = -1; return; }
        // With no path left, a target on a clear line gets a new path at once. An unseen target is
        // re-pathed only until the delay from waitStart runs out. With waitStart 1000, a guard
        // still re-paths at frame 1249 but gives up at 1250.
        if (unit.pathIndex < 0) {
            boolean needPath = false;
            if (canSee(unit, unit.target.position, unit.level, true)) {
                unit.waitStart = -1;
                needPath = true;
            } else if (unit.waitStart == -1 || (Main.frameTime - unit.waitStart) < (unit.type == 3 ? STUCK_DELAY_GUARD_FRAMES : STUCK_DELAY_FRAMES)) {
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
        if (!followPath(unit)) return;
        // Passing the charge check clears waitStart.
        if (tryCharge(unit, unit.target)) unit.waitStart = -1;
        if ((unit.ticks % 20) == 0) {
            if (canSee(unit, target.position, unit.level, true)) {
                Main.findPath(unit, target.tileX, target.tileY);
            }
        }
    }

    // Path entries hold the tile x in the high byte and the tile y in the low byte.
    private static final boolean followPath(Unit unit) {
        // Waypoints are used from pathIndex down to 0, so path[0] is the final waypoint. The stall
        // handling below reuses it as a goal.
        short waypoint = unit.path[unit.pathIndex];
        int wx = waypoint >> 8;
        int wy = waypoint & 0xff;
        // On the waypoint tile: if the next waypoint lies along the current facing, the unit keeps
        // walking without centring. Otherwise it centres first, snapping once x is within 20480
        // and y within 4096, before moving to the next waypoint.
        if (unit.tileX == wx && unit.tileY == wy) {
            if (unit.pathIndex > 0) {
                int prev = unit.pathIndex - 1;
                int dir = Main.directionOf((unit.path[prev] >> 8) - wx, (unit.path[prev] & 0xff) - wy);
                if (dir == unit.direction) {
                    unit.moveStep(unit.direction, false, true);
                    unit.pathIndex--;
                    return true;
                }
            }
            if (!unit.tryStep(-1, 0, 5)) {
                unit.pathIndex--;
            }
        } else {
            unit.moveStep(Main.directionOf(wx - unit.tileX, wy - unit.tileY), true, true);
            if (!unit.moving) {
                if (unit.stuckSince == -1) {
                    unit.stuckSince = (int) Main.frameTime;
                } else if (Main.frameTime - unit.stuckSince > 50L) {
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

    /**
     * Command 46 waits until ticks exceeds 1, then faces the target and goes on to fire in command
     * 47.
     */
    public static final void aim(Unit unit) {
        if (unit.ticks > 1) { unit.setDirection(unit.directionTo(unit.target)); unit.setCommand((byte) 47); }
    }

    /**
     * Command 47 tries one shot, with spread 10 for type 3 and 5 for others. It then re-paths and
     * returns to pursuit whether or not a missile was launched.
     */
    public static final void attackTarget(Unit unit) {
        unit.setDirection(unit.directionTo(unit.target));
        boolean guard = (unit.type == 3);
        fireProjectile(unit, unit.target, guard ? 10 : 5, guard ? CHARGE_COOLDOWN_GUARD : CHARGE_COOLDOWN_OTHER, true);
        Main.findPath(unit, unit.target.tileX, unit.target.tileY);
        unit.setCommand((byte) 52);
    }

    /**
     * Command 14 ends at once in command 1. On level 0 it also queues message 62.
     */
    public final void idle() {
        this.moving = false;
        setCommand((byte) 1);
        if (Main.currentLevel == 0) Main.pendingMessage = 62;
    }

    /**
     * Command 13 on the last level only queues message 63 and stays in 13, repeating each frame.
     * On other levels it sets command 0 and flags the level as won.
     */
    public final void advance() {
        if (Main.currentLevel == Main.levelCount - 1) { Main.pendingMessage = 63; return; }
        setCommand((byte) 0);
        Main.levelWon = true;
    }

    public final boolean isGuard() {
        return this.type == 3;
    }

    public final boolean isTeamMember() {
        return this.type == 1 || this.type == 0 || this.type == 2;
    }

    /**
     * The result is the start of the direction's block of frames plus, while moving, the next
     * animation frame within that block.
     */
    public final int getSpriteFrame(int frameCount, int directionCount, int directionIndex) {
        // In mode 29, during commands 16 and 17, it cycles animFrame modulo frameCount.
        if ((this.command == 17 || this.command == 16) && Main.mode == 29) {
            this.animFrame++;
            return this.animFrame % frameCount;
        }
        // frameCount / directionCount must be at least 1 while moving, or the modulo divides by
        // zero. For example, 12, 4 and 2 give 6 + nextAnimFrame() % 3.
        int framesPerDirection = frameCount / directionCount;
        int result = directionIndex * framesPerDirection;
        if (this.moving) result += nextAnimFrame() % framesPerDirection; else this.animFrame = 0;
        return result;
    }

    /**
     * Passes table column 4 for this kind and type to advanceAnimFrame.
     */
    public final int nextAnimFrame() {
        return advanceAnimFrame(Main.tableValue(kind, this.type, 4));
    }

    /**
     * A direction of 0 is ignored, so a zero result from Main.directionOf keeps the old facing.
     */
    public final void setDirection(int direction) {
        if (direction != 0) {
            this.direction = (byte) direction;
        }
    }

    /**
     * Walks every placed object. Only patrolling guards react, and only once frameTime is more
     * than 67 past lastHeardTime. When needClearLine is set, a clear line is also required.
     */
    public static void notifyNearby(long pos, int radius, boolean needClearLine) {
        MapObject node = Main.entityHead;
        while (node != null) {
            if (node instanceof Unit) {
                Unit unit = (Unit) node;
                if (unit.isGuard() && Main.isPatrolling(unit) && (Main.frameTime - unit.lastHeardTime) > 67 && Main.isWithinRange(pos, unit.position, radius) && (!needClearLine || isClearLine(unit, pos, 245760))) {
                    // watchNoise later restores this direction.
                    unit.savedDirection = unit.direction;
                    // The facing turns toward the noise before engage, whose target search uses
                    // the 70° view cone around this new facing.
                    unit.direction = (byte) Main.directionOf(Main.unpackHigh(pos) - Main.unpackHigh(unit.position), Main.unpackLow(pos) - Main.unpackLow(unit.position));
                    // A visible target starts command 50, a 3-tick delay before choosing.
                    // Otherwise the guard watches in 44, and markHeard restarts its 67-frame gate.
                    if (!engage(unit, false, true)) {
                        unit.setCommand((byte) 44);
                        unit.markHeard((int) Main.frameTime);
                    }
                }
            }
            node = node.findNextPlaced();
        }
    }

    /**
     * Keeps the current target unless the active entity is moving. Otherwise it picks the visible
     * slot with the highest score: type, +10 in command 16, −10 in 17, −30 when not onScreen. On
     * ties the higher slot index wins. It falls back to the current target, which may be null.
     */
    private static Unit findBestTarget(Unit unit, boolean ignoreVisibility) {
        Unit current = unit.target;
        if (current != null && !Main.activeEntity.moving) return current;
        int bestScore = Integer.MIN_VALUE;
        Unit best = null;
        for (int i = 2; i >= 0; i--) {
            Unit candidate = Main.entities[i];
            if (candidate != null) {
                int score = candidate.type;
                if (candidate.command == 16) score += 10; else if (candidate.command == 17) score -= 10;
                if (!candidate.onScreen) score -= 30;
                // Example: a type-2 candidate in command 16 on screen scores 12 and beats a type-0
                // candidate off screen at −30. Because the test is strict, an equal score keeps
                // the slot found first, which has the higher index.
                if (score > bestScore && canSee(unit, candidate.position, candidate.level, ignoreVisibility)) {
                    best = candidate; bestScore = score;
                }
            }
        }
        return (best != null) ? best : current;
    }

    /**
     * True when the line is clear within 245760. Unless alwaysVisible is set, the point must also
     * lie less than 70° from the facing. Example: angle 350 against a facing angle of 10 differs
     * by 340, which folds to 20, so the point is seen.
     */
    private static boolean canSee(Unit unit, long pos, int level, boolean alwaysVisible) {
        if (!isClearLine(unit, pos, 245760)) return false;
        if (alwaysVisible) return true;
        long diff = Main.subtractPacked(pos, unit.position);
        int angle = Main.angleOf(diff);
        int base = Main.bitToAngle(unit.direction);
        int diff2 = Main.abs(angle - base);
        return (diff2 > 180 ? 360 - diff2 : diff2) < 70;
    }

    /**
     * Requires the point to be within radius and no blocking cell on the line between the two
     * positions.
     */
    private static boolean isClearLine(Unit unit, long pos, int radius) {
        long myPos = unit.position;
        int tx = Main.unpackHigh(pos), ty = Main.unpackLow(pos);
        int cx = Main.unpackHigh(myPos), cy = Main.unpackLow(myPos);
        if (!Main.isWithinRadius(cx, cy, tx, ty, radius)) return false;
        if (isLineBlocked(unit.level, cx, cy, tx, ty)) return false;
        return true;
    }

    private static final boolean isLineBlocked(int level, int x1, int y1, int x2, int y2) {
        // Samples the segment about every 12288 units, three sixteenths of a tile, with both ends
        // included. A 3-tile gap gives 4·196608/49152 = 16 steps and 17 samples. level starts at
        // the looker's level and is the reference height for cells that are not ramps.
        int steps = Main.max(1, (Main.max(Main.abs(x1 - x2), Main.abs(y1 - y2)) << 2) / 49152);
        int dx = (x2 - x1) / steps, dy = (y2 - y1) / steps, x = x1, y = y1;
        for (int i = steps; i >= 0; i -= 1) {
            int cx = (x < 0 ? x - 65536 : x) >> 16;
            int cy = (y < 0 ? y - 65536 : y) >> 16;
            byte tile = Main.getTileAt(cx, cy);
            // Ramp tiles reset the reference height. Elsewhere, a height more than 2048 away
            // from it blocks the line.
            if (Main.isRampTile(tile)) {
                level = Main.getTileHeight(cx, cy, tile, y & 65535);
            } else {
                // Pit tiles, tile type 2 and a type-6 kind-9 object on the cell also block the
                // line.
                if (Main.isPitTile(tile) || tile == 2) return true;
                int height = Main.getTileHeight(cx, cy, tile, y & 65535);
                if (height > level + 2048 || height < level - 2048) return true;
                if (Main.findActorAt(cx, cy, 9, 6, -1, null, -1) != null) return true;
            }
            x = x + dx; y += dy;
        }
        return false;
    }

    /**
     * A cooldown of -1 skips it. The extra 50-frame lockout starts at chaseStartTime, which
     * tryChasePlayer sets. lastFireTime and waitStart change only when launch returns a missile.
     */
    private static Missile fireProjectile(Unit unit, Unit target, int spread, int cooldown, boolean expiresOutOfView) {
        int now = (int) Main.frameTime;
        if (cooldown != -1 && (now - unit.lastFireTime) < cooldown) return null;
        if (unit.chaseStartTime != -1 && (now - unit.chaseStartTime) < CHARGE_RELOAD_FRAMES) return null;
        // Within 98304 (1.5 tiles) the spread drops to 1, so randomMod(1) minus 0 leaves the aim
        // exact.
        if (Main.isWithinRange(target.position, unit.position, 98304)) spread = 1;
        long src = unit.getAttackPosition();
        long dst = target.position;
        // Angle is 360 plus the angle from the muzzle to the target plus a random offset around
        // zero. Spread 10 gives an offset of −5 to +4 degrees.
        Missile missile = Missile.launch(unit, src, 360 + Main.angleOf(Main.subtractPacked(dst, src)) + Main.randomMod(spread) - (spread >> 1), 28672, expiresOutOfView, false);
        if (missile == null) return null;
        unit.lastFireTime = now; unit.waitStart = -1; return missile;
    }

    /**
     * Locks onto the best target, faces it and starts command 45, or 50 when delayAttack is set.
     * When no target is found it returns false and changes nothing. setCommand keeps ticks if the
     * unit is already in that command.
     */
    public static boolean engage(Unit unit, boolean ignoreVisibility, boolean delayAttack) {
        Unit target = findBestTarget(unit, ignoreVisibility);
        if (target != null) {
            unit.setTarget(target);
            unit.setDirection(unit.directionTo(unit.target));
            unit.setCommand(delayAttack ? (byte) 50 : (byte) 45);
            return true;
        }
        return false;
    }

    /**
     * Drops the target and enters command 48, which after 10 ticks turns toward the player and
     * walks on.
     */
    private static void giveUp(Unit unit) {
        unit.waitStart = -1; unit.targetLost = true; unit.target = null; unit.setCommand((byte) 48);
    }

    /**
     * True when the unit shares the target's tile and tryStepTo toward the target's exact position
     * takes no further step, because it arrived or was blocked. pursue then does nothing more that
     * frame.
     */
    private static boolean hasReachedTarget(Unit unit) {
        Unit target = unit.target;
        if (target == null || target.tileX != unit.tileX || target.tileY != unit.tileY) return false;
        boolean stepped = unit.tryStepTo(unit.direction, 0, 1, target.position);
        return !stepped;
    }

    private static void tryChasePlayer(Unit unit) {
        Unit player = Main.activeEntity;
        // Chases only a moving player in range and in line, and starts the fire lockout.
        if (!player.moving || !Main.isWithinRange(player.position, unit.position, 245760) || !isClearLine(unit, player.position, 245760)) return;
        // Targets the active entity even if findBestTarget chose another slot, then paths to its
        // tile.
        unit.setTarget(player);
        unit.chaseStartTime = (int) Main.frameTime;
        unit.setCommand((byte) 52);
        Main.findPath(unit, player.tileX, player.tileY);
    }

    /**
     * Needs the target within 688128 (10.5 tiles) of origin and a clear line from the unit within
     * 589824 (9 tiles). It fires if already facing the target, otherwise it only turns this call.
     * It returns true in both cases, even when the 6-frame cooldown holds the shot back.
     */
    public static final boolean tryShootAt(Unit unit, long origin, Unit target) {
        if (Main.isWithinRange(origin, target.position, 688128) && isClearLine(unit, target.position, 589824)) {
            int dir = unit.directionTo(target);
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
     * Returns false if the team member is already held or the levels differ by 2457 or more. If
     * its entity slot is empty, it returns true without grabbing.
     */
    private static boolean tryGrab(Unit guard, Unit character) {
        if (character.command == 17) return false;
        if (Main.abs(guard.level - character.level) >= 2457) return false;
        if (Main.entities[character.type] == null) return true;
        // The guard turns toward the team member before holding it.
        guard.setDirection(guard.directionTo(character));
        int cx = guard.tileX, cy = guard.tileY;
        // Clears command 17 from everything in the 3×3 around the guard before setting it on
        // the team member, so only one unit nearby is held.
        for (int x = cx - 1; x <= cx + 1; x += 1) {
            for (int y = cy - 1; y <= cy + 1; y += 1) {
                MapObject node = Main.getNodeAt(x, y);
                while (node != null) {
                    if (node instanceof Unit) {
                        Unit held = (Unit) node;
                        if (held.command == 17) held.setCommand((byte) 1);
                    }
                    node = node.getObjectBelow();
                }
            }
        }
        character.setCommand((byte) 17);
        guard.setTarget(character);
        return true;
    }

    /**
     * The slot index is the team member's type, and pendingMessage becomes 49 + type. The slot is
     * filled only when empty.
     */
    private static boolean tryJoinTeam(Unit character) {
        byte type = character.type;
        if (Main.entities[type] == null) {
            Main.pendingMessage = 49 + type;
            Main.entities[type] = character;
            return true;
        }
        return false;
    }

    /**
     * Checks the unit's own tile and the next three along its facing. It returns the first unit
     * found there of type 3 or 4.
     */
    public static final Unit findEnemyAhead(Unit unit) {
        int dir = unit.direction, dx = Main.dirX(dir), dy = Main.dirY(dir);
        int cx = unit.tileX, cy = unit.tileY;
        for (int i = 3; i >= 0; i -= 1) {
            Unit found = (Unit) Main.findActorAt(cx, cy, 9, -1, -1, unit, -1);
            if (found != null && (found.type == 3 || found.type == 4)) return found;
            cx += dx; cy += dy;
        }
        return null;
    }

    /**
     * Requires rider.partner, which tryBoardLift sets.
     */
    public static void startLiftRide(Unit rider) {
        Unit lift = rider.partner;
        byte tile = Main.getTileAt(lift.tileX, lift.tileY);
        // The lift moves according to whether its tile is a home-down tile. An active rider then
        // waits in 15 while any other rider goes inert in 0, and the lift travels in 10.
        Main.moveLift(Main.isLiftHomeDownTile(tile), lift, tile);
        rider.setCommand(rider == Main.activeEntity ? (byte) 15 : (byte) 0);
        lift.setCommand((byte) 10);
    }

    /**
     * progress moves 1 toward progressGoal per tick, and the partner follows the lift's level.
     */
    public static void updateProgress(Unit lift) {
        // At the goal the ride ends. The rider gets its table start command back and the lift
        // waits in 12 for its tile to clear. A lift with no rider is removed.
        if (lift.progressGoal == lift.progress) {
            Unit rider = lift.partner;
            if (rider != null) {
                // Restores the rider's default command from the table and unlinks both objects.
                rider.setCommand((byte) Main.tableValue(9, rider.type, 3));
                rider.partner = null;
                lift.setCommand((byte) 12);
            } else if (lift.placed) lift.remove();
            // The counters are reset before any queued tile is placed.
            lift.progress = 0;
            lift.progressGoal = 0;
            // pendingTile -1 means nothing is queued.
            if (lift.pendingTile != -1) {
                Main.placeTile(lift.tileX, lift.tileY, lift.pendingTile, true);
                lift.pendingTile = -1;
            }
            lift.partner = null;
            if (lift.restoring) {
                finishRestore(lift);
                if (lift.placed) lift.remove();
            }
        } else {
            // Otherwise progress moves one unit toward the goal, and the lift's level is
            // recomputed from it.
            lift.progress = lift.progressGoal > lift.progress ? lift.progress + 1 : lift.progress - 1;
            lift.updateLevel();
            if (lift.partner != null) {
                lift.partner.level = lift.level;
                lift.partner.updateScreenPos();
            }
        }
    }

    /**
     * Shifts the lift tile's value by 2: down 2 from a home-down tile, up 2 otherwise. It then
     * stores the new position and level as saved and clears restoring.
     */
    private static void finishRestore(Unit lift) {
        byte currentTile = Main.getTileAt(lift.tileX, lift.tileY);
        int snapDelta = Main.isLiftHomeDownTile(currentTile) ? -2 : 2;
        Main.placeTile(lift.tileX, lift.tileY, (byte)(currentTile + snapDelta), true);
        lift.updateLevel();
        lift.savedPosition = lift.position;
        lift.savedLevel = lift.level;
        lift.restoring = false;
    }

    /**
     * Same as startLiftRide's lift move, with the isLiftHomeDownTile flag inverted.
     */
    public static void toggleMode(Unit lift) {
        byte tile = Main.getTileAt(lift.tileX, lift.tileY);
        Main.moveLift(!Main.isLiftHomeDownTile(tile), lift, tile);
    }

    /**
     * The lift's own object is excluded.
     */
    public static boolean isTileFree(Unit lift) {
        return Main.findActorAt(lift.tileX, lift.tileY, 9, -1, -1, lift, -1) == null;
    }
}
