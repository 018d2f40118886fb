/*
 * Confirms quitting from the main menu and checks the MIDlet reaches mode 0, drops its tick task
 * and game canvas, and stops ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 19, 3000));
        Phone.press("SOFT1");
        // a goodbye screen, then its timeout quits through destroyApp and notifyDestroyed
        assertTrue(Phone.waitFor(() -> Main.mode == 41, 3000));
        assertTrue(Phone.waitFor(() -> Main.mode == 0, 5000));
        assertNull(Main.midlet.tickTask);
        assertTrue(Phone.waitFor(() -> !(org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas), 3000));
        // An unchanged tickCount after 500 ms shows no tick runs once the MIDlet is gone.
        int ticks = Main.tickCount;
        Thread.sleep(500);
        assertEquals(ticks, Main.tickCount);
    }
}
