/**
 * A pager that scrolls pixel by pixel. In autoScroll mode the text runs on its own, timed by the
 * clock; otherwise the scroll keys move it.
 */
public final class ScrollingPager extends TextPager {
    public ScrollingPager() {
        this.smoothScroll = true;
        this.pauseAtPara = false;
    }

    public final void handleKey() {
        if (this.autoScroll) {
            int now = Main.clock.time;
            if (hasMore) {
                // Elapsed whole ticks, with a minimum of one, so a slow frame catches up instead
                // of stalling.
                int ticks = (now - lastTick) / Main.frameDelay;
                int step = ticks > 1 ? ticks : 1;
                lastTick = now;
                if (holdTicks > 0) {
                    // A step longer than the hold left goes on into the scroll, so the drawn
                    // offset stays the same and the hold ends at 0.
                    if ((holdTicks -= step) < 0) {
                        offsetY += holdTicks;
                        holdTicks = 0;
                    }
                } else {
                    offsetY -= step;
                    int lineHeight;
                    // Once the top line has fully scrolled past, the pager moves to the next line
                    // and adds that line's height back to offsetY, so the offset stays within
                    // one line.
                    if ((lineHeight = Main.getFontHeight(Main.lineFont(-1, text, textPos, this.headingFont, this.bodyFont))) + offsetY < 0) {
                        ++scrollIndex;
                        offsetY = lineHeight + offsetY;
                    }
                }

                this.layoutLines();
                Main.markDirty(true);
            }
        } else {
            int key = Main.readScrollKey();
            int oldOffset = offsetY;
            int oldHold = holdTicks;
            int lineHeight = Main.getFontHeight(Main.lineFont(-1, text, textPos, this.headingFont, this.bodyFont));
            if (holdTicks > 0) {
                if (key == 1) {
                    ++holdTicks;
                } else if (key == 4) {
                    --holdTicks;
                }
            } else if (key == 1) {
                ++offsetY;
            } else if (key == 4) {
                --offsetY;
            }

            if (offsetY != oldOffset) {
                // Scrolling forward is allowed only while more text remains, which is what hasMore
                // shows.
                if (offsetY < oldOffset) {
                    if (hasMore) {
                        if (lineHeight + offsetY < 0) {
                            ++scrollIndex;
                            offsetY = lineHeight + offsetY;
                        }
                    } else {
                        offsetY = oldOffset;
                    }
                } else if (offsetY >= 0) {
                    if (scrollIndex > 0) {
                        --scrollIndex;
                        resyncTextPos();
                        // Stepping back a line starts offsetY at minus that line's height, so
                        // it reappears from above.
                        offsetY = -Main.getFontHeight(Main.lineFont(-1, text, textPos, this.headingFont, this.bodyFont)) + offsetY;
                    } else {
                        offsetY = -1;
                    }
                }
            }

            if (offsetY != oldOffset || holdTicks != oldHold) {
                this.layoutLines();
                Main.markDirty(true);
            }

        }
    }
}
