import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartyTest {
    @Test
    public void companionsJoinAndTheSwitchMovesControl() throws Exception {
        Phone.playLevel(3);
        // Pip lies on the map; touching him adds him, with his message
        Phone.walkTo(2, 4);
        Phone.hold("UP", 400);
        assertNotNull(Main.entities[0]);
        assertTrue(Phone.waitFor(() -> Main.mode == 34, 2000));
        assertEquals(Main.getResourceString(49), TextPager.text);
        Phone.ok();
        // the switch gives control to the next member, and the view goes along
        Phone.press("SOFT1");
        assertEquals(0, Main.activeEntity.type);
        Phone.press("SOFT1");
        assertEquals(1, Main.activeEntity.type);
        // alone, there is nobody to switch to
        Phone.changeLevel(0);
        Phone.ok();
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Main.mode == 34, 2000));
        assertEquals(Main.getResourceString(64), TextPager.text);
        Phone.ok();
        // from the fifth level on, Pip starts beside the hero
        Phone.changeLevel(4);
        assertEquals(Main.activeEntity.tileX - 1, Main.entities[0].tileX);
    }
}
