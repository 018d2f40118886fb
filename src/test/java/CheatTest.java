import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatCodesWork() throws Exception {
        // digits also move the character in play, so a big level where they lead nowhere
        Phone.start(3, 12);
        // *1122# unlocks every level, on any screen
        Phone.type("*1122#");
        assertEquals(17, Main.unlockedLevel);
        Phone.continueGame();
        Phone.type("*2022#");
        assertEquals(99, Main.health);
        assertEquals("99", Main.healthText);
        // *6662# heals: full health is 30
        Phone.type("*6662#");
        assertEquals(30, Main.health);
        Phone.type("*6767#");
        assertTrue(Unit.frozen);
        Phone.type("*6767#");
        assertFalse(Unit.frozen);
        // an unknown code does nothing
        Phone.type("*1234#");
        assertEquals(30, Main.health);
        assertEquals(29, Main.mode);
        // *6663# wins the level: the next one loads
        Phone.type("*6663#");
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.currentLevel == 13, 15000));
        // *6664# loses it
        Phone.type("*6664#");
        assertTrue(Phone.waitFor(() -> Main.mode == 36, 3000));
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.currentLevel == 13, 15000));
        // *6661# kills the selected character, and the level is lost
        Phone.type("*6661#");
        assertTrue(Phone.waitFor(() -> Main.mode == 36, 5000));
    }
}
