import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Drives the real MIDlet in MicroEmulator's headless emulator, in the test's JVM: device buttons
 * in, Main's state out. The emulator's state is static, so each test class runs in a JVM of its
 * own.
 */
final class Phone {
    interface Condition {
        boolean holds();
    }

    private static boolean started;

    /** Starts the game and waits for the main menu. */
    static void start() throws Exception {
        start(-1, 0);
    }

    /**
     * Starts the game as a player who saved before: while the logos show, record 1 of the
     * "savegame" store gets the highest unlocked level and the level chosen last.
     */
    static void start(int unlocked, int chosen, String... properties) throws Exception {
        if (started) {
            return;
        }
        started = true;
        String[] args = {"--appclassloader", "system", "--resizableDevice", "128", "128", "Main"};
        if (properties.length > 0) {
            // MIDlet properties, as a JAD file would give them
            java.io.File jad = java.io.File.createTempFile("program", ".jad");
            jad.deleteOnExit();
            java.io.PrintWriter out = new java.io.PrintWriter(jad, "UTF-8");
            for (String p : properties) {
                out.println(p);
            }
            out.close();
            args = new String[] {args[0], args[1], args[2], args[3], args[4], args[5], "--propertiesjad", jad.getPath()};
        }
        Headless.main(args);
        waitFor(() -> Main.mode == 37, 20000);
        if (unlocked >= 0) {
            RecordStore rs = RecordStore.openRecordStore("savegame", true);
            rs.addRecord(new byte[] {(byte) unlocked, (byte) chosen}, 0, 2);
            rs.closeRecordStore();
        }
        waitFor(() -> Main.mode == 6, 30000);
        Thread.sleep(300);
    }

    /** Polls the condition under the game's lock until it holds or the time is up. */
    static boolean waitFor(Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (Main.lock) {
                if (condition.holds()) {
                    return true;
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    static void hold(String button, long ms) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(button);
        input.buttonPressed(b, '\0');
        Thread.sleep(ms);
        input.buttonReleased(b, '\0');
        Thread.sleep(120);
    }

    static void press(String button) throws InterruptedException {
        hold(button, 120);
    }

    /** Types keys as a player would: * and # and digits. */
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            press(c == '*' ? "ASTERISK" : c == '#' ? "POUND" : String.valueOf(c));
        }
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** From the main menu, Continue and then Play on the level the list offers first. */
    static void continueGame() throws InterruptedException {
        selectMenuItem(20);
        waitFor(() -> Main.mode == 40, 3000);
        press("SELECT");
        waitFor(() -> Main.mode == 29, 15000);
    }

    /** Starts a level, as a player with every level unlocked who chose it last. */
    static void playLevel(int level) throws Exception {
        start(17, level);
        continueGame();
    }

    /** From play, through the in-game menu to the main menu, then Continue and Play on the level. */
    static void changeLevel(int level) throws InterruptedException {
        press("SOFT2");
        waitFor(() -> Main.mode == 33, 3000);
        selectMenuItem(23);
        waitFor(() -> Main.mode == 32, 3000);
        press("SOFT1");
        waitFor(() -> Main.mode == 6, 3000);
        selectMenuItem(20);
        waitFor(() -> Main.mode == 40, 3000);
        for (int i = 0; i < 18 && Main.levelListSelection != level; i++) {
            press("DOWN");
        }
        press("SELECT");
        waitFor(() -> Main.mode == 29 && Main.currentLevel == level, 15000);
        Thread.sleep(300);
    }

    /** Moves the highlight of the current menu to the command and selects it with FIRE. */
    static void selectMenuItem(int command) throws InterruptedException {
        for (int i = 0; i < 16 && Main.menuCommands[Main.getSelection()] != command; i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    /** Switches until the character of the type leads. */
    static void control(int type) throws InterruptedException {
        for (int i = 0; i < 3 && Main.activeEntity.type != type; i++) {
            press("SOFT1");
        }
    }

    /** Presses FIRE until the message panel is gone: More, then OK. */
    static void ok() throws InterruptedException {
        for (int i = 0; i < 10 && waitFor(() -> Main.mode == 34, 1500); i++) {
            press("SELECT");
            Thread.sleep(200);
        }
    }

    /** Walks the active character to the tile, first along x, then along y. */
    static void walkTo(int x, int y) throws InterruptedException {
        walk(true, x);
        walk(false, y);
    }

    private static void walk(boolean horizontal, int target) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && Main.mode == 29) {
            Unit u = Main.activeEntity;
            int tile = horizontal ? u.tileX : u.tileY;
            int at = horizontal ? Main.unpackHigh(u.position) : Main.unpackLow(u.position);
            int centre = (target << 16) + 32768;
            if (tile == target && Math.abs(at - centre) < 12000) {
                break;
            }
            String b = horizontal ? (at < centre ? "RIGHT" : "LEFT") : (at < centre ? "DOWN" : "UP");
            hold(b, tile == target ? 60 : 120);
        }
        Thread.sleep(150);
    }

    /** The colour of a pixel of the 128x128 display. */
    static int pixel(int x, int y) {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                ((org.microemu.device.j2se.J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        return img.getRGB(x, y) & 0xffffff;
    }

    /** Whether any pixel of the area has the colour. */
    static boolean shows(int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (pixel(i, j) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }
}
