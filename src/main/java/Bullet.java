/**
 * Models a projectile that moves in a straight line until it meets terrain or an entity, then
 * becomes a short impact animation. spawn checks several conditions before a shot: at most two
 * bullets at once, a start inside the map, no unit close in the tile in front, and no wall above
 * the start height. When a check fails, spawn makes an effect, and sometimes an alert, instead of
 * a bullet. Each update steps the bullet along heading; blocked terrain or a hit in interact calls
 * launch, which freezes the bullet at the impact point and times its removal. activeCount and
 * lastShotTime are shared by every bullet.
 */
public final class Bullet extends MapEntity {
    /**
     * Bullets returned by spawn and not yet released; spawn returns null while this is 2 or more.
     */
    public static int activeCount;
    public Unit owner;
    /**
     * Direction in degrees; update takes the x step from sinScaled at heading + 90 and the y step
     * at heading.
     */
    public int heading;
    public int speed;
    /**
     * Set by launch; after that, update no longer moves the bullet and isIdle returns false.
     */
    public boolean launched;
    /**
     * Hit values set by launch; they stay -1 unless a vehicle was hit.
     */
    public int damage;
    public int power;
    /**
     * stateTime of the last infantry bullet, compared with gameTime to detect rapid follow-up
     * shots.
     */
    public static int lastShotTime;
    public int spawnX;
    public int spawnY;
    /**
     * A homing bullet is removed by update as soon as it is off screen.
     */
    public boolean homing;

    private Bullet(Unit owner, int heading, int speed, boolean homing) {
        super((byte)10, (byte)2);
        super.collidable = false;
        this.owner = owner;
        this.heading = heading;
        this.speed = speed;
        this.launched = false;
        this.homing = homing;
    }

    public static Bullet spawn(Unit shooter, long startPos, int heading, int speed, boolean homing, boolean inaccurate) {
        if (activeCount >= 2) {
            return null;
        } else {
            // The start height is 1843 above the shooter; update adds the same offset again when
            // it follows a slope.
            int elevation = shooter.elevation + 1843;
            if (!Main.isInsideMap(startPos)) {
                MapEntity.createEffect((byte)4, startPos, elevation);
                return null;
            } else {
                byte facing = shooter.direction;
                Unit blocker;
                // Looks at the tile in front of the shooter: facing bit 2 adds 1 to x, bit 8
                // subtracts 1, bit 4 adds 1 to y and bit 1 subtracts 1, so facing 6 looks at
                // (tileX + 1, tileY + 1). A unit found there within 49152 of the shooter stops the
                // shot.
                if ((blocker = (Unit)Main.findEntity(shooter.tileX + ((facing & 2) == 0 ? 0 : 1) + ((facing & 8) == 0 ? 0 : -1), shooter.tileY + ((facing & 4) == 0 ? 0 : 1) + ((facing & 1) == 0 ? 0 : -1), 9, 6, -1, null, shooter.elevation)) != null && Main.isWithinRange(shooter.position, blocker.position, 49152)) {
                    MapEntity.createEffect((byte)4, startPos, elevation);
                    Unit.alertNearby(startPos, 294912, false);
                    return null;
                } else {
                    // Positions pack x in the high 32 bits and y in the low 32; shifting each
                    // right by 16 gives the tile, with negatives first moved down by 65536.
                    int packedX = (int)(startPos >> 32);
                    int packedY = (int)startPos;
                    byte terrain;
                    // Refuses a start on solid, non-slope terrain that rises above the bullet;
                    // elevation >> 12 is compared with the terrain height, so height 2 needs an
                    // elevation of at least 8192.
                    if (!Main.isPassable(terrain = Main.terrainAt((packedX < 0 ? packedX - 65536 : packedX) >> 16, (packedY < 0 ? packedY - 65536 : packedY) >> 16)) && !Main.isSlope(terrain) && elevation >> 12 < Main.terrainHeight(terrain, false)) {
                        MapEntity.createEffect((byte)4, startPos, elevation);
                        Unit.alertNearby(startPos, 294912, false);
                        return null;
                    } else {
                        if (shooter.isInfantry()) {
                            MapEntity ally;
                            if ((ally = Unit.findNearbyAlly(shooter)) != null) {
                                // Infantry aim at a nearby ally when one exists; the given heading
                                // is replaced by the angle of the packed (dx, dy) from the start
                                // to the ally.
                                heading = Main.angleOf((long)((int)(ally.position >> 32) - (int)(startPos >> 32)) << 32 | (long)((int)ally.position - (int)startPos) & 4294967295L);
                            } else if (inaccurate) {
                                if (shooter.direction == 1 || shooter.direction == 4) {
                                    heading -= 4;
                                }

                                // Rapid follow-up shots get a random spread of -8..8 degrees
                                if (Main.gameTime - lastShotTime < 1000) {
                                    int roll;
                                    // The absolute roll modulo 17 gives 0..16, and minus 8 gives
                                    // the spread; the added 360 keeps the sum positive, e.g.
                                    // heading 3 with roll 2 gives (360 + 3 + 2 - 8) % 360 = 357.
                                    heading = (360 + heading + ((roll = Clock.random.nextInt()) < 0 ? -roll : roll) % 17 - 8) % 360;
                                }
                            }
                        }

                        Bullet bullet;
                        (bullet = new Bullet(shooter, heading, speed, homing)).setPosition(startPos);
                        bullet.elevation = shooter.elevation + 1843;
                        bullet.updateTile();
                        bullet.spawnX = bullet.screenX;
                        bullet.spawnY = bullet.screenY;
                        Main.playSound(10);
                        // Each bullet returned takes one of the two slots, and release gives it
                        // back.
                        ++activeCount;
                        if (shooter.isInfantry()) {
                            lastShotTime = bullet.stateTime;
                        }

                        return bullet;
                    }
                }
            }
        }
    }

