/**
 * Runnable that plays track GameState.trackId through SoundManager.playTrack, passing 1.
 */
final class SoundTaskOne implements Runnable {
    public final void run() {
        SoundManager.playTrack(GameState.trackId, 1);
    }
}
