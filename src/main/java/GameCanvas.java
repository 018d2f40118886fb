/*
 * Full-screen canvas that hands painting and key events to Main, keeps the backlight on while
 * painting and pauses the game when hidden.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    private long lastLightTime = 0L;

    // One frame: paints now, on the timer thread.
    public final void tick() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void refresh() {
        this.repaint();
    }

    public final void paint(Graphics g) {
        this.keepBacklightOn();
        Main.paint(g, this.getWidth(), this.getHeight());
    }

    public final void showNotify() {
        // Only acquires and releases the lock
        synchronized(Main.lock) {
        }
    }

    public final void hideNotify() {
        Main.pauseGame();
    }

    public final void keyPressed(int keyCode) {
        this.lastLightTime = Main.clock.time;
        Main.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.onKeyReleased(keyCode);
    }

    private final void keepBacklightOn() {
        long now;
        // Lights are set to 100 at most every 5000 ms, and only when no key time is recorded or
        // the last key came under 60000 ms ago; a key press also restarts the 5000 ms wait.
        if ((now = Main.clock.time) - this.lastLightTime >= 5000L && (Main.lastKeyTime <= 0L || now - Main.lastKeyTime < 60000L)) {
            DeviceControl.setLights(0, 100);
            this.lastLightTime = now;
        }

    }
}
