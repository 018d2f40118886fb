// Base class for all units, bullets, and map objects.
public class MapEntity {
	// Interval counter state.
	public int lastTick, counter;
	// Linked list.
	public boolean active;
	public boolean flagged;
	public MapEntity prev, next;

	/**
	 * Follows prev links recursively, skipping entities whose active flag is false, and gives null
	 * once the head is passed.
	 */
	public final MapEntity prevActive() {
		if (prev == null)
			return null;
		if (prev.active)
			return prev;
		return prev.prevActive();
	}

	/**
	 * Same walk as prevActive but along next links, giving null past the tail.
	 */
	public final MapEntity nextActive() {
		if (next == null)
			return null;
		if (next.active)
			return next;
		return next.nextActive();
	}
	
	/**
	 * moveTo runs first while active is still false, so it only sets position and screen position;
	 * the sort key below depends on that position.
	 */
	public final void activate(long p) {
		moveTo(p);
		
		// At most one entity is removed per call, so if none of the listed kinds is present the
		// count simply grows past 128.
		if (Main.entityCount >= 128) {
			// Make room by removing the first removable tile entity.
			for (MapEntity pickup = Main.firstEntity; pickup != null;) {
				// None of these kinds has a branch in tick, so the remove call below triggers no
				// tile effect.
				if (pickup.category == 10 && (pickup.kind == 0 || pickup.kind == 3 || pickup.kind == 4 || pickup.kind == 9 || pickup.kind == 10 || pickup.kind == 15 || pickup.kind == 18 || pickup.kind == 19)) {
					pickup.remove();
					break;
				}
				pickup = pickup.nextActive();
			}
		}

		Main.assignSlot(this);
		++Main.entityCount;
		Main.addToGrid(this);
		
		// Add to sorted linked list.
		MapEntity prev0 = null, prev = Main.firstEntity, p0 = this;
		int s = getSortKey();
		// Stops at the first key not below s, so a new entity goes before existing equal keys:
		// with keys 5, 7, 7, 9 and s = 7 it is linked after 5 and before the first 7.
		for (; prev != null && prev.getSortKey() < s; prev = prev.nextActive())
			prev0 = prev;
		for (; prev0 != null && prev0.getSortKey() > s; prev0 = prev0.prevActive())
			prev = prev0;
		link(prev0, p0);
		link(p0, prev);
		if (prev0 == null)
			Main.firstEntity = p0;
		
		active = true;
		// Start time that checkExpire subtracts from the game clock to get the age.
		pos = Main.gameClock.delta;
		onActivate();
		// Forced so lit is correct from the first frame rather than waiting for the
		// every-third-frame check.
		updateLight(true);
		
		++liveCount;
	}
	public void onActivate() {}
	
	public final void moveTo(long p) {
		// An unchanged position returns early, so neither the list nor the grid is touched.
		if (this.position == p)
			return;
		
		long oldPosition = position;
		position = p;
		updateScreenPos();

		if (!active)
			return;
		
		// Preserve sorted linked list order.
		MapEntity prev0 = prevActive(), prev = nextActive(), p0 = this;
		int s = getSortKey();
		// The list is re-sorted only when a neighbour is now out of order; the rest of the list
		// stays sorted, so searching outward from the old neighbours is enough: a larger key walks
		// forward, a smaller one walks back.
		if (prev != null && prev.getSortKey() < s || prev0 != null && prev0.getSortKey() > s) {
			// Unlink self.
			if (this == Main.firstEntity)
				Main.firstEntity = p0.nextActive();
			link(p0.prevActive(), p0.nextActive());
			// Reinsert, searching outward from the old neighbours.
			for (s = getSortKey(); prev != null && prev.getSortKey() < s; prev = prev.nextActive())
				prev0 = prev;
			for (; prev0 != null && prev0.getSortKey() > s; prev0 = prev0.prevActive())
				prev = prev0;
			link(prev0, p0);
			link(p0, prev);
			if (prev0 == null)
				Main.firstEntity = p0;
		}
		
		// Called after the list update, with the old position so the grid can find the entity's
		// previous cell.
		Main.moveInGrid(this, oldPosition);
	}
	
	// Map position.
	public long position;
	public final void updateScreenPos() {
		// Position packs x in the high 32 bits and y in the low 32, in units of 65536; times 12
		// then shifted right by 16 gives 12 pixels per unit, e.g. x = 0x30000 gives 36. screenY
		// also subtracts level << 4 before scaling.
		screenX = ((int) (position >> 32)) * 12 >> 16;
		screenY = ((((int) position) - (level << 4)) * 12) >> 16;
	}

