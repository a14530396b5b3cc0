import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Told when a sound player finishes: a track with repeats left plays again, else it is no longer
 * the one to resume.
 */
final class PlayerEndListener implements PlayerListener {
    public final void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            if (SoundManager.getRepeatCount() > 0) {
                SoundManager.decrementRepeatCount();
                SoundManager.playTrackOnce(SoundManager.getSavedState()[0]);
            } else {
                SoundManager.clearRequestedTrack();
            }
        }
    }
}
