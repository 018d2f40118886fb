import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void guardsPatrolChaseShootAndNestsHatch() throws Exception {
        Phone.playLevel(6);
        Unit guard = MechanismsTest.unitOfType(3);
        // it keeps between the arrows while nobody is near
        int least = 99;
        int most = 0;
        for (int i = 0; i < 40; i++) {
            least = Math.min(least, guard.tileX);
            most = Math.max(most, guard.tileX);
            Thread.sleep(50);
        }
        assertTrue(least >= 7 && most <= 11);
        Phone.control(1);
        // it sees the hero coming, hunts him along a path and shoots
        Phone.walkTo(3, 1);
        Phone.ok();
        Phone.walkTo(4, 1);
        assertTrue(Phone.waitFor(() -> guard.command == 52 || guard.command == 45 || guard.command == 46 || guard.command == 47, 15000));
        assertTrue(Phone.waitFor(() -> Main.health < 30 || Main.activeEntity.command == 17, 15000));
        // nests on the rock hatch guards
        Phone.changeLevel(8);
        assertTrue(Phone.waitFor(() -> Main.getTileAt(1, 1) == 69 || Main.getTileAt(10, 1) == 69, 15000));
        assertTrue(Phone.waitFor(() -> MechanismsTest.unitOfType(3) != null, 1000));
    }
}