    /**
     * Frees the slot counted in spawn, so it belongs once to each bullet that spawn returned.
     */
    public final void release() {
        --activeCount;
    }

    /**
     * Turns the bullet into its impact: it stops, switches to sprite type 10 in state 3 and
     * records stateTime so update can time its removal. An elevation of -1 keeps the current
     * height.
     */
    private void launch(long impactPos, int damage, int power, int elevation) {
        this.speed = 0;
        this.stateTime = Main.gameTime;
        this.spriteType = 10;
        this.state = 3;
        this.launched = true;
        this.damage = damage;
        this.power = power;
        Main.moveEntity(this, (int)(impactPos >> 32), (int)impactPos, true);
        if (elevation != -1) {
            this.elevation = elevation;
            this.updateTile();
        }

        // Like a blocked spawn, each impact alerts units within 294912 of it.
        Unit.alertNearby(this.position, 294912, false);
    }

    public final void update() {
        long pos = this.position;
        int angle = this.heading;
        int step = this.speed;
        int nextX = (int)(pos >> 32) + Main.sinScaled(angle + 90, step);
        int nextY = (int)pos + Main.sinScaled(angle, step);
        long next = (long)nextX << 32 | nextY & 4294967295L;
        if (!this.launched) {
            int tileX = (nextX < 0 ? nextX - 65536 : nextX) >> 16;
            int tileY = (nextY < 0 ? nextY - 65536 : nextY) >> 16;
            byte terrain = Main.terrainAt(tileX, tileY);
            // On a slope, headings not close to 0 or 180 degrees (21..159 and 201..339) make the
            // bullet follow the ground, 1843 above the next tile's surface or above the snapped
            // height.
            if (Main.isSlope(this.currentTerrain())) {
                this.heading %= 360;
                if (this.heading > 200 && this.heading < 340 || this.heading > 20 && this.heading < 160) {
                    if (!Main.isSlope(terrain)) {
                        this.elevation = Main.surfaceHeight(tileX, tileY, terrain, nextY) + 1843;
                    } else {
                        this.snapToGround();
                        this.elevation += 1843;
                    }
                }
            }

            if (Main.blocksMovement(terrain, tileX, tileY, nextX, nextY, this.elevation)) {
                if (Main.isTileReference(terrain)) {
                    int ref;
                    byte resolved;
                    // tileRefs holds a negated index into tileData; a negative result gives
                    // terrain -1, otherwise bits 16..23 of that entry give the terrain to test.
                    if ((ref = -Main.tileRefs[tileX + tileY * Main.mapWidth]) < 0) {
                        resolved = -1;
                    } else {
                        resolved = (byte)(int)((Main.tileData[ref] & 0xff0000L) >> 16);
                    }

                    terrain = resolved;
                }

                // A destructible tile is destroyed only when the bullet is within 2048 of a point
                // 2048 below the tile top: for height 2 that point is 6144, so an elevation of
                // 7000 (856 away) destroys it.
                if (Main.isDestructible(terrain) && !isFarApart(this.elevation, (Main.terrainHeight(terrain, false) << 12) - 2048)) {
                    MapEntity.createEffect((byte)0, this.position, this.elevation);
                    Main.destroyTile(tileX, tileY, true);
                } else if (Main.isPassable(terrain) && this.heading > 200 && this.heading < 340) {
                    Main.spawnTerrainEffect(this.position, this.elevation, tileX, tileY, terrain);
                }

                // The impact happens at the current position, not at the blocked next one.
                this.launch(this.position, -1, -1, -1);
                return;
            }

            // When collidesAt reports a hit, the bullet does not move this tick.
            if (this.collidesAt(next)) {
                return;
            }

            Main.moveEntity(this, nextX, nextY, true);
        }

        if (this.active) {
            this.animate(false);
            if (this.homing && !this.onScreen) {
                this.remove();
            }

            if (this.launched) {
                int elapsed = Main.gameTime - this.stateTime;
                // The animation length is looked up by sprite type at index frame count times
                // state; once more than that has passed since launch, the bullet is removed.
                if (elapsed > Main.animDurations[this.spriteType][Main.animFrameCounts[this.spriteType] * this.state] && this.active) {
                    this.remove();
                }
            }
        }
    }

