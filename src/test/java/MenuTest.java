import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void softKeysAndArrowsMoveThroughTheMenus() throws Exception {
        Phone.start();
        // UP and DOWN move the highlight, and it wraps at both ends
        assertEquals(0, Main.getSelection());
        Phone.press("DOWN");
        assertEquals(1, Main.getSelection());
        Phone.press("UP");
        Phone.press("UP");
        assertEquals(Main.menuCommandCount - 1, Main.getSelection());
        // FIRE runs the highlighted command: Help opens the list of topics
        Phone.selectMenuItem(22);
        assertTrue(Phone.waitFor(() -> Main.mode == 7, 3000));
        Phone.press("DOWN");
        assertEquals(1, Main.helpPage);
        // the left soft key, labelled Select, opens the highlighted topic
        assertTrue(Phone.shows(0, 116, 64, 12, 0xffffff));
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 9, 3000));
        assertEquals(Main.getResourceString(45), TextPager.text);
        // the right soft key goes back to the screen each one came from
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 7, 3000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
        // on the main menu it asks whether to leave the game; No stays
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 19, 3000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
    }
}
