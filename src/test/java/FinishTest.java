/*
 * Walks the first level's exit to load and unlock the next, then cheats every level open, finishes
 * the last and checks its text and end screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {
    @Test
    public void theExitLeadsToTheNextLevelAndTheLastToTheEnd() throws Exception {
        // A saved record with nothing unlocked, so Continue offers only the first level.
        Phone.start(0, 0);
        Phone.continueGame();
        Phone.ok();
        Phone.walkTo(4, 1);
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.currentLevel == 1, 15000));
        assertEquals(1, Main.unlockedLevel);
        // the last level ends with its text and the game-completed screen
        Phone.type("*1122#");
        Phone.changeLevel(17);
        Phone.walkTo(5, 1);
        Phone.walkTo(11, 1);
        assertTrue(Phone.waitFor(() -> Main.mode == 34, 3000));
        assertEquals(Main.getResourceString(63), TextPager.text);
        Phone.ok();
        assertTrue(Phone.waitFor(() -> Main.mode == 35, 3000));
        assertEquals(0, Main.levelListSelection);
    }
}
