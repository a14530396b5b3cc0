/**
 * Runs one second before the "more games" exit (GameCanvas mode 5): asks the platform to open
 * the page named by the JAD property More-Games-URL. Without the property nothing is opened.
 */
final class TaskRunnable implements Runnable {
    public final void run() {
        try {
            String url = GameCanvas.projectMain.getAppProperty("More-Games-URL");
            if (url != null) {
                GameCanvas.projectMain.platformRequest(url);
            }
        } catch (Exception e) {
        }
    }
}
