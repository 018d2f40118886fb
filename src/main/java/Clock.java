import java.util.Random;

public final class Clock {
	private Clock parent;

	public Clock(Clock parent) {
		this.parent = parent;
	}

	private long accumulatedTime;
	private long pauseStart;
	private long startTime;
	private int state = 0;

	public int time;

	// Starts the clock from the previous elapsed time.
	public final void resume() {
		// With a parent, times are the parent's time, so this clock stops when the parent is
		// paused.
		long currentTime = currentTime();
		switch (state) {
			case 0:
				startTime = currentTime;
				break;
			case 1:
				break;
			case 2:
				// Adds the paused span so time leaves out the time spent paused.
				accumulatedTime += currentTime - pauseStart;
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
		pauseStart = currentTime();
		state = 2;
	}

	// Resets the elapsed time.
	public final void reset() {
		time = 0;
		pauseStart = 0;
		startTime = 0;
		accumulatedTime = 0;
		state = 0;
	}

	public final void updateElapsed() {
		// time is frozen outside the running state.
		if (state == 1)
			time = (int) (currentTime() - startTime - accumulatedTime);
	}

	private final long currentTime() {
		return parent == null ? System.currentTimeMillis() : parent.time;
	}
	
	public static Random random = new Random();
}
