import static org.junit.Assert.assertTrue;

/**
 * Drives the menus as a player does: starts the game on a fresh record store, answers the sound
 * prompt, then presses keys and taps on the canvas and waits for scenes.
 */
final class Menus {
    static GameCanvas canvas;

    /**
     * Starts the game, answers the sound prompt with "no" (opening MIDI players is slow without an
     * audio line) and waits for the first menu (mode 2 on a fresh record store).
     */
    static void start() throws Exception {
        Emulator.start();
        until(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof LogoCanvas;
            }
        });
        Thread.sleep(2300);
        ((LogoCanvas) Emulator.current()).pointerPressed(230, 300);
        // Sounds load first, which takes long without an audio line.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas && GameCanvas.subState == 1;
            }
        }, 90000));
        canvas = (GameCanvas) Emulator.current();
    }

    /** From the first-run menu's sound scene, taps "Start" and waits for the main menu. */
    static void toMainMenu() throws Exception {
        at(2, 1);
        tap(120, 163);
        at(1, 1);
    }

    static void until(Emulator.Condition condition) throws Exception {
        assertTrue(Emulator.waitFor(condition, 15000));
    }

    /** Waits for a menu mode and scene with no transition running and the scene drawn. */
    static void at(final int mode, final int scene) throws Exception {
        until(new Emulator.Condition() {
            public boolean holds() {
                return GameView.mode == mode && GameView.scene == scene && (GameCanvas.subState == 1 || GameCanvas.subState == 4);
            }
        });
        Thread.sleep(300);
    }

    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(120);
        canvas.keyReleased(code);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        Thread.sleep(120);
        canvas.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Text id of the current language and bank. */
    static String text(int id) {
        CharBuffer out = new CharBuffer(64);
        Renderer.loadText(id, out);
        return out.toString();
    }
}
