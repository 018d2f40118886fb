import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChooseLevelTest {
    @Test
    public void theListOffersTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        // a player who unlocked the third level and last played the second
        Phone.start(2, 1);
        assertEquals(2, Main.unlockedLevel);
        assertEquals(1, Main.chosenLevel);
        Phone.selectMenuItem(20);
        assertTrue(Phone.waitFor(() -> Main.mode == 40, 3000));
        assertEquals(3, Main.listSize);
        assertEquals(1, Main.levelListSelection);
        assertEquals("Level 3", Main.getModeText(2));
        Phone.press("DOWN");
        assertEquals(2, Main.levelListSelection);
        // the fourth level is locked: the list wraps back to the first
        Phone.press("DOWN");
        assertEquals(0, Main.levelListSelection);
        Phone.press("UP");
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.mode == 29, 15000));
        assertEquals(2, Main.currentLevel);
    }
}
