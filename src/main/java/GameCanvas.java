/*
 * Runs the game loop on its own thread and passes key and touch input to the game state, view and
 * sound classes. The constructor sets those classes up and starts in mode 1 and sub-state 2.
 * startThread only creates the loop thread; LogoCanvas starts it once its splash ends. Each pass
 * loads the sounds once in mode 1, then in mode 2 dispatches on subState (logo, stepwise loading,
 * menus or play), repaints synchronously and sleeps to pace the frame. Mode 3 is the paused state
 * used by pauseGame and resumeGame, and modes 4 and 5 close the app. All state is static and is
 * shared by the input callbacks, the loop and paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Key seen by the game this tick. keyReleased clears it, and the loop clears it at the end of
     * a tick when it still equals previousKey.
     */
    public static int lastKey;
    /**
     * Most recent pressed key, copied into lastKey only when lastKey is 0 and then cleared at the
     * start of each mode-2 tick.
     */
    private static int pendingKey;
    private static int previousKey;
    /**
     * Key handed once to GameState.onKey on the next mode-2 tick, then reset to 0.
     */
    private static int queuedKey;
    public static ProjectMain projectMain;
    private static Thread gameThread;
    /**
     * Set by setMode(1); until then paint draws nothing.
     */
    private static boolean paintReady;
    /**
     * 1 loads sounds on the next pass, 2 runs the game, 3 is paused, 4 exits, 5 runs a task and
     * then exits.
     */
    private static int mode;
    public static int subState;
    private static Image logoImage;
    private static int logoIndex;
    private static int logoTimestamp;
    /**
     * Loading step counter for sub-states 0, 3 and 5. It starts at -2 and rises by one per tick.
     */
    private static int stateTimer;
    /**
     * Sub-state entered when the current loading sequence completes.
     */
    private static int targetSubState;
    private static int menuMode;
    /**
     * Scene handed to GameView.loadStep; reset to -1 each time loading completes.
     */
    private static int startScene = -1;
    /**
     * Set when a loading step throws; the next tick restarts the sequence.
     */
    private static int errorFlag;
    /**
     * Start of the current fps window; fps holds the frame count of the last finished window.
     */
    private static long fpsWindowStart;
    static int frameCounter;
    private static int fps;
    static int frameTicks;
    public static boolean showFps = false;
    private static long lastFrameEnd;
    private static int lastSinceStart;
    /**
     * Guards paint against re-entry while a frame is being drawn.
     */
    private static volatile boolean painting;
    /**
     * Loaded once in mode 1 through SoundManager.loadTracks with a count of 10.
     */
    private static final String[] soundNames = new String[]{
            "title",
            "ballhit",
            "ballhitcushion",
            "ballhitsoft",
            "break2",
            "cuehitball",
            "placecueontable",
            "pocket1",
            "spreadshot",
            "twoballshit"
    };
    /**
     * Scene last drawn in sub-state 7. The table is redrawn under the view only when the scene
     * changes or redrawCount is positive.
     */
    private static int lastShownScene = -1;
    public static int totalFrames;
    /**
     * Set when the sound load completes; elapsed times and runDuration are measured from here.
     */
    private static long frameStart = -1L;
    public static int runDuration = 0;
    public static boolean showHint = false;

    /**
     * Position of the last accepted press, compared with the release point to detect a swipe.
     */
    private static int pressX;
    private static int pressY;

    /**
     * Initialises the shared classes before any input can arrive. setMode(1) enables painting and
     * makes the first loop pass load the sounds.
     */
    public GameCanvas(ProjectMain main) {
        projectMain = main;
        SoundManager.initialize(main);
        ImageCache.init(main);
        GameView.init(this);
        GameState.init();
        SettingsStore.seedRandom();
        GameController.clearBuffer();
        setSubState(2);
        setMode(1);
    }

    /**
     * The thread is created but not started here: LogoCanvas receives it and starts it when its
     * own run ends. While gameThread is set, later calls do nothing.
     */
    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            new LogoCanvas(projectMain, this, gameThread);
        }
    }

    /**
     * run tests gameThread on each pass, so clearing it ends the loop after the current pass.
     */
    public final synchronized void stopThread() {
        gameThread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        SoundManager.setKeyState(keyCode, false);
        lastKey = 0;
    }

    /**
     * Feeds all three key slots at once: lastKey for holding, pendingKey for a press shorter than
     * a tick, and queuedKey for a single onKey call.
     */
    public final void keyPressed(int keyCode) {
        SoundManager.setKeyState(keyCode, true);
        lastKey = keyCode;
        pendingKey = keyCode;
        queuedKey = keyCode;
        if (subState == 8) {
            ((PcmDecoder) null).decodeDigit(keyCode);
        }
    }

    public final void pointerPressed(int x, int y) {
        // Touches are ignored in the loading sub-states 0, 3 and 5.
        if (subState != 3 && subState != 5 && subState != 0) {
            // Touches above y 290, or any touch in sub-state 8, start a held touch in GameState
            // that pointerDragged keeps updating.
            if (y < 290 || subState == 8) {
                GameState.touchHeld = true;
                GameState.onTouch(x, y);
            }

            // In play a touch above the soft-key band is the table's: kept for the menus, it
            // would act on the next scene opened over the table.
            if (subState != 6 || y >= 290) {
                GameView.pointerPressed(x, y);
            }
            // Recorded even for touches the view skips, so pointerReleased can still classify a
            // swipe.
            pressX = x;
            pressY = y;
        }
    }

    /**
     * Turns the press-to-release movement into a direction key. For example, a press at (100,200)
     * released at (130,205) gives dx 30 > dy 5 and +30 > 8, so 2. A release at (100,190) gives dy
     * 10 ≥ dx 0 and -10 < -8, so 4. Moves of 8 px or less send nothing, and ties between dx and dy
     * take the vertical branch.
     */
    public final void pointerReleased(int x, int y) {
        // Held touch, pressed slot and sound key state are cleared on every release, even in
        // sub-states that ignore the press.
        GameState.touchHeld = false;
        GameState.pressedSlot = -1;
        SoundManager.keyState = 0;
        if (subState != 3 && subState != 5 && subState != 0 && GameView.scene != 22) {
            byte direction = 0;
            int dx;
            if ((dx = x - pressX) < 0) {
                dx = -dx;
            }

            int dy;
            if ((dy = y - pressY) < 0) {
                dy = -dy;
            }

            GameView.pointerDragged(y);
            if (dx > dy) {
                if (x - pressX > 8) {
                    direction = 2;
                } else if (x - pressX < -8) {
                    direction = 1;
                }
            } else if (y - pressY > 8) {
                direction = 8;
            } else if (y - pressY < -8) {
                direction = 4;
            }

            if (direction != 0) {
                GameView.setPendingKey(direction);
            }

        }
    }

    /**
     * Scrolls the view on every drag. The held touch follows the finger only while it stays above
     * y 290.
     */
    public final void pointerDragged(int x, int y) {
        if (subState != 3 && subState != 5 && subState != 0 && GameView.scene != 22) {
            GameView.pointerDragged(y);
            if (GameState.touchHeld && y < 290) {
                GameState.onTouch(x, y);
            }
        }
    }

    /**
     * Stops the current sound and waits 20 ms before pausing with reason 0.
     */
    public final void hideNotify() {
        SoundManager.stopCurrent();

        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }

        pauseGame(0);
    }

    public final void showNotify() {
        resumeGame(0);
    }

    /**
     * Pauses only from mode 2, and only when SoundManager.requestStop accepts the reason. Callers
     * pass 0 on hide, 2 after a long frame gap and 3 when paint finds the canvas hidden.
     */
    public static void pauseGame(int reason) {
        if (mode == 2 && SoundManager.requestStop(reason)) {
            setMode(3);
            SoundManager.stopCurrent();
            if (GameView.mode == 1) {
                GameView.musicPending = false;
            }
        }

    }

    /**
     * Resumes only from mode 3 when SoundManager.resumeTrack accepts the reason, and in view mode
     * 1 queues music after a delay of 10. redrawCount is set to 2 even when no resume happens.
     */
    public static void resumeGame(int reason) {
        if (mode == 3 && SoundManager.resumeTrack(reason)) {
            setMode(2);
            if (GameView.mode == 1) {
                GameView.musicPending = true;
                GameView.musicDelay = 10;
            }
        }

        GameView.redrawCount = 2;
    }

    public final void run() {
        while (gameThread != null) {
            try {
                if (mode == 1) {
                    // frameStart is set after the sound load, so elapsed times exclude loading.
                    SoundManager.loadTracks(soundNames, 10);
                    frameStart = System.currentTimeMillis();
                    setMode(2);
                }

                if (mode == 2) {
                    // Read once per tick and passed to the update of whichever sub-state is
                    // active.
                    boolean stopFlag = SoundManager.consumeStopFlag();
                    // A key pressed and released between ticks leaves lastKey 0 with pendingKey
                    // set. lastKey takes the key for this tick, and because previousKey matches,
                    // the end-of-tick check clears it again: the press shows for exactly one tick.
                    if (lastKey == 0) {
                        previousKey = pendingKey;
                        lastKey = pendingKey;
                    }

                    pendingKey = 0;
                    if (queuedKey != 0) {
                        GameState.onKey(queuedKey);
                        queuedKey = 0;
                    }

                    switch (subState) {
                        case 0:
                        case 3:
                        case 5:
                            // Loading substates: stateTimer starts at -2 and counts one per tick.
                            // At 0 resources are reset. Steps 0 to stepCount-1 do the work, and at
                            // stepCount+2 the switch to targetSubState happens.
                            byte stepCount = 16;
                            // stepCount 128 does not fit a signed byte and is stored as -128,
                            // which is why it is read through & 0xff. Sub-state 5 does steps 0 to
                            // 127 and switches at 130; sub-states 0 and 3 switch at 18.
                            ++stateTimer;
                            if (subState == 5) {
                                stepCount = (byte) 128;
                            }

                            // Reset failures are swallowed and errorFlag is cleared, so only
                            // failures of the later steps restart loading.
                            if (stateTimer == 0) {
                                try {
                                    GameView.unload();
                                    BallController.reset();
                                    GameState.prepare();
                                    EffectController.reset();
                                } catch (Exception e) {
                                }

                                errorFlag = 0;
                            }

                            // A failed step sets stateTimer back to -2, so the whole sequence,
                            // including the reset at 0, runs again.
                            if (errorFlag != 0) {
                                errorFlag = 0;
                                stateTimer = -2;
                                showHint = false;
                            } else if (stateTimer == (stepCount & 0xff) + 2) {
                                if (subState == 5) {
                                    GameState.finish();
                                }

                                startScene = -1;
                                setSubState(targetSubState);
                                // Entering sub-state 4 queues music.
                                if (targetSubState == 4) {
                                    GameView.musicPending = true;
                                }

                            } else if (stateTimer >= 0 && stateTimer < (stepCount & 0xff)) {
                                try {
                                    switch (subState) {
                                        case 0:
                                        case 3:
                                            GameView.loadStep(menuMode, stateTimer, startScene);
                                            break;
                                        case 5:
                                            if (stateTimer == 0) {
                                                SoundManager.stopCurrent();
                                            }

                                            // The 128 steps split into blocks of 16 by stateTimer
                                            // >> 4. Steps 0-15 load the view, 16-31 the match,
                                            // 32-111 the sines (indices 0-79) and 112-127 the
                                            // rings. When loadMatch or loadSines reports true,
                                            // OR-ing 15 jumps to the end of the current block: 18
                                            // becomes 31 and the next tick is 32; for sines, 40
                                            // becomes 47 and the next tick is 48, still in the
                                            // sine range.
                                            switch (stateTimer >> 4) {
                                                case 0:
                                                    GameView.loadStep(menuMode, stateTimer & 15, startScene);
                                                    break;
                                                case 1:
                                                    if (GameState.loadMatch(stateTimer & 15)) {
                                                        stateTimer |= 15;
                                                    }
                                                    break;
                                                case 2:
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 6:
                                                    try {
                                                        if (BallController.loadSines(stateTimer - 32)) {
                                                            stateTimer |= 15;
                                                        }
                                                        break;
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        throw e;
                                                    }
                                                case 7:
                                                    EffectController.loadRings(stateTimer & 15);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Every throwable type is handled the same way: print it and
                                    // mark the step failed.
                                    e.printStackTrace();
                                    errorFlag = 1;
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                    errorFlag = 1;
                                } catch (Error e) {
                                    e.printStackTrace();
                                    errorFlag = 1;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    errorFlag = 1;
                                }

                            }
                            break;
                        case 1:
                        case 4:
                        case 7:
                            // Key state is consumed by one update and cleared, so each press acts
                            // on one tick only.
                            GameView.update(SoundManager.keyState, stopFlag);
                            SoundManager.keyState = 0;
                            break;
                        case 2: {
                            int nextSubState = -1;
                            // setSubState(2) leaves logoIndex at -1, which forces this branch on
                            // the first tick. -1 increments to 0, is bumped past 0 to 1, and so
                            // the first tick leaves for sub-state 0 without loading a logo image.
                            int elapsed = (int) System.currentTimeMillis() - logoTimestamp;
                            if (elapsed > 1500 || logoIndex < 0) {
                                if (++logoIndex == 0) {
                                    ++logoIndex;
                                }

                                logoImage = null;
                                System.gc();
                                if (logoIndex >= 1) {
                                    nextSubState = 0;
                                    // Applies the sound choice made on the LogoCanvas prompt to
                                    // both SoundManager and GameView.
                                    if (LogoCanvas.isSoundEnabled()) {
                                        SoundManager.setSoundEnabled(true);
                                        GameView.musicPending = true;
                                        GameView.musicEnabled = true;
                                        GameView.setSound(true);
                                    } else {
                                        SoundManager.setSoundEnabled(false);
                                        GameView.musicPending = false;
                                        GameView.musicEnabled = false;
                                        GameView.setSound(false);
                                    }
                                } else {
                                    logoImage = ImageCache.loadImage("/logo" + logoIndex + ".png");
                                }

                                logoTimestamp = (int) System.currentTimeMillis();
                            }

                            if (nextSubState >= 0) {
                                setSubState(0);
                            }
                            break;
                        }
                        case 6:
                            GameState.update(stopFlag);
                            break;
                        default:
                            break;
                    }

                    // Clears a key that was only pending; a key that is still held reaches here
                    // with lastKey different from previousKey and stays set.
                    if (lastKey == previousKey) {
                        lastKey = 0;
                    }
                }

                if (mode == 4) {
                    projectMain.exitApp();
                    this.stopThread();
                }

                // Starts TaskRunnable on its own thread and gives it one second before exiting;
                // the app also exits if this fails.
                if (mode == 5) {
                    try {
                        new Thread(new TaskRunnable()).start();
                        Thread.sleep(1000L);
                        projectMain.exitApp();
                        this.stopThread();
                    } catch (Exception e) {
                        projectMain.exitApp();
                        this.stopThread();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // serviceRepaints blocks until paint has finished, so drawing never overlaps the next
            // tick's update.
            this.repaint();
            this.serviceRepaints();
            long now;
            // delta is the time since the previous pass, both measured from frameStart.
            int sinceStart = (int) ((now = System.currentTimeMillis()) - frameStart);
            long sinceLastFrame = now - lastFrameEnd;
            int delta = sinceStart - lastSinceStart;
            lastSinceStart = sinceStart;
            // A long gap between frames means the app was suspended: cycle pause/resume
            if (delta > 2500) {
                pauseGame(2);
                resumeGame(2);
            }
            // fps is the number of frames counted in windows of at least 1000 ms.
            if (now - fpsWindowStart >= 1000L) {
                fps = frameCounter;
                frameCounter = 0;
                fpsWindowStart = now;
            }

            ++frameCounter;
            long sleepMs;
            // In play the frame is padded to 34 ms from the previous frame's end: a pass that took
            // 20 ms sleeps 14 ms. Other sub-states, and passes longer than 34 ms, sleep 1 ms.
            if (subState == 6) {
                sleepMs = 34L - sinceLastFrame;
            } else {
                sleepMs = 1L;
            }
            if (sleepMs < 1L) {
                sleepMs = 1L;
            }

            try {
                Thread.yield();
                if (sleepMs > 0L) {
                    Thread.sleep(sleepMs);
                }
            } catch (Exception e) {
            }

            // Taken after the sleep, so the next sinceLastFrame covers the whole of the next pass.
            lastFrameEnd = System.currentTimeMillis();
            ++totalFrames;
            runDuration = (int) (lastFrameEnd - frameStart);
            ++frameTicks;
        }

    }

    /**
     * Painting also checks visibility: a hidden canvas pauses with reason 3, and a shown canvas in
     * mode 3 resumes.
     */
    public final void paint(Graphics graphics) {
        if (paintReady) {
            if (!this.isShown()) {
                pauseGame(3);
            } else if (mode == 3) {
                resumeGame(3);
            }

            if (!painting) {
                painting = true;
                Renderer.begin(graphics);
                switch (mode) {
                    case 2:
                        switch (subState) {
                            case 0:
                            case 3:
                                // The loading screen receives the step counter and the total, 16
                                // here and 128 for sub-state 5.
                                GameView.drawLoading(graphics, stateTimer, 16);
                                break;
                            case 1:
                            case 4:
                                GameView.paint(graphics);
                                break;
                            case 2:
                                graphics.setGrayScale(255);
                                graphics.fillRect(0, 0, 240, 320);
                                if (logoImage != null) {
                                    graphics.drawImage(logoImage, 120, 160, 3);
                                }
                                break;
                            case 5:
                                GameView.drawLoading(graphics, stateTimer, 128);
                                if (showHint) {
                                    GameView.redrawCount = 1;
                                    GameView.paint(graphics);
                                }
                                break;
                            case 6:
                                BallController.draw(graphics);
                                break;
                            case 7:
                                if (GameView.scene != lastShownScene || GameView.redrawCount > 0) {
                                    lastShownScene = GameView.scene;
                                    BallController.draw(graphics);
                                    GameView.paint(graphics);
                                } else {
                                    GameView.paint(graphics);
                                }
                                break;
                            default:
                                break;
                        }

                        if (showFps) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, 48, 16);
                            graphics.setColor(255, 255, 255);
                            // Anchor 20 is TOP|LEFT, so the figure sits inside the 48x16 black
                            // box.
                            graphics.drawString("" + fps, 0, 0, 20);
                        }
                        break;
                    default:
                        // Any mode other than 2, including the paused mode 3, shows a black
                        // screen.
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                }

                // Debug flag 0 marks the top-left 2x2 pixels in magenta, then restores the full
                // clip.
                if (GameState.debugFlags[0]) {
                    graphics.setClip(0, 0, 2, 2);
                    graphics.setColor(16711935);
                    graphics.fillRect(0, 0, 2, 2);
                    graphics.setClip(0, 0, 240, 320);
                }

            }

            // Cleared even when a frame was skipped, so a skipped paint does not block later ones.
            painting = false;
        }
    }

    /**
     * Every mode change drops the pending sound key state.
     */
    public static void setMode(int newMode) {
        SoundManager.keyState = 0;
        mode = newMode;
        switch (newMode) {
            case 1:
                paintReady = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each loading sub-state (0, 3, 5) restarts the step counter at -2 and picks a menuMode and
     * target: 0 leads to 1, 3 to 4, 5 to 6. Sub-state 2 resets the logo sequence, and 7 switches
     * the view to scene 1.
     */
    public static void setSubState(int newSubState) {
        SoundManager.keyState = 0;
        subState = newSubState;
        switch (newSubState) {
            case 0:
                stateTimer = -2;
                // A first start without a settings record goes through the first-run menu.
                menuMode = GameView.firstRun ? 2 : 1;
                targetSubState = 1;
                break;
            case 2:
                logoIndex = -1;
                logoImage = null;
                break;
            case 3:
                stateTimer = -2;
                menuMode = 1;
                targetSubState = 4;
                break;
            case 5:
                stateTimer = -2;
                menuMode = 3;
                targetSubState = 6;
                showHint = false;
                break;
            case 7:
                GameView.changeScene(1, true, true);
                break;
            default:
                break;
        }

    }

    /**
     * Milliseconds since the sound load finished; this is measured from -1 while frameStart is
     * still unset.
     */
    public static int elapsedMillis() {
        return (int) (System.currentTimeMillis() - frameStart);
    }

}
