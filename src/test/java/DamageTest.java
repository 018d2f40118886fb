import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DamageTest {
    @Test
    public void aFallLosesTheLevelThenRetryAndQuit() throws Exception {
        // Pip holds the plate; the hero waits on the bridge; Pip steps off
        Phone.playLevel(5);
        Phone.control(0);
        Phone.walkTo(0, 4);
        Phone.waitFor(() -> Main.getTileAt(6, 2) == 66, 5000);
        Phone.control(1);
        Phone.walkTo(4, 2);
        Phone.control(0);
        Phone.walkTo(0, 3);
        // the bridge goes back under the hero, he falls, and the level is lost
        assertTrue(Phone.waitFor(() -> Main.mode == 36, 8000));
        // retry loads the level again
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.entities[1].tileX == 1, 15000));
        assertEquals(5, Main.currentLevel);
        assertEquals(30, Main.health);
        // hits cost health, one at a time
        Phone.changeLevel(6);
        Phone.control(1);
        Phone.walkTo(3, 1);
        Phone.ok();
        Phone.walkTo(4, 1);
        assertTrue(Phone.waitFor(() -> Main.health < 30, 30000));
        // at zero the level is lost; quitting leads to the main menu
        Phone.type("*6664#");
        assertTrue(Phone.waitFor(() -> Main.mode == 36, 3000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
    }
}