	// Map grid assignments.
	public int level;
	// Map tile position.
	public int tileX, tileY;
	// Screen position.
	public int screenX, screenY;
	// Clock time at activation.
	public int pos;
	
	// Negative values refer to Main.entitySlots[-(value + 1)].
	public byte tileRef;
	
	// Stored as -(index + 1) into Main.entitySlots.
	public byte slotIndex;
	
	public final byte getTileType() {
		// A negative tileRef is followed through the slot table recursively, e.g. -1 reads
		// entitySlots[0]; zero or positive is the tile type itself.
		return (tileRef < 0) ? Main.entitySlots[-(tileRef + 1)].getTileType() : tileRef;
	}
	public final MapEntity getTileEntity() {
		return (tileRef < 0) ? Main.entitySlots[-(tileRef + 1)] : null;
	}
	
	public int getSize() {
		return 48;
	}

	public byte category, kind;
	public int flags;
	public int variant;
	public int seed;
	public int birthTick;

	public MapEntity(byte category, byte kind) {
		this.category = category;
		this.kind = kind;
		this.birthTick = Main.tickCount;
		
		// Draws two random values; only the first is kept.
		seed = Math.abs(Clock.random.nextInt()) % Integer.MAX_VALUE;
		int spare = Math.abs(Clock.random.nextInt()) % Integer.MAX_VALUE;
		
		lastTick = counter = 0;
		// Starting lastTick at the creation tick makes countIntervals measure from creation.
		lastTick = Main.tickCount;
	}

	// Factory function.
	public static MapEntity create(byte type, long p, int level) {
		if (!Main.isOnMap(p))
			return null;
		MapEntity entity = new MapEntity((byte) 10, type);
		// Set before activate because activate's screen position and light check use level.
		entity.level = level;
		entity.activate(p);
		return entity;
	}
	
	public final void updateLevel() {
		byte tile = Main.tileAt(tileX, tileY);
		// Uses the low 16 bits of position, the fraction within the tile, then refreshes screenY
		// since it depends on level.
		level = Main.levelAt(tileX, tileY, tile, (int) position & 0xffff);
		updateScreenPos();
	}
	
	public void onFrame() {}
	
