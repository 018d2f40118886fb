import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootTest {
    static boolean guards() {
        for (MapObject o = Main.entityHead; o != null; o = o.findNextPlaced()) {
            if (o instanceof Unit && ((Unit) o).isGuard()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shotsFlyHitAndBreak() throws Exception {
        // Max shoots while Vera is not in the team; the guard ahead falls
        Phone.playLevel(6);
        int most = 0;
        for (int i = 0; i < 30 && guards(); i++) {
            Phone.hold("RIGHT", 100);
            Phone.press("SELECT");
            Phone.press("SELECT");
            most = Math.max(most, Missile.liveCount);
        }
        assertTrue(most > 0 && most <= 3);
        assertTrue(Phone.waitFor(() -> !guards(), 3000));
        // Vera shoots the pillars; they break one after the other
        Phone.changeLevel(7);
        Phone.control(1);
        Phone.walkTo(2, 5);
        Phone.hold("RIGHT", 300);
        Phone.ok();
        Phone.control(2);
        assertEquals(2, Main.activeEntity.type);
        Phone.hold("UP", 80);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(1, 2) == 3 && Main.getTileAt(9, 2) == 3, 6000));
        // when someone else leads, Vera shoots the guards on her own
        Phone.changeLevel(16);
        Phone.control(1);
        assertTrue(Phone.waitFor(() -> {
            for (MapObject o = Main.entityHead; o != null; o = o.findNextPlaced()) {
                if (o instanceof Missile && ((Missile) o).owner == Main.entities[2]) {
                    return true;
                }
            }
            return false;
        }, 20000));
    }
}
