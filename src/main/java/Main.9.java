import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static Graphics graphics;
    public static int frameCounter;
    public static int selectedIndex;
    public static int frameIndex;
    private static final String[] messages = new String[67];
    public static boolean paused;
    public static boolean imagesLoaded;
    public static boolean initialized;
    public static int cursorX2;
    public static int count;
    public static int[] cursorOffset = new int[2];
    private static boolean optionEnabled = false;
    private static byte[][] frameInfo;
    private static byte[] tileData;
    private static boolean stateChanged;
    public static int cursorX3;
    public static int cursorY;
    public static int cameraX;
    private static byte[] flags;
    private static boolean boardDirty;
    public static int inputValue = -1;
    public static int[] menuItems2;
    public static int level2;
    public static volatile int frameTick = 0;
    public static int tickValue;
    public static final Assets assets = new Assets(null);
    public static int menuState = -1;
    public static int[] colorTable = new int[16];
    public static int baseValue;
    public static MapObject entityHead;
    public static int mapWidth;
    public static int mapHeight2;
    public static MapObject[] mapObjects;
    public static Image backBuffer;
    public static Graphics backBuffer2;
    public static int cacheX;
    public static int cacheY;
    public static boolean canUpdate;
    public static boolean fullRedraw;
    public static boolean[] dirtyCells;
    public static boolean pendingFlag2;
    public static final int[] colorsA = {0, 3359829, 5531292, 10070732, 2241348, 6714770, 8688303};
    public static final int[] colorsB = {4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    public static int animFrame;
    public static int focusIndex2;
    public static int scrollX2;
    public static int powerLevel;
    public static byte cellTypeCache;
    public static long lastCheck;
    public static Unit activeEntity;
    public static Unit[] entities;
    public static int hitTimer;
    public static int dragStart;
    public static boolean drawPending;
    public static String statusText;
    public static int currentTime;
    public static long frameTime;
    public static int busyTimer;
    public static int anchorX;
    public static String label1;
    public static String hintText;
    public static String statusText2;
    public static String footerText;
    public static byte[] levelBuffer;
    public static MapObject currentEntity;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int viewPixelW;
    public static int viewHeight;

    public static void updateState(int i) {
        // anchorX selects the handling. -2 only resets the time check. -1 clears the buffers and
        // tries the action. 0 resets only when the action succeeds. 3 switches to menu state 38
        // once checkTimeLimit(700) reports true. Any other value only checks the 500 limit.
        if (anchorX == -2) {
            resetTimeCheck();
            return;
        }
        if (anchorX == -1) {
            clearBuffers();
            tryAction(i, -1, -1, false, true);
            resetTimeCheck();
            return;
        }
        if (anchorX == 0) {
            if (tryAction(i, -1, -1, false, true)) {
                resetTimeCheck();
                return;
            }
        } else if (anchorX == 3) {
            if (checkTimeLimit(700)) {
                menuItems2 = null;
                final int menuState = 38;
                Main.menuState = menuState;
                return;
            }
        } else {
            checkTimeLimit(500);
        }
    }

    public static final void drawCell(final Graphics graphics, byte cell, final int n, final int n2, final int n3, final int n4, final int n5) {
        // Types 31 and 29 on layer 0 are replaced by the tile read from the type table. The switch
        // below then draws the replacement like any other cell.
        if ((cell == 31 || cell == 29) && n5 == 0) {
            cell = readTileByte(-getTileType(n, n2));
        } else if (cell >= 75 && cell <= 84) {
            graphics.setColor(Main.colorsB[cell - 75]);
            graphics.fillRect(n3, n4, 12, 12);
            drawIconFrame(graphics, 36, n3, n4, 6);
            byte tileAt;
            if ((tileAt = getTileAt(n, n2 - 1)) == 66 || tileAt == 63) {
                // redraw the upper half of the tile above over this one
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // The recursive draw would otherwise cover the whole cell. The caller's clip is
                // saved first and restored afterwards.
                intersectClip(graphics, n3, n4, 12, 6);
                drawCell(graphics, (byte)65, n, n2, n3, n4, 1);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        else if (cell >= 9 && cell <= 10) {
            // Types 9 and 10 get a light base here. Their layer sprite from the switch is then
            // drawn on top of it.
            graphics.setColor(14540253);
            graphics.fillRect(n3, n4, 12, 12);
        }
        // Each case draws a sprite only on the layer it belongs to. A call for any other layer
        // falls through to the generic drawing after the switch. In the runs 13 to 15, 20 to 22,
        // 23 to 25, 63 to 65 and 66 to 68, a type's position in its run is its layer.
        switch (cell) {
            case 0:
                if (n5 == 0 && getTileAt(n, n2 - 1) == 0) {
                    fillColorBlock(graphics, 0, n3, n4, 12);
                    return;
                }
                break;
            case 6:
                if (n5 == 0) {
                    fillColorBlock(graphics, 4, n3, n4, 12);
                    return;
                }
                break;
            case 13:
            case 14:
            case 15:
                if (n5 == cell - 13) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 53);
                    return;
                }
                break;
            case 2:
                byte b4;
                // Type 2 takes its look from the tile above. A rail tile above is first resolved
                // through the type table.
                if (isRailTile(b4 = getTileAt(n, n2 - 1))) {
                    b4 = readTileByte(-getTileType(n, n2 - 1));
                }
                if (b4 == 2) {
                    drawIcon(graphics, 43, n3, n4);
                    drawIcon(graphics, 43, n3 + 6, n4);
                    drawIcon(graphics, 43, n3, n4 + 6);
                    drawIcon(graphics, 43, n3 + 6, n4 + 6);
                    return;
                }
                if (b4 == 88) {
                    drawCell(graphics, (byte)36, n, n2, n3, n4, 0);
                    return;
                }
                if (b4 == 87) {
                    drawCell(graphics, (byte)33, n, n2, n3, n4, 0);
                    return;
                }
                break;
            case 3:
                if (n5 == 0) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 39);
                    return;
                }
                break;
            case 16:
            case 54:
            case 4:
            case 7:
            case 9:
            case 11:
                if (n5 == 1) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 40);
                    return;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 55:
            case 56:
            case 57:
            case 85:
            case 86:
            case 5:
            case 8:
            case 10:
            case 12:
                if (n5 == 2) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 41);
                    return;
                }
                break;
            case 23:
            case 24:
            case 25:
                if (n5 == cell - 23) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 42);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
                final int n6 = cell - 20;
                if (n5 == n6) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 44 + n6);
                    return;
                }
                break;
            case 33:
            case 28:
                if (n5 == 1) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 48);
                    return;
                }
                break;
            case 34:
            case 29:
                if (n5 == 2) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 49);
                    return;
                }
                break;
            case 36:
            case 30:
                if (n5 == 1) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 51);
                    drawQuad(graphics, n3, n4);
                    return;
                }
                break;
            case 37:
            case 31:
                if (n5 == 2) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 52);
                    drawQuad(graphics, n3, n4);
                    return;
                }
                break;
            case 87:
            case 32:
                if (n5 == 0) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 47);
                    return;
                }
                break;
            case 88:
            case 35:
                if (n5 == 0) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 50);
                    drawQuad(graphics, n3, n4);
                    return;
                }
                break;
            case 66:
            case 67:
            case 68:
                if (n5 == cell - 66) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 55);
                    return;
                }
                break;
            case 63:
            case 64:
            case 65:
                if (n5 == cell - 63) {
                    drawTileSprite(graphics, n, n2, n3, n4, cell, 56);
                    return;
                }
                break;
        }
        int n7;
        // These type/layer pairs use frame 4 of icon 36. All others use the frame in column 3 +
        // layer of table 8; -1 there means a plain fill in the colour from column 2.
        if ((n5 == 0 && (cell == 16 || cell == 17 || cell == 19)) || (n5 == 1 && (cell == 17 || cell == 18))) {
            drawIconFrame(graphics, 36, n3, n4, 4);
        } else if ((n7 = tileAt(8, cell, 3 + n5)) == -1) {
            fillColorBlock(graphics, tileAt(8, cell, 2), n3, n4, 12);
        } else {
            drawIconFrame(graphics, 36, n3, n4, n7);
        }
    }
    
    private static final void drawQuad(final Graphics graphics, final int n, final int n2) {
        drawIcon(graphics, 54, n, n2);
        drawIcon(graphics, 54, n + 6, n2);
        drawIcon(graphics, 54, n, n2 + 6);
        drawIcon(graphics, 54, n + 6, n2 + 6);
    }
    
    private static final void drawTileSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final byte b, final int n5) {
        final int tileAt = tileAt(8, b, 2);
        // four border pieces per cell, one for each 6x6 quarter
        final int n6 = n + n2 * Main.mapWidth << 2;
        // Because << binds looser than +, the index is (n + n2*mapWidth)*4. Example: with mapWidth
        // 20, cell (3,2) uses slots 172 to 175, in the order top-left, top-right, bottom-left,
        // bottom-right.
        final byte b2 = Main.levelBuffer[n6];
        final byte b3 = Main.levelBuffer[n6 + 1];
        final byte b4 = Main.levelBuffer[n6 + 2];
        final byte b5 = Main.levelBuffer[n6 + 3];
        // All four slots at -1 means the cell has no border piece, so it is drawn as one solid
        // 12-pixel fill.
        if (b2 == -1 && b3 == -1 && b4 == -1 && b5 == -1) {
            fillColorBlock(graphics, tileAt, n3, n4, 12);
            return;
        }
        drawTileOrFallback(graphics, n3, n4, n5, tileAt, b2);
        drawTileOrFallback(graphics, n3 + 6, n4, n5, tileAt, b3);
        drawTileOrFallback(graphics, n3, n4 + 6, n5, tileAt, b4);
        drawTileOrFallback(graphics, n3 + 6, n4 + 6, n5, tileAt, b5);
    }
    
    private static final void drawTileOrFallback(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // A -1 slot is an empty quarter. It is filled with the tile's base colour instead of a
        // frame.
        if (n5 == -1) {
            fillColorBlock(graphics, n4, n, n2, 6);
            return;
        }
        drawIconFrame(graphics, n3, n, n2, n5);
    }

    public static final void drawCellOverlay(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        byte b;
        if ((b = getTileType(n, n2)) == 0) {
            return;
        }
        if (b == 8 || b == 9) {
            drawIconFrame(graphics, 57, n3 + 6, n4 + 6, 0);
        } else if (b == 32 || b == 31) {
            graphics.setColor(3355443);
            graphics.fillRect(n3, n4 + 12 - 6 - 2, 12, 7);
            graphics.setColor(8934690);
            graphics.fillRect(n3, n4 + 4 + 1, 12, 1);
            graphics.fillRect(n3, n4 + 8 + 1, 12, 1);
        } else if (b == 34) {
            drawIconFrame(graphics, 16, n3 + 6, n4, 0);
        } else if (b == 35) {
            drawIconFrame(graphics, 16, n3 + 6, n4, 1);
        } else if (b == 60) {
            drawIconFrame(graphics, 21, n3 + 6, n4 + 6, 1);
        } else if (b == 33) {
            drawIconFrame(graphics, 21, n3 + 6, n4 + 6, 0);
        } else if (b == 36) {
            graphics.setColor(4473924 + passThrough(10066329));
            graphics.fillRect(n3 + 6 - 1, n4 + 6, 2, 2);
            drawIconFrame(graphics, 38, n3 + 6, n4 + 6, 0);
        } else if (isFloorTile(b)) {
            drawTileMarker(graphics, n3 + 6, n4 + 6);
        }
    }
    
    public static final void activateCell(int n, int n2) {
        byte b;
        if ((b = getTileAt(n, n2)) != 0 && !isPortalTile(b)) {
            updateCellBorders(n, n2, b, true);
        }
    }
    
    private static final void updateCellBorders(final int n, final int n2, final byte b, final boolean b2) {
        final int tileLevel = getTileLevel(b, true);
        // bit mask of neighbours (up, right, down, left) that are not higher than this tile
        int n3 = 0;
        if (getTileLevel(getTileAt(n, n2 - 1), true) <= tileLevel) {
            n3 = 1;
        }
        if (getTileLevel(getTileAt(n + 1, n2), true) <= tileLevel) {
            n3 |= 0x2;
        }
        if (getTileLevel(getTileAt(n, n2 + 1), true) <= tileLevel) {
            n3 |= 0x4;
        }
        if (getTileLevel(getTileAt(n - 1, n2), true) <= tileLevel) {
            n3 |= 0x8;
        }
        // The mask (0 to 15) indexes each string, so label1, hintText, statusText2 and footerText
        // need at least 16 characters. Corner masks 9, 3, 12 and 6 pair up/left, up/right,
        // down/left and down/right with slots 0 to 3. This matches the quarter order used by
        // drawTileSprite.
        setBorderTile(n, n2, b, b2, n3, label1, 9, 0);
        setBorderTile(n, n2, b, b2, n3, hintText, 3, 1);
        setBorderTile(n, n2, b, b2, n3, statusText2, 12, 2);
        setBorderTile(n, n2, b, b2, n3, footerText, 6, 3);
    }
    
    private static final void setBorderTile(final int n, final int n2, final byte cell, final boolean b, final int n4, final String s, final int n5, final int n6) {
        char piece = s.charAt(n4);
        final int n7 = (n + n2 * Main.mapWidth << 2) + n6;
        // A piece whose low three bits are 3 becomes an inner corner piece (4 to 7). This happens
        // only when the neighbour at offsetX/offsetY of the corner mask is not higher than this
        // tile.
        if ((piece & 0x7) == 0x3 && getTileLevel(getTileAt(n + offsetX(n5), n2 + offsetY(n5)), true) <= getTileLevel(cell, true)) {
            // activateCell passes true, which skips this check and always keeps a piece.
            if (!b) {
                // corner fully surrounded by the same group: no border piece
                int mask = 0;
                if (isSameGroup(cell, getTileAt(n, n2 - 1))) {
                    mask = 1;
                }
                if (isSameGroup(cell, getTileAt(n + 1, n2))) {
                    mask |= 0x2;
                }
                if (isSameGroup(cell, getTileAt(n, n2 + 1))) {
                    mask |= 0x4;
                }
                if (isSameGroup(cell, getTileAt(n - 1, n2))) {
                    mask |= 0x8;
                }
                // Both neighbours that form this corner belong to the same group; for example,
                // mask 9 needs both up and left.
                if ((mask & n5) == n5) {
                    Main.levelBuffer[n7] = -1;
                    return;
                }
            }
            if (n5 == 9) {
                piece = 4;
            }
            else if (n5 == 3) {
                piece = 5;
            }
            else if (n5 == 12) {
                piece = 6;
            }
            else if (n5 == 6) {
                piece = 7;
            }
        }
        // The piece character is stored as a byte, so the strings' characters must fit in a signed
        // byte.
        Main.levelBuffer[n7] = (byte)piece;
    }
    
    public static final boolean isSameGroup(final byte b, final byte b2) {
        return b == b2 || (isSpawnTile(b) && isSpawnTile(b2)) || (isLadderTile(b) && isLadderTile(b2)) || (isPassableTile(b) && isPassableTile(b2));
    }
    
    public static final void drawTileStack(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        byte b;
        // A tile whose level reaches this row from below takes priority. The order is: level 2 two
        // rows down, then level 1 or more one row down, and only then the cell's own tile at layer
        // 0.
        if (getTileLevel(b = getTileAt(n, n2 + 2), false) == 2) {
            drawTileLayer(graphics, b, n, n2 + 2, n3, n4, 2);
        } else {
            byte b2;
            if (getTileLevel(b2 = getTileAt(n, n2 + 1), false) >= 1) {
                drawTileLayer(graphics, b2, n, n2 + 1, n3, n4, 1);
            } else {
                drawTileLayer(graphics, getTileAt(n, n2), n, n2, n3, n4, 0);
            }
        }
    }
    
    public static final void drawTileLayer(final Graphics graphics, final byte b, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawCell(graphics, b, n, n2, n3, n4, n5);
        // The overlay is drawn only once, on the layer equal to the tile's level.
        if (getTileLevel(b, false) == n5) {
            drawCellOverlay(graphics, n, n2, n3, n4);
        }
    }
    
    public static final void drawEffect(final Missile missile) {
        final int screenX;
        final int n = screenX = missile.screenX;
        int n2 = missile.screenY;
        if (missile.launched) {
            final byte type = missile.type;
            final int d = missile.spriteId;
            final int birthTime = missile.birthTime;
            final int tileAt = tileAt(missile.kind, type, 0);
            final int n3 = currentTime - birthTime;
            // Without a sprite only the ring is drawn, with the elapsed time doubled.
            if (d == -1) {
                drawProgressRing(screenX, n2, tileAt, n3 << 1, 1, 9, birthTime);
                return;
            }
            final int fuse = missile.fuse;
            // The sprite shows only during the first half of the lifetime. A fuse of -1 means the
            // frame comes from counter instead.
            if (hasChunk(d) && n3 < tileAt >> 1) {
                int frameIndex = fuse;
                if (fuse == -1) {
                    frameIndex = missile.counter;
                }
                drawIconFrame(graphics, d, n, n2 + 6, frameIndex);
            }
            drawProgressRing(screenX, n2, tileAt, n3, 5, 30, 43);
            // rising arc during the first three quarters of the lifetime
            if (n3 < tileAt * 3 >> 2) {
                // The angle sweeps 0 to 180 over three quarters of the lifetime. Example: a
                // lifetime of 40 gives 30 ticks, so at 15 ticks the angle is 90, the top of the
                // arc.
                n2 += -sineScale(n3 * 180 / (tileAt * 3 >> 2), 24);
                // The frame cycles through 16 frames.
                drawIconFrame(graphics, (d == 26) ? 27 : 29, n, n2, n3 & 0xF);
            }
        } else {
            drawCursorAt(screenX, n2);
        }
    }
    
    public static final void drawMob(final Unit unit) {
        final byte type = unit.type;
        final int screenX = unit.screenX;
        final int screenY = unit.screenY;
        int n = 0;
        if (type == 1) {
            drawEntity(unit);
            if (unit.command == 23) {
                drawIconFrame(graphics, 17, screenX, screenY - 18, 0);
            }
        }
        else if (type == 2) {
            drawEntity(unit);
            if (unit.command == 23) {
                drawIconFrame(graphics, 17, screenX, screenY - 18, 1);
            }
        }
        else if (unit.isHeavy()) {
            drawEntity(unit);
            if (isSpecialEntity(unit)) {
                n = 1;
            }
            if (n != 0) {
                drawIconFrame(graphics, 17, screenX, screenY - 18, 1);
            }
            else if (unit.command == 44 || unit.command == 48 || unit.command == 50 || unit.command == 23) {
                drawIconFrame(graphics, 17, screenX, screenY - 18, 0);
            }
        }
        else if (type == 0) {
            drawIconFrame(graphics, 33, unit.screenX, unit.screenY, directionFrame((int)unit.direction));
            if (unit.command == 16) {}
        }
        else if (type == 8) {
            drawIconFrame(graphics, 34, unit.screenX, unit.screenY, (unit.moving ? unit.counter : 1));
            if (unit.command == 0) {
                drawIconFrame(graphics, 17, screenX, screenY - 18, 1);
            }
            if (unit.moving) {
                unit.randomRange();
            }
        }
        else if (type == 6) {
            final Unit unit2 = unit;
            final int unpackHigh = unpackHigh(unit2.savedPosition);
            final int unpackLow = unpackLow(unit2.savedPosition);
            final int n2 = (unpackHigh < 0) ? (unpackHigh - 65536) : unpackHigh;
            final int n3 = n2 >> 16;
            final int n4 = (unpackLow < 0) ? (unpackLow - 65536) : unpackLow;
            final int n5 = n4 >> 16;
            final int n6 = n3 * 12;
            final int n7 = n5 * 12 - 24;
            drawBlockSprite(unit2.screenX - 3, unit2.screenY, 25, 0, n6, n7, 12, 36, -1, -1);
            drawBlockSprite(unit2.screenX + 3, unit2.screenY, 25, 0, n6, n7, 12, 36, -1, -1);
        }
        else if (type == 7) {
            final Unit unit3 = unit;
            if (unit3.progress != 0) {
                final Graphics graphics = Main.graphics;
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                byte n8;
                if (isTypeC(n8 = unit3.getOccupantType())) {
                    n = 1;
                }
                // Drawing is limited to a 12x24 window, and the caller's clip is restored
                // afterwards. The window starts 24 pixels higher instead of 12 when isTypeC holds
                // for the occupant.
                intersectClip(graphics, unit3.screenX - 6, fromFixedPoint(unpackLow(unit3.savedPosition)) + 6 - (unit3.savedHeading * 12 >> 12) - ((n != 0) ? 24 : 12), 12, 24);
                drawIconFrame(graphics, 24, unit3.screenX, unit3.screenY, 0);
                drawIconFrame(graphics, 23, unit3.screenX, unit3.screenY + 12, 0);
                setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            }
        }
        if (Main.activeEntity == unit) {
            if (Main.dragStart != -1 && type == 0 && Main.busyTimer == 0) {
                // The marker alternates frames every two frame ticks.
                drawIconFrame(Main.graphics, 18, screenX, screenY - 20, (int)(Main.frameTime / 2L % 2L));
            }
            else if (type == 1 && Main.lastCheck != -9223372036854775808L) {
                drawIconFrame(Main.graphics, 18, screenX, screenY - 20, (int)(Main.frameTime / 2L % 2L));
            }
            else if (Main.hitTimer != -1) {
                final int n9 = Main.currentTime - Main.hitTimer;
                final int n10 = unit.screenX + ((unit.type != 0) ? offsetX((int)unit.direction) : 0);
                final int n11 = unit.screenY - abs(sineScale(n9 >> 1, 5));
                drawIconFrame(Main.graphics, 0, n10, n11 - 20, 0);
            }
        }
    }
    
    public static void drawEntityHighlight(Graphics graphics, int type, int x, int y, int n) {
        if (type == 15) {
            // Type 15 removes the current object instead of drawing anything. renderScreen sets
            // currentEntity just before calling drawMapObject.
            currentEntity.removeFromMap();
        } else {
            if (type == 57) {
                drawDiagonalPattern(graphics, x - 2, y - 2, 5, 5, 65280, 1);
            } else if (type == 0) {
                drawDiagonalPattern(graphics, x - 2, y - 2, 5, 5, 65535, 4);
            } else if (type == 18) {
                graphics.setColor(frameTime % 2L == 0L ? 65280 : 43520);
                // The circle's size follows sineScale over a 180-step cycle. The circle stays
                // centred on x and sits 4 pixels above y.
                int size = sineScale(currentTime / 3 % 180, 9);
                graphics.fillArc(x - (size >> 1), y - (size >> 1) - 4, size, size, 0, 360);
            }
        }
    }

    public static final void renderScreen() {
        // The back buffer is created only once. Whenever its Graphics is missing, the buffer is
        // cleared and every cell is queued for redraw, so no stale cell survives.
        if (backBuffer2 == null) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(144, 132);
                backBuffer2 = backBuffer.getGraphics();
            }
            clearBackBuffer();
            requestFullRedraw();
        }
        final Graphics graphics = Main.graphics;
        if (isActive()) {
            setDrawColor(8388722L);
            setClipColor(colorsA[0]);
            flushCanvas();
        }
        // Centres the view on the camera position, converted from fixed point.
        final int offX = fromFixedPoint(Main.scrollX2) - (viewPixelW >> 1);
        final int offY = fromFixedPoint(Main.powerLevel) - (Main.viewHeight >> 1);
        setViewport(Main.mapOffsetX, Main.mapOffsetY, viewPixelW, Main.viewHeight);
        final int viewW = viewPixelW;
        final int viewH = Main.viewHeight;
        final Graphics gfx = Main.graphics;
        if (canUpdate) {
            canUpdate = false;
            final int n3 = offX / 12;
            final int n4 = offY / 12;
            final int lastCol = Main.mapWidth - 1;
            // At most 12 columns and 11 rows fit in the buffer. The range is clamped to the map's
            // last column and row, so small maps never index past the edge.
            final int viewLastCol = n3 + 12 - 1;
            final int n6 = lastCol < viewLastCol ? lastCol : viewLastCol;
            final int lastRow = Main.mapHeight2 - 1;
            final int viewLastRow = n4 + 11 - 1;
            final int n7 = lastRow < viewLastRow ? lastRow : viewLastRow;
            // redraw cells that are new in the view or still marked dirty in the wrapping tile cache
            for (int i = n4; i <= n7; ++i) {
                // The back buffer is a 12 by 11 grid of 12-pixel cells that wraps in both
                // directions. Map row i lands at pixel row i*12 % 132, so rows 3 and 14 share one
                // buffer row.
                final int n8 = i * 12 % 132;
                final int n9 = i % 11 * 12;
                for (int j = n3; j <= n6; ++j) {
                    // A cell is redrawn when the cache holds nothing valid for it: a full redraw
                    // is pending, the cell lies outside the 12x11 window cached at cacheX/cacheY,
                    // or its dirtyCells slot is still set. dirtyCells uses the same wrapped index
                    // as the buffer position.
                    if (Main.fullRedraw || i < Main.cacheY || j < Main.cacheX || i >= Main.cacheY + 11 || j >= Main.cacheX + 12 ||
                            Main.dirtyCells[i % 11 * 12 + j % 12]) {
                        final int n10 = j * 12 % 144;
                        // drawTileStack may set pendingFlag2. The cell then stays marked dirty and
                        // canUpdate stays true, so the cell is drawn again on the next frame.
                        pendingFlag2 = false;
                        drawTileStack(backBuffer2, j, i, n10, n8);
                        dirtyCells[n9 + j % 12] = pendingFlag2;
                        if (pendingFlag2) {
                            canUpdate = true;
                        }
                    }
                }
            }
            // Records the window the buffer now holds. The next pass redraws only cells that
            // entered the view since then.
            cacheX = n3;
            cacheY = n4;
            fullRedraw = false;
        }
        // blit the wrapped back buffer in up to four pieces
        final int mod = offX % 144;
        final int mod2 = offY % 132;
        final int i = 144 - mod;
        final int j = 132 - mod2;
        saveClip(gfx);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each later piece sets its own clip so the
        // copies don't overlap, and restoreClip undoes those clips.
        gfx.drawImage(Main.backBuffer, -mod, -mod2, 20);
        if (j < viewH) {
            setClipRect(gfx, 0, j, (viewW < i) ? viewW : i, viewH - j);
            gfx.drawImage(Main.backBuffer, -mod, j, 20);
        }
        if (i < viewW) {
            setClipRect(gfx, i, 0, viewW - i, (viewH < j) ? viewH : j);
            gfx.drawImage(Main.backBuffer, i, -mod2, 20);
            if (j < viewH) {
                setClipRect(gfx, i, j, viewW - i, viewH - j);
                gfx.drawImage(Main.backBuffer, i, j, 20);
            }
        }
        restoreClip(gfx);
        // Map objects are drawn in world coordinates. The translation must therefore come after
        // the blit and be undone before flushCanvas.
        graphics.translate(-offX, -offY);
        for (MapObject mapObject = entityHead; mapObject != null; mapObject = mapObject.findNextPlaced()) {
            if (mapObject.inRange) {
                if (mapObject.kind == 10 && (mapObject.type == 9 || mapObject.type == 10)) {
                    mapObject.removeFromMap();
                } else {
                    currentEntity = mapObject;
                    drawMapObject(mapObject.screenX, mapObject.screenY, mapObject.tileX, mapObject.tileY, mapObject.getOccupantType(), 15, 0, mapObject.getSpriteSize(), mapObject.getRange());
                    if (mapObject instanceof Unit && ((Unit) mapObject).command == 17) {
                        graphics.setColor(65535);
                        graphics.drawArc(mapObject.screenX - 14, mapObject.screenY - 7 - 14, 28, 28, (currentTime >> 1) % 360, 45);
                    }
                }
            }
        }
        graphics.translate(offX, offY);
        flushCanvas();
    }
}
