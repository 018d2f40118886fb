import static org.junit.Assert.assertArrayEquals;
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
        // a bitmap 3 wide and 2 high turns a quarter either way, and flips after turning
        byte[] bitmap = {1, 2, 3, 4, 5, 6};
        assertArrayEquals(new byte[] {3, 6, 2, 5, 1, 4}, Main.transformBitmap(bitmap, 3, 2, 1));
        assertArrayEquals(new byte[] {4, 1, 5, 2, 6, 3}, Main.transformBitmap(bitmap, 3, 2, 3));
        assertArrayEquals(new byte[] {6, 3, 5, 2, 4, 1}, Main.transformBitmap(bitmap, 3, 2, 5));
    }
}
