import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the menus rest on; each test starts and ends on the main menu. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.start();
        Menus.toMainMenu();
    }

    /**
     * Reset progress asks first: back keeps the progress, select resets levels, plays and
     * challenges to the defaults and saves them.
     */
    @Test
    public void resetProgressAsksToConfirm() throws Exception {
        GameState.levelStates[3] = 2;
        GameState.levelPlays[0] = 4;
        GameState.challengeStates[9] = 2;
        Menus.tap(120, 101);
        Menus.at(1, 11);
        Menus.key(-1);
        Menus.key(-5);
        Menus.at(1, 13);
        Menus.key(-22);
        Menus.at(1, 11);
        assertEquals(2, GameState.levelStates[3]);
        Menus.key(-1);
        Menus.key(-5);
        Menus.at(1, 13);
        Menus.key(-5);
        Menus.at(1, 11);
        assertEquals(0, GameState.levelStates[3]);
        assertEquals(0, GameState.levelPlays[0]);
        assertEquals(0, GameState.challengeStates[9]);
        assertEquals(0, GameView.readInt(ImageCache.readRecord("rms"), 52 + 12));
        Menus.key(-22);
        Menus.at(1, 1);
    }

    /**
     * Online without a user id leads to the sign-in scene; its code keypad takes digits by taps
     * and deletes them, and back keys lead out again.
     */
    @Test
    public void onlineWithoutAUserAsksToSignInWithACode() throws Exception {
        Menus.tap(120, 75);
        Menus.at(1, 9);
        Menus.key(-1);
        Menus.key(-5);
        Menus.at(1, 38);
        Menus.tap(120, 161);
        Menus.at(1, 30);
        Menus.key(-5);
        Menus.at(1, 31);
        Menus.tap(62, 111);
        Menus.at(1, 31);
        Menus.tap(120, 155);
        Menus.at(1, 31);
        assertEquals(1, GameView.codeDigits[0]);
        assertEquals(5, GameView.codeDigits[1]);
        Menus.tap(120, 243);
        Menus.at(1, 31);
        assertEquals(0, GameView.codeDigits[1]);
        Menus.key(-22);
        Menus.at(1, 30);
        Menus.key(-22);
        Menus.at(1, 9);
        Menus.key(-22);
        Menus.at(1, 1);
    }
}
