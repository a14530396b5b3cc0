import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts ProjectMain in MicroEmulator's headless host, on the game's device and JAD, with a fresh
 * in-memory record store, and waits for what the game shows.
 */
final class Emulator {
    static void start() {
        org.microemu.app.Headless.main(new String[]{"--device", "pool/device.xml", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "pool.jad", "ProjectMain"});
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    static Displayable current() {
        return ProjectMain.midlet == null ? null : Display.getDisplay(ProjectMain.midlet).getCurrent();
    }

    /** A private static field of the game, read for a wait on the game's own state. */
    static Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
