/*
 * Opens the options screen and toggles sound, then music, checking the toggles through
 * isSoundEnabled, isMusicEnabled and checkCondition.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndMusicSwitchOffAndOn() throws Exception {
        Phone.start();
        Phone.selectMenuItem(26);
        assertTrue(Phone.waitFor(() -> Main.mode == 15, 3000));
        // Both hold at first; a negated id holds once its setting is off.
        assertTrue(Main.checkCondition(2) && Main.checkCondition(3));
        Phone.selectMenuItem(28);
        assertFalse(Main.isSoundEnabled());
        assertTrue(Main.checkCondition(-2));
        Phone.selectMenuItem(28);
        assertTrue(Main.isSoundEnabled());
        // Sound is back on, so 2 holds again while music is off.
        Phone.selectMenuItem(29);
        assertFalse(Main.isMusicEnabled());
        assertTrue(Main.checkCondition(-3) && Main.checkCondition(2));
        // the screen stays, and Back leaves it
        assertTrue(Main.mode == 15);
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Main.mode == 6, 3000));
    }
}
