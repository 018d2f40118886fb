/*
 * Walks onto a note tile and checks that it opens the message panel with its text, clears the
 * tile, and freezes frame time until OK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void walkingOverANoteShowsItsMessageAndWaits() throws Exception {
        Phone.playLevel(1);
        assertEquals(21, Main.getTileType(1, 4));
        Phone.hold("UP", 500);
        assertTrue(Phone.waitFor(() -> Main.mode == 34, 2000));
        assertEquals(Main.getResourceString(52), TextPager.text);
        assertEquals(0, Main.getTileType(1, 4));
        // the game waits under the panel
        long frame = Main.frameTime;
        Thread.sleep(600);
        assertEquals(frame, Main.frameTime);
        Phone.ok();
        // A later frameTime after OK shows play has resumed.
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.frameTime > frame, 2000));
    }
}
