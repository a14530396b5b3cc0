/**
 * The game's random sequence and a small arithmetic helper. The settings themselves are read by
 * GameView.init; seedRandom only seeds the sequence.
 */
final class SettingsStore {
    private static int seed = 1;

    public static void seedRandom() {
        seed = (int) System.currentTimeMillis() | 1;
    }

    /**
     * Next value of a 32-bit xorshift sequence; any int, negative ones included.
     */
    public static int nextRandom() {
        seed ^= seed << 13;
        seed ^= seed >>> 17;
        seed ^= seed << 5;
        return seed;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }
}
