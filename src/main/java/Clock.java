import java.util.Random;

public final class Clock {
	private Clock parent;

	public Clock(Clock parent) {
		this.parent = parent;
	}

	private long accumulatedTime;
	private long startTime;
	private long stopTime;
	private int state = 0;

	public int time;

	// Starts the clock from the previous elapsed time.
	public final void resume() {
		// With a parent, times are the parent's delta, so this clock stops when the parent is
		// paused.
		long currentTime = currentTime();
		switch (state) {
			case 0:
				stopTime = currentTime;
				break;
			case 1:
				break;
			case 2:
				// Adds the paused span so delta leaves out the time spent paused.
				accumulatedTime += currentTime - startTime;
				break;
			case 3:
				break;
		}
		state = 1;
		updateElapsed();
	}

	// Stops the clock.
	public final void pause() {
		updateElapsed();
		// Marks when the pause began, for resume().
		startTime = currentTime();
		state = 2;
	}

	// Resets the elapsed time.
	public final void reset() {
		time = 0;
		startTime = 0;
		stopTime = 0;
		accumulatedTime = 0;
		state = 0;
	}

	public final void updateElapsed() {
		// delta is frozen outside the running state.
		if (state == 1)
			time = (int) (currentTime() - stopTime - accumulatedTime);
	}

	private final long currentTime() {
		return parent == null ? System.currentTimeMillis() : parent.time;
	}
	
	public static Random random = new Random();
}
