/**
 * Runs a unit's behaviour as a per-tick state machine: update dispatches on the command byte to a
 * handler that moves the unit, calls into Main, or switches command through setCommand, which
 * restarts commandTicks. Positions are longs packing fixed-point x in the high 32 bits and y in
 * the low 32, with 65536 per tile. Directions are bit flags where 2 and 8 step along +x and -x,
 * and 4 and 1 along +y and -y. Infantry are kinds 0 to 2 and vehicles kinds 3 and 4; canOccupy
 * decides what happens when they meet, filling squad slots, holding infantry with command 17 or
 * crushing. Vehicles cycle through commands 40 to 53: they pick targets among the squad, plan
 * paths with Main.planPath, follow them through followPath and fire from getFrontPosition. Lifts
 * pair a unit with a kind-7 helper made by spawnHelper, which onDeath and updateMergingCheck carry
 * to completion.
 */
public final class Unit extends MapEntity {

  /**
   * The unit this one attacks or follows. tryEngage and updateMerging set it, stopAndIdle and
   * tryFallBack clear it, and updateRetreat and updateFormation expect it to be non-null.
   */
  public Unit target;
  public byte direction = 4;
  /**
   * Distance moved per steerToward call in fixed point, where a tile spans 65536. tryMoveSteps
   * ramps it by 4096 a tick up to getMoveSpeed, and several commands pin it to 4096.
   */
  public int movePoints = 4096;
  public byte command;
  /**
   * Ticks spent in the current command. setCommand zeroes it, and update only counts a tick when
   * the command did not change during it, so a handler sees 0 on its first tick.
   */
  public int commandTicks;
  /**
   * tryFallBack and updateBuild read its low half as a direction; command 55 reads its upper half
   * as the command to resume.
   */
  public long savedCommand;
  public boolean hasActed;
  public boolean isMoving;
  /**
   * gameTime of the last bullet fired; tryRangedAttack and launchProjectile measure their
   * cooldowns from it.
   */
  public int lastAttackTick;
  /**
   * Stays -1 until updateMerging sets it; launchProjectile then holds fire for 100 ticks from that
   * tick.
   */
  public int lastAlertTick;
  /**
   * Reported to Main.onVehicleDestroyed when this unit is destroyed; helper units made by
   * spawnHelper get Integer.MIN_VALUE here.
   */
  public int homeX;
  public int homeY;
  /**
   * Position and elevation recorded at creation and again by finishMerge.
   */
  public long savedPosition;
  public int savedHeight;
  /**
   * Two-way link between a unit and the kind-7 helper that spawnHelper creates for it. onDeath
   * needs it to be set, and updateMergingCheck breaks it.
   */
  public Unit partner;
  /**
   * Terrain byte to restore when the lift finishes; -1 means there is nothing to restore.
   */
  public byte originalTile;
  /**
   * updateMergingCheck moves currentStep by one per tick until it equals targetStep, and then
   * finishes the lift.
   */
  public int currentStep;
  public int targetStep;
  /**
   * When set, the finishing lift also calls finishMerge and removes the unit.
   */
  public boolean pendingRestore;
  public int pendingIndex;
  public boolean retreating;
  /**
   * While set, update skips every command handler for vehicles.
   */
  public static boolean autoPlay;
  /**
   * A tick with random jitter; alertNearby ignores a vehicle until gameTime exceeds this value by
   * more than 67.
   */
  public int nextActionTick;
  /**
   * Only vehicles get this buffer. Nodes pack tile x in the high byte and tile y in the low byte.
   * pathIndex counts down toward node 0, and a negative index means there is no path.
   */
  public short[] path;
  public int pathIndex;
  /**
   * Either -1 or the gameTime at which updateCombat began waiting for a clear line to its target.
   */
  public int waitSince;
  /**
   * Either -1 or the gameTime at which followPath first found the unit not moving.
   */
  public int stuckSince;
  /**
   * Either -1 or the gameTime at which hasNearbyEnemy made the vehicle swerve; updateChase uses it
   * for a five-tick burst.
   */
  public int cooldownTick;
  /**
   * Direction used by holdPosition and standDown, set to 1 on their first tick.
   */
  public int moveDirection;
  
  public Unit(byte faction, int homeX, int homeY) {
    super((byte)9, faction);
    // The starting command comes from column 3 of the stats row for this category and faction.
    setCommand((byte)Main.unitStats[category][Main.unitStatStride[category] * faction + 3]);
    if(this.command != 0) {
      super.busy = true;
    }
    this.homeX = homeX;
    this.homeY = homeY;
    setDirection(4);
    this.originalTile = -1;
    this.pendingIndex = -1;
    this.waitSince = -1;
    // With delay 0, the unit starts with nextActionTick between -5 and 4.
    this.randomizeDelay(0);
    // Only vehicles follow planned paths, so only they get the 20-node buffer.
    if(this.isVehicle()) {
      this.pathIndex = 0;
      this.path = new short[20];
    }
    this.stuckSince = -1;
    this.lastAlertTick = -1;
    this.cooldownTick = -1;
  }
  
  /**
   * Builds a unit at a tile by converting the tile coordinates to fixed point. The placed position
   * and elevation become its saved restore point.
   */
  public static Unit create(byte type, int tileX, int tileY, int homeX, int homeY) {
    Unit unit = new Unit(type, homeX, homeY);
    int x = Main.tileToFixed(tileX);
    int y = Main.tileToFixed(tileY);
    // The y half is masked so that a negative y cannot overwrite the x half with sign bits; the
    // same packing is used throughout.
    unit.place((long)x << 32 | y & 0xffffffffL);
    unit.savedPosition = unit.position;
    unit.savedHeight = unit.elevation;
    return unit;
  }

  /**
   * Number of ticks command 16 lasts before it returns to command 1: 10 for a kind-2 unit that is
   * not the player, otherwise 20.
   */
  public final int getReloadTime() {
    if(this.kind != 2 || Main.player == this) {
      return 20;
    }
    return 10;
  }

  private void randomizeDelay(int delay) {
    int value = Clock.random.nextInt();
    if(value < 0) {
      value = -value;
    }
    // After negation the remainder lies in 0..9, so the result runs from delay-5 to delay+4.
    // alertNearby passes gameTime to push the next alert back.
    this.nextActionTick = delay + (value % 10) - 5;
  }
  
  public final void setTarget(Unit target) {
    if(target == this.target) {
      return;
    }
    this.target = target;
  }

  /**
   * Infantry on a lift tile spawn a helper, and only the player also triggers tile effects. A
   * vehicle in command 41 standing on a marker tile out of view switches to command 42 instead.
   * hasActed lets updateChase react this tick; update clears it at the start of every tick.
   */
  public final void interactAt(int tileX, int tileY) {
    byte tileHeight = Main.terrainAt(tileX, tileY);
    byte tileType = Main.tiles[tileX + tileY * Main.mapWidth];
    if(this.isInfantry()) {
      if(this == Main.player) {
        this.applyTileEffect(tileType, tileX, tileY);
      }
      this.spawnHelper(tileX, tileY, tileHeight);
    }
    else if(this.isVehicle()) {
      if(Main.isInView(this) || this.command != 41 || !Main.isMarkerTile(tileType)) {
        this.spawnHelper(tileX, tileY, tileHeight);
      }
      else {
        this.setCommand((byte)42);
      }
    }
    this.hasActed = true;
  }

  /**
   * Only the player can build. A tile of type 60 becomes 33 unless a type-9 entity at the player's
   * elevation stands on it. A kind-0 player on tile 34 or 35 instead sets gateTime to -1, and
   * every other tile is ignored.
   */
  public final void tryBuildAt(int tileX, int tileY) {
    if(this == Main.player) {
      byte tileType = Main.tiles[tileX + tileY * Main.mapWidth];
      if(tileType != 60) {
        if(this.kind == 0 && (tileType == (byte)34 || tileType == (byte)35)) {
          Main.gateTime = -1;
          return;
        }
        return;
      }
      MapEntity hit = Main.findEntityAt(tileX, tileY, (byte)9, -1, -1, null, this.elevation);
      if(hit != null) {
        return;
      }
      Main.tiles[tileX + tileY * Main.mapWidth] = (byte)33;
      Main.refreshTile(tileX, tileY);
      Main.updateMapState();
    }
  }

  private void spawnHelper(int tileX, int tileY, byte tileHeight) {
    // The check uses the terrain byte, not the tile type. Off a lift tile nothing happens, and a
    // kind-7 unit already on the tile also stops a second helper.
    if(Main.isLiftTile(tileHeight)) {
      Unit existing = (Unit)Main.findEntityAt(tileX, tileY, (byte)9, (byte)7, 0, null, -1);
      if(existing != null) {
        return;
      }
    }
    else {
      return;
    }
    // The helper gets no home. Command 9 then walks this unit to the tile centre, and onDeath
    // starts the lift through the partner.
    this.partner = Unit.create((byte)7, tileX, tileY, Integer.MIN_VALUE, Integer.MIN_VALUE);
    this.partner.partner = this;
    this.setCommand((byte)9);
  }

