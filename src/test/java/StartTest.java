import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /**
     * The logo, the sound prompt answered by a tap in the bottom-left corner (sound on), the intro,
     * then GameCanvas's loading screen with the choice handed to GameView.
     */
    @Test
    public void startsThroughThePromptIntoLoading() throws Exception {
        Emulator.start();
        Menus.prompt();
        LogoCanvas logo = (LogoCanvas) Emulator.current();
        assertFalse(LogoCanvas.isSoundEnabled());
        logo.pointerPressed(10, 300);
        assertTrue(LogoCanvas.isSoundEnabled());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas && GameCanvas.subState == 0;
            }
        }, 90000));
        assertTrue(GameView.musicEnabled);
        assertTrue(GameView.musicPending);
    }
}
