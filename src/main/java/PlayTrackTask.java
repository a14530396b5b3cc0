/**
 * Runnable that plays track 7 once, neither looping nor remembered for resume.
 */
final class PlayTrackTask implements Runnable {
	public final void run() {
		SoundManager.playTrack(7, 80);
	}
}
