/**
 * Flies as kind 10 type 2; explode turns it into a stationary type 3 that expires after its table
 * lifetime.
 */
public final class Missile extends MapObject {
    public Unit owner;
    public int angle; // travel angle
    public int distance; // travel distance
    public int impactOutfit;
    public int impactFrame;
    public boolean exploded; // starts as false, set to true once the missile has hit something
    public boolean expiresOutOfView;
    public int spawnX; // where the missile has spawned
    public int spawnY; // where the missile has spawned
    public static int lastLaunchTime;

	public static int liveCount;

	private Missile(Unit owner, int angle, int distance, boolean expiresOutOfView) {
		super((byte) 10, (byte) 2);
		this.acting = false;
		this.owner = owner;
		this.angle = angle;
		this.distance = distance;
		this.exploded = false;
        this.expiresOutOfView = expiresOutOfView;
	}

	public static Missile launch(Unit from, long start, int angle, int distance, boolean expiresOutOfView, boolean scatter) {
		// At most three missiles at once; onRemoved gives the slot back.
		if (liveCount >= 3) return null;
        // Missiles travel 1843 layer units above the shooter; this stays below the 2048 gap that
        // isTooFar rejects.
        int missileLayer = from.level + 1843;
		// A blocked or invalid start creates a type-4 object in place of a missile and returns
		// null.
		if (Main.isCellValid(start) == false) {
			MapObject.create((byte) 4, start, missileLayer);
            return null;
        }

        Unit door = (Unit) Main.findActorAt(from.tileX + Main.dirX(from.direction), from.tileY + Main.dirY(from.direction), 9, 6, -1, null, from.level);
        if (door != null && Main.isWithinRange(from.position, door.position, 49152)) {
            MapObject.create((byte) 4, start, missileLayer);
            Unit.notifyNearby(start, 294912, false);
            return null;
        }

        int x = Main.unpackHigh(start);
        int y = Main.unpackLow(start);
        x = x < 0 ? x - 65536 : x;
        x = x >> 16;
        y = y < 0 ? y - 65536 : y;
        y = y >> 16;
        byte tile = Main.getTileAt(x, y);
        if (!Main.isRampTile(tile)) {
            // Compares whole levels: layer 8192 + 1843 = 10035 is level 2.
            if (missileLayer >> 12 < Main.getTileLevel(tile, false)) {
                MapObject.create((byte) 4, start, missileLayer);
                Unit.notifyNearby(start, 294912, false);
                return null;
            }
        }

        if (from.isTeamMember()) {
            MapObject enemy = Unit.findEnemyAhead(from);
            if (enemy != null) {
                angle = Main.angleOf(Main.subtractPacked(enemy.position, start));
            } else if (scatter) {
                if (from.direction == 1 || from.direction == 4) {
                    angle -= 4;
                }
                // Team members firing again within 1000 of the last launch get a random spread;
                // adding 360 wraps small negative angles back into 0 to 359.
                if (Main.currentTime - lastLaunchTime < 1000) {
                    angle += Main.randomMod(17) - 8;
                    angle = (360 + angle) % 360;
                }
            }
        }

        Missile missile = new Missile(from, angle, distance, expiresOutOfView);
        // place runs with layer 0, so the layer is set afterwards and the screen position
        // recomputed before spawnX and spawnY are taken.
        missile.place(start);
        missile.level = from.level + 1843;
        missile.updateScreenPos();
        missile.spawnX = missile.screenX; // spawn position
        missile.spawnY = missile.screenY; // spawn position

        liveCount++;
        if (from.isTeamMember()) {
            // Only team members update the time the spread is measured from.
            lastLaunchTime = missile.spawnTime;
        }
        return missile;
    }

	/**
	 * Only a missile that has not exploded counts as active in neighbour checks.
	 */
	public final boolean isActive() {
		if (!exploded) return true;
		return false;
	}

	public final void onEnterTile(int x, int y) {
	}

	public final void onRemoved() {
		liveCount--;
    }

	/**
	 * Turns the missile into a stationary type 3 and restarts its lifetime; layer -1 keeps the
	 * current layer.
	 */
	private void explode(long at, int outfit, int frame, int layer) {
		this.distance = 0; // in this way it won't move anymore
		this.spawnTime = Main.currentTime;
		this.kind = 10;
		this.type = 3;
		this.exploded = true;
		this.impactOutfit = outfit;
		this.impactFrame = frame;
		Main.moveActor(this, Main.unpackHigh(at), Main.unpackLow(at), true);
        if (layer != -1) {
            this.level = layer;
            this.updateScreenPos();
        }
		Unit.notifyNearby(this.position, 294912, false);
	}

