/*
 * Starts a new game from an empty save, follows the loading mode to its last step, then checks the
 * hero's start tile and full health on the first level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {
    @Test
    public void aLevelLoadsStepByStepAndPlaceTheParty() throws Exception {
        Phone.start();
        Phone.selectMenuItem(9);
        assertTrue(Phone.waitFor(() -> Main.mode == 25, 8000));
        assertEquals("Level 1", Main.formatLevelName(Main.currentLevel));
        // Polling every 10 ms can miss steps, so only the highest step seen is kept and compared.
        int step = 0;
        while (Main.mode == 25) {
            step = Math.max(step, Main.loadStep);
            Thread.sleep(10);
        }
        assertEquals(11, step);
        assertTrue(Phone.waitFor(() -> Main.mode == 29 || Main.mode == 34, 3000));
        // the hero stands on the start marker; the first level has no one else
        assertEquals(1, Main.activeEntity.type);
        assertEquals(1, Main.activeEntity.tileX);
        assertEquals(1, Main.activeEntity.tileY);
        assertTrue(Main.entities[0] == null && Main.entities[2] == null);
        assertEquals(30, Main.health);
    }
}
