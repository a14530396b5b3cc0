import javax.microedition.lcdui.Graphics;

/**
 * The table, balls and cue: loading and drawing of the match.
 */
final class BallController {
    public static void reset() {
    }

    public static boolean checkHit(int index) {
        return true;
    }

    public static void draw(Graphics g) {
        g.setColor(0x0b6623);
        g.fillRect(0, 0, 240, 320);
    }
}
