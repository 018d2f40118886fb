import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Global MIDlet state: loading of outfits, images and fonts, text drawing, and key state. The key
 * handlers hold lock while they change the key and action bitsets.
 */
public class Main extends MIDlet implements Runnable {
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int frameCounter;
    public static int frameIndex;
    public static boolean paused;
    public static boolean imagesLoaded;
    public static boolean initialized;
    public static DataInputStream imageStream;
    public static int mask;
    public static int cursorX2;
    public static int count;
    public static int level;
    public static int cursorIndex;
    public static int[] cursorOffset = new int[2];
    /**
     * Shared scratch space for built PNGs, encoded image bytes and the font file; each use
     * overwrites the last.
     */
    public static final byte[] buffer = new byte[3929];
    private static byte[][] chunkTable = new byte[68][];
    private static byte[][] frameInfo;
    private static byte[][] frameData;
    private static int dataCount;
    private static Image[] frameImages;
    private static byte[] tileData;
    private static int frameTotal;
    private static boolean loaded;
    public static int cursorX3;
    public static int cursorY;
    public static int cameraX;
    private static int rawImageSize;
    private static byte[] flags;
    private static boolean boardDirty;
    private static byte[][] fontData;
    private static byte[][] chunkData = new byte[3][];
    public static Font[] fonts = new Font[3];
    public static int inputValue = -1;
    public static long clockOffset;
    public static long lastTickTime;
    public static long pendingBitsB;
    public static long pendingBitsC;
    public static long pauseStartTime;
    public static long lastInputTime;
    private static int savedState;
    private static int snapshot;
    public static int[] frameSizes;
    public Timer timer;
    public static int[] menuItems2;
    public static volatile int phase = 0;
    private static boolean active;
    public static int frameTick;
    public static int tickCount;
    private static int[] slotStack = new int[6];
    public static boolean changed;
    private static int[] commandStack = new int[44];
    public static boolean canUpdate;
    public static long lastCheck;

