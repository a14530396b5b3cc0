/**
 * Effects of the match, prepared in the last loading phase: the ring where a ball dropped, the
 * flash after a foul, the sound effects and the vibration.
 */
final class EffectController {
    /** Ticks left of the ring drawn at each pocket. */
    static int[] rings;
    /** Ticks left of the foul flash. */
    static int flash;
    private static int soundFrame = -1;

    public static void reset() {
        rings = null;
        flash = 0;
    }

    /**
     * Loading phase 7: step 0 makes the pocket rings.
     */
    public static void loadRings(int step) {
        if (step == 0) {
            rings = new int[6];
        }
    }

    /**
     * Plays sound track (GameCanvas's soundNames) on its own thread, at most one a tick.
     */
    static void sound(int track) {
        if (soundFrame != GameCanvas.totalFrames) {
            soundFrame = GameCanvas.totalFrames;
            GameState.trackId = track;
            new Thread(new SoundTaskOne()).start();
        }
    }

    static void pot(int pocket) {
        rings[pocket] = 12;
        sound(7);
        SoundManager.vibrate();
    }

    static void foul() {
        flash = 24;
        SoundManager.vibrate();
    }

    static void tick() {
        for (int p = 0; p < 6; p++) {
            if (rings[p] > 0) {
                rings[p]--;
            }
        }
        if (flash > 0) {
            flash--;
        }
    }
}