    /**
     * Returns false for anything ignored, for scenery hits and for units in state 6; hits on
     * vehicles and infantry, and units matched by no case, return true.
     */
    public final boolean interact(MapEntity other) {
        if (other instanceof Bullet) {
            return false;
        } else if (other == this.owner) {
            return false;
        } else if (isFarApart(this.elevation, other.elevation) && !Main.isSlope(other.currentTerrain())) {
            return false;
        } else {
            if (other instanceof Unit) {
                Unit unit;
                if ((unit = (Unit)other).state == 7 || unit.state == 5) {
                    return false;
                }

                if (unit.isVehicle()) {
                    // Vehicles cannot hit vehicles; the damage is 26 when the target is in state 3
                    // and 28 otherwise.
                    if (this.owner.isVehicle()) {
                        return false;
                    }

                    int attackPower = unit.computeAttackPower(16, 4, Main.directionIndex(unit.direction));
                    this.launch(unit.position, unit.state == 3 ? 26 : 28, attackPower, -1);
                    unit.applyPendingMove(false);
                } else if (unit.isInfantry()) {
                    // Infantry cannot hit infantry, and only targets with command 1 or 16 are hit;
                    // the owner then targets that unit, which is set to command 16 with a fresh
                    // pending index.
                    if (this.owner.isInfantry()) {
                        return false;
                    }

                    if (unit.command != 1 && unit.command != 16) {
                        return false;
                    }

                    this.owner.setTarget(unit);
                    if (unit.command != 17) {
                        MapEntity.createEffect((byte)0, unit.position, unit.elevation);
                        Main.nextPendingIndex();
                        unit.setCommand((byte)16);
                        unit.pendingIndex = (int)Main.pendingCounter;
                    }

                    this.launch(unit.position, -1, -1, -1);
                } else if (unit.state == 6) {
                    this.launch(unit.position, -1, -1, -1);
                    return false;
                }
            } else if (other.state == 16) {
                if (other.damageState != 1 && Main.gameTime - other.stateTime > 500) {
                    MapEntity.createEffect((byte)0, other.position, other.elevation);
                    int variant = Main.isGroundTerrain(Main.terrainAt(other.tileX, other.tileY)) ? 3 : 4;
                    MapEntity effect;
                    (effect = MapEntity.createEffect((byte)15, other.position, other.elevation)).variant = variant;
                    other.damageState = 1;
                    this.launch(other.position, -1, -1, -1);
                }

                return false;
            }

            return true;
        }
    }

    /**
     * True when the two heights differ by 2048 or more, e.g. 1000 and 3048.
     */
    private static boolean isFarApart(int first, int second) {
        return (first -= second) < 0 ? -first >= 2048 : first >= 2048;
    }

    public final void notifyMove(int x, int y) {
    }

    public final boolean isIdle() {
        return !this.launched;
    }
}
