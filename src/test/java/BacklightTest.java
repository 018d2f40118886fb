import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class BacklightTest {
    @Test
    public void theBacklightIsRenewedUntilAMinuteWithoutKeys() throws Exception {
        Phone.start();
        Field renewed = GameCanvas.class.getDeclaredField("lastLightTime");
        renewed.setAccessible(true);
        Phone.press("DOWN");
        int keyTime = Main.lastKeyTime;
        Thread.sleep(12000);
        long soon = renewed.getLong(Main.canvas);
        // renewed every 5 s of the clock while keys are recent
        assertTrue(soon >= keyTime + 10000 && soon <= Main.getTime());
        Thread.sleep(56000);
        long late = renewed.getLong(Main.canvas);
        // no renewal once 60 s have passed since the key
        assertTrue(late < keyTime + 60000 && late >= keyTime + 50000);
        assertTrue(Main.getTime() > keyTime + 65000);
    }
}
