import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {
    /** "More games" ends the MIDlet through GameCanvas mode 5, which runs TaskRunnable first. */
    @Test
    public void moreGamesEndsTheGameInMode5() throws Exception {
        Menus.start();
        Menus.toMainMenu();
        assertEquals(5, Menus.exit(205));
    }
}
