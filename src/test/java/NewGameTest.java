/*
 * Starts with six levels unlocked, confirms New game, and checks the first level loads with
 * progress zeroed in memory and in record 1 of the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameResetsProgressAndLoadsTheFirstLevel() throws Exception {
        Phone.start(6, 4);
        assertEquals(6, Main.unlockedLevel);
        Phone.selectMenuItem(9);
        // a game is saved, so it asks first
        assertTrue(Phone.waitFor(() -> Main.mode == 17, 3000));
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 29, 15000));
        assertEquals(0, Main.currentLevel);
        assertEquals(0, Main.unlockedLevel);
        // Opening with false fails if the store is missing, so this also proves the store exists.
        RecordStore rs = RecordStore.openRecordStore("savegame", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0, record[0]);
        assertEquals(0, record[1]);
    }
}
