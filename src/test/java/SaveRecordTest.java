/*
 * Creates an empty save store while the logos show and checks the game then treats it as no saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveRecordTest {
    @Test
    public void anEmptyStoreStartsAFreshGame() throws Exception {
        // the store exists but holds no record
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "Main"});
        Phone.waitFor(() -> Main.mode == 37, 20000);
        // Made before the main menu appears, so the game finds the store without any record in it.
        RecordStore.openRecordStore("savegame", true).closeRecordStore();
        Phone.waitFor(() -> Main.mode == 6, 30000);
        assertFalse(Main.hasSavedGame());
        assertEquals(0, Main.unlockedLevel);
        assertEquals(0, Main.levelListSelection);
    }
}
