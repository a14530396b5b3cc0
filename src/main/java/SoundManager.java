/*
 * Static sound and key helper built on MIDP Media API players. loadTracks fills ten slots, trying
 * a WAV and then a MIDI resource per name, and playTrack starts a slot unless another one is
 * playing. The track and flags passed with bit 4 are remembered so that setSoundEnabled(true) and
 * resumeTrack can replay them. initialize must run first, because loading uses the stored MIDlet
 * and setKeyState reads keyMask.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundManager {
	private static Player[] players;
	private static String[] resourcePaths;
	private static int[] trackTypes;
	private static int currentTrack;
	private static int requestedTrack;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int trackCount;
	/**
	 * Holds the mask of the last pressed key only; it is replaced rather than ORed, and any
	 * release clears it.
	 */
	public static int keyState;
	private static short[] keyMask;
	private static int requestedFlags;
	private static int[] savedState;
	private static int repeatCount;
	private static boolean stopRequested;
	private static MIDlet midlet;
	/**
	 * Paired by index with mimeTypes; trackTypes records which index loaded, 0 for WAV and 1 for
	 * MIDI.
	 */
	private static final String[] fileExtensions = { ".wav", ".mid" };
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi" };

	public static void initialize(MIDlet midlet) {
		SoundManager.midlet = midlet;
		// Sized 256 because setKeyState keeps only the low byte of a code. For example, -3 & 0xff
		// is 0xfd, which maps to 1, the same bit as '4'.
		keyMask = new short[256];
		keyMask['2'] = 4;
		keyMask['8'] = 8;
		keyMask['4'] = 1;
		keyMask['6'] = 2;
		keyMask['5'] = 16;
		keyMask['7'] = 2048;
		keyMask['9'] = 4096;
		keyMask[0xfd] = 1;
		keyMask[0xfc] = 2;
		keyMask[0xff] = 4;
		keyMask[0xfe] = 8;
		keyMask[0xfb] = 16;
		keyMask['\u00eb'] = 64;
		keyMask['\u00ea'] = 32;
	}

	public static void setKeyState(int keyCode, boolean pressed) {
		if (pressed) {
			keyState = keyMask[keyCode & 0xff];
		} else {
			keyState = 0;
		}
	}

	public static boolean requestStop(int reason) {
		boolean handled = false;
		// Reasons 0 and 1 behave the same. Any other reason changes nothing and returns false.
		switch (reason) {
		case 0:
			handled = true;
			keyState = 0;
			stopRequested = true;
			stopCurrent();
			break;
		case 1:
			keyState = 0;
			stopRequested = true;
			stopCurrent();
			handled = true;
			break;

		}
		return handled;
	}

	public static boolean resumeTrack(int reason) {
		boolean handled = false;
		switch (reason) {
		case 0:
			handled = true;
			keyState = 0;
			stopRequested = true;
			playTrack(requestedTrack, requestedFlags);
			break;
		case 1:
			handled = true;
			if (GameView.mode == 1) {
				setSoundEnabled(true);
				GameView.redrawCount = 1;
			}
			break;
		}
		return handled;
	}

	/**
	 * Reads and clears the flag, so a true result means a stop or a resume set it since the last
	 * call.
	 */
	public static boolean consumeStopFlag() {
		boolean hadStop = stopRequested;
		stopRequested = false;
		return hadStop;
	}

	/**
	 * 设置声音开关。 当关闭时，停止当前播放； 当开启时，有可能是从暂停模式回来，需要恢复之前播放的音乐。
	 */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			// stopCurrent forgets the track to resume; switching sound back on resumes it.
			int trackToResume = requestedTrack;
			stopCurrent();
			requestedTrack = trackToResume;
			return;
		}
		// A closed Player cannot be started again, so every loaded slot is rebuilt from its path
		// and MIME type. Any exception ends the rebuild early, but the remembered track is still
		// requested below.
		try {
			Thread.sleep(50);
			Thread.yield();
			keyState = 0;
			stopRequested = true;
			for (int i = 0; i < players.length; i++) {
				// A slot that failed to load stays empty.
				if (players[i] == null) {
					continue;
				}
				players[i].close();
				if (trackTypes[i] == 0) {
					players[i] = Manager.createPlayer(midlet.getClass()
							.getResourceAsStream(resourcePaths[i]),
							"audio/x-wav");
				} else {
					players[i] = Manager.createPlayer(midlet.getClass()
							.getResourceAsStream(resourcePaths[i]),
							"audio/midi");
				}
				players[i].addPlayerListener(new PlayerEndListener());
				players[i].prefetch();
				players[i].realize();
			}
			Thread.sleep(50);
			Thread.yield();
		} catch (Exception ex) {
		}
		// If nothing was remembered this is -1, and the range check in playTrack ignores it.
		playTrack(requestedTrack, requestedFlags);
	}

	/**
	 * 设置震动开关。注意：如果设备不支持Display.vibrate，可能无效。
	 */
	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * 播放指定索引的音频轨道。如果声音已开启且播放器存在，则开始播放； 可根据flags参数设置是否循环以及是否记录该音轨以便之后恢复播放。
	 */
	public static void playTrack(int index, int flags) {
		if (!soundEnabled)
			return;
		if ((index >= 0) && (index < trackCount)) {
			// Flag value 4 remembers the track for resume and value 2 makes it loop; flags 6 does
			// both, flags 80 neither.
			if ((flags & 4) != 0) {
				requestedTrack = index;
				requestedFlags = flags;
			} else {
				requestedTrack = -1;
			}
			startTrack(index, (flags & 2) != 0);
		}
	}

	/**
	 * 加载游戏所需的所有音频资源。加载前先停止现有音轨并释放资源。
	 */
	public static void loadTracks(String paths[], int flags) {
		stopCurrent();
		stopAll();
		requestedTrack = -1;
		currentTrack = -1;
		players = new Player[10];
		resourcePaths = new String[10];
		trackTypes = new int[10];
		savedState = new int[4];
		repeatCount = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 2; j++) {
				try {
					// A paths array shorter than ten raises an index error here, which is caught
					// and leaves that slot empty.
					resourcePaths[i] = new String("/" + paths[i]
							+ fileExtensions[j]);

					players[i] = Manager.createPlayer(midlet.getClass()
							.getResourceAsStream(resourcePaths[i]),
							mimeTypes[j]);

					players[i].realize();
					players[i].prefetch();
					trackTypes[i] = j;
				} catch (Exception e) {
					// The path is cleared with the player, so setSoundEnabled skips the slot.
					resourcePaths[i] = null;
					players[i] = null;
				}
				if (players[i] != null) {
					break;
				}
			}
		}
		// Stays ten even with empty slots; startTrack checks each slot for null.
		trackCount = 10;
	}

	public static void stopCurrent() {
		requestedTrack = -1;
		try {
			if ((currentTrack >= 0) && (players[currentTrack] != null)) {
				players[currentTrack].stop();
				// The player is closed here, so its slot cannot play again until loadTracks or
				// setSoundEnabled(true) creates a new one.
				players[currentTrack].deallocate();
				players[currentTrack].close();
			}
			// Inside the try block: if stopping throws, currentTrack and repeatCount keep their
			// old values.
			currentTrack = -1;
			repeatCount = 0;
		} catch (Exception ex) {
		}
	}

	public static void stopAll() {
		requestedTrack = -1;
		// Before the first loadTracks, trackCount is 0, so the null players array is never read.
		for (int i = 0; i < trackCount; i++) {
			// A player that stopCurrent closed throws on stop; the ones after it are still closed.
			try {
				if (players[i] != null) {
					players[i].stop();
					players[i].close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void vibrate() {
		if (!vibrationEnabled)
			return;
		Display.getDisplay(midlet).vibrate(200);
	}

	private static void startTrack(int index, boolean loop) {
		if (!soundEnabled)
			return;
		if (players[index] != null) {
			try {
				// A request made while a track is playing is dropped.
				if ((currentTrack < 0)
						|| (players[currentTrack].getState() != Player.STARTED)) {
					if (currentTrack >= 0) {
						players[currentTrack].stop();
					}
					if (loop) {
						// A loop count of -1 repeats the track until it is stopped.
						players[index].setLoopCount(-1);
					}
					players[index].start();
					// Set only after start returns, so a failed start leaves the previous index in
					// place.
					currentTrack = index;
				}
			} catch (Exception ex) {
			}
		}
	}

	static int clearRequestedTrack() {
		requestedTrack = -1;
		// Always returns -1.
		return requestedTrack;
	}

	static int getRepeatCount() {
		return repeatCount;
	}

	static int[] getSavedState() {
		// Returns the internal array itself, so writes by the caller change the stored state; it
		// is null before loadTracks.
		return savedState;
	}

	static void playTrackOnce(int index) {
		startTrack(index, false);
	}

	static int decrementRepeatCount() {
		// Post-decrement returns the old value: a count of 3 returns 3 and leaves 2.
		return repeatCount--;
	}
}
