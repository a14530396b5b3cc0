import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest {
    /**
     * A help page opened by a tap and keys, left by the back key and the right soft key; then the
     * career path by keys (play, career, game type, level grid, level) up to the match load, which
     * opens menu03 at its loading tip.
     */
    @Test
    public void helpAndBackThenTheCareerPathUpToTheMatchLoad() throws Exception {
        Menus.start();
        Menus.toMainMenu();
        Menus.tap(120, 153);
        Menus.at(1, 23);
        Menus.key(-2);
        Menus.key(-5);
        Menus.at(1, 24);
        assertEquals(36, GameView.vars[0]);
        assertEquals(53, GameView.vars[2]);
        Menus.key(-22);
        Menus.at(1, 23);
        Menus.tap(200, 300);
        Menus.at(1, 1);

        Menus.key(-5);
        Menus.at(1, 9);
        Menus.key(-2);
        Menus.key(-5);
        Menus.at(1, 17);
        assertEquals(213, GameView.vars[1]);
        Menus.key(-5);
        Menus.at(1, 18);
        Menus.key(-5);
        Menus.at(1, 19);
        Menus.key(-5);
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                return GameView.mode == 3 && GameView.scene == 39;
            }
        });
        assertTrue(GameView.vars[0] >= 0 && GameView.vars[0] <= 9 && GameView.vars[0] != 4);
    }
}
