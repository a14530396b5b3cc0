import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Gives other classes static access to the running MIDlet once the constructor has run.
 */
public class ProjectMain extends MIDlet {
	private static GameCanvas gameScreen;
	private static Display display;

	/**
	 * Creates the GameCanvas object
	 */
	public ProjectMain() {
		System.gc();
		gameScreen = new GameCanvas(this);
		midlet = this;
	}

	/**
	 * Display the GameCanvas on the devices display and start the Thread
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		// gameScreen is null after destroyApp, so a later startApp shows and starts nothing.
		if (gameScreen != null) {
			display.setCurrent(gameScreen);
			gameScreen.startThread();
			GameCanvas.resumeGame(1);
		}
	}

	/**
	 * Pause, because another application was called
	 */
	public void pauseApp() {
		GameCanvas.pauseGame(1);
	}

	/**
	 * destroy the MIDlet and notify
	 */
	public final void exitApp() {
		// destroyApp runs first so the thread and sounds stop before the platform is told the
		// MIDlet has finished.
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * destroy GameCanvas Thread and game screen
	 */
	protected void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			gameScreen.stopThread();
		}
		SoundManager.stopAll();
		gameScreen = null;
	}

	public static MIDlet midlet;
}
