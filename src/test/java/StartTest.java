import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheLogosAndLoadingToTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(6, Main.mode);
        // the strings were read while loading
        assertEquals("Level {0}", Main.getResourceString(66));
        // the menu is drawn: the highlight bar's border and the right soft key's label
        assertTrue(Phone.shows(0, 40, 128, 70, 0x77ddff));
        assertTrue(Phone.shows(64, 116, 64, 12, 0xffffff));
    }
}
