/**
 * Always plays track 7, with the same second argument as SoundTaskOne.
 */
final class SoundTaskTwo implements Runnable {
    public final void run() {
        SoundManager.playTrack(7, 1);
    }
}
