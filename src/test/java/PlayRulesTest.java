import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayRulesTest {
    static boolean blocked(Unit unit, int x, int y) {
        long p = Main.packPosition(x, y);
        return Main.isMoveBlocked(unit, x, y, Main.unpackHigh(p), Main.unpackLow(p), unit.level, true, false);
    }

    @Test
    public void heightsPathsBlocksPlatesAndHealth() throws Exception {
        // heights: the second level's ramp and its raised floor
        Phone.playLevel(1);
        Unit max = Main.activeEntity;
        assertFalse(blocked(max, 2, 5));
        assertTrue(blocked(max, 3, 2));            // one level up
        assertFalse(blocked(max, 4, 3));           // the ramp
        assertTrue(blocked(max, 0, -1));           // off the map
        Phone.walkTo(4, 1);
        assertTrue(blocked(Main.activeEntity, 3, 3));   // one level down

        // the guard's path to Max: at most 25 steps, each to a neighbouring tile
        Phone.changeLevel(6);
        Unit guard = MechanismsTest.unitOfType(3);
        synchronized (Main.lock) {
            int result = Main.findPath(guard, 1, 1);
            assertTrue(result == 1 || result == 2);
            assertTrue(guard.pathIndex < 25);
            int x = guard.tileX;
            int y = guard.tileY;
            for (int i = guard.pathIndex; i >= 0; i--) {
                int nx = guard.path[i] >> 8;
                int ny = guard.path[i] & 0xff;
                assertEquals(1, Math.abs(nx - x) + Math.abs(ny - y));
                x = nx;
                y = ny;
            }
            // each node found costs its parent's cost plus one step of 2
            long[][] lists = {Main.closedList, Main.openList};
            int[] counts = {Main.closedCount, Main.openCount};
            for (int l = 0; l < 2; l++) {
                for (int i = 0; i < counts[l]; i++) {
                    long node = lists[l][i];
                    long px = (node >> 36 & 0xff) + Main.dirX((int) (node & 0xf));
                    long py = (node >> 28 & 0xff) + Main.dirY((int) (node & 0xf));
                    for (int j = 0; j < Main.closedCount; j++) {
                        long parent = Main.closedList[j];
                        long cost = parent >> 12 & 0xff;
                        if (parent != node && (parent >> 36 & 0xff) == px && (parent >> 28 & 0xff) == py && cost > 0) {
                            assertEquals(cost + 2, node >> 12 & 0xff);
                        }
                    }
                }
            }
        }

        // the first kind of block fills a hole for everyone; the second blocks Pip
        Phone.changeLevel(13);
        Phone.control(1);
        Phone.walkTo(1, 4);
        Phone.walkTo(2, 4);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(4, 4) == 88, 3000));
        assertTrue(blocked(Main.entities[0], 4, 4));
        assertFalse(blocked(Main.entities[1], 4, 4));
        Phone.walkTo(1, 0);
        Phone.walkTo(2, 0);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileAt(4, 0) == 87, 3000));
        assertFalse(blocked(Main.entities[0], 4, 0));

        // a block that stops on the plate holds it down, and the bridge grows
        Phone.changeLevel(10);
        Phone.control(1);
        Phone.walkTo(5, 4);
        Phone.walkTo(5, 3);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Main.getTileType(5, 0) < 0, 3000));
        assertTrue(Phone.waitFor(() -> Main.getTileAt(14, 2) == 66, 6000));

        // health: 99 by cheat, but the next hit brings it into 0..30
        Phone.changeLevel(6);
        Phone.type("*2022#");
        assertEquals(99, Main.health);
        Phone.control(1);
        Phone.walkTo(3, 1);
        Phone.ok();
        Phone.walkTo(5, 1);
        assertTrue(Phone.waitFor(() -> Main.health <= 30, 30000));
    }
}
