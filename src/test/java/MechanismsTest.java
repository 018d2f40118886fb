import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MechanismsTest {
    static Unit unitOfType(int type) {
        for (MapObject o = Main.entityHead; o != null; o = o.findNextPlaced()) {
            if (o instanceof Unit && o.type == type) {
                return (Unit) o;
            }
        }
        return null;
    }

    @Test
    public void blocksPlatesBridgesDoorsLiftsAndCrackedFloor() throws Exception {
        // the hero pushes the block; it slides and drops into the hole, which it fills
        Phone.playLevel(2);
        Phone.walkTo(2, 2);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(4, 2) == 87, 3000));
        Phone.walkTo(6, 2);
        assertEquals(6, Main.activeEntity.tileX);

        // Pip on the door switch: the door slides away
        Phone.changeLevel(3);
        Phone.walkTo(2, 4);
        Phone.hold("UP", 400);
        Phone.ok();
        Phone.press("SOFT1");
        Phone.walkTo(4, 4);
        Thread.sleep(1500);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> unitOfType(6) == null && Main.getTileType(5, 2) == 32, 4000));

        // Pip on the lift switch brings the lift down; the lift then carries the hero up
        Phone.changeLevel(4);
        Phone.control(0);
        Phone.walkTo(1, 5);
        Thread.sleep(1500);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(6, 3) == 40, 5000));
        Phone.control(1);
        Phone.walkTo(6, 3);
        assertTrue(Phone.waitFor(() -> Main.activeEntity.level == 4096, 5000));

        // Pip on the plate: the bridge grows over the pit; off it, the bridge goes back
        Phone.changeLevel(5);
        Phone.control(0);
        Phone.walkTo(0, 4);
        assertEquals(60, Main.getTileType(0, 4));
        assertTrue(Phone.waitFor(() -> Main.getTileAt(6, 2) == 66, 5000));
        Phone.walkTo(0, 3);
        assertEquals(33, Main.getTileType(0, 4));
        assertTrue(Phone.waitFor(() -> Main.isPitTile(Main.getTileAt(3, 2)), 5000));

        // a block on the cracked floor breaks all of it
        Phone.changeLevel(9);
        Phone.control(1);
        Phone.walkTo(1, 4);
        Phone.hold("UP", 100);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(2, 2) == 2 && Main.getTileAt(10, 3) == 2, 8000));
        assertEquals(32, Main.getTileAt(1, 2));
    }
}
