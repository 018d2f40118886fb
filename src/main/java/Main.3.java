import com.nokia.mid.ui.DirectUtils;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {
    public static int frameDelay = 80;

    public static GameCanvas canvas;
    public static int frameCounter;

    public static int frameIndex;
    public static int cursorX2;
    public static int count;
    public static int cursorIndex;

    private static long lastTickTime2;
    public static final byte[] buffer = new byte[3929];
    private static boolean initialized2 = false;

    private static byte[][] chunkTable = new byte[68][];
    private static boolean loaded;

    public static int cursorY;
    public static int cameraX;
    private static byte[][] chunkData = new byte[3][];
    public static Font[] fonts = new Font[3];

    public static int inputValue = -1;
    // Bit sets; each frame the bits in the paired clear mask are removed from them
    public static long lastCheck;
    public static long lastCheckClearMask;
    public static long lastTickTime;
    public static long lastInputTime;
    public static long lastTickTimeClearMask;
    public static long lastInputTimeClearMask;
    public Timer timer;
    public GameTickTask loader;

    private static final TextPager[] menuItems = new TextPager[4];
    private static String[] labels;
    public static int[] menuItems2;
    public static int menuStart;
    public static int level2;

    public static volatile int phase2 = 0;
    public static int[] levels = new int[44];
    public static final Assets assets = new Assets(null);
    public static int mode = 0;
    public static int[] slotValues = new int[16];
    public static int baseValue;
    public static int counterLimit = Integer.MAX_VALUE;
    public static int counter;
    public static TextPager activeSlot;
    public static boolean dirty;
    public static boolean initDone;
    public static boolean fadeIn;
    public static boolean extraFlag;
    public static int mapHeight2;
    public static final int[] colorsB = new int[]{4473958, 3355477, 2236996, 1118498, 0, 10066380, 6710937, 3355477, 8738, 17};
    public static final long[] bitMasks;
    public static byte byteState;
    public static boolean optionFlag;
    public static long extraBits;
    public static long[] bitsTable;
    public static int[][] colorGrid;
    public static int[] frameSizes;
    private static int[] sineTable2;

    /**
     * Key code 0 maps to FIRE (8), and -6 and -7 map to 0 without asking the canvas.
     */
    public static final int gameActionOf(int keyCode) {
        if (keyCode == 0) return 8;
        if (keyCode == -6) return 0;
        if (keyCode == -7) return 0;
        return ((Canvas) canvas).getGameAction(keyCode);
    }

    /**
     * Reads record 1 into buffer and decodes it; a missing or empty store, a record larger than
     * buffer's 3929 bytes or any other exception falls back to resetState().
     */
    public static final void loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs == null) {
                resetState();
                return;
            }
            if (rs.getNumRecords() == 0) {
                resetState();
                return;
            }
            rs.getRecord(1, buffer, 0);
            readState(0);
            rs.closeRecordStore();
        } catch (Exception e) {
            resetState();
        }
    }

    /**
     * State is serialised into buffer before the store opens. A new store gets it as its first
     * record, numbered 1; later saves overwrite record 1. Failures are swallowed, leaving the old
     * save in place.
     */
    public static final void saveRecord(String name) {
        try {
            int len = writeState(0);
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, len);
            } else {
                rs.setRecord(1, buffer, 0, len);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * colorGrid[layer] holds frameSizes[layer] entries per x, so (x, y) sits at x * stride + y.
     */
    public static final int tileAt(int layer, int x, int y) {
        return colorGrid[layer][x * frameSizes[layer] + y];
    }

    // Fixed-point arithmetic with 12 fractional bits
    public static final int mulFixed(int a, int b) {
        // The long product avoids overflow before the shift: 8192 (2.0) times 6144 (1.5) gives
        // 12288 (3.0).
        return (int) (((long) a * (long) b) >> 12);
    }

    public static final int divFixed(int a, int b) {
        // b of 0 throws ArithmeticException; 4096 / 8192 gives 2048 (0.5).
        return (int) (((long) a << 12) / b);
    }

    public static final int findSineIndex(int angle) {
        if (sineTable2 == null) {
            sineTable2 = new int[]{
                    0, 1144, 2289, 3435, 4583, 5734, 6888, 8047,
                    9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560,
                    18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818,
                    29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378,
                    40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070,
                    54991, 56970, 59009, 61113, 63287, 65536
            };
        }
        // target is angle * 16; angle 4096 gives 65536 and returns the last index, 45.
        int target = angle << 4;
        int lo = 0;
        int hi = sineTable2.length - 1;
        int idx = (lo + hi) >> 1;
        int diff;
        // Binary search until an entry lies within 572 of the target
        while ((diff = abs(sineTable2[idx] - target)) >= 572) {
            if (sineTable2[idx] > target) {
                hi = idx - 1;
            } else {
                lo = idx + 1;
            }
            idx = (lo + hi) >> 1;
            if (lo >= hi) break;
        }
        return idx;
    }

    /**
     * Long products keep large coordinates from overflowing; the edge counts as inside, e.g. (0,0)
     * and (3,4) with radius 5.
     */
    public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        return (long) (x1 - x2) * (long) (x1 - x2) + (long) (y1 - y2) * (long) (y1 - y2) <= (long) radius * (long) radius;
    }

    /**
     * loadResource fills the shared buffer, so decoding must happen before anything else writes to
     * it; this also overwrites loaded record data.
     */
    public static final Image loadImageNamed(String name) {
        int len = loadResource(name);
        return createImageFromBytes(buffer, len);
    }

    /**
     * The second argument is the byte count read from index 0.
     */
    public static final Image createImageFromBytes(byte[] data, int offset) {
        return DirectUtils.createImage(data, 0, offset);
    }

    public static final void drawImageDirect(Graphics g, Image img, int x, int y, int anchor, int transform) {
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transform);
    }

    /**
     * Draws frame frameIdx of a sprite sheet read left to right, top to bottom, cropped to the
     * frame rectangle inside the current clip; the caller's clip is restored before returning.
     * With frameW 16 on a 64-wide image, frame 5 comes from (16, frameH).
     */
    public static final void drawFrameTransformed(Graphics g, int x, int y, int frameW, int frameH, Image img, int frameIdx, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int framesPerRow = imgW / frameW;
        int srcX = (frameIdx % framesPerRow) * frameW;
        int srcY = (frameIdx / framesPerRow) * frameH;
        int left = max(x, clipX);
        int top = max(y, clipY);
        setClipRect(g, left, top,
                min(x + frameW, clipX + clipW) - left,
                min(y + frameH, clipY + clipH) - top);

        boolean swapped = false;
        int offX, offY;
        // Bits 0-1 give the number of quarter turns; offX/offY locate the frame inside the rotated
        // image, and swapped marks that width and height trade places.
        switch (transform & 3) {
            case 1:
                swapped = true;
                offX = srcY;
                offY = imgW - srcX - frameW;
                break;
            case 2:
                offX = imgW - srcX - frameW;
                offY = imgH - srcY - frameH;
                break;
            case 3:
                swapped = true;
                offX = imgH - srcY - frameH;
                offY = srcX;
                break;
            default:
                offX = srcX;
                offY = srcY;
                break;
        }

        int adjX = offX, adjY = offY;
        // Bits 4 and 8 are flips; the image origin is shifted so the chosen frame still lands at
        // (x, y) after flipping.
        switch (transform & 12) {
            case 4:
                adjX = swapped ? x - (imgH - (offX + frameH)) : x - (imgW - (offX + frameW));
                adjY = y - offY;
                break;
            case 8:
                adjX = x - offX;
                adjY = swapped ? y - (imgW - (offY + frameW)) : y - (imgH - (offY + frameH));
                break;
            case 12:
                adjX = swapped ? x - (imgH - (offX + frameH)) : x - (imgW - (offX + frameW));
                adjY = swapped ? y - (imgW - (offY + frameW)) : y - (imgH - (offY + frameH));
                break;
            default:
                adjX = x - offX;
                adjY = y - offY;
                break;
        }

        // Converts the bits to DirectGraphics form: the low two bits become 0, 90, 180 or 270
        // degrees, and flip bits 4 and 8 shift to 8192 and 16384. For transform 5 this gives 90 |
        // 8192 = 8282; zero takes the plain drawImage path.
        int combined = (transform & 3) * 90 | (transform & 12) << 11;
        if (combined == 0) {
            g.drawImage(img, adjX, adjY, 20);
        } else {
            drawImageDirect(g, img, adjX, adjY, 20, combined);
        }
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Runs every frameDelay ms, first after one delay; a second call without stopTimer replaces
     * loader while the earlier task keeps running.
     */
    public final void startTimer() {
        loader = new GameTickTask();
        timer.schedule(loader, frameDelay, frameDelay);
    }

    public final void stopTimer() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /**
     * While phase2 is 2 only drawing happens; logic, input and mask clearing are skipped.
     */
    public static void renderFrame(Graphics g, int w, int h) {
        boolean loading = phase2 == 2;
        if (!loading) {
            assets.update();
            if (counter >= counterLimit) {
                activateSlot(31);
            }

            runState(tileAt(0, mode, 6));

            // dirty and initDone make these steps run once; the table value 1–3 starts worker
            // value minus one, other values start none.
            if (fadeIn) {
                if (!dirty) {
                    dirty = true;
                    runState(tileAt(0, mode, 0));
                }
                if (!initDone) {
                    initDone = true;
                    switch (tileAt(0, mode, 1)) {
                        case 1:
                            startWorker(0);
                            break;
                        case 2:
                            startWorker(1);
                            break;
                        case 3:
                            startWorker(2);
                            break;
                    }
                }
            }

            if (activeSlot != null) {
                activeSlot.handleInput();
                updateMenu();
            }

            // Masks are applied only after all logic has run, so bits queued for removal stay
            // visible for the rest of this frame.
            lastCheck &= ~lastCheckClearMask;
            lastCheckClearMask = 0L;
            lastTickTime &= ~lastTickTimeClearMask;
            lastTickTimeClearMask = 0L;
            lastInputTime &= ~lastInputTimeClearMask;
            lastInputTimeClearMask = 0L;
        }

        setClipRect(g, 0, 0, w, h);
        render(g);
        tryPending();
    }

    public static String getLanguage() {
        return "en";
    }

    public static int getDefaultMode() {
        return 0;
    }

    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /**
     * One saved slot only: nested saves overwrite each other.
     */
    public static final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void intersectClip(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final TextPager getCurrentSlot() {
        // null unless the mode's entry 4 is 1; entry 8 then picks the slot.
        return tileAt(0, mode, 4) == 1 ? menuItems[tileAt(0, mode, 8)] : null;
    }

    public static final void setSlot(TextPager pager, int slot, long fgColor, int w, int h, int lineSpacing) {
        pager.setBounds(fgColor, w, h, lineSpacing);
        menuItems[slot] = pager;
    }

    // Returns how many characters starting at startIdx fit on one line of maxWidth
    public static final int measureText(int font, int maxWidth, String text, int startIdx) {
        int textLen = text.length();
        if (textLen < 1 || startIdx >= textLen) return 0;

        int i = startIdx;
        int totalWidth = 0;
        char ch = 0;
        boolean newLine = false;
        int lineHeight = 0;
        int lastSpaceIdx = -1;

        // Each step adds the previous character's leading before the current width, so no spacing
        // trails the last character.
        while (!newLine && totalWidth < maxWidth && i < textLen) {
            totalWidth += lineHeight;
            ch = text.charAt(i);
            lineHeight = getFontLeading(font);

            // A "{...}" tag has no width of its own; a 't' inside it moves the width to the next
            // multiple of 12 (30 becomes 36), and the character after '}' is measured in its
            // place.
            if (ch == '{') {
                i++;
                while (ch != '}' && i < textLen) {
                    ch = text.charAt(i);
                    if (ch == 't') {
                        totalWidth = (totalWidth / 12 + 1) * 12;
                    }
                    i++;
                }
                if (i < textLen) {
                    totalWidth += lineHeight;
                    ch = text.charAt(i);
                    lineHeight = getFontLeading(font);
                    totalWidth += getCharWidth(font, ch);
                }
            } else {
                totalWidth += getCharWidth(font, ch);
            }

            // A blank is a break point unless it precedes ':', '?' or '!', or sits between two
            // digits, so "1 000" stays on one line.
            if (ch == ' ' || ch == '\t') {
                if (i < textLen - 1) {
                    char next = text.charAt(i + 1);
                    if (next >= '0' && next <= '9') {
                        if (i > 0) {
                            char prev = text.charAt(i - 1);
                            if (prev < '0' || prev > '9') {
                                lastSpaceIdx = i;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        lastSpaceIdx = i;
                    }
                } else {
                    lastSpaceIdx = i;
                }
                i++;
            } else if (ch == '-' && totalWidth < maxWidth) {
                lastSpaceIdx = i;
                i++;
            } else if (ch == '_' && totalWidth < maxWidth) {
                lastSpaceIdx = i;
                rememberWord(text);
                i++;
                totalWidth -= getCharWidth(font, ch);
                totalWidth -= lineHeight;
            } else if (ch == '|') {
                newLine = true;
                i++;
            } else if (0 < totalWidth && totalWidth < maxWidth) {
                i++;
            }
        }

        // When stopped at a blank, all following blanks go with this line; otherwise the line ends
        // just after the last break point, if any.
        if (!newLine && i < textLen) {
            ch = text.charAt(i);
            if (ch == ' ' || ch == '\t') {
                do {
                    ch = text.charAt(i);
                    i++;
                } while ((ch == ' ' || ch == '\t') && i < textLen);
                return i - startIdx;
            }
            if (lastSpaceIdx > -1) {
                i = lastSpaceIdx + 1;
            }
        }

        return i - startIdx;
    }

    /**
     * widths holds each line's character count, as measureText returns it; each line is drawn one
     * font height below the last.
     */
    public static final void drawGlyphs(Graphics g, int x, int y, String text, int textOffset,
                                        short[] widths, int widthOffset, int lineCount,
                                        int anchor1, int anchor2, int anchor3) {
        int offset = textOffset;
        int font = -1;

        for (int i = 0; i < lineCount; i++) {
            int width = widths[widthOffset + i];
            font = chooseLineBreak(font, text, offset, anchor1, anchor2);
            int anchor = (int) (getPackedSize() >> 16) & 0xFFFF;
            boolean highlight = isRememberedWord(text, offset, width);
            drawTextBlock(g, font, text, offset, width, x, y, anchor3, highlight, anchor);
            y += getFontHeight(font) + 0;
            offset += width;
        }
    }

    /**
     * Returns anchor1 for a paragraph beginning with "{h}" and anchor2 otherwise; a paragraph
     * starts at index 0 or after '|'.
     */
    public static final int chooseLineBreak(int currentFont, String text, int pos, int anchor1, int anchor2) {
        // With no font yet, the text is scanned backwards from pos to the previous '|', looking
        // for "{h}" on the way.
        if (currentFont < 0) {
            if (text.length() - pos > 2) {
                char b1 = text.charAt(pos + 1);
                char b2 = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{' && b1 == 'h' && b2 == '}') {
                        return anchor1;
                    }
                    if (c == '|') {
                        return anchor2;
                    }
                    b2 = b1;
                    b1 = c;
                }
            }
            return anchor2;
        }
        if (pos <= 0 || text.charAt(pos - 1) == '|') {
            if (text.length() - pos > 2 && text.charAt(pos) == '{' &&
                text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
                return anchor1;
            }
            return anchor2;
        }
        return currentFont;
    }

    /**
     * Keeps at most 20 distinct strings; once full, new ones are dropped silently.
     */
    private static final void rememberWord(String word) {
        if (labels == null) {
            labels = new String[20];
        }
        for (int i = 0; i < 20; i++) {
            if (labels[i] == null) {
                labels[i] = word;
                return;
            }
            if (labels[i].equals(word)) {
                return;
            }
        }
    }

    /**
     * True only for a registered string with a '_' (95) inside [offset, offset + length).
     */
    private static final boolean isRememberedWord(String word, int offset, int length) {
        if (labels == null) return false;
        for (int i = 0; i < 20; i++) {
            if (labels[i] == null) return false;
            if (labels[i].equals(word)) {
                int idx = word.indexOf(95, offset);
                return idx >= 0 && idx < offset + length;
            }
        }
        return false;
    }

    private static final void drawTextBlock(Graphics g, int font, String text, int offset, int length, int x, int y,
            int anchor, boolean highlight, int areaWidth) {
        char ch;
        // Drop trailing blanks and line separators
        for (; length > 0 && ((ch = text.charAt(offset + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        if (highlight) {
            // Soft hyphens are removed, except a trailing one which is shown as '-'
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = text.charAt(offset + i);
                if (c == '_') {
                    if (i == length - 1) {
                        sb.append('-');
                    }
                } else {
                    sb.append(c);
                }
            }
            text = sb.toString();
            offset = 0;
            length = text.length();
        }
        int end = offset + length;
        // Only the first "{r}" splits the line; end includes the tag so the left part skips it.
        int rightIdx = text.indexOf("{r}", offset);
        if (rightIdx >= offset && rightIdx < end) {
            end = rightIdx + "{r}".length();
        }
        // Bit 1 centres within areaWidth and bit 8 right-aligns, as Graphics.HCENTER and RIGHT.
        if ((anchor & 1) != 0) {
            x += areaWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }
        int pos;
        int open;
        // Draws each run up to '{' (123) and jumps past the next '}' (125), so tags are never
        // drawn; a tag ending in 't' moves x to the next multiple of 12.
        for (pos = offset; (open = text.indexOf(123, pos)) >= 0 && open < end; pos++) {
            x += drawTextRun(font, g, text, pos, open - pos, x, y, anchor);
            if ((pos = text.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }
        }
        drawTextRun(font, g, text, pos, end - pos, x, y, anchor);
        // Text after "{r}" is drawn right-aligned
        if (end < offset + length) {
            // The tail starts at x 0 with anchor 24 (RIGHT | TOP), so areaWidth is added and the
            // tail ends at the right edge.
            drawTextBlock(g, font, text, end, length + offset - end, 0, y, 24, highlight, areaWidth);
        }
    }

    /**
     * Big-endian; returns the offset after the four bytes so calls can be chained.
     */
    public static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value >>> 24);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset++] = (byte) (value >>> 8);
        buf[offset++] = (byte) value;
        return offset;
    }

    /**
     * Transform 0 returns src itself, not a copy. Otherwise rotation comes first, then the
     * vertical flip (bit 8), then the horizontal flip (bit 4).
     */
    public static byte[] transformBitmap(byte[] src, int w, int h, int transform) {
        if (transform == 0) return src;

        byte[] dst = new byte[w * h];

        switch (transform & 3) {
            case 1:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[(h - x - 1) * w + y] = src[y * w + x];
                break;
            case 2:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[(h - y - 1) * w + (w - x - 1)] = src[y * w + x];
                break;
            case 3:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        dst[x * w + (w - y - 1)] = src[y * w + x];
                break;
            default:
                System.arraycopy(src, 0, dst, 0, w * h);
                break;
        }

        if ((transform & 8) != 0) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h >> 1; y++) {
                    int a = y * w + x;
                    int b = (h - y - 1) * w + x;
                    byte tmp = dst[a];
                    dst[a] = dst[b];
                    dst[b] = tmp;
                }
            }
        }

        if ((transform & 4) != 0) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w >> 1; x++) {
                    int left = y * w + x;
                    int right = y * w + w - x - 1;
                    byte tmp = dst[left];
                    dst[left] = dst[right];
                    dst[right] = tmp;
                }
            }
        }

        return dst;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320; the table is built in menuItems2 on first
     * use. Zero length returns 0, and "123456789" gives 0xCBF43926.
     */
    public static long crc32(byte[] data, int offset, int length) {
        int crc = -1;

        if (menuItems2 == null) {
            menuItems2 = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 7; k >= 0; k--) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                menuItems2[n] = c;
            }
        }

        while (--length >= 0) {
            crc = menuItems2[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc & 0xFFFFFFFFL;
    }

    public final String getModeString() {
        switch (mode) {
            case 31:
                return getOkLabel();
            case 9:
                return getBackLabel();
            case 12:
                return getBackLabelText();
            case 34:
                return getCurrentLabel();
            case 16:
                return getMenuLabel();
            case 14:
                return getVersionString();
            case 43:
                return getCurrentMessage();
            default:
                return null;
        }
    }

    public static final int getModeValue() {
        switch (mode) {
            case 7:
                return menuStart;
            case 10:
                return menuStart;
            case 40:
                return level2;
            default:
                return getLevel();
        }
    }

    public static final void setModeValue(int value) {
        int old = getModeValue();
        switch (mode) {
            case 7:
                menuStart = value;
                break;
            case 10:
                menuStart = value;
                break;
            case 40:
                level2 = value;
                break;
            default:
                setLevel(value);
                break;
        }
        // settleAll runs only on a real change, which is why old is read before the write.
        if (value != old) {
            settleAll();
        }
    }

    public static final int getModeCounter() {
        switch (mode) {
            case 7:
                return getColumnCount();
            case 10:
                return getColumnCount();
            case 40:
                return getLevelCount();
            default:
                return baseValue;
        }
    }

    public static final String getModeText(int id) {
        switch (mode) {
            case 7:
                return getIndexedLabel(id);
            case 10:
                return getIndexedLabel(id);
            case 40:
                return getLocalizedText(id);
            default:
                return getSlotLabel(id);
        }
    }

}