    public static final void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            int outfitCount = stream.readUnsignedShort();
            for (int index = 0; index < outfitCount; index++) {
                int outfitId = stream.readUnsignedShort();
                int headerLength = stream.readUnsignedShort();
                byte[] header = new byte[headerLength];
                readFully(stream, header, 0, headerLength);
                int imageCount = stream.readUnsignedShort();
                byte[] imageIds = new byte[imageCount << 1];
                readFully(stream, imageIds, 0, imageCount << 1);
                // layout: header length, header, image count, image ids
                byte[] outfit = new byte[4 + headerLength + (imageCount << 1)];
                // Outfit ids must be below 68, the size of chunkTable. Header byte i ends up at
                // outfit[2 + i].
                chunkTable[outfitId] = outfit;
                outfit[0] = (byte) (headerLength >> 8);
                outfit[1] = (byte) headerLength;
                System.arraycopy(header, 0, outfit, 2, headerLength);
                outfit[2 + headerLength] = (byte) (imageCount >> 8);
                outfit[3 + headerLength] = (byte) imageCount;
                System.arraycopy(imageIds, 0, outfit, 4 + headerLength, imageCount << 1);
            }
            dataCount = stream.readUnsignedShort();
            frameData = new byte[dataCount][];
            for (int index = 0; index < dataCount; index++) {
                // Each palette entry is 3 bytes, matching PLTE's RGB triples.
                int length = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[length];
                readFully(stream, palette, 0, length);
                frameData[index] = palette;
            }
            frameTotal = stream.readUnsignedShort();
            frameInfo = new byte[frameTotal][];
            tileData = new byte[frameTotal];
            frameImages = new Image[frameTotal];
            for (int index = 0; index < frameTotal; index++) {
                // Each of the 5 bytes per image has a role: palette index (2 bytes), palette shift
                // (1 byte), group id (2 bytes).
                byte[] info = new byte[5];
                readFully(stream, info, 0, 5);
                frameInfo[index] = info;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks the images used by needed outfits, drops all others, and returns how many marked
     * images are still unloaded. It also rewinds loading to index 0.
     */
    public static final int countImagesToLoad() {
        int missing = 0;
        for (int index = 0; index < frameTotal; index++) {
            tileData[index] = 0;
        }
        for (int outfit = 0; outfit < 68; outfit++) {
            if (isOutfitNeeded(outfit)) {
                int frames = getOutfitFrameCount(outfit);
                for (int frame = 0; frame < frames; frame++) {
                    int image = getOutfitImageIndex(outfit, frame);
                    tileData[image] = 1;
                }
            }
        }
        for (int index = 0; index < frameTotal; index++) {
            if (tileData[index] == 0) {
                frameImages[index] = null;
            } else if (frameImages[index] == null) {
                missing++;
            }
        }
        cursorX2 = 0;
        loaded = true;
        return missing;
    }

    public static final boolean loadImagesStep() {
        boolean created = false;
        // At most one image is created per call, so loading can be spread over many calls. The
        // method returns true once every index has been visited.
        while (cursorX2 < frameTotal && !created) {
            created = loadNextImage();
        }
        if (cursorX2 == frameTotal) {
            try {
                imageStream.close();
            } catch (Exception e) {}
            imageStream = null;
            for (int outfit = 0; outfit < 68; outfit++) {
                int frames;
                if (isOutfitNeeded(outfit) && (frames = getOutfitFrameCount(outfit)) > 0) {
                    Image image = frameImages[getOutfitImageIndex(outfit, 0)];
                    // The frame count goes into header byte 8, and the first image is used to size
                    // sheets. A count of 0 makes drawOutfit fall back to drawMissingOutfit.
                    chunkTable[outfit][8] = (byte) computeFrameCount(chunkTable[outfit], image, frames);
                }
            }
            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        boolean created = false;
        try {
            if (imageStream == null) {
                imageStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
                // After the first 5 bytes are skipped, the stream stays open across calls until
                // every index is visited.
                imageStream.skipBytes(5);
            }
            int group = getImageGroup(cursorX2);
            // Images of one group share one data block in /images, and that block is read at most
            // once. On a change of group the stream has to be moved past the previous block.
            if (cursorX2 != 0 && group != getImageGroup(cursorX2 - 1)) {
                // Pixel reuse never crosses a group boundary.
                boardDirty = false;
                if (loaded) {
                    // the previous group's data was never read: skip it
                    cursorX3 = imageStream.readUnsignedByte();
                    int size;
                    if (cursorX3 == 2) {
                        cursorY = imageStream.readUnsignedShort();
                        cameraX = imageStream.readUnsignedShort();
                        size = cursorY * cameraX;
                    } else {
                        size = imageStream.readUnsignedShort();
                    }
                    imageStream.skipBytes(size);
                }
                loaded = true;
            }
            boolean reuse = hasCachedPixels(group, cursorX2);
            // An image that is not marked as needed, or is already loaded, reads nothing from the
            // stream here.
            if (tileData[cursorX2] == 1 && frameImages[cursorX2] == null) {
                // loaded set to false means this group's block has been consumed, so the next
                // group change does not skip it.
                loaded = false;
                frameImages[cursorX2] = readImage(reuse);
                created = true;
            }
        } catch (Exception e) {}
        cursorX2++;
        return created;
    }

    private static boolean isOutfitNeeded(int outfit) {
        if (isOutfitAvailable(outfit) && ((getOutfitProperty(6, outfit, 0) & mask) != 0 || level <= outfit && outfit <= cursorIndex)) {
            return true;
        }
        return false;
    }

    private static boolean hasCachedPixels(int group, int index) {
        // This walks back through earlier images of the same group. If one of them was loaded, the
        // group's block is still held in flags or buffer and is not read again.
        if (boardDirty && index > 0 && group == getImageGroup(index - 1)) {
            if (frameImages[index - 1] != null) {
                return true;
            }
            return hasCachedPixels(group, index - 1);
        }
        return false;
    }

    private static int getImageGroup(int index) {
        byte[] info = frameInfo[index];
        return (info[3] & 0xff) << 8 | info[4] & 0xff;
    }

    private static int getOutfitFrameCount(int outfit) {
        byte[] data = chunkTable[outfit];
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        return (data[headerLength + 2] & 0xff) << 8 | data[headerLength + 3] & 0xff;
    }

    private static int getOutfitImageIndex(int outfit, int frame) {
        byte[] data = chunkTable[outfit];
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int pos = headerLength + 4 + (frame << 1);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static Image readImage(boolean reuse) throws Exception {
        if (!reuse) {
            // With reuse, cursorX3 keeps the type of the group's block that was read earlier.
            cursorX3 = imageStream.readUnsignedByte();
        }
        Image image = null;
        if (cursorX3 == 2) {
            image = decodeIndexedImage(reuse);
        }
        if (image == null) {
            image = readEncodedImage(reuse);
        }
        cursorOffset[1]++;
        return image;
    }

    // Builds a palette PNG in the shared buffer from raw indexed pixels.
    private static final Image decodeIndexedImage(boolean reuse) throws Exception {
        byte[] info = frameInfo[cursorX2];
        int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
        int paletteShift = frameInfo[cursorX2][2] & 0xff;
        if (!reuse) {
            Main.cursorY = imageStream.readUnsignedShort();
            Main.cameraX = imageStream.readUnsignedShort();
            // The indices stay in flags so later images of the same group can be rebuilt from
            // them, each with its own palette entry and shift, without reading the stream again.
            Main.flags = new byte[Main.cursorY * Main.cameraX];
            boardDirty = true;
            readFully(imageStream, Main.flags, 0, Main.cursorY * Main.cameraX);
        }
        byte[] palette = frameData[paletteIndex];
        // The PNG takes 93 bytes plus the palette plus width*height + height, and it must fit in
        // buffer's 3929 bytes. For example, a 16x16 image with 16 colours needs 93 + 48 + 272 =
        // 413.
        byte[] png = Main.buffer;
        byte[] pixels = Main.flags;
        int width = Main.cursorY;
        int height = Main.cameraX;
        boolean transparent = true;
        // PNG signature, then IHDR: 8-bit depth, colour type 3 (indexed)
        int pos = writeInt(png, writeInt(png, writeInt(png, 0, -1991225785), 218765834), 13);
        // A chunk's CRC covers its type and data but not its length, so chunkStart is always taken
        // after the length is written.
        int chunkStart = pos;
        pos = writeInt(png, writeInt(png, writeInt(png, writeInt(png, pos, 1229472850), width), height), 134414336);
        // Interlace method 0 completes the 13-byte IHDR body.
        png[pos++] = 0;
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        // PLTE
        pos = writeInt(png, pos, palette.length);
        chunkStart = pos;
        pos = writeInt(png, pos, 1347179589);
        for (int index = 0; index < palette.length; index++) {
            png[pos++] = palette[index];
        }
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        // tRNS has to come after PLTE and before IDAT.
        if (transparent) {
            // tRNS: palette entry 0 is fully transparent
            pos = writeInt(png, pos, 1);
            chunkStart = pos;
            pos = writeInt(png, pos, 1951551059);
            png[pos++] = 0;
            pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        }
        // IDAT holding one stored (uncompressed) zlib block
        byte[] rows = remapPixels(pixels, width, height, paletteShift);
        // Each row gets a leading filter byte 0, so the stored data is width*height + height
        // bytes. The copy below assumes rows holds width*height bytes, one row after another.
        int dataLength = rows.length + height;
        // That is 11 bytes on top of the row data: 2 of zlib header, 5 of stored-block header
        // (flag, LEN, NLEN) and 4 of Adler-32.
        pos = writeInt(png, pos, 11 + dataLength);
        chunkStart = pos;
        pos = writeInt(png, pos, 1229209940);
        // These two bytes form a zlib header, and the byte 1 after them opens a single final
        // stored deflate block. The rows go in uncompressed, so dataLength must fit in 16 bits.
        png[pos++] = 120;
        png[pos++] = -38;
        png[pos++] = 1;
        // LEN is written little-endian, then NLEN as its ones' complement; both use only the low
        // 16 bits of dataLength.
        png[pos++] = (byte) dataLength;
        png[pos++] = (byte) (dataLength >>> 8);
        png[pos++] = (byte) (dataLength ^ 0xff);
        png[pos++] = (byte) (dataLength >>> 8 ^ 0xff);
        int dataStart = pos;
        for (int row = 0; row < height; row++) {
            png[pos++] = 0;
            System.arraycopy(rows, row * width, png, pos, width);
            pos += width;
        }
        // Adler-32 of the stored data
        int remaining = pos - dataStart;
        // The checksum covers the row bytes including the filter bytes, but not the zlib or
        // stored-block headers, hence the start at dataStart.
        int cursor = dataStart;
        int sum1 = 1;
        int sum2 = 0;
        while (remaining > 0) {
            int block = remaining < 5552 ? remaining : 5552;
            remaining -= block;
            while (block-- > 0) {
                sum1 += png[cursor++] & 0xff;
                sum2 += sum1;
            }
            sum1 %= 65521;
            sum2 %= 65521;
        }
        // Written as sum2 then sum1, big-endian, after the stored data and inside the IDAT CRC.
        pos = writeInt(png, pos, sum2 << 16 | sum1);
        // IEND
        pos = writeInt(png, writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart)), 0);
        chunkStart = pos;
        pos = writeInt(png, pos, 1229278788);
        pos = writeInt(png, pos, (int) crc32(png, chunkStart, pos - chunkStart));
        return createImage(Main.buffer, pos);
    }

    private static final Image readEncodedImage(boolean reuse) throws Exception {
        if (!reuse) {
            rawImageSize = imageStream.readUnsignedShort();
            readFully(imageStream, buffer, 0, rawImageSize);
            boardDirty = true;
            flags = null;
        }
        return createImage(buffer, rawImageSize);
    }

    private static final void drawOutfit(Graphics g, int outfit, byte[] data, int x, int y, int time) {
        int drawX = x + data[4];
        int drawY = y + data[5];
        int frameWidth = data[6] & 0xff;
        int frameHeight = data[7] & 0xff;
        byte anchor = data[2];
        int frameCount;
        if ((frameCount = data[8] & 0xff) == 0) {
            drawMissingOutfit(g, outfit, drawX, drawY, time);
            return;
        }
        byte speed = data[3];
        // The high bit scales the low 7 bits by 10, so 0x85 gives 50 and 0x05 gives 5. With time
        // 120, delay 50 and 3 frames, frame 2 is shown.
        int delay = (speed & 0x80) != 0 ? (speed & 0x7f) * 10 : speed & 0x7f;
        int frame = delay > 0 ? time / delay % frameCount : 0;
        int transform = 0;
        int headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
        // A header length of 7 covers bytes 2..8 only. Longer headers add 4-byte entries from byte
        // 9.
        if (headerLength != 7) {
            // per-frame entries: image, transform, x offset, y offset
            int pos = 9 + (frame << 2);
            transform = data[1 + pos] & ~0xf0;
            drawX += data[2 + pos];
            drawY += data[3 + pos];
            frame = data[0 + pos];
        }
        // A width of 0 means each frame is its own image. Otherwise frames are cells of the
        // outfit's first image.
        if (frameWidth == 0) {
            Image image = getOutfitImage(outfit, frame);
            int manipulation;
            // Bits 0-1 give a rotation in 90-degree steps; bits 2-3 move up to bits 13-14.
            if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
                g.drawImage(image, drawX, drawY, anchor);
                return;
            }
            drawTransformedImage(g, image, drawX, drawY, anchor, manipulation);
            return;
        }
        // These offsets follow the Graphics anchors: RIGHT (8) and BOTTOM (32) shift by the full
        // size, HCENTER (1) and VCENTER (2) by half.
        if ((anchor & 8) > 0) {
            drawX -= frameWidth;
        } else if ((anchor & 1) > 0) {
            drawX -= frameWidth >> 1;
        }
        if ((anchor & 0x20) > 0) {
            drawY -= frameHeight;
        } else if ((anchor & 2) > 0) {
            drawY -= frameHeight >> 1;
        }
        // A rotation of 90 or 270 degrees swaps the cell's width and height.
        if ((transform & 1) == 1) {
            int swap = frameWidth;
            frameWidth = frameHeight;
            frameHeight = swap;
        }
        Image image;
        if ((image = getOutfitImage(outfit, 0)) == null) {
            drawMissingOutfit(g, outfit, drawX, drawY, time);
            return;
        }
        drawImageFrame(g, drawX, drawY, frameWidth, frameHeight, image, frame, transform);
    }

