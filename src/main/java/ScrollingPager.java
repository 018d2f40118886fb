/**
 * A pager that scrolls pixel by pixel. In reverse mode the text runs on its own, timed by the
 * clock; otherwise the scroll keys move it.
 */
public final class ScrollingPager extends TextPager {
    public ScrollingPager() {
        this.autoAdvance = true;
        this.pauseAtPara = false;
    }

    public final void handleKey() {
        if (this.reverse) {
            int now = Main.clock.time;
            if (visible) {
                // Elapsed whole ticks, with a minimum of one, so a slow frame catches up instead
                // of stalling.
                int ticks = (now - lastTick) / Main.frameDelay;
                int step = ticks > 1 ? ticks : 1;
                lastTick = now;
                if (holdTicks > 0) {
                    // A step longer than the hold left goes on into the scroll, so the drawn
                    // offset stays the same and the hold ends at 0.
                    if ((holdTicks -= step) < 0) {
                        cursorLine += holdTicks;
                        holdTicks = 0;
                    }
                } else {
                    cursorLine -= step;
                    int lineHeight;
                    // Once the top line has fully scrolled past, the pager moves to the next line
                    // and adds that line's height back to cursorLine, so the offset stays within
                    // one line.
                    if ((lineHeight = Main.getFontHeight(Main.lineFont(-1, text, textPos, this.fontFace, this.fontStyle))) + cursorLine < 0) {
                        ++scrollIndex;
                        cursorLine = lineHeight + cursorLine;
                    }
                }

                this.layoutLines();
                Main.markDirty(true);
            }
        } else {
            int key = Main.readScrollKey();
            int oldCursor = cursorLine;
            int oldHold = holdTicks;
            int lineHeight = Main.getFontHeight(Main.lineFont(-1, text, textPos, this.fontFace, this.fontStyle));
            if (holdTicks > 0) {
                if (key == 1) {
                    ++holdTicks;
                } else if (key == 4) {
                    --holdTicks;
                }
            } else if (key == 1) {
                ++cursorLine;
            } else if (key == 4) {
                --cursorLine;
            }

            if (cursorLine != oldCursor) {
                // Scrolling forward is allowed only while more text remains, which is what visible
                // shows.
                if (cursorLine < oldCursor) {
                    if (visible) {
                        if (lineHeight + cursorLine < 0) {
                            ++scrollIndex;
                            cursorLine = lineHeight + cursorLine;
                        }
                    } else {
                        cursorLine = oldCursor;
                    }
                } else if (cursorLine >= 0) {
                    if (scrollIndex > 0) {
                        --scrollIndex;
                        resyncTextPos();
                        // Stepping back a line starts cursorLine at minus that line's height, so
                        // it reappears from above.
                        cursorLine = -Main.getFontHeight(Main.lineFont(-1, text, textPos, this.fontFace, this.fontStyle)) + cursorLine;
                    } else {
                        cursorLine = -1;
                    }
                }
            }

            if (cursorLine != oldCursor || holdTicks != oldHold) {
                this.layoutLines();
                Main.markDirty(true);
            }

        }
    }
}
