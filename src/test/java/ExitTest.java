import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Test;

public class ExitTest {
    /** "Exit" asks to confirm, then ends the MIDlet through GameCanvas mode 4. */
    @Test
    public void exitConfirmedEndsTheGame() throws Exception {
        Menus.start();
        Menus.toMainMenu();
        Menus.tap(120, 231);
        Menus.at(1, 2);
        Menus.key(-22);
        Menus.at(1, 1);
        assertEquals(4, endsInMode(231));
    }

    /** Taps the main menu item at y, confirms, and returns the GameCanvas mode the game ends in. */
    static int endsInMode(int y) throws Exception {
        // The platform may leave the JVM when the MIDlet is destroyed; the test stays.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        final Field mode = GameCanvas.class.getDeclaredField("mode");
        mode.setAccessible(true);
        Menus.tap(120, y);
        if (y == 231) {
            Menus.at(1, 2);
            Menus.key(-5);
        }
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return mode.getInt(null) >= 4;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        int ended = mode.getInt(null);
        // Lets the game thread end the MIDlet, then lets the test JVM exit again.
        Thread.sleep(2500);
        System.setSecurityManager(null);
        return ended;
    }
}
