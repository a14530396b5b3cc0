import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

/**
 * Drives the game as a player does: starts it on a fresh record store, answers the sound prompt,
 * then presses keys and taps on the canvas and waits for scenes, all on the game's own state.
 */
final class Menus {
    static GameCanvas canvas;

    /**
     * Starts the game, answers the sound prompt with "no" (opening MIDI players is slow without an
     * audio line) and waits for the first menu (mode 2 on a fresh record store).
     */
    static void start() throws Exception {
        Emulator.start();
        prompt();
        ((LogoCanvas) Emulator.current()).pointerPressed(230, 300);
        // Sounds load first, which takes long without an audio line.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas && GameCanvas.subState == 1;
            }
        }, 90000));
        canvas = (GameCanvas) Emulator.current();
    }

    /** Waits until the logo has made way for the sound prompt. */
    static void prompt() throws Exception {
        until(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof LogoCanvas && !(Boolean) Emulator.field(LogoCanvas.class, "showLogo");
            }
        });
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

    /** Waits until the game loop has run n more ticks (each ends with a paint). */
    static void ticks(int n) throws Exception {
        final int end = GameCanvas.totalFrames + n;
        until(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.totalFrames >= end;
            }
        });
    }

    /**
     * Waits for a menu mode and scene (in the menus or over a match) with no transition running,
     * then for the tick that entered it to end with its paint.
     */
    static void at(final int mode, final int scene) throws Exception {
        Emulator.Condition there = new Emulator.Condition() {
            public boolean holds() {
                int subState = GameCanvas.subState;
                return GameView.mode == mode && GameView.scene == scene && (subState == 1 || subState == 4 || subState == 7)
                        && (Integer) Emulator.field(GameView.class, "transitionTimer") <= 0;
            }
        };
        until(there);
        ticks(2);
        until(there);
    }

    /**
     * Runs the action on the display's event thread, where the device gives input, while the game
     * thread waits there for its paint: after a tick has read and cleared its input and before the
     * next one reads it, so no input is lost and no tick sees a change half made; the menus act on
     * the item that paint focuses. Then holds until the game has run two more ticks, the first of
     * which reads the input.
     */
    static void between(final Runnable action) throws Exception {
        final Thread game = (Thread) Emulator.field(GameCanvas.class, "gameThread");
        final int[] ranAt = {-1};
        Display.getDisplay(ProjectMain.midlet).callSerially(new Runnable() {
            public void run() {
                while (game.isAlive() && !waitsForPaint(game)) {
                    Thread.yield();
                }
                action.run();
                ranAt[0] = GameCanvas.totalFrames;
            }
        });
        until(new Emulator.Condition() {
            public boolean holds() {
                return ranAt[0] >= 0 && (GameCanvas.totalFrames >= ranAt[0] + 2 || !game.isAlive());
            }
        });
    }

    static boolean waitsForPaint(Thread game) {
        for (StackTraceElement frame : game.getStackTrace()) {
            if (frame.getMethodName().equals("serviceRepaints")) {
                return true;
            }
        }
        return false;
    }

    static void key(final int code) throws Exception {
        between(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
            }
        });
        canvas.keyReleased(code);
    }

    static void tap(final int x, final int y) throws Exception {
        between(new Runnable() {
            public void run() {
                canvas.pointerPressed(x, y);
            }
        });
        canvas.pointerReleased(x, y);
    }

    /**
     * Taps the main menu item at y (exit, at 231, asks first and is confirmed) and waits until the
     * game has stopped its thread; returns the GameCanvas mode it ended in.
     */
    static int exit(int y) throws Exception {
        tap(120, y);
        if (y == 231) {
            at(1, 2);
            key(-5);
        }
        until(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.field(GameCanvas.class, "gameThread") == null;
            }
        });
        return (Integer) Emulator.field(GameCanvas.class, "mode");
    }

    /** Text id of the current language and bank. */
    static String text(int id) {
        CharBuffer out = new CharBuffer(64);
        Renderer.loadText(id, out);
        return out.toString();
    }
}
