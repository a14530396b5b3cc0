/**
 * Effects of the match, prepared in the last loading phase.
 */
final class EffectController {
    public static void reset() {
    }

    public static void trigger(int step) {
    }
}
