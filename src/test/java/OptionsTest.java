import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    /**
     * Options: the language row changes every text at once and vibration toggles; both go into
     * the "rms" record, and the next start reads what the record holds.
     */
    @Test
    public void languageAndVibrationAreStoredAndReadBackOnTheNextStart() throws Exception {
        Menus.start();
        Menus.toMainMenu();
        Menus.tap(120, 127);
        Menus.at(1, 5);
        assertEquals(0, GameView.vars[1]);
        assertEquals(-1, GameView.vars[2]);
        // Select on the row with no language chosen yet keeps the default one.
        Menus.key(-5);
        Menus.at(1, 5);
        assertEquals("Pool", Menus.text(29));
        Menus.key(-3);
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                return "Billar".equals(Menus.text(29));
            }
        });
        Menus.at(1, 5);
        assertEquals(13, GameView.vars[3]);
        Menus.key(-2);
        Menus.key(-2);
        Menus.key(-4);
        assertEquals(1, GameView.vars[1]);
        Menus.key(-22);
        Menus.at(1, 1);
        byte[] record = ImageCache.readRecord("rms");
        assertEquals(3, GameView.readInt(record, 0));
        assertEquals(0, GameView.readInt(record, 472));

        Menus.exit(231);
        GameView.writeInt(record, 0, 1);
        GameView.writeInt(record, 472, 1);
        ImageCache.writeRecord("rms", record, record.length);
        // The next start reads the record as GameView.init does, here with the game ended.
        GameView.init(Menus.canvas);
        assertEquals(1, Emulator.field(GameView.class, "language"));
        assertEquals(1, Emulator.field(GameView.class, "vibrateOn"));
    }
}
