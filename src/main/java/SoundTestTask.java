/**
 * Runnable that plays track 7 through SoundManager.playTrack, passing 1.
 */
final class SoundTestTask implements Runnable {
    public final void run() {
        SoundManager.playTrack(7, 1);
    }
}
