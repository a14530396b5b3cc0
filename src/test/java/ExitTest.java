import static org.junit.Assert.assertEquals;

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
        assertEquals(4, Menus.exit(231));
    }
}
