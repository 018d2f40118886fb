import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static int frameDelay = 80;
    public static GameCanvas canvas;
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int frameCounter;
    public static boolean paused;
    public static boolean initialized;
    public static int cameraX;
    private static boolean started = false;
    private static boolean loaded;
    public static int cursorX;
    public static int cursorY;
    public static int cameraY;
    private static byte chunkData[][] = new byte[3][];
    public static int inputValue = -1;
    private static final TextPager menuItems[] = new TextPager[4];
    public static int menuStart;
    public static int level2;
    /**
     * volatile, so a write from one thread is seen by reads in another without holding lock.
     */
    public static volatile int phase2 = 0;
    private static boolean active;
    public static int frameTick;
    public static int splashStart;
    public static int levels[] = new int[44];
    public static final Assets assets = new Assets(null);
    public static int mode = 0;
    public static int colorTable[] = new int[16];
    /**
     * Starts at the largest int, so any real distance compares as smaller or equal.
     */
    public static int bestDistance = 0x7fffffff;
    public static boolean cheatsAllowed;
    public static final long[] bitMasks;
    public static int focusIndex;
    public static byte[] tileBuffer;
    public static int selectedIndex;
    public static byte cellTypeCache;
    public static byte hoverTile;
    public static byte brushType;
    public static boolean musicOn;
    public static Unit entities[];
    public static String statusText;
    public static Assets activeTerrain;
    public static int currentTime;
    public static long frameTime;
    public static boolean cancelRequested;
    public static String statusText2;
    public static String footerText;
    public static MapObject currentEntity;
    public static byte bitA;
    public static byte pendingFlag;
    public static byte bitB;
    public static byte hasLinkedNode;

    public static void drawUnknownTile(Graphics g, int i, int j)
    {
        // The cell is 12 pixels centred on (i, j), and the fill leaves a 1-pixel margin.
        int k = i - 6;
        int l = j - 6;
        g.setColor(0x44FF);
        g.fillRect(k + 1, l + 1, 10, 10);
        drawTextString(0, g, "?", i + 0, l + 6 - (getFontHeight(0) >> 1) + 2, 17);
    }

    public static final void drawEntity(Unit entity)
    {
        int i = 8;
        int j = spriteIndexOf(entity.direction);
        // A negative sprite index means the unit is not drawn.
        if(j < 0)
            return;
        int k = entity.scaledRandom(i * 2, i >> 1, j);
        int j1;
        int k1;
        int j2;
        if(entity.type == 3)
        {
            j1 = 26;
            k1 = 27;
            j2 = 35;
        } else
        if(entity.type == 1)
        {
            j1 = 26;
            k1 = 32;
            // An index of -1 leaves that layer out. Whether these units draw sprite 35 depends on
            // whether entities[2] is set.
            j2 = entities[2] == null ? 35 : -1;
        } else
        {
            j1 = 30;
            k1 = 31;
            j2 = entities[2] == null ? -1 : 35;
        }
        int k2 = entity.screenX;
        int l2 = entity.screenY;
        int i3 = entity.direction;
        int j3 = 0;
        if(entity.lastHitTime != -1)
        {
            // Hop the body sprite along a sine arc after a hit
            int k3 = entity.getRange2() >> 1;
            int l3 = (int)(frameTime - (long)entity.lastHitTime);
            int i4 = entity.isLight() ? 12 : 36;
            j3 = -sineScale((l3 * 180) / k3, i4);
            j3 -= 3;
            // Once the hop time has passed, lastHitTime goes back to -1 and the hop stops.
            if(l3 > k3)
                entity.lastHitTime = -1;
        }
        // Directions 2 and 4 draw layer j2 on top; other directions draw it underneath.
        if(i3 == 2 || i3 == 4)
        {
            if(j1 != -1)
                drawSpriteAt(graphics, j1, k2, l2, k);
            if(k1 != -1)
                drawSpriteAt(graphics, k1, k2, l2 + j3, k);
            if(j2 != -1)
                drawSpriteAt(graphics, j2, k2 + 0, l2 + 0, k);
        } else
        {
            if(j2 != -1)
                drawSpriteAt(graphics, j2, k2 + 0, l2 + 0, k);
            if(j1 != -1)
                drawSpriteAt(graphics, j1, k2, l2, k);
            if(k1 != -1)
                drawSpriteAt(graphics, k1, k2, l2 + j3, k);
        }
    }

    public static final void drawColumnTiles(int i, int j, int k, int l, byte cell, int curttlheight, int curmsl, int i1, int j1)
    {
        int k1 = 12;
        int l1 = 12;
        int col = k * k1;
        int i2 = getTileLevel(cell, false);
        int row = (l - i2) * l1;
        int k2 = 1;
        // The second block goes on the side where i falls: the left half of a 12-pixel cell picks
        // the left neighbour.
        if(i % k1 < 6)
            k2 = -1;
        int i3 = getTileLevel(getTileAt(k, l + 1), false) - i2;
        // For a level-0 cell that the row below does not top, the row two below is used with one
        // level taken off.
        if(i3 <= i2 && i2 == 0)
            i3 = getTileLevel(getTileAt(k, l + 2), false) - i2 - 1;
        int j3 = 0;
        int l3 = j % l1;
        if(!isCoveredAbove(k, l, cell, i2, l3, j1))
            j3 = l1;
        else
        if(i2 == 0 && i3 == -1)
            i3++;
        int l4 = getTileLevel(getTileAt(k + k2, l + 1), false) - i2;
        if(l4 <= i2 && i2 == 0)
            l4 = getTileLevel(getTileAt(k + k2, l + 2), false) - i2 - 1;
        byte leftCell = getTileAt(k - 1, l);
        // Portal tiles count as this cell's height. A taller neighbour sets a clip edge on that
        // side of the column.
        int k5 = isPortalTile(leftCell) ? 0 : getTileLevel(leftCell, false) - i2;
        byte rightCell = getTileAt(k + 1, l);
        int k6 = isPortalTile(rightCell) ? 0 : getTileLevel(rightCell, false) - i2;
        int l7 = k5 <= 0 ? -1 : col;
        int i9 = k6 <= 0 ? -1 : col + k1;
        // Portal cells draw one 24-pixel block instead of two 12-pixel halves.
        if(isPortalTile(cell))
        {
            drawBlockSprite(i, j, curttlheight, curmsl, i - k1, row - 240, 24, ((21 - i3) * l1) + j3, l7, i9);
        } else
        {
            int i5 = 0;
            if(!isCoveredAbove(k + k2, l, cell, i2, l3, j1))
                i5 = l1;
            else
            if(i2 == 0 && l4 == -1)
                l4++;
            drawBlockSprite(i, j, curttlheight, curmsl, col, row - 240, k1, ((21 - i3) * l1) + j3, l7, i9);
            drawBlockSprite(i, j, curttlheight, curmsl, col + k2 * k1, row - 240, k1, ((21 - l4) * l1) + i5, l7, i9);
        }
        // A third block on the opposite side is drawn only when a sprite is given and i1 exceeds
        // one cell width.
        if(curttlheight != -1 && i1 > k1)
        {
            int i6 = getTileLevel(getTileAt(k - k2, l + 1), false) - i2;
            if(i6 <= i2 && i2 == 0)
                i6 = getTileLevel(getTileAt(k - k2, l + 2), false) - i2 - 1;
            j3 = 0;
            if(!isCoveredAbove(k - k2, l, cell, i2, l3, j1))
                j3 = l1;
            else
            if(i2 == 0 && i6 == -1)
                i6++;
            drawBlockSprite(i, j, curttlheight, curmsl, col - k2 * k1, row - 240, k1, ((21 - i6) * l1) + j3, l7, i9);
        }
    }

    private static final boolean isCoveredAbove(int i, int j, byte cell, int k, int l, int i1)
    {
        boolean flag = isPortalTile(cell);
        // Above level 1, only portal cells can be covered.
        if(k > 1 && !flag)
            return false;
        int j1 = getTileLevel(getTileAt(i, j + 1), false);
        // Rows j+1 to j+3 cover the cell when their level, lowered by 0, 1 and 2 respectively, is
        // above k, or equal to k for a portal cell.
        if(j1 <= k && (j1 != k || !flag))
        {
            int k1 = getTileLevel(getTileAt(i, j + 2), false);
            if(k1 - 1 <= k && (k1 - 1 != k || !flag))
            {
                int l1 = getTileLevel(getTileAt(i, j + 3), false);
                if(l1 - 2 <= k && (l1 - 2 != k || !flag))
                {
                    // Otherwise the cell counts as covered only when l is past 12 - i1, the first
                    // row is at most level 1, and a row up to four below, lowered by its distance,
                    // rises above that first row.
                    if(l > 12 - i1)
                    {
                        if(j1 > 1)
                            return false;
                        if(k1 > j1)
                            return true;
                        if(l1 - 1 > j1)
                            return true;
                        int i2 = getTileLevel(getTileAt(i, j + 4), false);
                        if(i2 - 2 > j1)
                            return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public static final void drawBlockSprite(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2)
    {
        // A sprite id of -1 means nothing to draw.
        if(k == -1)
            return;
        int k2 = graphics.getClipX();
        int l2 = graphics.getClipY();
        int i3 = graphics.getClipWidth();
        int j3 = graphics.getClipHeight();
        // i2 and j2 are optional left and right edges of the visible part, with -1 meaning no
        // limit on that side. The clips intersect, so the sprite shows only where all of them
        // overlap.
        if(i2 != -1)
        {
            if(j2 == -1)
                intersectClip(graphics, i2, j1, (k1 - i2) + i1, l1);
            else
                intersectClip(graphics, i2, j1, j2 - i2, l1);
        } else
        if(j2 != -1)
            intersectClip(graphics, i1, j1, j2 - i1, l1);
        intersectClip(graphics, i1, j1, k1, l1);
        drawSpriteAt(graphics, k, i, j, l);
        // Restore the caller's clip so later drawing is not cut.
        setClipRect(graphics, k2, l2, i3, j3);
    }

    public static boolean canContinue()
    {
        return TextPager.isValid() && !TextPager.maxed;
    }

    public static String getOkLabel()
    {
        return getResourceString(65);
    }

    public static String getBackLabel()
    {
        return getResourceString(44 + menuStart);
    }

    public static String getCancelLabel()
    {
        return getResourceString(47);
    }

    public static String getVersionString()
    {
        String s = midlet.getAppProperty("MIDlet-Version");
        // Fallback when the application properties have no MIDlet-Version. The value fills
        // placeholder 0 of the template.
        if(s == null)
            s = "1.2.6";
        return formatTemplate(getResourceString(48), s);
    }

    private static final String formatTemplate(String template, String arg)
    {
        StringBuffer strbuf = new StringBuffer(template);
        replacePlaceholder(strbuf, 0, arg);
        return strbuf.toString();
    }

    public static int getColumnCount()
    {
        return 3;
    }

    public static String getIndexedLabel(int index)
    {
        return getResourceString(11 + index);
    }

    public final String getBackLabelText()
    {
        return getBackLabel();
    }

    public static final void showMessage(String title)
    {
        showDialog(title, false, false, true, true, true, true, -1, -1, false);
        updateHud(0);
    }

    public static final void drawEffect(MapObject prim)
    {
        int type = prim.state;
        // On odd frames only a few effect kinds are redrawn
        if(frameTime % 2L == 1L && type != 16 && type != 17 && type != 19 && type != 15)
            return;
        int startTime = prim.birthTime;
        int subtype = prim.subtype;
        int centerX = prim.x;
        int centerY = prim.y;
        int totalSpan = getTileHeightPixels(prim.type, type, 0);
        // totalSpan must be non-zero for the kinds that divide by it.
        int currentAge = currentTime - startTime;
        if(type == 0)
            drawProgressRing(centerX, centerY, totalSpan, currentAge, 5, 30, 0x2b);
        else
        if(type == 4)
            drawProgressRing(centerX, centerY, totalSpan, currentAge, 1, 9, startTime);
        else
        if(type == 15)
        {
            int j3 = subtype == 3 ? 27 : 29;
            int i2 = (180 * currentAge) / totalSpan;
            centerY -= sineScale(i2, 24);
            // The animation frame advances once per frameDelay of age.
            drawSpriteAt(graphics, j3, centerX, centerY, currentAge / frameDelay);
        } else
        if(type == 1)
            drawProgressRing(centerX, centerY, totalSpan, currentAge, 5, 40, 0x2b);
        else
        if(type == 5)
        {
            Graphics g = graphics;
            g.setColor(0xccff66);
            int j = centerX - 6;
            int k = centerY - 24;
            // Sparks thin out with age. The loop draws l + 1 pixels, 9 at birth and 1 near the
            // end, at random spots in a 12 by 24 box above the centre.
            int l = (totalSpan - currentAge << 3) / totalSpan;
            for(; l >= 0; l--)
            {
                int cx = j + randomMod(12);
                int cy = k + randomMod(24);
                g.fillRect(cx, cy, 1, 1);
            }

        } else
        if(type == 9)
            drawArcGauge(centerX, centerY, totalSpan, currentAge, true);
        else
        if(type == 10)
            drawArcGauge(centerX, centerY, totalSpan, currentAge, false);
        else
        if(type == 16)
            drawSpriteFrame(prim, centerX, centerY, totalSpan, currentAge, true);
        else
        if(type == 17)
            drawSpriteFrame(prim, centerX, centerY, totalSpan, currentAge, false);
    }

    public static final void drawSpriteFrame(MapObject prim, int cx, int cy, int totalSpan, int currentAge, boolean flag)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Limits drawing to a 12 by 36 column, so the marker is cut off outside it. The old clip
        // is restored at the end.
        intersectClip(graphics, cx - 6, (cy - 6) - 24, 12, 12 + 24);
        if(flag)
        {
            // The offset runs from 24 down to 0 over the effect's life, so the marker rises; at
            // half the span it is 12.
            int markerOffsetY = 24 - (((currentAge * 12) << 1) / totalSpan);
            drawSpriteAt(graphics, 32 + 4, cx - 6, (cy - 6) + markerOffsetY, 9);
            if(prim.stage != 1)
            {
                drawSpriteAt(graphics, 26, cx, cy + markerOffsetY, 4);
                drawSpriteAt(graphics, 26 + 1, cx, cy + markerOffsetY, 4);
            }
        } else
        {
            // The mirror case: the offset grows from 0 to 24, so the marker sinks.
            int markerOffsetY = ((currentAge * 12) << 1) / totalSpan;
            drawSpriteAt(graphics, 32 + 4, cx - 6, (cy - 6) + markerOffsetY, 9);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawArcGauge(int centerX, int centerY, int totalSpan, int currentAge, boolean flag)
    {
        int angle;
        int n;
        if(flag)
        {
            // With flag the angle sweeps 0 to 90 over the effect's life, otherwise 0 to 180.
            angle = (currentAge * 90) / totalSpan;
            n = 216;
        } else
        {
            angle = (currentAge * 180) / totalSpan;
            n = 72;
        }
        int length = sineScale(angle, n);
        // Offsetting by half the length keeps the circle centred on the point.
        graphics.drawArc(centerX - (length >> 1), centerY - (length >> 1), length, length, 0, 360);
    }

    public static final void drawProgressRing(int centerX, int centerY, int totalSpan, int currentAge, int minAngleDiv, int maxAngleRange, int baseAngle)
    {
        int radius = 50;
        int currentRadius = (radius * maxAngleRange) / 100;
        drawRadialDots(graphics, centerX, centerY, currentAge, baseAngle, minAngleDiv, totalSpan, currentRadius, 0xffffff, 0xffffff);
    }

    public static final void drawCursorAt(int newX, int newY)
    {
        Graphics g = graphics;
        // currentEntity must be a Missile here, or the cast throws ClassCastException.
        Missile missile = (Missile)currentEntity;
        int oldX = missile.spawnX;
        int oldY = missile.spawnY;
        // Nothing is drawn until the missile has moved from its spawn point.
        if(newX == oldX && newY == oldY)
            return;
        int flashMs = 100;
        // White for the first 100 time units, then alternating red and pink with frame parity.
        int color1 = currentTime - missile.birthTime >= flashMs ? (frameTime % 2L != 0L ? 0xff0000 : 0xffaaaa) : 0xffffff;
        g.setColor(color1);
        saveClip(g);
        int size = 7;
        int half = size >> 1;
        // Only the part of the trail inside a 7 by 7 box around the head is drawn.
        intersectClip(g, newX - half, newY - half, size, size);
        drawLine(g, newX, newY, oldX, oldY);
        // Second line thickens the trail across its direction of travel
        int lineDist = 45;
        // Angles between 45 and 135, modulo 180, are steep, so the second line is shifted
        // sideways. Flatter angles, such as 30, shift it down.
        int lenAdjust = missile.angle % 180;
        if(lenAdjust > lineDist && (180 - lenAdjust) > lineDist)
            drawLine(g, newX + 1, newY, oldX + 1, oldY);
        else
            drawLine(g, newX, newY + 1, oldX, oldY + 1);
        restoreClip(g);
    }

    public static final void drawRadialDots(Graphics g, int centerX, int centerY, int currentAge, int baseAngle, int densityDiv, int totalSpan, int maxRadiusPerc, int color1, int color2)
    {
        int radius = 50;
        // The percentage is scaled by half again here. From drawProgressRing, a maxAngleRange of
        // 30 becomes 15 and then 7.
        int maxRadius = (maxRadiusPerc * radius) / 100;
        boolean showBonusBadge = false;
        if(mode == 29)
            showBonusBadge = true;
        int l = 45 + baseAngle;
        int j1 = 105 + l % 40;
        // Spread grows linearly with age, up to densityDiv * 32 at the end of life.
        int k1 = currentAge * (densityDiv << 5) / totalSpan;
        int k2;
        // Dot count grows to its maximum at mid-life, then shrinks again
        if(currentAge <= totalSpan >> 1)
            k2 = maxRadius;
        else
            k2 = maxRadius - ((currentAge - (totalSpan >> 1)) * maxRadius) / (totalSpan >> 1);
        g.setColor(showBonusBadge && randomMod(2) != 0 ? color2 : color1);
        // k2 both counts the dots and sets each dot's angle. A count of 0 skips the loop, so 360 *
        // k2 / maxRadius never divides by zero.
        for(k2--; k2 >= 0; k2--)
        {
            int k3 = sineScale(l + j1 * k2, k1);
            int angle = 360 * k2 / maxRadius;
            int dotX = centerX + sineScale(angle + 90, k3);
            int dotY = centerY - sineScale(angle, k3);
            // In mode 29, dots get a random colour and size until the last 300 time units of the
            // effect.
            if(showBonusBadge && randomMod(2) == 0 && currentAge < totalSpan - 300)
                g.fillRect(dotX, dotY, randomMod(2) + 1, randomMod(2) + 1);
            else
                g.fillRect(dotX, dotY, 1, 1);
        }

    }

    public static boolean isAtMaxLevel()
    {
        return getModeValue() <= hoverTile;
    }

    public static final void setLevel2(int level)
    {
        level2 = level;
        // The byte copy keeps only the low 8 bits, so levels above 127 read back negative from
        // bitA.
        bitA = (byte)level;
    }

    public static String getLocalizedText(int key)
    {
        return getFooterText(key);
    }

    public static int getLevelCount()
    {
        return hoverTile + 1;
    }

    public static void showAlert(String title, boolean clearFooter)
    {
        showDialog(title, false, false, true, true, true, true, -1, -1, false);
        if(clearFooter)
            updateHud(0);
        markDirty(true);
    }

    public static final void showDialog(String title, boolean clearAll, boolean startScreen, boolean drawList, boolean showMessageFlag, boolean drawTitleFlag, boolean drawTitleTextFlag, int back, int cancel, boolean flag5)
    {
        if(isActive())
        {
            openLayout(8388736L, 0);
            if(startScreen)
                clearScreen();
            else
            {
                runCommand(844433528062063L);
                clearScreen2();
                flushBuffers();
            }
            if(drawTitleFlag)
                drawMessage(title, drawTitleTextFlag);
            if(startScreen)
                drawTitleScreen(true);
            else
            {
                int font = 0;
                openLayout(489634660366L, 0);
                runCommand(1126398127046668L);
                drawLabel(font, getPrimaryLabel(), 6);
                flushBuffers();
                runCommand(18296371706331148L);
                drawLabel(font, getSecondaryLabel(), 10);
                flushBuffers();
            }
        }
        if(clearAll)
            midlet.renderList(startScreen, showMessageFlag, flag5);
    }

    public final void renderList(boolean clear, boolean drawie, boolean redraw)
    {
        int i = 0;
        boolean drawFlag = isActive();
        int n = getModeCounter();
        int maxScroll = n <= 3 ? n : 3;
        int sel = getModeValue();
        // Keep the selected entry inside the visible window
        if(n <= maxScroll)
            pendingFlag = 0;
        else
        if(sel < pendingFlag)
            pendingFlag = (byte)sel;
        else
        if(sel >= pendingFlag + maxScroll)
            pendingFlag = (byte)((sel - maxScroll) + 1);
        // When not active and the window would have to move, or the last entry is newly selected,
        // this only requests a redraw and draws nothing.
        if(n > maxScroll && !isActive() && (hasLinkedNode != 0 && pendingFlag == 0 || sel == n - 1 && bitB != sel))
        {
            markDirty(true);
            return;
        }
        // A scroll since the last call forces every row to be redrawn; hasLinkedNode holds the
        // previous offset.
        if(!drawFlag && hasLinkedNode != pendingFlag)
            drawFlag = true;
        if(drawFlag)
        {
            if(clear)
                drawInnerPanel(6, 48 - 6, 116, 70, i, 0x556699);
            if(pendingFlag != 0)
                drawBackground(0x77ddff, 17451633239982085L, 0, 0, 1);
            if(pendingFlag < n - 3 && sel != n - 1)
                drawBackground(0x77ddff, 17451903822921733L, 0, 0, 4);
            for(int j = maxScroll - 1; j >= 0; j--)
            {
                int idx = j + pendingFlag;
                // The old and new selections are drawn after the loop, so they are skipped here.
                if(idx == sel || idx == bitB)
                    continue;
                drawListItem(idx, j, clear, drawie);
            }

        }
        // bitB holds the previous selection and is redrawn only if still inside the window. The
        // current selection is drawn last, so its bar ends up on top.
        int col = bitB - pendingFlag;
        if(col < maxScroll && bitB >= pendingFlag)
            drawListItem(bitB, col, clear, drawie);
        drawListItem(sel, sel - pendingFlag, clear, drawie);
        // Remember offset and selection for the comparisons on the next call.
        hasLinkedNode = pendingFlag;
        bitB = (byte)sel;
    }

    private final void drawListItem(int i, int j, boolean clear, boolean drawie)
    {
        int rowY = j * 18 + 0;
        boolean selected = i == getModeValue();
        if(selected)
            drawSelectionBar(rowY);
        else
        if(clear)
        {
            setRowFrame(2814964522549266L, 0, rowY);
            setClipColor(0);
            flushBuffers();
        } else
        {
            drawHeader(rowY, drawie);
        }
        setRowFrame(3659402337189900L, 0, rowY);
        String s = getModeText(i);
        int baseline = 12;
        int height = getFontHeight(0);
        // Centres the text vertically in a 12-pixel row and horizontally in 102 pixels.
        int y = ((baseline - height) >> 1) + 1;
        int w = getTextWidth(0, s);
        drawStringAt(0, s, (102 - w) >> 1, y, 20);
        flushBuffers();
    }

    private static void drawSelectionBar(int rowY)
    {
        setRowFrame(2814964522549266L, 0, rowY);
        Graphics g = graphics;
        g.setColor(0x111133);
        // The fill leaves a 1-pixel edge for the border drawn next.
        g.fillRect(1, 1, screenWidth - 2, frameCounter - 2);
        drawFrameBorder(screenWidth, frameCounter, 0x77ddff, false);
        flushBuffers();
    }

    private static void drawHeader(int rowY, boolean drawie)
    {
        runCommand(844433528062063L);
        Graphics g = graphics;
        // Save clipping region
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Confines the clear to this row's 108 by 18 band.
        setClipRect(g, 7, 48 + rowY, 108, 18);
        clearScreen2();
        // Restore clipping region
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        flushBuffers();
    }

    public static final void drawProgressBar(int textId, int currentLine, int i, int startPageIndex, int j)
    {
        // Held for the whole draw, so this never interleaves with other code that synchronizes on
        // lock.
        synchronized(lock)
        {
            if(isActive())
                openLayout(8388736L, 0);
            String s = textId == 66 ? getFooterText(cellTypeCache) : getResourceString(textId);
            if(s != null)
            {
                runCommand(844622506622990L);
                setClipColor(0);
                drawLabel(0, s, 3);
                flushBuffers();
            }
            if(j != -1)
            {
                int w = 92;
                int col2 = 0;
                int col3 = 0x4466aa;
                int bgCol = 0x77bb;
                // Values below 1 become 1, so the divisions below never divide by zero. A j of -1
                // skips the bar entirely.
                int wide = max(1, i);
                int current = clamp(currentLine, 0, wide);
                int pages = max(1, j);
                int page = clamp(startPageIndex, 0, pages);
                runCommand(5066807284858886L);
                int h = frameCounter - 2;
                Graphics g = graphics;
                g.setColor(col2);
                g.fillRect(1, 1, w - 2, h);
                int fill2 = min(page, pages);
                // Each of the wide slices gets an equal integer width, and the current slice fills
                // by page/pages. With w 92, wide 4, current 3, pages 2 and page 1: sliceW is 22,
                // xPos is 44, partialW is 11, so fillW is 55.
                int sliceW = (w - 2) / wide;
                int xPos = max(0, current - 1) * sliceW;
                int partialW = (sliceW * fill2 / pages);
                // A finished bar is forced to the full 90 pixels, because after rounding the
                // slices alone cover only 4 * 22 = 88.
                int fillW = (current == wide && fill2 == pages) ? (w - 2) : (xPos + partialW);
                g.setColor(col3);
                g.fillRect(1, 1, fillW, h);
                g.setColor(bgCol);
                g.drawRect(0, 0, w - 1, frameCounter - 1);
                flushBuffers();
            }
        }
    }

    /**
     * Throws any Throwable without declaring it. T is inferred as an unchecked type at the call
     * site and the cast is erased, so checked exceptions pass through too. It never returns
     * normally; the RuntimeException return type lets callers write "throw rethrow(t)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
