/*
 * Each timer firing bumps Main.tickCount, then runs one Main.canvas tick.
 */
import java.util.TimerTask;

public final class GameTickTask extends TimerTask {

    public final void run() {
        Main.tickCount++;
        Main.canvas.tick();
    }
}
