import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTheGameUntilResume() throws Exception {
        Phone.playLevel(2);
        // the phone pauses the MIDlet: the game and its clock stop, the band shows
        Phone.pauseApp();
        assertEquals(2, Main.phase);
        int time = Main.gameClock.time;
        Thread.sleep(500);
        assertEquals(time, Main.gameClock.time);
        assertTrue(Phone.shows(0, 84, 128, 44, 0xcccccc));
        // the left soft key resumes where it stopped
        Phone.press("SOFT1");
        assertEquals(1, Main.phase);
        assertTrue(Phone.waitFor(() -> Main.gameClock.time > time, 2000));
        // the in-game menu stops the game clock too, and Resume starts it again
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 33, 3000));
        int menuTime = Main.gameClock.time;
        Thread.sleep(500);
        assertEquals(menuTime, Main.gameClock.time);
        Phone.selectMenuItem(18);
        assertTrue(Phone.waitFor(() -> Main.mode == 29, 3000));
        assertTrue(Phone.waitFor(() -> Main.gameClock.time > menuTime, 2000));
    }
}
