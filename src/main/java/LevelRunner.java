// Pager that reveals its lines gradually and waits for a key press once all are shown.
public final class LevelRunner extends TextPager {
	public LevelRunner() {
		paged = true;
	}
	
	/**
	 * True only when the page's last line is the one being measured and its width is fully
	 * revealed.
	 */
	public final boolean canAdvance() {
		return measuredIndex == scrollIndex + lineCount - 1 && pendingWidth >= lineWidths[measuredIndex];
	}
	
	public final void handleKey() {
		if ((visible || !canAdvance()) && Main.readScrollKey() == 4) {
			Main.clearAllKeysHeld();
			advance();
			
		} else if (!canAdvance()) {
			if (pendingWidth >= lineWidths[measuredIndex]) {
				pendingWidth = 0;
				final int h = Main.lineFont(-1, text, measuredWidth, fontFace, fontStyle);
				highlightY += Main.getFontHeight(h);
				measuredWidth += lineWidths[measuredIndex];
				++measuredIndex;
			} else {
				final int d = Main.clock.time;
				// Reveal advances one unit per 30 clock units. lastTick moves only once a step is
				// taken, so shorter gaps add up, e.g. three gaps of 10 make one step.
				final int delta = (d - lastTick) / 30;
				pendingWidth = Math.min(pendingWidth + delta, lineWidths[measuredIndex]);
				if (delta > 0) {
					lastTick = d;
				}
			}

			boolean b = false;
			if (canAdvance()) {
				Main.updateMenuSelection();
				b = true;
			}
			Main.markDirty(b);
		}
	}
}