  /**
   * Applies one effect per call, chosen by tile type in the order written, so a tile that matches
   * an earlier test never reaches a later one.
   */
  private void applyTileEffect(byte tileType, int tileX, int tileY) {
    if(Main.isExitTile(tileType)) {
      this.setCommand((byte)13);
    }
    else if(Main.isCheckpointTile(tileType)) {
      Main.saveCheckpoint(Main.player.tileX, Main.player.tileY, Main.player.elevation);
      Main.tiles[tileX + tileY * Main.mapWidth] = 0;
      Main.refreshTile(tileX, tileY);
      Main.playSound(8);
    }
    else if(tileType == 38) {
      int value = Main.levelOf(Main.terrainAt(tileX, tileY), false);
      // The item is spawned at the tile centre with its terrain level scaled by 4096, the
      // elevation unit used elsewhere.
      MapEntity.spawn((byte)21, Main.tileCenter(tileX, tileY), ((value)<<12));
      Main.onItemCollected();
      Main.tiles[tileX + tileY * Main.mapWidth] = 0;
      Main.refreshTile(tileX, tileY);
      Main.playSound(8);
    }
    else if(tileType == (byte)34 || tileType == (byte)35) {
      // Only a kind-0 player walks through tiles 34 and 35, under command 8.
      if(Main.player.kind == 0) {
        this.setCommand((byte)8);
        Main.refreshTile(tileX, tileY);
        return;
      }
    }
    else if(tileType == (byte)33) {
      // Tile 33 turns back into 60 and spawns entity 9 or 10 at random, while the player steps
      // aside under command 19.
      Main.tiles[tileX + tileY * Main.mapWidth] = (byte)60;
      Main.refreshTile(tileX, tileY);
      this.setCommand((byte)19);
      boolean left = Main.randomFlag();
      int entityType = left ? 9 : 10;
      MapEntity createdEntity = MapEntity.spawn((byte)entityType, Main.tileCenter(tileX, tileY), Main.player.elevation);
      createdEntity.variant = 13408614;
    }
    else if(tileType == (byte)60) {
      this.setCommand((byte)19);
    }
    else if(Main.isBreakableTile(tileType)) {
      MapEntity.breakAt(tileX, tileY);
    }
  }
  
  public final boolean isMobile() {
    if(this.isVehicle() || this.isInfantry()) {
      return true;
    }
    return false;
  }
  
  public final boolean isStatic() {
    if(!this.isVehicle() && !this.isInfantry()) {
      return true;
    }
    return false;
  }
  
  /**
   * With flag set, infantry leave entity 1 offset from their position. Vehicles leave entity 0
   * plus a type-15 wreck tagged with their kind, and report their home. With or without flag, the
   * unit is taken off the map if it is on it.
   */
  public final void applyPendingMove(boolean flag) {
    if(flag) {
      if(this.isInfantry()) {
        Main.onUnitKilled(this.kind);
        long pos = this.position;
        int x = (int)(pos >> 32) + Main.polarOffset(270 + 90, 24576);
        int y = (int)pos + Main.polarOffset(270, 24576);
        MapEntity.spawn((byte)1, (long)x << 32 | y & 0xffffffffL, this.elevation);
      }
      else if(this.isVehicle()) {
        MapEntity.spawn((byte)0, this.position, this.elevation);
        MapEntity wreck = MapEntity.spawn((byte)15, this.position, this.elevation);
        wreck.variant = this.kind;
        Main.onVehicleDestroyed(this.homeX, this.homeY);
      }
    }
    if(this.inWorld) {
      this.remove();
    }
  }
  
  /**
   * Restores movement defaults. Infantry in any of the three squad slots also start command 14,
   * which walks them in direction 1 for a fixed number of ticks.
   */
  public final void reset() {
    this.movePoints = 4096;
    this.isMoving = false;
    this.animFrame = 0;
    this.animTimer = 0;
    if(this.isInfantry()) {
      boolean flag = false;
      for(int i = 2; i >= 0; i--) {
        if(this == Main.squad[i]) {
          flag = true;
        }
      }
      if(flag) {
        this.setCommand((byte)14);
      }
    }
    this.commandTicks = 0;
    this.updateTile();
  }
  
  /**
   * Kind 1, vehicles and kind 2 give 13, kind 8 gives 17, and all other kinds give 12.
   */
  public final int getFrameIndex() {
    if(this.kind != 1 && !this.isVehicle()) {
      if(this.kind == 2) {
        return 13;
      }
      if(this.kind == 0) {
        return 12;
      }
      if(this.kind == 8) {
        return 17;
      }
      return 12;
    }
    return 13;
  }
  
  /**
   * Returns 1 for infantry and vehicles and 0 for any other kind.
   */
  public final int getSelectionType() {
    if(this.kind != 1 && !this.isVehicle()) {
      if(this.kind == 2) {
        return 1;
      }
      if(this.kind == 0) {
        return 1;
      } 
      return 0;
    }
    return 1;
  }
  
