/*
 * Starts with cheats disallowed by a JAD property and nothing saved; the unlock code must then
 * leave no level unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CheatsOffTest {
    @Test
    public void codesDoNothingWhenTheMidletDisallowsCheats() throws Exception {
        Phone.start(-1, 0, "MIDlet-Allow-Cheats: false");
        assertFalse(Main.cheatsAllowed);
        Phone.type("*1122#");
        assertEquals(0, Main.unlockedLevel);
    }
}
