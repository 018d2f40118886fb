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
		final int t = Main.timeIfElapsed(lastTick, 800);
		if (t < 0)
			return;

		int scroll = Main.readScrollKey();
		int scroll0 = scrollIndex;
		if (scroll == 1) {
			if (fastMode)
				scrollBack();
			else
				--scrollIndex;
		} else if (scroll == 4) {
			if (fastMode)
				scrollIndex += lineCount;
			else
				++scrollIndex;
		}

		if (scrollIndex < 0) {
			// Stop scrolling up at the first line.
			scrollIndex = 0;
			
		} else if (scrollIndex > scroll0 && !visible) {
			// Scrolling down is only allowed while visible.
			scrollIndex = scroll0;
		}

		// Layout and repaint happen only on a real scroll, and only then does the 800 delay
		// restart.
		if (scrollIndex != scroll0) {
			layoutLines();
			Main.markDirty(true);
			lastTick = t;
		}
	}
}
