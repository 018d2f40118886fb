/**
 * Flies as kind 10 type 2; setup turns it into a stationary type 3 that expires after its table
 * lifetime.
 */
public final class Missile extends MapObject {
    public Unit owner;
    public int angle; // travel angle
    public int distance; // travel distance
    public int damage;
    public int fuse;
    public boolean launched; // starts as false, set to true once the missile has hit something
    public boolean expiresOutOfView;
    public int spawnX; // where the missile has spawned
    public int spawnY; // where the missile has spawned
    public static int lastLaunchTime;

	public static int liveCount;

	private Missile(Unit owner, int angle, int distance, boolean expiresOutOfView) {
		super((byte) 10, (byte) 2);
		this.paused = false;
		this.owner = owner;
		this.angle = angle;
		this.distance = distance;
		this.launched = false;
        this.expiresOutOfView = expiresOutOfView;
	}

	public static Missile launch(Unit from, long position2, int angle, int distance, boolean expiresOutOfView, boolean scatter) {
		// At most three missiles at once; onRemoved gives the slot back.
		if (liveCount >= 3) return null;
        // Missiles travel 1843 layer units above the shooter; this stays below the 2048 gap that
        // isTooFar rejects.
        int missileLayer = from.level + 1843;
		// A blocked or invalid start creates a type-4 object in place of a missile and returns
		// null.
		if (Main.isCellValid(position2) == false) {
			MapObject.create((byte) 4, position2, missileLayer);
            return null;
        }

        Unit unitObj = (Unit) Main.findActorAt(from.tileX + Main.dirX((int) from.direction), from.tileY + Main.dirY((int) from.direction), 9, 6, -1, null, from.level);
        if (unitObj != null && Main.isWithinRange(from.position, unitObj.position, 49152)) {
            MapObject.create((byte) 4, position2, missileLayer);
            Unit.notifyNearby(position2, 294912, false);
            return null;
        }

        int x = Main.unpackHigh(position2);
        int y = Main.unpackLow(position2);
        x = x < 0 ? x - 65536 : x;
        x = x >> 16;
        y = y < 0 ? y - 65536 : y;
        y = y >> 16;
        byte tile = Main.getTileAt(x, y);
        if (!Main.isRampTile(tile)) {
            // Compares whole levels: layer 8192 + 1843 = 10035 is level 2.
            if (missileLayer >> 12 < Main.getTileLevel(tile, false)) {
                MapObject.create((byte) 4, position2, missileLayer);
                Unit.notifyNearby(position2, 294912, false);
                return null;
            }
        }

        if (from.isLight()) {
            MapObject friend = Unit.findNearestFriend(from);
            if (friend != null) {
                angle = Main.angleOf(Main.subtractPacked(friend.position, position2));
            } else if (scatter) {
                if (from.direction == 1 || from.direction == 4) {
                    angle -= 4;
                }
                // Light shooters firing again within 1000 of the last launch get a random spread;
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
        missile.place(position2);
        missile.level = from.level + 1843;
        missile.updateScreenPos();
        missile.spawnX = missile.screenX; // spawn position
        missile.spawnY = missile.screenY; // spawn position

        liveCount++;
        if (from.isLight()) {
            // Only light shooters update the time the spread is measured from.
            lastLaunchTime = missile.spawnTime;
        }
        return missile;
    }

	/**
	 * Only an unlaunched missile counts as active in neighbour checks.
	 */
	public final boolean isActive() {
		if (!launched) return true;
		return false;
	}

	public final void onTouch(int targetCountLow, int targetCountHigh) {
	}

	public final void onRemoved() {
		liveCount--;
    }

	/**
	 * Turns the missile into a stationary type 3 and restarts its lifetime; layer -1 keeps the
	 * current layer.
	 */
	private void setup(long position2, int damage, int fuse, int layer) {
		this.distance = 0; // in this way it won't move anymore
		this.spawnTime = Main.currentTime;
		this.kind = 10;
		this.type = 3;
		this.launched = true;
		this.damage = damage;
		this.fuse = fuse;
		Main.moveActor(this, Main.unpackHigh(position2), Main.unpackLow(position2), true);
        if (layer != -1) {
            this.level = layer;
            this.updateScreenPos();
        }
		Unit.notifyNearby(this.position, 294912, false);
	}

	public final void update() {
		long position = this.position;
		int angle = this.angle;
		int distance = this.distance;
		// Next position: distance along the angle, with sine of angle + 90 as the x component.
		long position2 = Main.packLong(Main.unpackHigh(position) + Main.sineScale(angle + 90, distance), Main.unpackLow(position) + Main.sineScale(angle, distance));

		int targetCountLow = Main.unpackHigh(position2);
		int targetCountHigh = Main.unpackLow(position2);
		if (!launched) {
			int x = (targetCountLow < 0 ? targetCountLow - 65536 : targetCountLow) >> 16;
			int y = (targetCountHigh < 0 ? targetCountHigh - 65536 : targetCountHigh) >> 16;
			byte tile = Main.getTileAt(x, y);
			byte occType = ((MapObject) this).getOccupantType();
			if (Main.isRampTile(occType)) {
				this.angle %= 360;
				// Only angles well away from horizontal take the height of the tile being entered.
				if ((this.angle > 200 && this.angle < 340) || (this.angle > 20 && this.angle < 160)) {
					MapObject self;
					int level;
					if (!Main.isRampTile(tile)) {
						self = this;
						level = Main.getTileHeight(x, y, tile, targetCountHigh);
					} else {
						updateLevel();
						self = this;
						level = self.level;
					}
					self.level = level + 1843;
				}
			}

			// A blocked step stops the missile at its current position, not at the target.
			if (Main.isHeightBlocked(tile, x, y, targetCountLow, targetCountHigh, this.level)) {
				boolean cond = Main.isBlockTile(tile);
				if (cond) {
                    tile = Main.readBlockGround(-Main.getTileType(x, y));
				}
				if (Main.isPillarTile(tile)) {
                    int tileLevel = Main.getTileLevel(tile, false) << 12;
                    if (!isTooFar(this.level, tileLevel - 2048)) {
                        MapObject.create((byte) 0, this.position, this.level);
                        Main.breakTile(x, y, true);
                    }
				}
				setup(this.position, -1, -1, -1);
				return;
			}

			// hasBlockingNeighbor may already have turned the missile into an impact through
			// canAttack; it does not move this step.
			if (hasBlockingNeighbor(position2)) return;

			Main.moveActor(this, targetCountLow, targetCountHigh, true);
		}

		if (!super.placed) return; // removed

		this.updateVisibility(false);

		// There is no return after remove; the launched branch checks placed again, so remove does
		// not run twice.
		if (expiresOutOfView && !this.isClose) {
            this.remove();
        }

        if (launched) {
            if (Main.currentTime - this.spawnTime > Main.tableValue(this.kind, this.type, 0)) {
                if (super.placed) {
                    this.remove();
                }
            }
            return;
        }
	}

	/**
	 * Has side effects: a hit calls setup, which sets launched and takes this missile out of
	 * further neighbour checks.
	 */
	public final boolean canAttack(MapObject la) {
		if (la instanceof Missile) {
			return false;
		}

		if (la == this.owner) return false;

		// Layers 2048 or more apart cannot be hit unless the target stands on a portal.
		if (isTooFar(this.level, la.level)) {
            boolean cond = Main.isRampTile(la.getOccupantType());
            if (!cond) {
                return false;
            }
        }

		if (la instanceof Unit) {
			Unit le = (Unit) la;
			if (la.type == 7 || le.type == 5) return false;
			if (le.isHeavy()) { // impact on a heavy
				if (this.owner.isHeavy()) return false; // heavy does not hurt other heavy

				int fuse = le.scaledRandom(16, 4, Main.directionIndex((int) le.direction));
				setup(le.position, ((le.type == 3) ? 26 : 28), fuse, -1);
				le.kill(false);
			} else if (le.isLight()) {
				// Returns false when the owner is light, or when the target's command is neither 1
				// nor 16.
				if (this.owner.isLight() || le.command != 1 && le.command != 16) return false; // light does not hurt other light

				this.owner.setTarget(le);

				if (le.command != 17) {
					MapObject.create((byte) 0, le.position, le.level);
					Main.scheduleDamage();
					le.setCommand((byte) 16);
					le.pathCache = (int) Main.frameTime;
				}

				setup(le.position, -1, -1, -1);
			} else if (le.type == 6) {
                setup(le.position, -1, -1, -1);
				return false;
			}
		} else if (la.type == 16) {
			if (la.action != 1 && Main.currentTime - la.spawnTime > 500) { // ms delay between spawns
				MapObject.create((byte) 0, la.position, la.level);
				int fdir = 3;
                MapObject obj = MapObject.create((byte) 15, la.position, la.level);
                obj.facing = fdir;
                // action 1 keeps this target from being triggered again and stops the unit spawn
                // in MapObject.onRemoved.
                la.action = 1;
				setup(la.position, -1, -1, -1);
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