  public final void update() {
    // Command 1 skips everything, including the tick count and the clearing of isMoving and
    // hasActed.
    if(this.command == 1) {
      return;
    }
    this.isMoving = false;
    // Captured so that commandTicks only advances when no handler changed the command this tick.
    byte cmd = this.command;
    this.hasActed = false;
    if(Unit.autoPlay && this.isVehicle()) {
    }
    else if(this.command != 0) {
      if(this.command == 40) {
        tryFallBack(this);
      }
      else if(this.command == (byte)41) {
        updateChase(this);
      }
      else if(this.command == (byte)42) {
        // Command 42 centres the unit on its tile, then hands over to command 43 once it arrives
        // or after 20 ticks. Commands 8, 9 and 19 follow the same pattern, each with its own
        // ending.
        this.movePoints = 4096;
        if(this.tryMove(-1, 0, 1) == true && this.commandTicks <= 20) {
        }
        else {
          this.setCommand((byte)43);
        }
      }
      else if(this.command == (byte)43) {
        updateGuard(this);
      }
      else if(this.command == 44) {
        updateBuild(this);
      }
      else if(this.command == 45) {
        updateApproach(this);
      }
      else if(this.command == 52) {
        updateCombat(this);
      }
      else if(this.command == 53) {
        updateHold(this);
      }
      else if(this.command == 46) {
        updateRetreat(this);
      }
      else if(this.command == 47) {
        updateFormation(this);
      }
      else if(this.command == 48) {
        // After 10 ticks the unit turns toward the player along the axis across its current
        // facing: when facing along y it compares x, otherwise y. Facing 4 with the player 3 tiles
        // toward -x gives deltaX -196608 and deltaY 0, and the unit then chases in that direction
        // as a retreating unit.
        if(this.commandTicks > 10) {
          this.target = null;
          this.retreating = true;
          long curPos = Main.player.position;
          int deltaX = 0;
          int deltaY = 0;
          byte direction = this.direction;
          if(((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1) == 0) {
            deltaX = (int)(curPos >> 32) - (int)(this.position >> 32);
          }
          else {
            deltaY = (int)(curPos) - (int)(this.position);
          }
          this.setDirection(Main.directionFromDelta(deltaX, deltaY));
          this.setCommand((byte)41);
        }
      }
      else if(this.command == 49) {
        // Command 49 keeps scanning for targets and falls back to chasing after 10 fruitless
        // ticks.
        boolean engaged = tryEngage(this, false, false);
        if(engaged == false && this.commandTicks > 10) {
          this.setCommand((byte)41);
        }
      }
      else if(this.command == 50) {
        if(this.commandTicks > 3) {
          this.setCommand((byte)45);
        }
      }
      else if(this.command == 16) {
        if(this.commandTicks > this.getReloadTime()) {
          this.setCommand((byte)1);
        }
      }
      else if(this.command == 17) {
        // Command 17 lasts while findUnitAt, called with 3 and then with 4, finds a unit on this
        // tile. Once none is found the unit goes to command 1 and a sound plays.
        int tx = this.tileX;
        int ty = this.tileY;
        Unit ahead = Main.findUnitAt(tx, ty, 3, -1, null);
        if(ahead == null) {
          ahead = Main.findUnitAt(tx, ty, 4, -1, null);
        }
        boolean hasEnemy = ahead != null;
        // while a vehicle still holds this unit, check whether the whole squad is caught
        if(hasEnemy) {
          boolean hasGuard = false;
          for(int i = 2; i >= 0; i--) {
            Unit unitCheck;
            unitCheck = Main.squad[i];
            if(unitCheck != null && unitCheck.command != 17) {
              hasGuard = true; break;
            } 
          }
          // Empty squad slots do not count. If every filled slot is in command 17, or all slots
          // are empty, the game ends; otherwise a hint shows every 40 ticks.
          if(hasGuard == false) {
            Main.gameOver = true;
          }
          else if(Main.gameTime % 40L == 0L) {
            Main.showHint();
          }
        }
        else {
          this.setCommand((byte)1);
          // Plays sound 4 or 5, chosen by frame parity.
          Main.playSound(4 + (Main.frameCount & 1));
        }
      }
      else if(this.command == 15) {
        advanceTurn();
      }
      else if(this.command == 10) {
        updateMergingCheck(this);
      }
      else if(this.command == 12) {
        // Command 12 waits for the tile to clear before command 11 moves the lift.
        boolean free = isTileFree(this);
        if(free) {
          this.setCommand((byte)11);
        }
      }
      else if(this.command == 11) {
        toggleTerrain(this);
      }
      else if(this.command == 8) {
        // tryMove returns true while the unit is still travelling. Arrival or the 20-tick limit
        // ends the command and stamps gateTime.
        this.movePoints = 4096;
        if(this.tryMove((int)this.direction, 0, 1) == true && this.commandTicks <= 20) {
        }
        else {
          Main.gateTime = (int)Main.gameTime;
          this.setCommand((byte)1);
        }
      }
      else if(this.command == 9) {
        this.movePoints = 4096;
        if(this.tryMove((int)this.direction, 0, 1) == true && this.commandTicks <= 20) {
        }
        else {
          onDeath(this);
        }
      }
      else if(this.command == 18) {
        // Command 18 ends on any key press, but only after 5 ticks.
        if(this.commandTicks > 5 && Main.inputKey != 0) {
          this.setCommand((byte)1);
        }
      }
      else if(this.command == 13) {
        this.standDown();
      }
      else if(this.command == 14) {
        this.holdPosition();
      }
      else if(this.command == 4) {
        // Commands 4 and 5 slide toward +x and -x and vanish after 12 ticks; commands 6 and 7
        // slide the same ways and settle on the tile centre.
        this.step(2, true);
      }
      else if(this.command == 5) {
        this.step(8, true);
      }
      else if(this.command == 6) {
        this.step(2, false);
      }
      else if(this.command == 7) {
        this.step(8, false);
      }
      else if(this.command == 19) {
        boolean success = this.tryMove(-1, 0, 1);
        if(success == false || this.commandTicks > 20) {
          this.setCommand((byte)1);
        }
      }
      else if(this.command == 55) {
        long targetPos = Main.tileCenter(this.tileX, this.tileY);
        int tx = (int)(targetPos >> 32);
        int ty = (int)(targetPos);
        int cx = (int)(this.position >> 32);
        int cy = (int)(this.position);
        int adx = cx - tx;
        int ady = cy - ty;
        // Each tick halves the distance to the tile centre while either axis is at least 8192 off,
        // for at most 4 ticks. An offset of 20000 becomes 10000 and then 5000, which ends the
        // command.
        if(this.commandTicks <= 3 && ((adx < 0 ? -adx : adx) >= 8192 || (ady < 0 ? -ady : ady) >= 8192)) {
          this.setPosition((long)((tx + cx) >> 1) << 32 | ((ty + cy) >> 1) & 0xffffffffL);
          this.isMoving = true;
        }
        else {
          // The command sits above the low 32 bits, where other paths store a direction.
          this.setCommand((byte)(int)(this.savedCommand >> 32));
        }
      }
      else if(this.command == 21) {
        Main.updateScriptedUnit(this);
      }
    }
    if(this.command == cmd) {
      this.commandTicks += 1;
    }
  }
  
  /**
   * Moves along x only, by 65536/12 = 5461 per tick. Ticks 0 to 11 each move, for 65532 in all,
   * and at tick 12 the unit is either removed or snapped to its tile centre with command 0.
   */
  public final void step(int direction, boolean isMovementStart) {
    if(this.commandTicks == 12) {
      if(isMovementStart) {
        this.remove();
      }
      else {
        this.setPosition(Main.tileCenter(this.tileX, this.tileY));
        this.setCommand((byte)0);
      }
    }
    else {
      int dx = direction & 2;
      dx = dx == 0 ? 0 : 1;
      int dz = direction & 8;
      dz = dz == 0 ? 0 : -1;
      int moveXZ = ((dz + dx) << 16) / 12;
      this.setPosition((long)(((int)(this.position >> 32) + moveXZ)) << 32 | (int)(this.position) & 0xffffffffL);
      if(this.command == (byte)6 || this.command == (byte)7) {
        // Commands 6 and 7 also run collidesAt at the new spot, so collision side effects apply
        // while the unit slides.
        this.collidesAt(this.position);
      }
    }
  }
  
  public final void stopMoving() { this.setEnabled(false); }
  
  /**
   * Returns whether entity may share this unit's space; false blocks it. Own bullets are blocked,
   * infantry reaching the player join the squad, and infantry meeting vehicles go through
   * tryMerge. Kind-7 movers pass only under conditions on their command. A kind-6 unit meeting
   * infantry or a vehicle goes through resolveCollision and passes.
   */
  public final boolean canOccupy(MapEntity entity) {
    if(entity instanceof Bullet) {
      if(((Bullet)entity).owner == this) {
        return false;
      }
    }
    else if(entity instanceof Unit) {
      Unit mover = (Unit)entity;
      Unit victim;
      Unit crusher;
      if(mover.isInfantry()) {
        if(this == Main.player) {
          return tryRegister(mover);
        }
        if(this.isInfantry()) {
          return false;
        }
        if(this.isVehicle()) {
          return tryMerge(this, mover);
        }
        if(this.kind != 6) {
          return true;
        }
        victim = mover;
        crusher = this;
      }
      else if(mover.isVehicle()) {
        if(this.isVehicle()) {
          return true;
        }
        if(this.isInfantry()) {
          return tryMerge(mover, this);
        }
        if(this.kind != 6) {
          return true;
        }
        victim = mover;
        crusher = this;
      }
      else {
        // A kind-7 mover in command 11 blocks only units in command 9. In command 10 it passes
        // only a unit facing toward it, and in any other command it blocks.
        if(mover.kind == 7) {
          if(mover.command == 11) {
            if(this.command != 9) {
              return true;
            }
            return false;
          }
          if(mover.command == 10) {
            int mdir = Main.directionFromDelta(mover.tileX - this.tileX, mover.tileY - this.tileY);
            if(this.direction == mdir) {
              return true;
            }
            return false;
          }
          return false;
        }
        // A kind-6 mover crushes this unit only if it is infantry or a vehicle; otherwise the
        // mover passes.
        if(mover.kind != 6 || !this.isInfantry() && !this.isVehicle()) {
          return true;
        }
        victim = this;
        crusher = mover;
      }
      resolveCollision(victim, crusher);
    }
    return true;
  }

  // a moving kind-6 unit destroys what it runs into at the same elevation
  private static void resolveCollision(Unit victim, Unit crusher) {
    // Units collide only at exactly the same elevation, and only while the crusher is in command 6
    // or 7.
    if(victim.elevation != crusher.elevation) {
      return;
    }
    byte crusherCommand = crusher.command;
    if(crusherCommand == 6 || crusherCommand == 7) {
      victim.applyPendingMove(true);
    }
  }
  
  public final boolean isActive() { return true; }
  
  /**
   * Re-issuing the current command does nothing, so its tick count keeps running. A change resets
   * commandTicks and busy. If the unit is in view, it also updates lastActionTime and plays sound
   * 6 in game state 7.
   */
  public final void setCommand(byte newCommand) {
    if(this.command == newCommand) {
      return;
    }
    this.command = newCommand;
    this.commandTicks = 0;
    super.busy = newCommand != 0;
    if(Main.isInView(this)) {
      if(Main.gameState == 7) {
        Main.playSound(6);
      }
      Main.lastActionTime = (int)Main.gameTime;
    }
  }
  
  /**
   * Column 2 of the stats row, scaled by 4096, is divided by 100 for vehicles and in effect by 60
   * for others. A vehicle stat of 200 gives 8192, and on a slope facing 1 or 4 that drops to 2730.
   * The result never goes below 4096, so that case returns 4096.
   */
  public final int getMoveSpeed() {
    boolean isVehicle = this.isVehicle();
    int tiles;
    int cycles;
    if(isVehicle) {
      tiles = (Main.unitStats[category][Main.unitStatStride[category] * kind + 2] << 12);
      cycles = 100;
    }
    else {
      tiles = (Main.unitStats[category][Main.unitStatStride[category] * kind + 2] << 12) * 100;
      cycles = 6000;
    }
    int speed = tiles / cycles;
    byte terrain = this.terrainUnder();
    boolean slopeFlag = Main.isSlope(terrain);
    if(slopeFlag && (this.direction == 1 || this.direction == 4)) {
      speed /= 3;
    }
    if(isVehicle) {
      speed = 100 * speed / 100;
    }
    if(speed > (1 << 12))
      return speed;
    else
      return (1 << 12);
  }
  
  public static void advanceTurn() {
    Main.resumeAfterLift();
  }

  /**
   * Derives the direction from the difference of the two positions, target minus this unit.
   */
  public final int directionTo(Unit target) {
    long pos = target.position;
    int dx = ((int)(pos >> 32) - (int)(this.position >> 32));
    return Main.directionFromDelta(dx, (int)(pos) - (int)(this.position));
  }
  
  /**
   * Moves toward the centre of the current tile and returns true while still on the way.
   */
  public final boolean tryMove(int direction, int forwardBias, int tick) {
    long target = Main.tileCenter(this.tileX, this.tileY);
    return this.tryMoveTo(direction, forwardBias, tick, target);
  }
  
  /**
   * The unit has arrived when it is within tick*4096 on x and 4096 on y; it takes one final step
   * onto the target and returns false. Otherwise it steps halfway along x if x is more than 4096
   * off, or else halfway along y, so a dx of 20000 moves it by 10000. A blocked step also returns
   * false. Only a successful step sets the direction, from the argument or from the delta, and
   * sets isMoving.
   */
  private boolean tryMoveTo(int direction, int forwardBias, int tick, long target) {
    int tx = (int)(target >> 32);
    // forwardBias shifts the goal along y in units of 4096.
    int ty = (int)(target) + (forwardBias << 12);
    int cx = (int)(this.position >> 32);
    int cy = (int)(this.position);
    int dx = tx - cx;
    int dy = ty - cy;
    int absDx = (dx < 0) ? -dx : dx;
    int absDy = (dy < 0) ? -dy : dy;
    if(absDx <= (tick << 12) && absDy <= (1 << 12)) {
      this.isMoving = false;
      tryStep(tx, ty);
      return false;
    }
    if(absDx > (1 << 12)) {
      if(tryStep((cx + tx) >> 1, cy)) {
        this.isMoving = false;
        return false;
      }
    }
    else if(tryStep(cx, (cy + ty) >> 1)) {
      this.isMoving = false;
      return false;
    }
    int newDirection;
    if(direction != -1) {
      newDirection = direction;
    }
    else {
      newDirection = (byte)Main.directionFromDelta(dx, dy);
    }
    this.setDirection(newDirection);
    this.isMoving = true;
    return true;
  }
  
  /**
   * Returns true when the spot collides; the unit moves only when it does not.
   */
  private final boolean tryStep(int x, int y) {
    boolean stepFailed = this.collidesAt((long)x << 32 | (long)y & 0xffffffffL);
    if(stepFailed == false) {
      Main.moveEntity(this, x, y, false);
    }
    return stepFailed;
  }
  
  /**
   * Command 14 walks in direction 1 at 4096 per tick and ends with command 1 after 25 ticks for
   * the player or 15 for others, whether or not the unit moved.
   */
  public final void holdPosition() {
    if(this.commandTicks == 0) {
      this.moveDirection = 1;
    }
    this.movePoints = (1 << 12);
    this.tryMoveSteps(this.moveDirection, false, false);
    int maxTicks = (this == Main.player) ? 25 : 15;
    if(this.commandTicks > maxTicks) {
      this.isMoving = false;
      this.setCommand((byte)1);
    }
  }
  
  /**
   * Command 13 walks in direction 1 until blocked or until 19 ticks have passed, then marks the
   * level as exited.
   */
  public final void standDown() {
    if(this.commandTicks == 0) {
      this.moveDirection = 1;
    }
    this.movePoints = (1 << 12);
    boolean moved = this.tryMoveSteps(this.moveDirection, false, false);
    this.isMoving = true;
    if(moved == false || this.commandTicks > 19) {
      this.setCommand((byte)0);
      Main.levelExited = true;
    }
  }
  
  public final boolean isVehicle() { return (this.kind == 3 || this.kind == 4) ? true : false; }
  
  public final boolean isInfantry() { return (this.kind == 1 || this.kind == 0 || this.kind == 2) ? true : false; }
  
  /**
   * In commands 16 and 17 during game state 7, it counts animFrame up and returns it modulo
   * required. Otherwise units = required / interval: required 12, interval 4 and power 3 give 9,
   * plus getMoveCost() % 3 while moving. interval must be non-zero, and while moving required must
   * be at least interval, or the division throws.
   */
  public final int computeAttackPower(int required, int interval, int power) {
    if(this.command == 17 || this.command == 16) {
      if(Main.gameState == 7) {
        this.animFrame += 1;
        return (this.animFrame % required);
      }
    }
    int units = required / interval;
    int total = power * units;
    if(this.isMoving) {
      total += (this.getMoveCost() % units);
    }
    else {
      this.animFrame = 0;
    }
    return total;
  }
  
  public final int getMoveCost() {
    return this.toFrames(Main.unitStats[category][Main.unitStatStride[category] * kind + 4]);
  }
  
  /**
   * Direction 0 is ignored. For the player, each non-zero axis updates Main.facingX or facingY, so
   * direction 2 sets facingX to 1 and leaves facingY unchanged.
   */
  public final void setDirection(int newDirection) {
    if(newDirection == 0) {
      return;
    }
    if(this == Main.player && newDirection != this.direction) {
      int zDir = ((newDirection & 2) == 0 ? 0 : 1) + ((newDirection & 8) == 0 ? 0 : -1);
      int yDir = ((newDirection & 4) == 0 ? 0 : 1) + ((newDirection & 1) == 0 ? 0 : -1);
      if(zDir != 0) {
        Main.facingX = zDir;
      }
      if(yDir != 0) {
        Main.facingY = yDir;
      }
    }
    this.direction = (byte)newDirection;
  }
  
  /**
   * A successful step raises movePoints by 4096 a tick toward getMoveSpeed, first clamping it down
   * if it is above. A failed step lowers it by 4096 while it is above 4096. With move false,
   * movePoints stays unchanged. The requested direction is stored whatever happens.
   */
  public final boolean tryMoveSteps(int direction, boolean turning, boolean move) {
    if(direction == 0) {
      return false;
    }
    int maxTurn = 1 << 12;
    boolean moving = this.steerToward(direction, turning);
    if(moving) {
      this.isMoving = true;
      if(move) {
        int maxMove = this.getMoveSpeed();
        if(this.movePoints > maxMove) {
          this.movePoints = maxMove;
        }
        if(this.movePoints < maxMove) {
          this.movePoints += maxTurn;
        }
      }
    }
    else if(move && this.movePoints > maxTurn) {
      this.movePoints -= maxTurn;
    }
    this.setDirection(direction);
    return moving;
  }
  
  /**
   * Works in a frame where cy is the travel axis and cx runs across it. The front edge, half the
   * depth plus movePoints ahead, is tested only when it enters a new tile. One blocked corner
   * yields a sideways slide direction; both corners blocked, or leaving the world, yield 0.
   */
  public final boolean steerToward(int targetDirection, boolean updateDir) {
    if(updateDir) {
      this.setDirection(targetDirection);
    }
    // bits 1 and 4 travel along y; otherwise the two axes are swapped
    boolean compassDir = (targetDirection & 5) != 0;
    int dirX;
    int dirY;
    int cx;
    int cy;
    int width;
    int depth;
    int tileAlong;
    if(compassDir) {
      dirX = ((targetDirection & 2) == 0 ? 0 : 1) + ((targetDirection & 8) == 0 ? 0 : -1);
      dirY = ((targetDirection & 4) == 0 ? 0 : 1) + ((targetDirection & 1) == 0 ? 0 : -1);
      cx = (int)(this.position >> 32);
      cy = (int)(this.position);
      width = this.getWidth();
      depth = this.getDepth();
      tileAlong = this.tileY;
    }
    else {
      dirX = ((targetDirection & 4) == 0 ? 0 : 1) + ((targetDirection & 1) == 0 ? 0 : -1);
      dirY = ((targetDirection & 2) == 0 ? 0 : 1) + ((targetDirection & 8) == 0 ? 0 : -1);
      cx = (int)(this.position);
      cy = (int)(this.position >> 32);
      width = this.getDepth();
      depth = this.getWidth();
      tileAlong = this.tileX;
    }
    int hw = width >> 1;
    int hh = depth >> 1;
    int nextCy = cy + dirY * ((depth >> 1) + this.movePoints);
    int blocked;
    boolean inside = compassDir ? Main.isInsideWorld(cx, nextCy) : Main.isInsideWorld(nextCy, cx);
    if(!inside) {
      blocked = 0;
    }
    else {
      // Tile index of the front edge along the travel axis.
      int nextTile = (nextCy < 0 ? nextCy - 65536 : nextCy) >> 16;
      if(nextTile != tileAlong) {
        // test both corners of the leading edge
        int lowEdge = cx - (width >> 1);
        int lowTile = (lowEdge < 0 ? lowEdge - 65536 : lowEdge) >> 16;
        int ledge = 0;
        if(compassDir) {
          ledge |= Main.isBlocked(this, lowTile, nextTile, cx, nextCy, this.elevation, true, false) ? 1 : 0;
        }
        else {
          ledge |= Main.isBlocked(this, nextTile, lowTile, nextCy, cx, this.elevation, true, false) ? 1 : 0;
        }
        int highEdge = cx + (width >> 1) - 1;
        int highTile = (highEdge < 0 ? highEdge - 65536 : highEdge) >> 16;
        // The high corner is tested when the low one is blocked or when the body spans two tiles
        // across the travel axis.
        if(ledge != 0 || lowTile != highTile) {
          if(compassDir) {
            ledge |= Main.isBlocked(this, highTile, nextTile, cx, nextCy, this.elevation, true, false) ? 2 : 0;
          }
          else {
            ledge |= Main.isBlocked(this, nextTile, highTile, nextCy, cx, this.elevation, true, false) ? 2 : 0;
          }
          // Only the low corner blocked slides toward +x or +y; only the high corner blocked
          // slides toward -x or -y.
          if(ledge == 1) {
            blocked = compassDir ? 2 : 4;
          }
          else if(ledge == 2) {
            blocked = compassDir ? 8 : 1;
          }
          else if(ledge == 3) {
            blocked = 0;
          }
          else {
            blocked = targetDirection;
          }
        }
        else {
          blocked = targetDirection;
        }
      }
      else {
        blocked = targetDirection;
      }
    }
    int newCx = cx;
    int newCy;
    if(blocked != targetDirection) {
      // snap against the edge of the current tile along the axis of travel
      int alignedPos = (tileAlong << 16) + 32768 + dirY * (32768 - hh);
      // If the unit is already at or past that point and has a slide direction, it tries once more
      // in that direction when updateDir is set. movePoints is limited to the distance to the
      // cross-axis alignment. The retry passes false, so it cannot recurse again.
      if(dirY * (alignedPos - cy) <= 0) {
        if(updateDir && blocked != 0) {
          // cx runs across the travel axis: x when travelling along y, y when the axes are swapped.
          int offset = ((compassDir ? this.tileX : this.tileY) << 16) + 32768 + dirX * (32768 - hw) - cx;
          int maxMove = this.getMoveSpeed();
          int distance = offset < 0 ? -offset : offset;
          this.movePoints = maxMove < distance ? maxMove : distance;
          return this.steerToward(blocked, false);
        }
        return false;
      }
      // Otherwise it stops short, flush against the boundary.
      newCy = alignedPos;
    }
    else {
      newCx = cx + dirX * this.movePoints;
      newCy = cy + dirY * this.movePoints;
    }
    int finalX = compassDir ? newCx : newCy;
    int finalY = compassDir ? newCy : newCx;
    // The final spot must also pass collidesAt, and the unit must still be in the world.
    if(this.collidesAt((long)finalX << 32 | (long)finalY & 0xffffffffL)) {
      return false;
    }
    if(!this.inWorld) {
      return false;
    }
    Main.moveEntity(this, finalX, finalY, false);
    this.updateTile();
    return true;
  }
  
  /**
   * Offsets from the unit's position by facing, with larger offsets while moving; launchProjectile
   * fires from here. Direction 2 while moving gives +40960 on x and -16384 on y.
   */
  public final long getFrontPosition() {
    int dx;
    int dy;
    switch (this.direction) {
      case 1:
        dx = 16384 + 4096 + 4096;
        dy = this.isMoving ? -32768 : (-16384) + (-4096);
        break;
      case 4:
        dx = -((16384 + 4096 + 4096));
        dy = this.isMoving ? (16384 + 4096) : 4096 + 4096;
        break;
      case 2:
        dx = this.isMoving ? (16384 + 16384 + 8192) : 16384;
        dy = this.isMoving ? (-16384) : (-12288);
        break;
      default:
        dx = this.isMoving ? -((16384 + 16384 + 8192 + 4096)) : (-16384) + (-4096);
        dy = this.isMoving ? (-16384) : (-12288);
        break;
    }
    return (long)((int)(this.position >> 32) + dx) << 32 | (int)(this.position) + dy & 0xffffffffL;
  }

  /**
   * Command 40. When none of the three probed directions has a clear line to a marker tile, the
   * unit wanders away from the direction saved in savedCommand.
   */
  public static final void tryFallBack(Unit unit) {
    unit.target = null;
    boolean ready = tryAllDirections(unit);
    if(ready == false) {
      unit.retreating = true;
      wander(unit, (int)unit.savedCommand, true);
    }
  }
  
  /**
   * Starts from a random one of 1, 2, 4 and 8 and tries three directions, rotating clockwise. A
   * clear line to a marker tile turns the unit that way under command 49.
   */
  private static boolean tryAllDirections(Unit unit) {
    int value = Clock.random.nextInt();
    int direction = 1 << ((value < 0 ? -value : value) & 3);
    for(int switchManCtr = 2; switchManCtr >= 0; switchManCtr--) {
      if(isPathClear(unit, unit.tileX, unit.tileY, unit.elevation, direction)) {
        unit.retreating = false;
        unit.setDirection(direction);
        unit.setCommand((byte)49);
        return true;
      }
      direction = Main.rotateClockwise(direction);
    }
    return false;
  }

  /**
   * Rotates once from currentDirection, or picks a random direction when it is 0. It then tries up
   * to three directions, all turning the same way, checking only the adjacent tile. If all three
   * are blocked, the command is left as it was.
   */
  private static void wander(Unit unit, int currentDirection, boolean retreatMode) {
    int roll = Clock.random.nextInt();
    boolean useAlt = ((roll < 0 ? -roll : roll) % 2 == 0);
    int dir;
    if(currentDirection != 0) {
      dir = useAlt ? Main.rotateClockwise(currentDirection) : Main.rotateCounterClockwise(currentDirection);
    }
    else {
      int pick = Clock.random.nextInt();
      dir = 1 << ((pick < 0 ? -pick : pick) & 3);
    }
    for(int left = 2; left >= 0; left--) {
      int nx = unit.tileX + (((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1));
      int ny = unit.tileY + (((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1));
      long target = Main.tileCenter(nx, ny);
      boolean blocked = Main.isBlocked(unit, nx, ny, (int)(target >> 32), (int)target, unit.elevation, true, false);
      if(blocked == false) {
        unit.setDirection(dir);
        unit.setCommand(retreatMode ? (byte)49 : (byte)41);
        return;
      }
      dir = (useAlt) ? Main.rotateClockwise(dir) : Main.rotateCounterClockwise(dir);
    }
  }
  
  /**
   * Walks tile by tile from the neighbour in the given direction; y advances inside the loop test.
   * Slopes raise the expected height by 4096 going in direction 1 and lower it going in direction
   * 4. The first blocked tile or the map edge gives false, and a marker tile gives true.
   */
  private static boolean isPathClear(Unit unit, int sx, int sy, int height, int direction) {
    int dx = (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1));
    int dy = (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1));
    int x = sx + dx;
    int y = sy;
    while(Main.isTileInMap(x, y += dy)) {
      byte tileHeight = Main.terrainAt(x, y);
      if(Main.isSlope(tileHeight)) {
        if(direction == 1) {
          height += 1 << 12;
        }
        else if(direction == 4) {
          height -= 1 << 12;
        }
      }
      boolean blocked = Main.isBlocked(unit, x, y, Main.tileToFixed(x), Main.tileToFixed(y), height, true, false);
      if(blocked) {
        return false;
      }
      byte tile = Main.tiles[x + y * Main.mapWidth];
      if(Main.isMarkerTile(tile)) {
        return true;
      }
      x += dx;
    }
    return false;
  }
  
  public static final void updateChase(Unit unit) {
    // During a swerve the unit moves at 1.5 times its speed without accelerating or turning. The
    // swerve ends after 5 ticks or once the unit stops.
    if(unit.cooldownTick != -1) unit.movePoints = (unit.getMoveSpeed() * 3) >> 1;
    boolean advancing = unit.tryMoveSteps(unit.direction, unit.cooldownTick == -1, unit.cooldownTick == -1);
    if(unit.cooldownTick != -1) {
      if(advancing && ((Main.gameTime - unit.cooldownTick) < 5)) return;
      unit.cooldownTick = -1;
    }
    
    if(unit.command == 41) {
      boolean hasTarget = tryEngage(unit, false, false);
      if(hasTarget) return;
      if(unit.retreating && unit.hasActed) {
        if(tryAllDirections(unit) == true) {
          return;
        }
      }
      if(advancing == false) {
        // After more than 10 ticks without advancing, the unit falls back under command 40, and
        // savedCommand keeps the facing for tryFallBack's wander.
        if(unit.commandTicks > 10) {
          unit.setCommand((byte)40);
          unit.savedCommand = unit.direction;
        }
      }
    }
  }

  public static final void updateGuard(Unit unit) {
    boolean hasTarget = Unit.tryEngage(unit, false, false);
    if(hasTarget) return;
    int roll = Clock.random.nextInt();
    // The threshold is re-rolled each tick as 0 to 5, giving a random pause.
    if(unit.commandTicks > (roll < 0 ? -roll : roll) % 6) {
      unit.retreating = false;
      int x = unit.tileX;
      int y = unit.tileY;
      byte tile = Main.tiles[x + y * Main.mapWidth];
      if(tile == (byte)17) {
        wander(unit, 0, true);
        return;
      }
      // marker tiles 13..16 each point in one direction
      unit.setDirection(1 << (tile - 13));
      unit.setCommand((byte)41);
      return;
    }
  }
  
  public static final void updateBuild(Unit unit) {
    // Command 44 lets an alerted vehicle scan for 8 ticks, then restores the direction alertNearby
    // saved and resumes chasing.
    if(unit.commandTicks > 8) {
      boolean hasTarget = Unit.tryEngage(unit, false, false);
      if(hasTarget) return;
      unit.setDirection((byte)unit.savedCommand);
      unit.savedCommand = 0L;
      unit.setCommand((byte)41);
      return;
    }
  }

  /**
   * Command 45 picks a target and plans a path to its tile. planPath results 1 and 2 start command
   * 52; any other result idles the unit.
   */
  public static final void updateApproach(Unit unit) {
    Unit best = findBestTarget(unit, false);
    if(best == null) {
      unit.setCommand((byte)40);
      return;
    }
    unit.target = best;
    long pos = unit.target.position;
    int px = (int)(pos >> 32);
    int py = (int)(pos);
    int isInRange = Main.planPath(unit, (px < 0 ? px - 65536 : px) >> 16, (py < 0 ? py - 65536 : py) >> 16);
    if(isInRange != 1 && isInRange != 2) {
      Unit.stopAndIdle(unit);
      return;
    }
    unit.setCommand((byte)52);
  }

  /**
   * Kind 3 waits 50 ticks and uses range 147456; other kinds wait 25 and use 196608. This method
   * does not fire: command 46 turns the unit on the next tick, and command 47 shoots.
   */
  private static final boolean tryRangedAttack(Unit unit, Unit target) {
    boolean isVehicle = unit.kind == 3;
    int cooldown = isVehicle ? 50 : 25;
    if(Main.gameTime - unit.lastAttackTick < cooldown) return false;
    int range = isVehicle ? (144 * 1024) : (192 * 1024);
    if(Main.withinRange(target.position, unit.position, range)) {
      if(isPathSafe(unit, target.position, 240 * 1024)) {
        unit.setCommand((byte)46);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Command 52. A kind-4 unit first dodges bullets, a held best target diverts to updateMerging,
   * sharing the target's tile pauses, and a changed best target restarts at 45. Without a path, it
   * replans while the target is visible or while waiting, and otherwise idles. With a path, it
   * follows it, may start a ranged attack, and replans every 22 ticks when it sees the target.
   */
  public static final void updateCombat(Unit unit) {
    if(unit.kind == 4 && Unit.hasNearbyEnemy(unit)) {
      return;
    }
    Unit best = findBestTarget(unit, false);
    if(best != null && best.command == 17) {
      updateMerging(unit);
      return;
    }
    if(Unit.isBlockedByTarget(unit)) {
      return;
    }
    if(best != unit.target) {
      unit.setCommand((byte)45);
      unit.waitSince = -1;
      return;
    }
    if(unit.pathIndex < 0) {
      boolean shouldWait = false;
      boolean isPathSafe = canSeeTarget(unit, unit.target.position, unit.elevation, true);
      if(isPathSafe) {
        unit.waitSince = -1;
        shouldWait = true;
      }
      else if(unit.waitSince != -1 && (Main.gameTime - unit.waitSince) >= (unit.kind == 3 ? 250 : 330)) {
      }
      else {
        shouldWait = true;
        if(unit.waitSince == -1) {
          unit.waitSince = (int)Main.gameTime;
        }
      }
      if(shouldWait) {
        int pos = Main.planPath(unit, best.tileX, best.tileY);
        if((pos == 1 || pos == 2)) {
          return;
        }
      }
      Unit.stopAndIdle(unit);
      return;
    }
    if(!Unit.followPath(unit)) {
      return;
    }
    if(Unit.tryRangedAttack(unit, unit.target)) {
      unit.waitSince = -1;
    }
    boolean attackStroke = unit.commandTicks % 22 == 0;
    if(attackStroke && Unit.canSeeTarget(unit, best.position, unit.elevation, true)) {
      Main.planPath(unit, best.tileX, best.tileY);
    }
  }

  /**
   * Looks along the facing at five tiles, starting with its own, for a type-10 entity of subtype 2
   * whose owner is infantry. On a hit, the vehicle tries to swerve under command 41 and starts its
   * cooldown.
   */
  private static boolean hasNearbyEnemy(Unit unit) {
    int direction = unit.direction;
    int dx = ((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1);
    int dy = ((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1);
    int cx = unit.tileX;
    int cy = unit.tileY;
    int i = 4;
    while(i >= 0) {
      Bullet proj = (Bullet)Main.findEntityAt(cx, cy, (byte)10, (byte)2, -1, null, -1);
      if(proj != null && proj.owner.isInfantry()) {
        Unit.wander(unit, unit.direction, false);
        unit.cooldownTick = (int)Main.gameTime;
        return true;
      }
      cx += dx;
      cy += dy;
      i--;
    }
    return false;
  }
  
  /**
   * Command 53 returns to 45 as soon as any target is found, idles when there is no path, and
   * otherwise keeps following the path.
   */
  public static final void updateHold(Unit unit) {
    Unit best = Unit.findBestTarget(unit, false);
    if(best != null) {
      unit.setCommand((byte)45);
      unit.waitSince = -1;
      return;
    }
    if(unit.pathIndex < 0) {
      Unit.stopAndIdle(unit);
      return;
    }
    if(!Unit.followPath(unit)) {
      return;
    }
  }

  // path nodes hold the tile x in the high byte and the tile y in the low byte
  private static final boolean followPath(Unit unit) {
    // At the current node, the unit keeps moving if the next node lies straight ahead; otherwise
    // it centres on the tile and then takes the next index. Off the node it steers toward it. If
    // stalled for over 50 ticks, it replans and idles unless planPath returns 1, which is the only
    // case that returns false.
    int end = unit.path[unit.pathIndex] >> 8;
    int end2 = unit.path[unit.pathIndex] & 255;
    if(unit.tileX == end && unit.tileY == end2) {
      if(unit.pathIndex > 0) {
        // Direction from the current node to the next one along the path.
        int dir = Main.directionFromDelta((unit.path[unit.pathIndex - 1] >> 8) - end, (unit.path[unit.pathIndex - 1] & 255) - end2);
        if(dir == unit.direction) {
          unit.tryMoveSteps(unit.direction, false, true);
          unit.pathIndex--;
          return true;
        }
      }
      // tryMove with tick 5 accepts being up to 20480 off on x, so the unit centres only loosely
      // before taking the next node.
      boolean canAttackIfMove = unit.tryMove(-1, 0, 5);
      if(canAttackIfMove == false) {
        unit.pathIndex--;
      }
    }
    else {
      unit.tryMoveSteps(Main.directionFromDelta(end - unit.tileX, end2 - unit.tileY), true, true);
      if(!unit.isMoving) {
        if(unit.stuckSince == -1) {
          unit.stuckSince = (int)Main.gameTime;
        }
        else if((Main.gameTime - unit.stuckSince) > 50) {
          unit.stuckSince = -1;
          // Node 0 is the far end of the path, since the index counts down toward it.
          int px = unit.path[0] >> 8;
          int py = unit.path[0] & 255;
          if(unit.command == 52 && unit.target != null) {
            px = unit.target.tileX;
            py = unit.target.tileY;
          }
          int pos = Main.planPath(unit, px, py);
          if(pos != 1) {
            Unit.stopAndIdle(unit);
            return false;
          }
        }
        unit.isMoving = false;
      }
      else {
        // Moving again ends the stall, so the next one is timed from its own start.
        unit.stuckSince = -1;
      }
    }
    return true;
  }
  
  /**
   * A moving player within 245760 and in clear line becomes the target. lastAlertTick holds fire
   * for 100 ticks while the unit replans toward the player.
   */
  private static void updateMerging(Unit unit) {
    Unit player = Main.player;
    if(player.isMoving && Main.withinRange(player.position, unit.position, 240 * 1024) && Unit.isPathSafe(unit, player.position, 240 * 1024)) {
      unit.setTarget(player);
      unit.lastAlertTick = (int)Main.gameTime;
      unit.setCommand((byte)52);
      Main.planPath(unit, player.tileX, player.tileY);
    }
  }

  /**
   * Command 46 turns toward the target after one tick and passes to command 47.
   */
  public static final void updateRetreat(Unit unit) {
    if(unit.commandTicks > 1) {
      unit.setDirection(unit.directionTo(unit.target));
      unit.setCommand((byte)47);
    }
  }
  
  /**
   * Command 47 fires once, with spread 10 and cooldown 50 for kind 3 or spread 5 and cooldown 25
   * otherwise. It then replans and resumes command 52 even if the cooldown blocked the shot.
   */
  public static final void updateFormation(Unit unit) {
    unit.setDirection(unit.directionTo(unit.target));
    boolean isVehicle = unit.kind == 3;
    int ticks = isVehicle ? 10 : 5;
    int duration = isVehicle ? 50 : 25;
    launchProjectile(unit, unit.target, ticks, duration, true);
    Main.planPath(unit, unit.target.tileX, unit.target.tileY);
    unit.setCommand((byte)52);
  }

  /**
   * Affects vehicles that are past their alert delay, allowed by Main.canAlert and within radius
   * of center, optionally also requiring a clear line. They turn toward center. A found target
   * starts command 50; otherwise command 44 holds them, and randomizeDelay blocks new alerts for
   * about 63 to 72 ticks.
   */
  public static final void alertNearby(long center, int radius, boolean skipIfCannotReach) {
    for(MapEntity entity = Main.entityList; entity != null; entity = entity.next()) {
      if(entity instanceof Unit == false) {
        continue;
      }
      Unit vehicle = (Unit)entity;
      if(vehicle.isVehicle() == false) {
        continue;
      }
      if(Main.gameTime - vehicle.nextActionTick <= 67L) {
        continue;
      }
      if(Main.canAlert(vehicle) == false) {
        continue;
      }
      if(Main.withinRange(center, vehicle.position, radius)) {
        if(!skipIfCannotReach) {
        }
        else if(isPathSafe(vehicle, center, 240 * 1024)) {
        }
        else {
          continue;
        }
        // Overwrites all of savedCommand with the facing so that updateBuild can restore it.
        vehicle.savedCommand = vehicle.direction;
        vehicle.direction = (byte)Main.directionFromDelta((int)(center >> 32) - (int)(vehicle.position >> 32), (int)(center) - (int)(vehicle.position));
        boolean hasTarget = tryEngage(vehicle, false, true);
        if(hasTarget == false) {
          vehicle.setCommand((byte)44);
          vehicle.randomizeDelay((int)Main.gameTime);
        }
      }
    }
  }

  private static Unit findBestTarget(Unit unit, boolean relaxed) {
    // An existing target is kept while the player stands still.
    if(unit.target != null && !Main.player.isMoving) {
      return unit.target;
    }
    Unit best = null;
    int bestScore = Integer.MIN_VALUE;
    for(int switchManCtr = 2; switchManCtr >= 0; switchManCtr--) {
      Unit candidate = Main.squad[switchManCtr];
      if(candidate == null) {
        continue;
      }
      // The score is kind, plus 10 in command 16, minus 10 in command 17, and minus 30 if not
      // visible. Only a candidate beating the best score is checked for sight, and ties keep the
      // slot examined first, slot 2. An idle, visible kind 0 scores 0 and beats a held kind 2 at
      // -8.
      int score = candidate.kind;
      if(candidate.command == 16) {
        score += 10;
      }
      else if(candidate.command == 17) {
        score -= 10;
      }
      if(candidate.visible == false) {
        score -= 30;
      }
      int isCandidateFavorable = score;
      if(isCandidateFavorable > bestScore) {
        if(canSeeTarget(unit, candidate.position, candidate.elevation, relaxed)) {
          best = candidate;
          bestScore = isCandidateFavorable;
        }
      }
    }
    // If no squad member is seen, the old target stays, and it may be null.
    if(best == null) {
      best = unit.target;
    }
    return best;
  }

  /**
   * Needs a clear line within 245760. With relaxedAngle that is enough; otherwise the bearing must
   * be within 70 degrees of the facing. A facing of 90 and a bearing of 300 differ by 210, which
   * folds to 150, so the result is false.
   */
  private static boolean canSeeTarget(Unit unit, long target, int allowedHeightDelta, boolean relaxedAngle) {
    if(!isPathSafe(unit, target, 240 * 1024)) {
      return false;
    }
    if(relaxedAngle) {
      return true;
    }
    long position = unit.position;
    int angle = Main.angleOf((long)((int)(target >> 32) - (int)(position >> 32)) << 32 | (int)(target) - (int)(position) & 0xffffffffL) - Main.directionToAngle((int)unit.direction);
    int diff = angle < 0 ? -angle : angle;
    if(diff > 180) {
      diff = 360 - diff;
    }
    if(diff < 70) {
      return true;
    }
    return false;
  }
  
  /**
   * The third argument is the limit passed to Main.withinDistance, which is checked before the
   * terrain line test.
   */
  private static boolean isPathSafe(Unit unit, long target, int allowedHeightDelta) {
    long position = unit.position;
    int tx = (int)(target >> 32);
    int ty = (int)(target);
    int cx = (int)(position >> 32);
    int cy = (int)(position);
    if(!Main.withinDistance(cx, cy, tx, ty, allowedHeightDelta)) {
      return false;
    }
    if(Unit.isLineBlocked(unit.elevation, cx, cy, tx, ty)) {
      return false;
    }
    return true;
  }
  
  /**
   * Samples the segment every 12288 units, at least once, taking steps+1 samples that include both
   * ends. Points 65536 apart give 5 steps of 13107 and 6 samples. Slopes carry the running height
   * forward. A wall, terrain 2, a height more than 2048 off, or a kind-6 unit on the tile blocks
   * the line.
   */
  private static final boolean isLineBlocked(int height, int cx, int cy, int tx, int ty) {
    int adx = (cx - tx);
    adx = adx < 0 ? -adx : adx;
    int ady = (cy - ty);
    ady = ady < 0 ? -ady : ady;
    int steps = adx > ady ? adx : ady;
    steps = ((steps << 2) / (3 << 14));
    steps = 1 > steps ? 1 : steps;
    int stepX = (tx - cx) / steps;
    int stepY = (ty - cy) / steps;
    int rem = steps;
    while(rem >= 0) {
      int tileX = (cx < 0 ? cx - 65536 : cx) >> 16;
      int tileY = (cy < 0 ? cy - 65536 : cy) >> 16;
      byte terrain = Main.terrainAt(tileX, tileY);
      if(Main.isSlope(terrain)) {
        height = Main.heightAt(tileX, tileY, terrain, cy & 0xffff);
      }
      else {
        boolean flag = false;
        if(Main.isWallTile(terrain) || terrain == 2)
          flag = true;
        else {
          int check = Main.heightAt(tileX, tileY, terrain, cy & 0xffff);
          boolean matchesHeight = check <= (height+(2 << 10)) && check >= (height - (2 << 10));
          if(matchesHeight  == false) {
            flag = true;
          }
        }
        if(flag) {
          return true;
        }
        Unit vehicle = (Unit)Main.findEntityAt(tileX, tileY, (byte)9, (byte)6, -1, null, -1);
        if(vehicle != null) {
          return true;
        }
      }
      cx += stepX;
      cy += stepY;
      rem--;
    }
    return false;
  }

  /**
   * Returns null without firing during the cooldown, which attackTime -1 disables, or for 100
   * ticks after an alert. Within 98304 the spread is forced to 1, so the aim is exact. Otherwise
   * the angle is jittered from -(amplitude/2) to amplitude-1-amplitude/2, which is -5 to 4 for an
   * amplitude of 10.
   */
  private static Bullet launchProjectile(Unit unit, Unit target, int amplitude, int attackTime, boolean lowTrajectory) {
    int now = (int)Main.gameTime;
    if(attackTime != -1 && now - unit.lastAttackTick < attackTime) return null;
    if(unit.lastAlertTick != -1 && now - unit.lastAlertTick < 100) return null;
    if(Main.withinRange(target.position, unit.position, 24 * 4096)) amplitude = 1;
    long origin = unit.getFrontPosition();
    long targetPos = target.position;
    long delta = (long)((int)(targetPos >> 32) - (int)(origin >> 32));
    int theta = (int)(Main.angleOf((long)(delta << 32L) | (long)((int)(targetPos) - (int)(origin)) & 0xffffffffL) + 360);
    int randomOffset = Clock.random.nextInt(); randomOffset = randomOffset < 0 ? -randomOffset : randomOffset;
    theta += -((amplitude >> 1)) + (randomOffset % amplitude);
    Bullet bullet = Bullet.fire(unit, origin, theta, 7 << 12, lowTrajectory, false);
    if(bullet == null) return null;
    unit.lastAttackTick = now;
    unit.waitSince = -1;
    return bullet;
  }

  /**
   * With useChase the unit goes to command 50, which becomes 45 after 3 ticks; otherwise it goes
   * straight to 45. extended skips the facing check in canSeeTarget.
   */
  public static boolean tryEngage(Unit unit, boolean extended, boolean useChase) {
    Unit engageTarget = Unit.findBestTarget(unit, extended);
    if(engageTarget != null) {
      unit.setTarget(engageTarget);
      unit.setDirection(unit.directionTo(unit.target));
      unit.setCommand(useChase ? (byte)50 : (byte)45);
      return true;
    }
    return false;
  }

  /**
   * Command 48 later turns the unit toward the player and sends it chasing.
   */
  private static void stopAndIdle(Unit unit) {
    unit.waitSince = -1;
    unit.retreating = true;
    unit.target = null;
    unit.setCommand((byte)48);
  }

  /**
   * When on the target's tile, the unit steers to the target's exact position, and returning true
   * while it is still moving pauses combat. tryMoveTo returns false on arrival or when blocked.
   */
  private static boolean isBlockedByTarget(Unit unit) {
    MapEntity target = unit.target;
    if(target != null && target.tileX == unit.tileX && target.tileY == unit.tileY) {
      boolean isMovable = unit.tryMoveTo(unit.direction, 0, 1, target.position);
      if(isMovable == false) {
        return true;
      }
    }
    return false;
  }

  /**
   * Needs origin within 688128 of the target and a clear line within 589824. A unit already facing
   * the target fires with spread 1 and a 6-tick cooldown; otherwise it only turns. Both cases
   * return true.
   */
  public static final boolean tryFlankAttack(Unit unit, long origin, Unit target) {
    if(!Main.withinRange(origin, target.position, 168 * 4096)) {
      return false;
    }
    int range = 144 * 4096;
    if(!isPathSafe(unit, target.position, range)) {
      return false;
    }
    int direction = unit.directionTo(target);
    if(unit.direction == direction) {
      Unit.launchProjectile(unit, target, 1, 6, false);
    }
    else {
      unit.setDirection(direction);
    }
    return true;
  }

  /**
   * unit is the vehicle and target the infantry. An already held target, or an elevation gap of
   * 2457 or more, stops the merge. An empty squad slot for the target's kind lets it pass.
   * Otherwise the vehicle releases any held unit in the 3x3 tiles around it to command 1 and holds
   * this target with command 17.
   */
  private static boolean tryMerge(Unit unit, Unit target) {
    if(target.command == 17) {
      return false;
    }
    int diff = unit.elevation - target.elevation;
    if(((diff < 0) ? -diff : diff) >= 2457) {
      return false;
    }
    if(Main.squad[target.kind] == null) {
      return true;
    }
    unit.setDirection(unit.directionTo(target));
    int cx = unit.tileX;
    int cy = unit.tileY;
    for(int i = cx - 1; i <= cx + 1; i++) {
      for(int j = cy - 1; j <= cy + 1; j++) {
        MapEntity temp = Main.entitiesAt(i, j);
        while(temp != null) {
          if(temp instanceof Unit) {
            Unit u = (Unit)temp;
            if(u.command == 17) {
              u.setCommand((byte)1);
            }
          }
          temp = temp.nextInTile();
        }
      }
    }
    target.setCommand((byte)17);
    unit.setTarget(target);
    return true;
  }

  private static boolean tryRegister(Unit unit) {
    byte id = unit.kind;
    // The slot index is the unit's kind. The first arrival fills the slot and queues message 57
    // plus its kind; later arrivals are blocked.
    if(Main.squad[id] == null) {
      Main.pendingMessage = 57 + id;
      Main.squad[id] = unit;
      return true;
    }
    return false;
  }

  /**
   * Checks four tiles along the facing, starting with its own, skipping itself, and returns the
   * first kind-3 or kind-4 unit found.
   */
  public static final Unit findNearbyAlly(Unit unit) {
    byte direction = unit.direction;
    int dx = (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1));
    int dy = (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1));
    int cx = unit.tileX;
    int cy = unit.tileY;
    for(int i = 3; i >= 0; i--) {
      Unit exemptUnit = (Unit)Main.findEntityAt(cx, cy, (byte)9, (byte)-1, -1, unit, -1);
      if(exemptUnit != null) {
        if(exemptUnit.kind == 3 || exemptUnit.kind == 4) {
          return exemptUnit;
        }
      }
      cx += dx;
      cy += dy;
    }
    return null;
  }

  /**
   * Ends command 9, so partner must be set. The lift starts from the partner's terrain, the player
   * goes to command 15 and others to 0, and the partner moves under command 10. Units at the
   * partner's elevation on the -x, +x and +y neighbour tiles are pushed into command 55.
   */
  public static void onDeath(Unit unit) {
    Unit child = unit.partner;
    byte terrain = Main.terrainAt(child.tileX, child.tileY);
    Main.startLift(Main.isLiftRaised(terrain), child, terrain);
    byte command = unit == Main.player ? (byte)15 : (byte)0;
    unit.setCommand(command);
    child.setCommand((byte)10);
    Unit.notifyNeighbors(child.tileX - 1, child.tileY, child.elevation);
    Unit.notifyNeighbors(child.tileX + 1, child.tileY, child.elevation);
    Unit.notifyNeighbors(child.tileX, child.tileY + 1, child.elevation);
  }
  
  private static void notifyNeighbors(int x, int y, int height) {
    MapEntity curEntity = Main.entitiesAt(x, y);
    while(curEntity != null) {
      if(curEntity instanceof Unit) {
        Unit unit = (Unit)curEntity;
        if(unit.isInfantry() || unit.isVehicle()) {
          // Only units at exactly the partner's elevation are interrupted.
          if(unit.elevation == height) {
            // The current command is stored above the low 32 bits so that command 55 can resume
            // it; commands 40 and 44 keep their saved direction there.
            unit.savedCommand = (long)unit.command << 32 | unit.savedCommand & 0xffffffffL;
            unit.setCommand((byte)55);
          }
        }
      }
      curEntity = curEntity.nextInTile();
    }
  }
  
  /**
   * Command 10, which runs on the helper. Each tick moves currentStep one toward targetStep and
   * copies the elevation to the partner. When the steps are equal, the partner resumes its default
   * command from the stats table and this unit waits under command 12, or is removed if it has no
   * partner. The original tile and pendingRestore are then handled.
   */
  public static void updateMergingCheck(Unit unit) {
    if(unit.targetStep == unit.currentStep) {
      if(unit.partner != null) {
        unit.partner.setCommand((byte)Main.unitStats[9][Main.unitStatStride[9] * unit.partner.kind + 3]);
        unit.partner.partner = null;
        unit.setCommand((byte)12);
      }
      else if(unit.inWorld) {
        unit.remove();
      }
      unit.currentStep = 0;
      unit.targetStep = 0;
      if(unit.originalTile != -1) {
        Main.setTerrain(unit.tileX, unit.tileY, unit.originalTile, true);
        unit.originalTile = -1;
      }
      unit.partner = null;
      if(unit.pendingRestore) {
        Unit.finishMerge(unit);
        if(unit.inWorld) {
          unit.remove();
        }
      }
    }
    else {
      unit.currentStep += (unit.targetStep > unit.currentStep ? 1 : -1);
      unit.updateTile();
      if(unit.partner != null) {
        unit.partner.elevation = unit.elevation;
        unit.partner.refresh();
      }
    }
  }
  
  private static void finishMerge(Unit unit) {
    byte terrain = Main.terrainAt(unit.tileX, unit.tileY);
    // Raised lifts lower the terrain byte by 2 and others raise it by 2; the new spot then becomes
    // the restore point.
    int offset = Main.isLiftRaised(terrain) ? -2 : 2;
    Main.setTerrain(unit.tileX, unit.tileY, (byte)(terrain + offset), true);
    unit.updateTile();
    unit.savedPosition = unit.position;
    unit.savedHeight = unit.elevation;
    unit.pendingRestore = false;
  }
  
  public static void toggleTerrain(Unit unit) {
    byte terrain = Main.terrainAt(unit.tileX, unit.tileY);
    // Command 11 starts the lift in the direction opposite its current state.
    Main.startLift(Main.isLiftRaised(terrain) == false, unit, terrain);
  }
  
  public static boolean isTileFree(Unit unit) {
    // True when no other type-9 entity shares the tile.
    MapEntity occupying = Main.findEntityAt(unit.tileX, unit.tileY, (byte)9, -1, -1, unit, -1);
    if(occupying == null) {
      return true;
    }
    return false;
  }
}
