import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandRulesTest {
    @Test
    public void aConditionalCommandTakesTheFirstRowWhoseConditionHolds() throws Exception {
        Phone.start();
        // nothing is saved: New game skips the question and goes straight to saving
        Phone.selectMenuItem(9);
        assertTrue(Phone.waitFor(() -> Main.mode == 20, 3000));
        Phone.waitFor(() -> Main.mode == 29 || Main.mode == 34, 15000);
        Phone.ok();
        Phone.press("SOFT2");
        Phone.waitFor(() -> Main.mode == 33, 3000);
        Phone.selectMenuItem(23);
        Phone.waitFor(() -> Main.mode == 32, 3000);
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
        // now a game is saved: the same command asks first, and No goes back
        Phone.selectMenuItem(9);
        assertTrue(Phone.waitFor(() -> Main.mode == 17, 3000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
        // a command whose condition holds is now offered: Continue
        boolean offered = false;
        for (int i = 0; i < Main.menuCommandCount; i++) {
            offered |= Main.menuCommands[i] == 20;
        }
        assertTrue(offered);
        assertEquals(0, Main.currentLevel);
    }
}
