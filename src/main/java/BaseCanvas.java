import javax.microedition.lcdui.Canvas;

/**
 * The full-screen Canvas that GameCanvas draws on; the game assumes a 240x320 screen.
 */
abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
