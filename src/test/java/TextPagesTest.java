/*
 * Walks the main menu through three text screens: a help page in a scrolling pager that DOWN and
 * SOFT1 move through, the About screen's version text, and the first level's hint in the level
 * runner, which reveals its text gradually. Each screen is left with SOFT2 or OK, and the test
 * waits for the expected mode before each next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPagesTest {
    @Test
    public void helpAboutAndMessagesShowAndPageTheirText() throws Exception {
        Phone.start();
        // a help page scrolls by pixels with DOWN, and More pages on
        Phone.selectMenuItem(22);
        Phone.waitFor(() -> Main.mode == 7, 3000);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.mode == 9, 3000));
        assertEquals(Main.getResourceString(44), TextPager.text);
        assertTrue(Main.activePager instanceof ScrollingPager);
        int line = TextPager.offsetY;
        Phone.hold("DOWN", 600);
        // Either counter may change, depending on whether holding DOWN moved within the page or
        // stepped on.
        assertTrue(TextPager.offsetY < line || TextPager.scrollIndex > 0);
        int first = TextPager.scrollIndex;
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> TextPager.scrollIndex > first, 2000));
        Phone.press("SOFT2");
        Phone.waitFor(() -> Main.mode == 7, 3000);
        Phone.press("SOFT2");
        Phone.waitFor(() -> Main.mode == 6, 3000);
        // About shows the version; with no MIDlet-Version property, 1.2.6
        Phone.selectMenuItem(24);
        assertTrue(Phone.waitFor(() -> Main.mode == 14, 3000));
        assertEquals("Version 1.2.6", TextPager.text);
        Phone.press("SOFT2");
        Phone.waitFor(() -> Main.mode == 6, 3000);
        // the first level's hint types itself out in the message panel, then waits for OK
        Phone.selectMenuItem(9);
        assertTrue(Phone.waitFor(() -> Main.mode == 34, 15000));
        assertTrue(Main.activePager instanceof LevelRunner);
        assertEquals(Main.getResourceString(62), TextPager.text);
        assertTrue(Phone.waitFor(() -> TextPager.revealedLength > 3, 2000));
        // After this pause the typing has had time to finish, and the panel must still be waiting
        // for OK.
        Thread.sleep(3000);
        assertEquals(34, Main.mode);
        Phone.ok();
        assertTrue(Phone.waitFor(() -> Main.mode == 29, 3000));
    }
}
