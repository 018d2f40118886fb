import javax.microedition.lcdui.Graphics;

/**
 * Most paging state is static, so only one pager's text can be shown at a time.
 */
public class TextPager {
    private int fontId;
    public int maxWidth;
    private int baseLevel;
    public boolean alignRight;
    public long textRange;
    public boolean autoAdvance;
    public boolean paged;
    public boolean reverse;
    public boolean wrapAround;
    public boolean pauseAtPara;
    public boolean fastMode;
    public int fontStyle;
    public int fontFace;
    public static boolean visible;
    public static String text;
    public static int scrollIndex;
    public static int textPos;
    /**
     * Character counts per line, with -1 meaning not yet measured. Only 70 entries exist, so
     * layout stops at 70 lines.
     */
    public static short[] lineWidths;
    public static int lineCount;
    public static int lastTick;
    public static int cursorLine;
    public static int holdTicks;
    public static int pendingWidth;
    public static int measuredIndex;
    public static int measuredWidth;
    public static int highlightY;

    public TextPager() {
        this.alignRight = false;
        this.autoAdvance = false;
        this.paged = false;
        this.reverse = false;
        this.wrapAround = false;
        this.pauseAtPara = true;
    }

    public final void setReverse(boolean reverse) {
        this.reverse = reverse;
        lastTick = Main.clock.time;
    }

    public final void draw(Graphics g, int x, int y) {
        Main.pushShiftedArea(this.textRange, x, y);
        int anchor = this.alignRight ? 17 : 20;
        if (!this.paged || this.canAdvance()) {
            Main.drawTextLines(g, 0, cursorLine + holdTicks + 1, text, textPos, lineWidths, scrollIndex, lineCount, this.fontFace, this.fontStyle, anchor);
        } else {
            if (Main.repaintingAll || Main.phase == 2) {
                Main.drawTextLines(g, 0, 0, text, textPos, lineWidths, scrollIndex, measuredIndex - scrollIndex, this.fontFace, this.fontStyle, anchor);
            }

            // The width entry is swapped temporarily so that only the pending part of the line is
            // drawn, then restored.
            short saved = lineWidths[measuredIndex];
            lineWidths[measuredIndex] = (short)pendingWidth;
            Main.drawTextLines(g, 0, highlightY, text, measuredWidth, lineWidths, measuredIndex, 1, this.fontFace, this.fontStyle, anchor);
            lineWidths[measuredIndex] = saved;
        }

        Main.popFrame();
    }

    public final void advance() {
        if (!this.canAdvance()) {
            for(int index = measuredIndex; index < scrollIndex + lineCount - 1; ++index) {
                measuredWidth += lineWidths[index];
            }

            measuredIndex = scrollIndex + lineCount - 1;
            pendingWidth = lineWidths[measuredIndex];
        } else {
            if (this.reverse && holdTicks > 0) {
                holdTicks = 0;
            } else {
                scrollIndex += lineCount;
                if (this.paged) {
                    pendingWidth = 0;

                    for(int index = measuredIndex; index < scrollIndex; ++index) {
                        measuredWidth += lineWidths[index];
                    }

                    measuredIndex = scrollIndex;
                    highlightY = 0;
                }

                if (this.autoAdvance) {
                    cursorLine = -1;
                    --scrollIndex;
                }
            }

            this.layoutLines();
        }

        lastTick = Main.clock.time;
        Main.markDirty(true);
    }

    public boolean canAdvance() {
        return true;
    }