	public final void update() {
		// Next position: distance along the angle, with sine of angle + 90 as the x component.
		long nextPosition = Main.packLong(Main.unpackHigh(position) + Main.sineScale(angle + 90, distance), Main.unpackLow(position) + Main.sineScale(angle, distance));

		int nextX = Main.unpackHigh(nextPosition);
		int nextY = Main.unpackLow(nextPosition);
		if (!exploded) {
			int x = (nextX < 0 ? nextX - 65536 : nextX) >> 16;
			int y = (nextY < 0 ? nextY - 65536 : nextY) >> 16;
			byte tile = Main.getTileAt(x, y);
			byte groundTile = getGroundTile();
			if (Main.isRampTile(groundTile)) {
				this.angle %= 360;
				// Only angles well away from horizontal take the height of the tile being entered.
				if ((this.angle > 200 && this.angle < 340) || (this.angle > 20 && this.angle < 160)) {
					int groundLevel;
					if (!Main.isRampTile(tile)) {
						groundLevel = Main.getTileHeight(x, y, tile, nextY);
					} else {
						updateLevel();
						groundLevel = this.level;
					}
					this.level = groundLevel + 1843;
				}
			}

			// A blocked step stops the missile at its current position, not at the target.
			if (Main.isHeightBlocked(tile, x, y, nextX, nextY, this.level)) {
				if (Main.isBlockTile(tile)) {
                    tile = Main.readBlockGround(-Main.getTileType(x, y));
				}
				if (Main.isPillarTile(tile)) {
                    int tileLevel = Main.getTileLevel(tile, false) << 12;
                    if (!isTooFar(this.level, tileLevel - 2048)) {
                        MapObject.create((byte) 0, this.position, this.level);
                        Main.breakTile(x, y, true);
                    }
				}
				explode(this.position, -1, -1, -1);
				return;
			}

			// hasBlockingNeighbor may already have turned the missile into an impact through
			// collidesWith; it does not move this step.
			if (hasBlockingNeighbor(nextPosition)) return;

			Main.moveActor(this, nextX, nextY, true);
		}

		if (!super.placed) return; // removed

		this.updateVisibility(false);

		// There is no return after remove; the exploded branch checks placed again, so remove does
		// not run twice.
		if (expiresOutOfView && !this.onScreen) {
            this.remove();
        }

        if (exploded) {
            if (Main.currentTime - this.spawnTime > Main.tableValue(this.kind, this.type, 0)) {
                if (super.placed) {
                    this.remove();
                }
            }
            return;
        }
	}

	/**
	 * Has side effects: a hit calls explode, which sets exploded and takes this missile out of
	 * further neighbour checks.
	 */
	public final boolean collidesWith(MapObject other) {
		if (other instanceof Missile) {
			return false;
		}

		if (other == this.owner) return false;

		// Layers 2048 or more apart cannot be hit unless the target stands on a ramp.
		if (isTooFar(this.level, other.level)) {
            if (!Main.isRampTile(other.getGroundTile())) {
                return false;
            }
        }

		if (other instanceof Unit) {
			Unit unit = (Unit) other;
			if (other.type == 7 || unit.type == 5) return false;
			if (unit.isGuard()) { // impact on a guard
				if (this.owner.isGuard()) return false; // a guard does not hurt another guard

				int frame = unit.getSpriteFrame(16, 4, Main.directionIndex(unit.direction));
				explode(unit.position, ((unit.type == 3) ? 26 : 28), frame, -1);
				unit.kill(false);
			} else if (unit.isTeamMember()) {
				// Returns false when the owner is a team member, or when the target's command is neither 1
				// nor 16.
				if (this.owner.isTeamMember() || unit.command != 1 && unit.command != 16) return false; // a team member does not hurt another

				this.owner.setTarget(unit);

				if (unit.command != 17) {
					MapObject.create((byte) 0, unit.position, unit.level);
					Main.scheduleDamage();
					unit.setCommand((byte) 16);
					unit.lastHitTime = (int) Main.frameTime;
				}

				explode(unit.position, -1, -1, -1);
			} else if (unit.type == 6) {
                explode(unit.position, -1, -1, -1);
				return false;
			}
		} else if (other.type == 16) {
			if (other.hitState != 1 && Main.currentTime - other.spawnTime > 500) { // the nest must be older than 500 ms
				MapObject.create((byte) 0, other.position, other.level);
                MapObject effect = MapObject.create((byte) 15, other.position, other.level);
                effect.facing = 3;
                // hitState 1 keeps this target from being triggered again and stops the unit spawn
                // in MapObject.onRemoved.
                other.hitState = 1;
				explode(other.position, -1, -1, -1);
			}

			return false;
		}

		return true;
	}

    /**
     * A gap of exactly 2048 already counts as too far; 1843 does not.
     */
    private static boolean isTooFar(int layerA, int layerB) {
        int dy = layerA - layerB;
        if (Main.abs(dy) >= 2048) {
            return true;
        }
        return false;
    }
}
