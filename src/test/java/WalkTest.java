import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void arrowsWalkTheCharacterWhereItMayGo() throws Exception {
        // a level wider than the screen: the view follows
        Phone.playLevel(10);
        int camera = Main.viewCenterX;
        Phone.walkTo(5, 4);
        assertEquals(5, Main.activeEntity.tileX);
        assertTrue(Main.viewCenterX < camera);
        // a pit refuses the step
        Phone.walkTo(9, 4);
        Phone.hold("RIGHT", 1000);
        assertEquals(9, Main.activeEntity.tileX);
        // a ramp leads up a level, and the step beside it is too high
        Phone.changeLevel(1);
        Phone.walkTo(3, 3);
        Phone.hold("UP", 1000);
        assertEquals(3, Main.activeEntity.tileY);
        assertEquals(0, Main.activeEntity.level);
        Phone.walkTo(4, 1);
        assertEquals(4096, Main.activeEntity.level);
    }
}
