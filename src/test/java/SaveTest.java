/*
 * Starts the emulated game with no save, plays level 0 to its exit at tile (4, 1), and checks that
 * the game moves on to level 1, writes record 1 of the savegame store and then reports a saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest {
    @Test
    public void finishingALevelSavesTheProgress() throws Exception {
        Phone.start();
        // nothing saved: a fresh game, and no Continue in the menu
        assertFalse(Main.hasSavedGame());
        assertEquals(0, Main.unlockedLevel);
        for (int i = 0; i < Main.menuCommandCount; i++) {
            assertTrue(Main.menuCommands[i] != 20);
        }
        Phone.selectMenuItem(9);
        Phone.waitFor(() -> Main.mode == 29 || Main.mode == 34, 15000);
        Phone.ok();
        Phone.walkTo(4, 1);
        assertTrue(Phone.waitFor(() -> Main.mode == 29 && Main.currentLevel == 1, 15000));
        // The store is opened without creating it, so this throws and fails the test if no save
        // was written.
        RecordStore rs = RecordStore.openRecordStore("savegame", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, record[0]);
        assertEquals(1, record[1]);
        assertTrue(Main.hasSavedGame());
    }
}
