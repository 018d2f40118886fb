// Pager that reveals its lines gradually and waits for a key press once all are shown.
public final class LevelRunner extends TextPager {
	public LevelRunner() {
		revealing = true;
	}
	
	/**
	 * True only when the page's last line is the one being revealed and its length is fully
	 * revealed.
	 */
	public final boolean canAdvance() {
		return revealLine == scrollIndex + lineCount - 1 && revealedLength >= lineLengths[revealLine];
	}
	
	public final void handleKey() {
		if ((hasMore || !canAdvance()) && Main.readScrollKey() == 4) {
			Main.clearAllKeysHeld();
			advance();
			
		} else if (!canAdvance()) {
			if (revealedLength >= lineLengths[revealLine]) {
				revealedLength = 0;
				final int font = Main.lineFont(-1, text, revealStart, headingFont, bodyFont);
				revealY += Main.getFontHeight(font);
				revealStart += lineLengths[revealLine];
				++revealLine;
			} else {
				final int now = Main.clock.time;
				// Reveal advances one unit per 30 clock units. lastTick moves only once a step is
				// taken, so shorter gaps add up, e.g. three gaps of 10 make one step.
				final int delta = (now - lastTick) / 30;
				revealedLength = Math.min(revealedLength + delta, lineLengths[revealLine]);
				if (delta > 0) {
					lastTick = now;
				}
			}

			boolean pageDone = false;
			if (canAdvance()) {
				Main.updateMenuSelection();
				pageDone = true;
			}
			Main.markDirty(pageDone);
		}
	}
}