    public final void layoutLines() {
        int height = cursorLine + 1;
        lineCount = 0;
        resyncTextPos();
        int pos = textPos;
        int font = -1;

        while(pos < text.length() && height < this.maxWidth && scrollIndex + lineCount < 70) {
            font = Main.lineFont(font, text, pos, this.fontFace, this.fontStyle);
            if (lineWidths[scrollIndex + lineCount] < 0) {
                lineWidths[scrollIndex + lineCount] = (short)Main.measureText(font, this.fontId, text, pos);
            }

            height += Main.getFontHeight(font);
            // Autoadvance excludes a line that exactly fills the height but still counts it, so a
            // partly shown line is scrolled into view.
            if (this.autoAdvance ? height < this.maxWidth : height <= this.maxWidth) {
                pos += lineWidths[scrollIndex + lineCount];
                if (!this.autoAdvance) {
                    ++lineCount;
                }
            } else if (!this.autoAdvance) {
                // A line that does not fit ends the page, before the marker check below reads it.
                break;
            }

            if (this.autoAdvance) {
                ++lineCount;
            }

            // Stop after a line that contains a paragraph marker
            int lineStart = pos - lineWidths[scrollIndex + lineCount - 1];
            int marker;
            if ((marker = text.indexOf("{p}", lineStart)) >= lineStart && marker < pos && this.pauseAtPara) {
                break;
            }
        }

        // Visible means more text lies beyond this page. When wrapping it stays true until the
        // text start reaches the end.
        setVisible(pos < text.length() && scrollIndex + lineCount < 70 ? true : this.autoAdvance && this.wrapAround && textPos < text.length());
    }

    public final int getBaseLevel() {
        return !visible && this.canAdvance() || this.reverse ? -128 : this.baseLevel;
    }

    public static void resyncTextPos() {
        textPos = 0;

        for(int index = 0; index < scrollIndex; ++index) {
            textPos += lineWidths[index];
        }

    }

    public final void scrollBack() {
        int pos = textPos;
        int height = Main.getFontHeight(Main.lineFont(-1, text, pos, this.fontFace, this.fontStyle));
        boolean passedMarker = false;

        while(height <= this.maxWidth && scrollIndex > 0) {
            int lineStart = pos - lineWidths[scrollIndex - 1];
            int marker;
            if ((marker = text.indexOf("{p}", lineStart)) >= lineStart && marker < pos && this.pauseAtPara) {
                if (passedMarker) {
                    return;
                }

                passedMarker = true;
            }

            --scrollIndex;
            pos = lineStart;
            height += Main.getFontHeight(Main.lineFont(-1, text, pos, this.fontFace, this.fontStyle));
        }

    }

    public final void setRange(long range, int fontStyle, int fontFace, int baseLevel) {
        this.textRange = range;
        // The range packs a font id in bits 16..31 and the maximum height in bits 0..15, which
        // layout compares against.
        this.fontId = (int)(range >> 16) & '\uffff';
        this.maxWidth = (int)range & '\uffff';
        this.fontStyle = fontStyle;
        this.fontFace = fontFace;
        scrollIndex = 0;
        textPos = 0;
        visible = true;
        this.baseLevel = baseLevel;
        resetLineWidths();
    }

    public final void setText(String value) {
        text = value;
        resetLineWidths();
        scrollIndex = 0;
        textPos = 0;
        visible = true;
        cursorLine = -1;
        if (this.wrapAround) {
            // A wrapping pager starts held for one full height before scrolling begins.
            holdTicks = this.maxWidth;
            this.setReverse(true);
        } else {
            holdTicks = 0;
        }

        pendingWidth = 0;
        measuredIndex = 0;
        measuredWidth = 0;
        highlightY = 0;
        lastTick = Main.clock.time;
        this.layoutLines();
    }

    public void handleKey() {
        int key = Main.readScrollKey();
        int oldIndex = scrollIndex;
        if (key == 1) {
            this.scrollBack();
        } else if (key == 4) {
            scrollIndex += lineCount;
        }

        if (scrollIndex < 0) {
            scrollIndex = 0;
        } else if (scrollIndex > oldIndex && !visible) {
            scrollIndex = oldIndex;
        }

        if (scrollIndex != oldIndex) {
            this.layoutLines();
            Main.markDirty(true);
            Main.clearAllKeysHeld();
        }

    }

    private static void setVisible(boolean value) {
        if (value != visible) {
            visible = value;
            Main.updateMenuSelection();
        }

    }

    private static void resetLineWidths() {
        for(int index = 0; index < 70; ++index) {
            lineWidths[index] = -1;
        }

    }

    static {
        visible = false;
        lineWidths = new short[70];
    }
}