    private static final int computeFrameCount(byte[] data, Image image, int imageCount) {
        int headerLength;
        if ((headerLength = (data[0] & 0xff) << 8 | data[1] & 0xff) != 7) {
            // Per-frame entries set the count: a header of 15 gives (15 - 7) >> 2 = 2 frames.
            return headerLength - 7 >> 2;
        }
        int frameWidth = data[6] & 0xff;
        int frameHeight = data[7] & 0xff;
        if (frameWidth == 0) {
            return imageCount;
        }
        // Sheet cells set the count: a 64x32 image with 16x16 cells gives 4 * 2 = 8. The caller
        // stores this in one byte, so values above 255 wrap.
        return image.getWidth() / frameWidth * (image.getHeight() / frameHeight);
    }

    public static final void loadFonts() {
        loadResource("/fnt");
        // Bytes 0-2 are not read. Byte 3 is the bitmap count, and each bitmap then carries a
        // 2-byte big-endian length.
        int pos = 4;
        byte bitmapCount = Main.buffer[3];
        fontData = new byte[bitmapCount][];
        for (int index = 0; index < bitmapCount; index++) {
            int length = (Main.buffer[pos++] & 0xff) << 8 | Main.buffer[pos++] & 0xff;
            fontData[index] = new byte[length];
            System.arraycopy(Main.buffer, pos, fontData[index], 0, length);
            pos += length;
        }
        byte styleCount = Main.buffer[pos++];
        for (int index = 0; index < styleCount; index++) {
            int length = (Main.buffer[pos++] & 0xff) << 8 | Main.buffer[pos++] & 0xff;
            chunkData[index] = new byte[length];
            System.arraycopy(Main.buffer, pos, chunkData[index], 0, length);
            pos += length;
        }
        // All three style entries must be present; if styleCount is below 3, chunkData has null
        // entries here.
        for (int index = 0; index < 3; index++) {
            if (chunkData[index][0] == 0) {
                byte style = chunkData[index][1];
                // Byte 1 packs the MIDP face (0x60), style (0x07) and size (0x18) bits. Only
                // entries of type 0 get a Font here.
                fonts[index] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int font, String text, int x, int y, int anchor) {
        return drawString(font, graphics, text, x, y, anchor);
    }

    public static final int drawChars(int font, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
        if (chunkData[font][0] == 0) {
            return drawSystemText(font, g, text, offset, length, x, y, anchor);
        }
        return 0;
    }

    public static final int drawString(int font, Graphics g, String text, int x, int y, int anchor) {
        return drawChars(font, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int charWidth(int font, char c) {
        if (chunkData[font][0] == 0) {
            return fonts[font].charWidth(c);
        }
        return 0;
    }

    public static final int getFontOffset(int font) {
        if (chunkData[font][0] == 0) {
            return 0;
        }
        return 0;
    }

    public static final int textWidth(int font, Object text) {
        if (text instanceof String) {
            return rangeWidth(font, text, 0, ((String) text).length());
        }
        return rangeWidth(font, text, 0, ((char[]) text).length);
    }

    public static final int rangeWidth(int font, Object text, int offset, int length) {
        if (chunkData[font][0] == 0) {
            if (length == 0) {
                return 0;
            }
            byte spacing = chunkData[font][5];
            return (text instanceof String ? fonts[font].substringWidth((String) text, offset, length)
                    : fonts[font].charsWidth((char[]) text, offset, length)) + length * chunkData[font][5] + spacing * (length - 1);
        }
        return 0;
    }

    public static final int getBaseline(int font) {
        if (chunkData[font][0] == 0) {
            return fonts[font].getBaselinePosition() + chunkData[font][6];
        }
        return 0;
    }

    public static final int getFontHeight(int font) {
        if (chunkData[font][0] == 0) {
            return fonts[font].getHeight();
        }
        return 0;
    }

    private static final int drawSystemText(int font, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] style = chunkData[font];
        // Style bytes 2-4 hold the RGB text colour.
        g.setColor((style[2] & 0xff) << 16 | (style[3] & 0xff) << 8 | style[4] & 0xff);
        Font systemFont = fonts[font];
        g.setFont(systemFont);
        if ((anchor & 2) != 0) {
            // text cannot be vertically centred: anchor at the top and move up
            anchor = (anchor ^ 2) | 0x10;
            y -= getFontHeight(font) >> 1;
        }
        // Style byte 6 is a signed vertical adjustment added to y.
        int baseY = y + style[6];
        boolean isString = text instanceof String;
        byte spacing;
        if ((spacing = style[5]) != 0) {
            int startX = x;
            for (; length > 0; length--) {
                char c = isString ? ((String) text).charAt(offset) : ((char[]) text)[offset];
                g.drawChar(c, x, baseY, anchor);
                x += systemFont.charWidth(c) + spacing;
                offset++;
            }
            // The width leaves out the spacing after the last char: three 6-pixel chars with
            // spacing 1 give 20.
            return x - startX - spacing;
        }
        if (isString) {
            String string = (String) text;
            g.drawSubstring(string, offset, length, x, baseY, anchor);
            return systemFont.substringWidth(string, offset, length);
        }
        char[] chars = (char[]) text;
        g.drawChars(chars, offset, length, x, baseY, anchor);
        return systemFont.charsWidth(chars, offset, length);
    }

    public static final int getDirection() {
        // Maps the game actions UP, DOWN, LEFT and RIGHT to bits 1, 4, 8 and 2. Only one direction
        // is returned, with priority in that order.
        if (isActionDown(1)) {
            return 1;
        }
        if (isActionDown(6)) {
            return 4;
        }
        if (isActionDown(2)) {
            return 8;
        }
        if (isActionDown(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyPressed(int keyCode) {
        if (keyCode >= 0) {
            if ((pendingBitsB & 1L << keyCode) > 0L) {
                return true;
            }
            return false;
        }
        if ((pendingBitsC & 1L << -keyCode) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isActionDown(int action) {
        // clockOffset holds one bit per held game action.
        if ((clockOffset & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearAction(int action) {
        clockOffset &= ~(1L << action);
    }

    public static final void clearActions() {
        clockOffset = 0L;
    }

    public static final void clearKeys() {
        pendingBitsB = 0L;
        pendingBitsC = 0L;
    }

    public static final int getLastKeyTick() {
        return savedState;
    }

    public static final void resetLastKeyTick() {
        savedState = 0;
    }

    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            // This records the tick of the press, which onKeyReleased compares against.
            snapshot = tickCount;
            if (keyCode == 0) {
                return;
            }
            savedState = currentTick();
            // Only codes -63..63 fit the two 64-bit sets; any other code sets no key bit.
            if (keyCode >= 0 && keyCode <= 63) {
                pendingBitsB |= 1L << keyCode;
                // A new press cancels any deferred release of the same key.
                Main.pauseStartTime &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                pendingBitsC |= 1L << -keyCode;
                lastInputTime &= ~(1L << -keyCode);
            }
            boolean handled;
            if (phase == 2) {
                if (keyCode == -6) {
                    handleDialogKey();
                }
                handled = true;
            } else if (keyCode == -6) {
                if (!runCommand(0)) {
                    runCommand(5);
                }
                handled = true;
            } else if (keyCode == -7) {
                if (!runCommand(1)) {
                    runCommand(3);
                }
                handled = true;
            } else if (keyCode != 0) {
                handled = false;
            } else {
                runCommand(3);
                handled = true;
            }
            if (handled) {
                return;
            }
            int action;
            if ((action = getGameAction(keyCode)) != 0) {
                clockOffset |= 1L << action;
                lastTickTime &= ~(1L << action);
            }
            // '*' starts a code, digits append to it, '#' runs it
            if (keyCode == 42) {
                inputValue = 0;
            } else if (keyCode == 35) {
                runDebugCode(inputValue);
                // -1 means no code has been started.
                inputValue = -1;
            } else if (keyCode >= 48 && keyCode <= 57) {
                // Each digit fills one 4-bit nibble. Pressing '*', '1', '2', '3', '#' passes 0x123
                // (291).
                inputValue <<= 4;
                inputValue = inputValue | keyCode - 48;
            }
            if (handleScreenKey()) {
                return;
            }
            if (handleMenuKey()) {
                return;
            }
            if (action != 0) {
                if (action == 8 && handleScroll(5) || action == -8 && handleScroll(4) || handleAction(-action)) {
                    return;
                }
            }
            handleAction(32);
            return;
        }
    }

    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            // A release in the same tick as its press leaves the held bit set, so the press is
            // seen for at least one tick. The release is then noted in pauseStartTime,
            // lastInputTime or lastTickTime instead.
            if (tickCount > snapshot) {
                if (keyCode >= 0 && keyCode <= 63) {
                    pendingBitsB &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    pendingBitsC &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                pauseStartTime |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                lastInputTime |= 1L << -keyCode;
            }
            int action;
            if ((action = getGameAction(keyCode)) != 0) {
                if (tickCount > snapshot) {
                    clockOffset &= ~(1L << action);
                } else {
                    lastTickTime |= 1L << action;
                }
            }
            return;
        }
    }

    public static final int moveSelection(int index, int size, boolean wrap, int delta) {
        if (delta != 0) {
            index += delta;
            // size becomes the last valid index. For example, index 4 of 5 plus 1 gives 0 with
            // wrap and 4 without. A size of 0 can yield -1.
            size--;
            if (index < 0) {
                index = wrap ? size : 0;
            }
            if (index > size) {
                index = wrap ? 0 : size;
            }
            // Clearing the held actions makes a held key move the selection once per press.
            clearActions();
        }
        return index;
    }
}
