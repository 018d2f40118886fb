// Pager scrolled by key presses, line by line or a page at a time in fast mode.
public final class MenuController extends TextPager {
	/**
	 * fastMode false scrolls one line per key press.
	 */
	public MenuController() {
		fastMode = false;
	}

	@Override
	public final void handleKey() {
		// Keys are ignored until 800 units have passed since the last scroll that moved. lastTick
		// updates only when the index actually changes.
		final int now = Main.timeIfElapsed(lastTick, 800);
		if (now < 0)
			return;

		int key = Main.readScrollKey();
		int oldIndex = scrollIndex;
		if (key == 1) {
			if (fastMode)
				scrollBack();
			else
				--scrollIndex;
		} else if (key == 4) {
			if (fastMode)
				scrollIndex += lineCount;
			else
				++scrollIndex;
		}

		if (scrollIndex < 0) {
			// Stop scrolling up at the first line.
			scrollIndex = 0;
			
		} else if (scrollIndex > oldIndex && !hasMore) {
			// Scrolling down is only allowed while hasMore.
			scrollIndex = oldIndex;
		}

		// Layout and repaint happen only on a real scroll, and only then does the 800 delay
		// restart.
		if (scrollIndex != oldIndex) {
			layoutLines();
			Main.markDirty(true);
			lastTick = now;
		}
	}
}
