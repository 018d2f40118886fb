import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
   public static GameCanvas canvas;
   public static Graphics graphics;
   public static int frameIndex;
   public static int[] cellScores = new int[72];
   public static int focusIndex;
   private static final String[] stringTable = new String[67];
   public static boolean initialized;
   public static int cursorColumn;
   public static int cursorRow;
   public static int scrollX;
   public static int scrollY;
   public static int[] cursorOffset = new int[2];
   public static final byte[] buffer = new byte[3929];
   private static boolean started = false;
   private static byte[][] chunkTable = new byte[68][];
   private static byte[][] frameInfo;
   private static byte[][] frameData;
   private static Image[] frameImages;
   private static boolean loaded;
   public static int frameCounter;
   public static int comboCount;
   public static int comboValue;
   private static boolean active;
   public static int inputValue = -1;
   public static long lastTickTime;
   public static long lastInputTime;
   private static final TextPager[] menuItems = new TextPager[4];
   public static int counter;
   public static volatile int phase = 0;
   private static boolean boardDirty;
   public static final Assets assets = new Assets(null);
   public static int cameraX;
   public static int baseTime;
   public static int bestDistance = Integer.MAX_VALUE;
   public static int cursorY;
   public static int cameraY;
   public static int baseValue;
   public static MapObject entityHead;
   public static int mapWidth;
   public static int mapHeight;
   public static byte[] activeTileMap;
   public static MapObject[] nodePool;
   public static byte cursorTile;
   public static int pieceCount;
   public static Image backBuffer;
   public static Graphics backBufferGraphics;
   public static int poolUsed;
   public static int frameState;
   public static boolean canUpdate;
   public static boolean[] dirtyCells;
   public static int tintRGB;
   public static int activityCount;
   public static int loadStep;
   public static int level;
   public static int targetX;
   public static int powerLevel;
   public static byte cellTypeCache;
   public static byte hoverTile;
   public static byte lastCellType;
   public static boolean hasStreak;
   public static boolean loadingLevel;
   public static int lastCommand;
   public static long lastCheck;
   public static int hintX;
   public static int hintY;
   public static int hintValue;
   public static long[] cellCodes;
   public static int cursorMapX;
   public static int cursorMapY;
   public static int cursorLayer;
   public static Unit activeEntity;
   public static Unit[] entities;
   public static int hitTimer;
   public static int lastPulseTime;
   public static boolean drawPending;
   public static int countdown;
   public static String statusText;
   public static int pendingEvent;
   public static Assets activeTerrain;
   public static long frameTime;
   public static int busyTimer;
   public static boolean cancelRequested;
   public static int anchorX;
   public static int lastCheckValue;
   public static String statusText2;
   public static MapObject currentEntity;
   public static byte bitA;
   public static boolean musicOn;
   public static byte pendingFlag;
   public static byte linkedNodeState;

   public final void evolve(boolean withDetails) {
      if(isActive()) {
         drawSprite(8388736L, 0);
         renderScreen();
         drawTitleScreen(true);
      }

      // When hasFreeSpace holds, the panel's y moves from 7 to 59.
      int offset = hasFreeSpace() ? 52 : 0;
      if(isActive()) {
         drawPanel(5, 7 + offset, 118, computeTimeLeft(), 0, 5596825);
      }

      if(withDetails) {
         drawPanelDetails(offset);
      }

   }

   public static final byte readTileByte(int index) {
      // Reads bits 16-23. A negative index returns -1 without touching the array, and codes above
      // 127 come back negative because of the byte cast.
      return index < 0?-1:(byte)((cellCodes[index] & 16711680L) >> 16);
   }

   // stored with an offset of 127 so that negative values fit in one byte
   public static final byte readTileValue(int index) {
      // A negative index returns -1. A stored 122 reads back as -5.
      return index < 0?-1:(byte)((int)((cellCodes[index] & 65280L) >> 8) - 127);
   }

   public static final void packTileData(long[] codes, int index, long x, long y, long height, long tile, long value, long flags) {
      // Layout from the top bits down: x from bit 40, y at 32-39, height at 24-31, tile at 16-23,
      // value+127 at 8-15 and flags at 0-7. Nothing is masked, so each field below x must fit in 8
      // bits or it spills into the next one. A value of -5 is stored as 122.
      codes[index] = x << 40 | y << 32 | height << 24 | tile << 16 | value + 127L << 8 | flags;
   }

   public static void refreshTile(int index, int x, int y) {
      // Draws from the old cell code before updateTileState repacks it.
      redrawTile(index, x, y);
      updateTileState(index, x, y);
   }

   public static void redrawTile(int index, int x, int y) {
      byte tile = readTileByte(index);
      byte value = readTileValue(index);
      placeTile(x, y, tile, true);
      setTileType(x, y, value);
      refreshColumn(x, y);
      updateUnitsAround(x, y, false);
   }

   public static final boolean isTileBlocked(int height, int x, int y) {
      if(!inBounds(x, y)) {
         return true;
      } else {
         byte tile;
         if((tile = getTileAt(x, y)) != 0 && tile != 26) {
            byte tileType;
            if((tileType = getTileType(x, y)) != 9 && tileType != 8 && !isFloorTile(tileType)) {
               int difference;
               // Passable only when the tile's level is strictly below the given height. Off-map
               // cells, tiles 0 and 26, types 8 and 9, and floor types are always blocked.
               if((difference = getTileLevel(tile, false) - height) >= 0) {
                  return true;
               } else {
                  return false;
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      }
   }

   public static void updateTileState(int index, int x, int y) {
      byte tile = readTileByte(index);
      byte value;
      if((value = readTileValue(index)) == 33) {
         value = 60;
      }

      // Keeps the old height from bits 24-31 and clears the flags. Tile value 33 is stored back as
      // 60.
      packTileData(cellCodes, index, x, y, (int)((cellCodes[index] & 4278190080L) >> 24), tile, value, 0L);
      // The MIN_VALUE sentinel in cursorMapX makes updateHint recompute. Without it the hint would
      // keep pointing at the old tile.
      cursorMapX = Integer.MIN_VALUE;
      cursorMapY = Integer.MIN_VALUE;
      cursorLayer = Integer.MIN_VALUE;
      updateHint();
      // Kind 9 when tryStartTurn switched the turn state, kind 10 when it did not.
      if(value == 60) {
         boolean started = tryStartTurn();
         MapObject marker;
         (marker = MapObject.create(started?(byte)9:(byte)10, packPosition(x, y), getTileLevel(tile, false) >> 12)).facing = 13408614;
      }

   }

   public static final void resetBestTime() {
      lastCheck = Long.MIN_VALUE;
   }

   public static final void updateHint() {
      if(activeEntity.type == 1) {
         long position = activeEntity.position;
         if(cursorMapX == Integer.MIN_VALUE) {
            int tileX = unpackHigh(position);
            int tileY = unpackLow(position);
            // Positions are 16.16 fixed point, so 196608 >> 16 gives tile 3. Negative values lose
            // 65536 first, so -1 becomes tile -2.
            tileX = (tileX < 0?tileX - 65536:tileX) >> 16;
            tileY = (tileY < 0?tileY - 65536:tileY) >> 16;
            hintX = Integer.MIN_VALUE;
            hintY = Integer.MIN_VALUE;
            hintValue = Integer.MIN_VALUE;
            byte direction = activeEntity.direction;
            int nextX = tileX + dirX(direction);
            int nextY = tileY + dirY(direction);
            byte tile;
            int tileLevel = getTileLevel(tile = getTileAt(nextX, nextY), false);
            // Heights on entities are tile levels shifted left by 12, so 2048 is half a level. The
            // tile one step past the next, in the direction away from the entity's tile, must not
            // be blocked at the rail's level.
            if(isRailTile(tile) && abs((tileLevel - 1 << 12) - activeEntity.level) < 2048 && !isTileBlocked(tileLevel, nextX + signum(nextX - activeEntity.tileX), nextY + signum(nextY - activeEntity.tileY))) {
               hintX = nextX;
               hintY = nextY;
               hintValue = tileLevel;
            }

            // MIN_VALUE means no hint. updateActiveEntity only acts on the rail when this holds a
            // packed tile.
            lastCheck = hintY == Integer.MIN_VALUE?Long.MIN_VALUE:packLong(hintX, hintY);
         }
      }

   }

   public static final boolean isSpecialEntity(Unit unit) {
      byte command;
      // Commands 45-47 and 52-54 count as special.
      if((command = unit.command) != 45 && command != 46 && command != 47 && command != 52 && command != 53 && command != 54) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isMovableEntity(Unit unit) {
      byte command = unit.command;
      // Leaves commands 40-44 and 48-51.
      return !isSpecialEntity(unit) && command >= 40 && command <= 54;
   }

   public static boolean isSupported() {
      return true;
   }

   public static final void loadLevel(int index) {
      // With no entity in slot 0, only lastCommand changes and activeEntity stays as it was.
      if(entities[0] == null) {
         lastCommand = 64;
      } else {
         activeEntity = entities[index];
         hitTimer = (int)frameTime;
         activeEntity.updateVisibility(true);
         refreshSelection();
      }
   }

   public static final boolean hasFreeSpace() {
      int limit = fromFixedPoint(powerLevel);
      int screenY = activeEntity.screenY;
      return screenY - 6 < limit;
   }

   public static final void finishTurn() {
      // Undoes tryStartTurn. The second swap restores the node types, and the state flag is
      // cleared last.
      if(drawPending) {
         if(hasEndNode()) {
            swapNodeStates();
         }

         markBlockedTiles();
         drawPending = false;
      }
   }

   public static final boolean tryStartTurn() {
      if(!drawPending) {
         // Any tile of type 33 left on the map stops the turn from starting. The nested breaks end
         // the scan at the first one found.
         boolean noneLeft = true;

         for(int x = mapWidth - 1; x >= 0; --x) {
            for(int y = mapHeight - 1; y >= 0; --y) {
               byte tileType;
               if((tileType = getTileType(x, y)) == 33) {
                  noneLeft = false;
                  break;
               }
            }

            if(!noneLeft) {
               break;
            }
         }

         // Returns true only when it switches into the pending state, so a second call returns
         // false until finishTurn runs.
         if(noneLeft) {
            if(hasEndNode()) {
               swapNodeStates();
            }

            markPendingTiles();
            drawPending = true;
            return true;
         }
      }

      return false;
   }

   public static boolean hasEndNode() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 10 && node.type >= 11 && node.type <= 14) {
            return true;
         }
      }

      return false;
   }

   public static final void markPendingTiles() {
      for(int x = mapWidth - 1; x >= 0; --x) {
         for(int y = mapHeight - 1; y >= 0; --y) {
            byte tile;
            if(isTreeTile(tile = getTileAt(x, y))) {
               long position = packPosition(x, y);
               int height = getTileLevel(tile, false) << 12;
               boolean vertical;
               // Only a tree tile with no tree on either side along its axis gets markers, one for
               // each open side. Runs of tree tiles get none.
               if(!(vertical = tile >= 63 && tile <= 65)) {
                  if(!isTreeTile(getTileAt(x - 1, y)) && !isTreeTile(getTileAt(x + 1, y))) {
                     MapObject marker;
                     (marker = MapObject.create((byte)13, position, height)).facing = 2;
                     marker = MapObject.create((byte)13, position, height);
                     marker.facing = 8;
                  }
               } else if(!isTreeTile(getTileAt(x, y - 1)) && !isTreeTile(getTileAt(x, y + 1))) {
                  MapObject marker;
                  (marker = MapObject.create((byte)13, position, height)).facing = 1;
                  marker = MapObject.create((byte)13, position, height);
                  marker.facing = 4;
               }
            }
         }
      }

   }

   public static final void markBlockedTiles() {
      for(int x = mapWidth - 1; x >= 0; --x) {
         for(int y = mapHeight - 1; y >= 0; --y) {
            byte tileType;
            // A negative type is a negated index into cellCodes, and the stored value is used
            // instead.
            if((tileType = getTileType(x, y)) < 0) {
               tileType = readTileValue(-tileType);
            }

            if(isRampTile(tileType)) {
               MapObject marker;
               (marker = MapObject.create((byte)14, packPosition(x, y), getTileLevel(getTileAt(x, y), false) << 12)).facing = 1 << tileType - 61;
            }
         }
      }

   }

   /**
    * Toggles 11 and 12, and 13 and 14, flipping facing each time. Two calls restore every node.
    */
   private static final void swapNodeStates() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 10) {
            if(node.type == 11) {
               node.type = 12;
               node.facing = toggleFacing(node.facing);
            } else if(node.type == 13) {
               node.type = 14;
               node.facing = toggleFacing(node.facing);
            } else if(node.type == 12) {
               node.type = 11;
               node.facing = toggleFacing(node.facing);
            } else if(node.type == 14) {
               node.type = 13;
               node.facing = toggleFacing(node.facing);
            }
         }
      }

   }

   public static final void tryMoveEntity(Unit unit) {
      // Throttled to one pulse per 8 frameTime units. lastPulseTime is shared with tryClaimEntity,
      // so either call also delays the other.
      if(frameTime - (long)lastPulseTime < 8L) {
         return;
      } else {
         lastPulseTime = (int)frameTime;
         boolean allIdle = true;

         MapObject node;
         for(node = entityHead; node != null; node = node.findNextPlaced()) {
            Unit other;
            if(node.kind == 9 && node.type == 6 && (other = (Unit)node).command != 0) {
               allIdle = false;
               break;
            }
         }

         // Any type-6 unit that is still busy turns this pulse into a kind-10 marker only.
         if(!allIdle) {
            (node = MapObject.create((byte)10, unit.position, unit.level)).facing = 13408614;
         } else {
            (node = MapObject.create((byte)9, unit.position, unit.level)).facing = 13408614;

            // The counters are bytes, so mapWidth and mapHeight must stay below 128 or the loops
            // never end.
            for(byte x = 0; x < mapWidth; ++x) {
               for(byte y = 0; y < mapHeight; ++y) {
                  byte tileType;
                  if((tileType = getTileType(x, y)) == 32) {
                     placeEntity(x, y);
                  }
               }
            }

            // Starts every idle type-6 unit, including the ones placeEntity just created. A door
            // to the right picks command 5, otherwise 4. The tile is then marked as type 32.
            for(node = entityHead; node != null; node = node.findNextPlaced()) {
               Unit other;
               if(node.kind == 9 && node.type == 6 && (other = (Unit)node).command == 0) {
                  byte tileType = getTileType(other.tileX + 1, other.tileY);
                  other.setCommand(isDoorTile(tileType)?(byte)5:4);
                  setTileType(other.tileX, other.tileY, (byte)32);
               }
            }

         }
      }
   }

   public static final void placeEntity(byte x, byte y) {
      Unit target = Unit.create((byte)6, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
      byte tileType = getTileType(x + 1, y);
      int fixedX = unpackHigh(target.position);
      int fixedY = unpackLow(target.position);
      Unit unit;
      byte command;
      int newX;
      // 65536 is one tile in 16.16. A door to the right moves the new unit one tile left with
      // command 6, otherwise one tile right with command 7. The source tile becomes type 31.
      if(isDoorTile(tileType)) {
         newX = fixedX - 65536;
         unit = target;
         command = 6;
      } else {
         newX = fixedX + 65536;
         unit = target;
         command = 7;
      }

      unit.setCommand(command);
      target.setPosition(packLong(newX, fixedY));
      setTileType(x, y, (byte)31);
   }

   public static final boolean isTypeA(byte tile) {
      return tile == 38 || tile == 40 || tile == 42 || tile == 44;
   }

   public static final boolean isTypeB(byte tile) {
      return tile == 39 || tile == 40 || tile == 43 || tile == 44;
   }

   public static final boolean isTypeC(byte tile) {
      return tile == 40 || tile == 41 || tile == 44 || tile == 45;
   }

   public static final void tryClaimEntity(Unit unit) {
      if(frameTime - (long)lastPulseTime < 8L) {
         return;
      } else {
         lastPulseTime = (int)frameTime;
         // Any existing type-7 unit blocks a new claim, and the pulse only leaves a kind-10
         // marker.
         boolean free = noClaimNodes();
         if(!free) {
            MapObject marker;
            (marker = MapObject.create((byte)10, unit.position, unit.level)).facing = 13408665;
         } else {
            MapObject node;
            (node = MapObject.create((byte)9, unit.position, unit.level)).facing = 13408665;

            for(int x = mapWidth - 1; x >= 0; --x) {
               for(int y = mapHeight - 1; y >= 0; --y) {
                  byte tile;
                  // At most one type-7 unit is created per building tile.
                  if(isBuildingTile(tile = getTileAt(x, y)) && (Unit)findActorAt(x, y, 9, 7, 0, null, -1) == null) {
                     Unit.create((byte)7, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
                  }
               }
            }

            for(node = entityHead; node != null; node = node.findNextPlaced()) {
               Unit claimer;
               if(node.kind == 9 && node.type == 7) {
                  byte tile = getTileAt((claimer = (Unit)node).tileX, claimer.tileY);
                  boolean raise = isTypeC(tile);
                  finishClaim(raise, claimer, tile);
                  claimer.restoring = true;
               }
            }

         }
      }
   }

   public static final boolean noClaimNodes() {
      for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
         if(node.kind == 9 && node.type == 7) {
            return false;
         }
      }

      return true;
   }

   public static final void finishClaim(boolean raise, Unit unit, byte tile) {
      int goal;
      Unit target;
      // Raising queues tile+1 and runs progress from 0 up to 11. Lowering places tile-1 at once
      // and runs progress from 11 down to 0.
      if(raise) {
         unit.queuedOrder = (byte)(tile + 1);
         unit.progress = 0;
         target = unit;
         goal = 11;
      } else {
         placeTile(unit.tileX, unit.tileY, (byte)(tile - 1), true);
         unit.progress = 11;
         target = unit;
         goal = 0;
      }

      target.progressGoal = goal;
      unit.setCommand((byte)10);
      unit.updateLevel();
      // The partner copies the level only after updateLevel has set it, so the two draw at the
      // same height.
      if(unit.partner != null) {
         unit.partner.level = unit.level;
         unit.partner.updateScreenPos();
      }

   }

   public static final boolean switchTile(int x, int y, boolean raise) {
      if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         byte tile;
         boolean onRail;
         // On a rail the tile type holds a negated index into cellCodes, and the tile under the
         // rail is read from there.
         if(onRail = isRailTile(tile = getTileAt(x, y))) {
            int index = -getTileType(x, y);
            tile = readTileByte(index);
         }

         if(raise) {
            if(!isPillarTile(tile)) {
               return false;
            }
         } else if(!isBarrierTile(tile)) {
            return false;
         }

         // Raising gives tile 4 when the rank is 2, otherwise 3. Lowering always gives 2.
         int rank = tileRank(8, tile, 0);
         byte newTile;
         if(raise) {
            newTile = rank == 2?(byte)4:(byte)3;
         } else {
            newTile = 2;
         }

         // On a rail the new tile goes into the packed cell code, and the map shows the rail code
         // minus one.
         if(onRail) {
            byte railTile = (byte)(getTileAt(x, y) - 1);
            int index = -getTileType(x, y);
            packTileData(cellCodes, index, x, y, railTile, newTile, readTileValue(index), 0L);
            newTile = railTile;
         }

         placeTile(x, y, newTile, true);
         // Rank 2 gives a height of 4096, one level.
         int height = rank - 1 << 12;
         MapObject.create(raise?(byte)5:(byte)6, packLong(toFixedCoord(x), toFixedCoord(y)), height);
         refreshArea(x, y);
         updateUnitsAround(x, y, true);
         return true;
      }

      return false;
   }

   public static final void placeAround(int x, int y, boolean raise) {
      // Each neighbour is tried on its own. Tiles off the map or of the wrong kind are skipped, so
      // any subset may change.
      switchTile(x - 1, y, raise);
      switchTile(x + 1, y, raise);
      switchTile(x, y - 1, raise);
      switchTile(x, y + 1, raise);
   }

   public static int writeState(int offset) {
      buffer[offset++] = hoverTile;
      buffer[offset++] = bitA;
      return offset;
   }

   /**
    * Must read the same two bytes in the same order as writeState, and returns the offset after
    * them.
    */
   public static int readState(int offset) {
      hoverTile = buffer[offset++];
      setLevel2(buffer[offset++]);
      return offset;
   }

   public static void updateGame() {
      resetEditorState();
   }

   public static final void startStreakTimer() {
      if(countdown == 0) {
         return;
      }

      // A pending event is charged at once before the timer restarts, so restarting never skips a
      // decrement.
      if(pendingEvent != -1) {
         changeStreak(-1);
      }

      pendingEvent = (int)frameTime;
   }

   public static final void checkStreakTimer() {
      // Fires once, more than 8 frameTime units after the start, then clears the event.
      if(pendingEvent != -1 && frameTime - (long)pendingEvent > 8L) {
         changeStreak(-1);
         pendingEvent = -1;
      }

   }

   private static final void changeStreak(int delta) {
      // Kept within 0-30. Reaching 0 requests a cancel and a full redraw.
      countdown = clamp(countdown + delta, 0, 30);
      StringBuffer text;
      (text = new StringBuffer()).append(countdown);
      statusText = text.toString();
      markDirty(true);
      if(countdown == 0) {
         cancelRequested = true;
         markRedraw();
      }

   }

   public static final void updateActiveEntity() {
      // Type 0 acts only on tile type 34 (move) or 35 (claim). Type 1 follows a pending hint.
      // Other types fire.
      if(isKeyPressed(42) || isKeyHeld(8) || isKeyPressed(53)) {
         if(activeEntity.type == 0) {
            byte tileType;
            if((tileType = getTileType(activeEntity.tileX, activeEntity.tileY)) != 34) {
               if(tileType == 35) {
                  tryClaimEntity(activeEntity);
               }

               return;
            }

            tryMoveEntity(activeEntity);
         } else if(lastCheck != Long.MIN_VALUE && activeEntity.type == 1) {
            if(lastCheck != Long.MIN_VALUE) {
               int startX = unpackHigh(lastCheck);
               int startY = unpackLow(lastCheck);
               byte startTile;
               if(isRailTile(startTile = getTileAt(startX, startY))) {
                  byte direction = activeEntity.direction;
                  int stepX = dirX(direction);
                  int stepY = dirY(direction);
                  int x = startX + stepX;
                  int y = startY + stepY;
                  int height = getTileLevel(getTileAt(startX, startY), false);
                  Unit target;

                  // follow the rail until something blocks it or a unit is found
                  while(true) {
                     // Leaving the map ends the walk with no target. Row 0 also stops it.
                     if(x < 0 || x >= mapWidth || y <= 0 || y >= mapHeight) {
                        target = null;
                        break;
                     }

                     if(isTileBlocked(height, x, y)) {
                        target = null;
                        break;
                     }

                     Unit found;
                     if((found = (Unit)findActorAt(x, y, 9, 0, -1, null, -1)) == null) {
                        found = (Unit)findActorAt(x, y, 9, 2, -1, null, -1);
                     }

                     if(found != null) {
                        target = found;
                        break;
                     }

                     byte tile;
                     if(isSolidTile(tile = getTileAt(x, y)) || isMountainTile(tile) || isRockTile(tile) || isBarrierTile(tile) || tile == 2 || isRoadTile(tile)) {
                        target = null;
                        break;
                     }

                     // Each step allows one level above the tile just crossed.
                     height = getTileLevel(getTileAt(x, y), false) + 1;
                     x += stepX;
                     y += stepY;
                  }

                  // A walk that finds no unit parks the cursor on the start tile and drops the
                  // hint.
                  if(target == null) {
                     byte layer = activeEntity.direction;
                     cursorMapX = startX;
                     cursorMapY = startY;
                     cursorLayer = layer;
                     lastCheck = Long.MIN_VALUE;
                  } else {
                     if(target.command == 1) {
                        target.setCommand((byte)18);
                     }

                     loadLevel(target.type);
                  }
               }

               // Held and pressed keys are cleared, so one press triggers one rail walk.
               clearKeyHeld(8);
               clearPressedKeys();
               return;
            }
         } else {
            if(activeEntity.type == 0 || activeEntity.type == 1 && entities[2] != null) {
               return;
            }

            // Needs at least 5 frameTime units since the last shot. lastFireTime moves only when a
            // missile was really launched.
            if(frameTime - (long)activeEntity.lastFireTime < 5L) {
               return;
            }

            byte direction = activeEntity.direction;
            long attackPosition = activeEntity.getAttackPosition();
            if(Missile.launch(activeEntity, attackPosition, speedOf(direction), 36864, true, true) != null) {
               Unit.notifyNearby(attackPosition, 245760, true);
               activeEntity.lastFireTime = (int)frameTime;
            }
         }
      }
   }

   public static final void updateEntityLogic(Unit unit) {
      unit.moving = false;
      int tileX = unit.tileX;
      int tileY = unit.tileY;
      int moveDirection;
      // busyTimer is used as a direction, and 0 means no move this frame.
      if((moveDirection = busyTimer) != 0) {
         byte tile;
         int tileLevel = getTileLevel(tile = getTileAt(tileX + dirX(moveDirection), tileY + dirY(moveDirection)), false);
         // The second argument is false only when the next tile is a rail exactly one level above
         // the unit.
         unit.moveStep(moveDirection, !isRailTile(tile) || tileLevel != (unit.level >> 12) + 1, true);
         updateHint();
      }

      updateActiveEntity();
   }

   public static final void refreshEntities() {
      Unit attacker;
      boolean canAttack;
      // Slot 2 attacks only when it is not the active entity and its command is not 16 or 17.
      if((attacker = entities[2]) != null && activeEntity != attacker && attacker.command != 16 && attacker.command != 17) {
         canAttack = true;
      } else {
         canAttack = false;
      }

      if(canAttack) {
         for(MapObject node = entityHead; node != null; node = node.findNextPlaced()) {
            Unit other;
            // Stops after the first heavy unit that is hit, so at most one hit per call.
            if(node instanceof Unit && (other = (Unit)node).isHeavy() && canAttack && Unit.tryHitTarget(attacker, attacker.position, other)) {
               break;
            }
         }

      }
   }

   public static final boolean checkTimeLimit(int limit) {
      // Elapsed time is capped at bestDistance. With bestDistance at Integer.MAX_VALUE the clock
      // alone decides.
      int elapsed = min(getTime() - baseTime, bestDistance - baseTime);
      // With lastCheckValue 100 and limit 50, an elapsed of 151 returns true and resets the
      // reference to 151.
      if(elapsed - lastCheckValue > limit) {
         resetTimeCheck();
         return true;
      } else {
         return false;
      }
   }

   public static final void resetTimeCheck() {
      lastCheckValue = min(getTime() - baseTime, bestDistance - baseTime);
      // Counts each reset of the time reference.
      ++anchorX;
   }

   public static void clearCounters() {
      cursorOffset[0] = 0;
      cursorOffset[1] = 0;
   }
}