	// Special cases, run when the entity is removed.
	public void tick() {
		// Only category 10 has effects, and while frozen or suspended the removal has no side
		// effect at all.
		if (category == 10) {
			if (Main.frozen || Main.suspended)
				return;
			
			if (kind == 5) {
				Main.clearEffect(tileX, tileY, true);
				
			} else if (kind == 6) {
				Main.clearEffect(tileX, tileY, false);
				
			} else if (kind == 11 || kind == 13) {
				// Burn this tile and spread along the direction in flags.
				final int dirX = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
				final int dirY = ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
				final int tileX = this.tileX, tileY = this.tileY;
				final byte tile = Main.tileAt(tileX, tileY);
				final int tileX1 = tileX + dirX, tileY1 = tileY + dirY;
				final byte tile1 = Main.tileAt(tileX1, tileY1);
				if (Main.isBurning(tile) || Main.isFlammable(tile)) {
					if (Main.isFlammable(tile)) {
						// Tile index 63 plus level >> 12, plus 3 for a horizontal direction; level
						// 0 moving along x gives 66.
						Main.setTile(tileX, tileY, (byte) (63 + (level >> 12) + (dirX == 0 ? 0 : 3)), true);
						Main.refreshTile(tileX, tileY);
						Main.invalidateTile(tileX, tileY, true);
						
						// When the next tile will not burn, this tile's overlay gets a frame from
						// the direction.
						if (!Main.isFlammable(tile1)) {
							byte b = (byte) (61 + Main.directionFrame(Main.directionOf(flags)));
							Main.overlay[tileX + tileY * Main.mapWidth] = b;
						}
					}
					
					if (Main.isFlammable(tile1)) {
						// The spread always creates kind 11, even from a kind 13 entity.
						MapEntity tile0 = create((byte) 11, Main.tilePosition(tileX1, tileY1), level);
						tile0.flags = flags;
					}
				}
				
			} else if (kind == 12 || kind == 14) {
				final int tileX = this.tileX, tileY = this.tileY;
				byte b = Main.overlay[tileX + tileY * Main.mapWidth];
				if (b == 65)
					return;
				
				// Negative overlay values index into Main.overlayEffects.
				byte value = -2;
				if (b < 0) {
					final int id = -b;
					// The effect value is bits 8 to 15 of overlayEffects minus 0x7f; 0xC0 gives
					// 65, which stops the branch like overlay 65 does.
					value = (id < 0) ? -1 : (byte) (((Main.overlayEffects[id] & 0xff00L) >> 8L) - 0x7f);
				}
				if (value == 65) {
					return;
				}
				byte tile = Main.tileAt(tileX, tileY);
				
				if (Main.isDestructible(tile)) {
					// The tile is read again because damage may have replaced it.
					Main.damageTile(-b, tileX, tileY, tile, Main.tilePosition(tileX, tileY), (Main.tileHealth(tile, false) - 2) << 12);
					tile = Main.tileAt(tileX, tileY);
				}
				
				if (Main.isBurning(tile) || Main.isFlammable(tile)) {
					if (Main.isBurning(tile)) {
						Main.setTile(tileX, tileY, Main.burntTileAt(tileX, tileY), true);
						Main.refreshTile(tileX, tileY);
						Main.invalidateTile(tileX, tileY, true);
					}
					// Continue at the next tile.
					MapEntity tile0 = create((byte) 12, Main.tilePosition(tileX + ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1), this.tileY + ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1)), level);
					// Off the map create gives null, and the spread ends there.
					if (tile0 != null)
						tile0.flags = flags;
				}
				// The overlay is cleared even when nothing burned.
				Main.overlay[tileX + tileY * Main.mapWidth] = 0;
				
			} else if (kind == 1) {
				// Change level.
				Main.pendingMessage = 74;
				Main.levelChangePending = true;
				Main.changeLevel();

			} else if (kind == 16) {
				// The tile becomes flags + 23, and unless variant is 1 a unit of the team given by
				// flags is created there.
				if (Main.canPlaceBomb(Main.tileAt(tileX, tileY))) {
					Main.setTile(tileX, tileY, (byte) (flags + 23), true);
					if (variant != 1)
						Unit.create(Main.isFirstTeam((byte) flags) ? (byte) 3 : (byte) 4, tileX, tileY, tileX, tileY);
				}
				
			} else if (kind == 17) {
				// The bomb check keeps repeated removals from stacking bombs on one tile.
				if (Main.bombAt(tileX, tileY) == null)
					Main.placeBomb(tileX, tileY);
			}
		}
	}
	public static final void clearTile(final int x, final int y) {
		// Recorded before the overlay is cleared below, as overlay + 39.
		Main.lastClearedTile = 60 + Main.overlay[x + y * Main.mapWidth] - 21;
		Main.overlay[x + y * Main.mapWidth] = 0;
		Main.redrawTile(x, y);
	}

	public int getLayer() {
		return 0;
	}

	// Removes the entity from the map and the active list.
	public final void remove() {
		// Grid removal uses the current tile, so it runs before anything else changes.
		Main.removeFromGrid(this, tileX, tileY);
		Main.entitySlots[-(slotIndex + 1)] = null;

		--Main.entityCount;

		if (this == Main.firstEntity)
			Main.firstEntity = nextActive();
		link(prevActive(), nextActive());
		active = false;
		// Only prev is cleared; next still points at the old successor, so nextActive from this
		// entity can still step forward.
		prev = null;
		
		// tick runs after unlinking, so any entity it creates is inserted into a list without this
		// one.
		tick();
		
		--liveCount;
	}
	public static final void link(MapEntity prev, MapEntity next) {
		// Only the two given entities change; their former neighbours keep their links.
		if (prev != null)
			prev.next = next;
		if (next != null)
			next.prev = prev;
	}
	
	public void onGridChange(int oldX, int oldY) {}
	public void onPlace(int x, int y) {}
	
	public void onKill(boolean triggerOnly) {
		// triggerOnly is ignored here; the entity is always removed.
		remove();
	}

	// Collision detection.
	public boolean isWalkable() {
		if (category == 10) {
			return (kind == 17 || kind == 16);
		}
		return true;
	}
	public boolean isTargetable() {
		return false;
	}
	public boolean isBlocking() {
		// Checks kind only, so kind 16 blocks in every category.
		return kind == 16;
	}
	public boolean canInteract(MapEntity entity) {
		return false;
	}
	
	// Increments the counter once per elapsed interval and returns it.
	public final int countIntervals(int counterMax) {
		final int t = Main.tickCount;
		// At most one increment per call, and lastTick jumps to now: with counterMax 10, lastTick
		// 0 and tick 25, counter rises once and lastTick becomes 25.
		if (t - lastTick >= counterMax) {
			lastTick = t;
			++counter;
		}
		return counter;
	}

	public final boolean collidesAt(long newPosition) {
		int cellX = (int) (newPosition >> 32);
		// Negative coordinates move down one more cell before the shift: -32768 becomes -98304,
		// cell -2.
		if (cellX < 0)
			cellX -= 65536;
		cellX >>= 16;
		
		int cellY = (int) newPosition;
		if (cellY < 0)
			cellY -= 65536;
		cellY >>= 16;
		
		// Check the 3x3 cells around the position.
		final int cellY0 = cellY - 1, cellY1 = cellY + 1;
		final int cellX0 = cellX - 1, cellX1 = cellX + 1;
		for (cellY = cellY0; cellY <= cellY1; ++cellY) {
			for (cellX = cellX0; cellX <= cellX1; ++cellX) {
				// Walks each cell's chain through getTileEntity.
				for (MapEntity entity = Main.entityAt(cellX, cellY); entity != null; entity = entity.getTileEntity()) {
					if (entity != this && entity.isBlocking()) {
						// Overlap needs the center distance below half the sum of half sizes on
						// both axes; two plain entities give 24576, so centers closer than 24576.
						boolean collides = entity.active && (Math.abs(((int) (entity.position >> 32)) - ((int) (newPosition >> 32))) < (halfWidth() + entity.halfWidth()) >> 1) && (Math.abs(((int) (entity.position)) - (int) (newPosition)) < (halfHeight() + entity.halfHeight()) >> 1);
						if (collides)
							collides = canInteract(entity);
						if (collides)
							return true;
					}
				}
			}
		}
		return false;
	}
	public final int halfWidth() {
		// Units read column 0 of their kind row in kindData, shifted left 12; bullets and others
		// use fixed sizes.
		return (this instanceof Bullet) ? 12288 : ((this instanceof Unit) ? Main.kindData[category][0 + (kind * Main.kindDataStride[category])] << 12 : 24576);
	}
	public final int halfHeight() {
		return (this instanceof Bullet) ? 12288 : ((this instanceof Unit) ? Main.kindData[category][1 + (kind * Main.kindDataStride[category])] << 12 : 24576);
	}

	public final int getWeight() {
		if (category == 9) {
			// Category 9 is cast to Unit, so any category 9 entity must be a Unit.
			final Unit unit = (Unit) this;
			if (unit.isInfantry())
				return 50;
			if (unit.kind != 7 && unit.kind != 6)
				return 70;
			return 100;
		}
		return 0;
	}
	
	// Draw order key.
	public final int getSortKey() {
		if (category == 10) {
			if (kind == 0)
				// Drawn last.
				return Integer.MAX_VALUE;
			if (kind == 18)
				// Drawn first.
				return Integer.MIN_VALUE;
		} else if (category == 9 && kind == 7)
			// Drawn first.
			return Integer.MIN_VALUE;
		
		// The low 32 bits are y, so smaller y sorts, and is drawn, earlier.
		return (int) position;
	}
	
	public final void updateLight(boolean forceUpdate) {
		// Unforced checks run every third frame, staggered by seed so entities don't all update on
		// the same frame.
		if (forceUpdate || (Main.frameCount + seed) % 3 == 0)
			lit = Main.isInView(position, level, 131072, 229376);
	}
	public boolean lit;
	
	// Removes the entity once its lifetime has passed.
	public void checkExpire() {
		updateLight(false);

		int nFrames = Main.kindData[category][0 + (kind * Main.kindDataStride[category])];
		if (kind == 12)
			nFrames = nFrames * 100 / 60;
		if (nFrames == 0)
			return;
		
		final int age = Main.gameClock.delta - pos;
		if (age > nFrames)
			remove();
	}
	
	// Hands the entity back to Main according to its type.
	public final void release() {
		// Bullet is tested before Unit, so an entity is handed to exactly one release method.
		if (this instanceof Bullet) {
			Main.releaseBullet((Bullet) this);
			return;
		}
		if (this instanceof Unit) {
			Main.releaseUnit((Unit) this);
			return;
		}
		Main.releaseEntity(this);
	}
	
	/**
	 * Incremented in activate and decremented in remove.
	 */
	public static int liveCount;
}
