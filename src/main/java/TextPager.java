/*
 * Lays out a string as lines that fit a box and pages through them, drawing whole pages or one
 * line revealed in part. The text and the scroll state are static, so every pager shares one text
 * at a time. setBounds sets the box and setText sets the text. layoutLines then measures lines
 * lazily into lineLengths and counts how many fit from scrollIndex. handleKey, advance and
 * scrollBack move scrollIndex and lay out again, and changes to hasMore are reported to Main.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager {
    private int pageWidth;
    public int pageHeight;
    private int moreCommand;
    public boolean centered;
    public long bounds;
    public boolean smoothScroll;
    public boolean revealing;
    public boolean autoScroll;
    public boolean autoStart;
    public boolean pauseAtPara;
    public boolean fastMode;
    public int bodyFont;
    public int headingFont;
    public static boolean hasMore;
    public static String text;
    public static int scrollIndex;
    public static int textPos;
    /**
     * Characters per line, indexed from the start of the text; -1 means not measured yet, and the
     * 70 slots limit the whole text to 70 lines.
     */
    public static short[] lineLengths;
    public static int lineCount;
    public static int lastTick;
    /**
     * Pixel offset of the top line; draw starts at offsetY + holdTicks + 1, so the rest value -1
     * with no hold draws from y = 0.
     */
    public static int offsetY;
    /**
     * While positive, auto scrolling waits this many ticks and the text is drawn that much lower.
     */
    public static int holdTicks;
    /**
     * Reveal state: revealLine is the line being shown in part, revealStart its first character,
     * revealedLength how many of its characters show, and revealY where it is drawn.
     */
    public static int revealedLength;
    public static int revealLine;
    public static int revealStart;
    public static int revealY;

    public TextPager() {
        this.centered = false;
        this.smoothScroll = false;
        this.revealing = false;
        this.autoScroll = false;
        this.autoStart = false;
        this.pauseAtPara = true;
    }

    public final void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        // Restarts the tick count so that time before the switch is not scrolled.
        lastTick = Main.clock.time;
    }

    public final void draw(Graphics g, int x, int y) {
        Main.pushShiftedArea(this.bounds, x, y);
        int anchor = this.centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        // canAdvance returns true in this class, so the partial branch runs only where it is
        // overridden.
        if (!this.revealing || this.canAdvance()) {
            Main.drawTextLines(g, 0, offsetY + holdTicks + 1, text, textPos, lineLengths, scrollIndex, lineCount, this.headingFont, this.bodyFont, anchor);
        } else {
            // Complete lines above the revealed one are redrawn only on a full repaint or in phase
            // 2.
            if (Main.repaintingAll || Main.phase == 2) {
                Main.drawTextLines(g, 0, 0, text, textPos, lineLengths, scrollIndex, revealLine - scrollIndex, this.headingFont, this.bodyFont, anchor);
            }

            // The length entry is swapped temporarily so that only the revealed part of the line is
            // drawn, then restored.
            short saved = lineLengths[revealLine];
            lineLengths[revealLine] = (short)revealedLength;
            Main.drawTextLines(g, 0, revealY, text, revealStart, lineLengths, revealLine, 1, this.headingFont, this.bodyFont, anchor);
            lineLengths[revealLine] = saved;
        }

        Main.popFrame();
    }

    public final void advance() {
        // When the reveal is not finished, this finishes it up to the last laid-out line:
        // revealStart moves past each skipped line and revealedLength becomes the full length of
        // the last one.
        if (!this.canAdvance()) {
            for(int index = revealLine; index < scrollIndex + lineCount - 1; ++index) {
                revealStart += lineLengths[index];
            }

            revealLine = scrollIndex + lineCount - 1;
            revealedLength = lineLengths[revealLine];
        } else {
            // An auto-scroll hold is cancelled first, and only a later call turns the page.
            if (this.autoScroll && holdTicks > 0) {
                holdTicks = 0;
            } else {
                scrollIndex += lineCount;
                if (this.revealing) {
                    revealedLength = 0;

                    for(int index = revealLine; index < scrollIndex; ++index) {
                        revealStart += lineLengths[index];
                    }

                    revealLine = scrollIndex;
                    revealY = 0;
                }

                if (this.smoothScroll) {
                    offsetY = -1;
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
        int height = offsetY + 1;
        lineCount = 0;
        resyncTextPos();
        int pos = textPos;
        int font = -1;

        // Stops at the end of the text, when the page is full, or at the 70th line.
        while(pos < text.length() && height < this.pageHeight && scrollIndex + lineCount < 70) {
            font = Main.lineFont(font, text, pos, this.headingFont, this.bodyFont);
            if (lineLengths[scrollIndex + lineCount] < 0) {
                lineLengths[scrollIndex + lineCount] = (short)Main.measureText(font, this.pageWidth, text, pos);
            }

            height += Main.getFontHeight(font);
            // smoothScroll excludes a line that exactly fills the height but still counts it, so a
            // partly shown line is scrolled into view.
            if (this.smoothScroll ? height < this.pageHeight : height <= this.pageHeight) {
                pos += lineLengths[scrollIndex + lineCount];
                if (!this.smoothScroll) {
                    ++lineCount;
                }
            } else if (!this.smoothScroll) {
                // A line that does not fit ends the page, before the marker check below reads it.
                break;
            }

            if (this.smoothScroll) {
                ++lineCount;
            }

            // Stop after a line that contains a paragraph marker
            int lineStart = pos - lineLengths[scrollIndex + lineCount - 1];
            int marker;
            if ((marker = text.indexOf("{p}", lineStart)) >= lineStart && marker < pos && this.pauseAtPara) {
                break;
            }
        }

        // hasMore means more text lies beyond this page. With autoStart it stays true until the
        // text start reaches the end.
        setHasMore(pos < text.length() && scrollIndex + lineCount < 70 ? true : this.smoothScroll && this.autoStart && textPos < text.length());
    }

    public final int getMoreCommand() {
        // -128 when nothing more remains and the pager may advance, or while auto scrolling;
        // otherwise the command given to setBounds.
        return !hasMore && this.canAdvance() || this.autoScroll ? -128 : this.moreCommand;
    }

    /**
     * Sums the lengths of the lines before scrollIndex, so those lines must already be measured.
     */
    public static void resyncTextPos() {
        textPos = 0;

        for(int index = 0; index < scrollIndex; ++index) {
            textPos += lineLengths[index];
        }

    }

    /**
     * Moves back while the lines above still fit the page height, counting from the current line's
     * height; with pauseAtPara it stops before passing a second paragraph marker.
     */
    public final void scrollBack() {
        int pos = textPos;
        int height = Main.getFontHeight(Main.lineFont(-1, text, pos, this.headingFont, this.bodyFont));
        boolean passedMarker = false;

        while(height <= this.pageHeight && scrollIndex > 0) {
            int lineStart = pos - lineLengths[scrollIndex - 1];
            int marker;
            if ((marker = text.indexOf("{p}", lineStart)) >= lineStart && marker < pos && this.pauseAtPara) {
                if (passedMarker) {
                    return;
                }

                passedMarker = true;
            }

            --scrollIndex;
            pos = lineStart;
            height += Main.getFontHeight(Main.lineFont(-1, text, pos, this.headingFont, this.bodyFont));
        }

    }

    public final void setBounds(long bounds, int bodyFont, int headingFont, int moreCommand) {
        this.bounds = bounds;
        // The bounds pack the page width in bits 16..31 and its height in bits 0..15, which
        // layout compares against.
        this.pageWidth = (int)(bounds >> 16) & '\uffff';
        this.pageHeight = (int)bounds & '\uffff';
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        scrollIndex = 0;
        textPos = 0;
        hasMore = true;
        this.moreCommand = moreCommand;
        resetLineLengths();
    }

    /**
     * New text drops all measured lengths and resets scroll and reveal state before the first
     * layout.
     */
    public final void setText(String value) {
        text = value;
        resetLineLengths();
        scrollIndex = 0;
        textPos = 0;
        hasMore = true;
        offsetY = -1;
        if (this.autoStart) {
            // An autoStart pager starts held for one full height before scrolling begins.
            holdTicks = this.pageHeight;
            this.setAutoScroll(true);
        } else {
            holdTicks = 0;
        }

        revealedLength = 0;
        revealLine = 0;
        revealStart = 0;
        revealY = 0;
        lastTick = Main.clock.time;
        this.layoutLines();
    }

    /**
     * Key 1 pages back and key 4 pages forward by the lines shown; a forward step is undone when
     * hasMore is false, and layout runs only if scrollIndex changed.
     */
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
        } else if (scrollIndex > oldIndex && !hasMore) {
            scrollIndex = oldIndex;
        }

        if (scrollIndex != oldIndex) {
            this.layoutLines();
            Main.markDirty(true);
            Main.clearAllKeysHeld();
        }

    }

    private static void setHasMore(boolean value) {
        if (value != hasMore) {
            hasMore = value;
            Main.updateMenuSelection();
        }

    }

    private static void resetLineLengths() {
        for(int index = 0; index < 70; ++index) {
            lineLengths[index] = -1;
        }

    }

    static {
        hasMore = false;
        lineLengths = new short[70];
    }
}
