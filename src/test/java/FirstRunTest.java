import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest {
    /**
     * A start without a settings record goes through menu mode 2: language (by a tap, then keys)
     * and sound, then the main menu; the choice is stored, and a later start reads the record and
     * so goes to the main menu at once.
     */
    @Test
    public void aFirstStartAsksLanguageAndSoundAndLaterStartsGoToTheMainMenu() throws Exception {
        Menus.start();
        assertTrue(GameView.firstRun);
        Menus.at(2, 1);
        Menus.tap(120, 111);
        Menus.at(2, 0);
        Menus.key(-2);
        Menus.key(-5);
        Menus.at(2, 1);
        assertEquals("Bienvenue !", Menus.text(30));
        assertEquals(1, GameView.vars[0]);
        Menus.tap(120, 137);
        assertEquals(0, GameView.vars[0]);
        Menus.tap(120, 137);
        assertEquals(1, GameView.vars[0]);
        Menus.toMainMenu();
        assertEquals(4, GameCanvas.subState);
        assertEquals("Billard", Menus.text(29));
        assertFalse(GameView.musicEnabled);
        byte[] record = ImageCache.readRecord("rms");
        assertEquals(1, GameView.readInt(record, 0));
        assertEquals(0, GameView.readInt(record, 4));

        // A later start reads the record as GameView.init does (a new VM starts without firstRun)
        // and loads the main menus.
        Menus.between(new Runnable() {
            public void run() {
                GameView.firstRun = false;
                GameView.init(Menus.canvas);
                GameCanvas.setSubState(0);
            }
        });
        Menus.at(1, 1);
        Menus.exit(231);
    }
}
