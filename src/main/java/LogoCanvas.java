/*
 * Shows a logo, a sound on/off prompt and a short ball animation, then returns the display to the
 * game and starts the game's thread. The public constructor loads the images, takes over the
 * display and starts its own thread. run shows the logo for 2 s, polls until keyPressed or
 * pointerPressed answers the prompt, then steps through animFrames while paint draws the current
 * row. When run ends, whether the frames finish or an exception is thrown, its finally block
 * restores backDisplayable, drops the images and starts the thread it was given. The choice is
 * read back through isSoundEnabled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {
    /**
     * Size of backgroundImage, used to centre it on the screen.
     */
    private int bgWidth;
    private int bgHeight;

    private int screenWidth;
    private int screenHeight;

    private MIDlet midlet;
    private Displayable backDisplayable;

    /**
     * Answer to the sound prompt: set by the left key and cleared by the right key.
     */
    private static boolean soundEnabled = false;
    private static boolean running = true;
    private static boolean showLogo = true;
    private static boolean showSoundPrompt = true;
    private Image logoImage;
    private Image soundPromptImage;

    private Thread loaderThread;

    private int leftKeyCode;
    private int rightKeyCode;

    private volatile Thread animThread;
    private long lastFrameTime;
    /**
     * Minimum time between animation frames, counted from the end of one frame to the end of the
     * next.
     */
    private static int frameDelayMs = 40;

    private Image ballImageA;
    private Image ballImageB;

    private Player midiPlayer;
    private Image backgroundImage;

    /**
     * Images xlogo0 to xlogo5, indexed by a frame's image code.
     */
    private Image[] ballImages;
    /**
     * Current animation row; paint and run both read it.
     */
    private static int frameIndex = 0;
    /**
     * x positions of the three balls in background coordinates.
     */
    private int[] ballXs;

    private int[] ballOffsets;

    private int[] ballStates;
    private int[][] animFrames;

    private static int pointerX;
    private static int pointerY;

    /**
     * leftKeyCode and rightKeyCode end at -21 and -22, the values keyPressed compares against.
     * setFullScreenMode runs before getWidth and getHeight are read, so the measured size is the
     * full-screen size.
     */
    private LogoCanvas(MIDlet midlet, Displayable backDisplayable, Thread loaderThread, int leftKey, int rightKey) {
        ballXs = new int[]{35, 88, 140};
        ballOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        ballStates = new int[]{18, 15, -2, 0};
        leftKeyCode = -6;
        rightKeyCode = -7;
        lastFrameTime = 0L;
        ballImageA = null;
        ballImageB = null;
        backgroundImage = null;
        // Each row: image index and offset for each of the three balls, then the frame delay in ms
        this.animFrames = new int[][]{
                {2, this.ballOffsets[6], 0, this.ballOffsets[6], 1, this.ballOffsets[6], 500},
                {2, this.ballOffsets[2], 0, this.ballOffsets[2], 1, this.ballOffsets[2], 40},
                {2, this.ballOffsets[1], 0, this.ballOffsets[1], 1, this.ballOffsets[1], 40},
                {2, this.ballOffsets[0], 0, this.ballOffsets[0], 1, this.ballOffsets[0], 40, 2},
                {-1, this.ballStates[0], -1, this.ballStates[0], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[0], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[1], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[2], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[3], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[0], -1, this.ballStates[0], 40},
                {-1, this.ballStates[0], 5, this.ballStates[1], 5, this.ballStates[0], 40, 1},
                {-1, this.ballStates[0], 5, this.ballStates[2], 5, this.ballStates[1], 40},
                {5, this.ballStates[0], 5, this.ballStates[3], 5, this.ballStates[2], 40},
                {5, this.ballStates[1], 5, this.ballStates[0], 5, this.ballStates[3], 40},
                {5, this.ballStates[2], 5, this.ballStates[1], 5, this.ballStates[0], 40},
                {5, this.ballStates[3], 5, this.ballStates[2], 5, this.ballStates[1], 40},
                {5, this.ballStates[0], 5, this.ballStates[3], 5, this.ballStates[2], 40},
                {5, this.ballStates[1], 5, this.ballStates[0], 5, this.ballStates[3], 40},
                {5, this.ballStates[2], 2, this.ballOffsets[0], 5, this.ballStates[0], 40},
                {5, this.ballStates[3], 2, this.ballOffsets[1], 5, this.ballStates[1], 40},
                {5, this.ballStates[0], 2, this.ballOffsets[2], 5, this.ballStates[2], 40},
                {5, this.ballStates[1], 2, this.ballOffsets[3], 5, this.ballStates[3], 40},
                {5, this.ballStates[2], 2, this.ballOffsets[4], 5, this.ballStates[0], 40},
                {5, this.ballStates[3], 2, this.ballOffsets[5], 5, this.ballStates[1], 40},
                {3, this.ballOffsets[0], 2, this.ballOffsets[6], 5, this.ballStates[2], 40},
                {3, this.ballOffsets[1], 2, this.ballOffsets[6], 5, this.ballStates[3], 40},
                {3, this.ballOffsets[2], 2, this.ballOffsets[6], 5, this.ballStates[0], 40},
                {3, this.ballOffsets[3], 2, this.ballOffsets[6], 5, this.ballStates[1], 40},
                {3, this.ballOffsets[4], 2, this.ballOffsets[6], 5, this.ballStates[2], 40},
                {3, this.ballOffsets[5], 2, this.ballOffsets[6], 5, this.ballStates[3], 40},
                {4, this.ballOffsets[0], 2, this.ballOffsets[6], 3, this.ballOffsets[6], 40},
                {4, this.ballOffsets[1], 2, this.ballOffsets[6], 3, this.ballOffsets[6], 40},
                {4, this.ballOffsets[2], 2, this.ballOffsets[6], 3, this.ballOffsets[6], 40},
                {4, this.ballOffsets[6], 2, this.ballOffsets[6], 3, this.ballOffsets[6], 1000}
        };
        setFullScreenMode(true);
        this.midlet = midlet;
        this.backDisplayable = backDisplayable;
        leftKeyCode = -21;
        rightKeyCode = -22;
        this.loaderThread = loaderThread;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Must run before the background size is read, because that size comes from the loaded
        // image.
        loadImages();
        bgWidth = backgroundImage.getWidth();
        bgHeight = backgroundImage.getHeight();
        // Shows this canvas before the thread starts, so the first repaint goes to the visible
        // screen.
        Display.getDisplay(this.midlet).setCurrent(this);
        animThread = new Thread(this);
        animThread.start();
    }

    /**
     * Only answers the sound prompt. showSoundPrompt is already true while the logo is up, so a key
     * pressed during the logo also answers it and the prompt never shows.
     */
    public final void keyPressed(int keyCode) {
        if (showSoundPrompt) {
            if (keyCode == leftKeyCode) {
                soundEnabled = true;
                running = true;
                showSoundPrompt = false;

                return;
            }

            if (keyCode == rightKeyCode) {
                soundEnabled = false;
                running = true;
                showSoundPrompt = false;
            }
        }

    }

    /**
     * Maps taps to keys. With a 240x320 screen, a tap with x from 0 to 50 and y from 270 to 319
     * answers as the left key, and x from 190 to 240 in the same rows answers as the right key.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (isInButton(0, this.screenHeight - 50)) {
            this.keyPressed(this.leftKeyCode);
        } else {
            if (isInButton(this.screenWidth - 50, this.screenHeight - 50)) {
                this.keyPressed(this.rightKeyCode);
            }
        }

    }

    /**
     * Tests the last pointer position against a 50 px square at (x, y). The right edge is
     * inclusive and the bottom edge is exclusive.
     */
    private static boolean isInButton(int x, int y) {
        return pointerX >= x && pointerY >= y && pointerX <= x + 50 && pointerY < y + 50;
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * The phase is picked by showLogo, then showSoundPrompt, then running, in that order.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (showLogo) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(logoImage, 0, 0, 20);
        } else if (showSoundPrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, 0, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so the prompt image rests on the bottom edge.
            graphics.drawImage(soundPromptImage, 0, screenHeight, 36);
        } else {
            // After the last frame frameIndex is one past the end until running is cleared.
            if (running && frameIndex < this.animFrames.length) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Moves the origin so the background is centred. The clip is then widened back to
                // the whole screen in those coordinates so the black fill covers the margins; for
                // a 200 px wide background on 240 px, the origin moves by 20 and the clip starts
                // at -20.
                graphics.translate((screenWidth - bgWidth) / 2, (screenHeight - bgHeight) / 2);
                graphics.setClip(0, 0, bgWidth, bgHeight);
                graphics.setClip(-(screenWidth - backgroundImage.getWidth()) / 2, -(screenHeight - backgroundImage.getHeight()) / 2, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(-(screenWidth - backgroundImage.getWidth()) / 2, -(screenHeight - backgroundImage.getHeight()) / 2, screenWidth, screenHeight);
                graphics.drawImage(this.backgroundImage, 0, 0, 0);

                // Column ball*2 holds the image code and ball*2+1 the y offset or state. Code -1
                // hides the ball. Codes 3 and 4 draw at the first and third ball x. Other codes
                // below 5 draw ballImages[code] centred at y 100 + offset: for example, row 3 ball
                // 0 draws ballImages[2] at (35,116).
                for (int ball = 0; ball < 3; ++ball) {
                    if (this.animFrames[frameIndex][ball << 1] != -1) {
                        int x = this.ballXs[ball];
                        if (this.animFrames[frameIndex][ball << 1] == 3) {
                            x = this.ballXs[0];
                        } else if (this.animFrames[frameIndex][ball << 1] == 4) {
                            x = this.ballXs[2];
                        }

                        // Code 5 picks its drawing by state. ballStates[0] draws ballImageA at y
                        // 73 with TOP|HCENTER, [1] draws ballImages[5] centred at y 100, [2] draws
                        // ballImageB at y 72, and [3] matches none of these, so nothing is drawn.
                        if (this.animFrames[frameIndex][ball << 1] == 5) {
                            // Shifts the top-anchored images of balls 1 and 2 one pixel left.
                            int[] xAdjust = new int[]{0, -1, -1};
                            if (this.animFrames[frameIndex][(ball << 1) + 1] == this.ballStates[0]) {
                                graphics.drawImage(this.ballImageA, x + xAdjust[ball], 73, 17);
                            } else if (this.animFrames[frameIndex][(ball << 1) + 1] == this.ballStates[1]) {
                                graphics.drawImage(this.ballImages[this.animFrames[frameIndex][ball << 1]], x, 100, 3);
                            } else if (this.animFrames[frameIndex][(ball << 1) + 1] == this.ballStates[2]) {
                                graphics.drawImage(this.ballImageB, x + xAdjust[ball], 72, 17);
                            }
                        } else {
                            graphics.drawImage(this.ballImages[this.animFrames[frameIndex][ball << 1]], x, this.animFrames[frameIndex][(ball << 1) + 1] + 100, 3);
                        }
                    }
                }

            } else {
                // Shown once the animation has run out or running is false.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            }
        }
    }

    private synchronized void stopAnimThread() {
        if (animThread != null) {
            animThread = null;
        }

    }

    public final void run() {
        try {
            if (showLogo) {
                this.repaint();
                this.serviceRepaints();
                // The logo stays on screen for 2 s.
                Thread.sleep(2000L);
                showLogo = false;
            }
            // Polls every 200 ms until a key or touch clears showSoundPrompt.
            while (showSoundPrompt) {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(200L);
            }

            while (running) {
                // Music starts only on the first frame and only when sound was chosen. Any failure
                // leaves the animation running in silence.
                if (frameIndex == 0) {
                    try {
                        if (soundEnabled) {
                            try {
                                this.midiPlayer = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("sound1.mid"), "audio/midi");
                                this.midiPlayer.realize();
                                VolumeControl volume;
                                if ((volume = (VolumeControl) this.midiPlayer.getControl("VolumeControl")) != null) {
                                    volume.setLevel(100);
                                }
                            } catch (Exception e) {
                            }

                            if (this.midiPlayer != null) {
                                this.midiPlayer.start();
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                this.repaint();
                this.serviceRepaints();
                // Each row waits its own delay, from column 6, before moving on. The extra wait
                // below applies only when the whole frame took less than frameDelayMs.
                Thread.sleep(this.animFrames[frameIndex][6]);
                ++frameIndex;
                long elapsed;
                if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelayMs) {
                    Thread.sleep(frameDelayMs - elapsed);
                }

                this.lastFrameTime = System.currentTimeMillis();
                if (frameIndex >= this.animFrames.length) {
                    running = false;
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on normal completion and after an exception alike, so the game thread is always
            // started and the display always handed back when backDisplayable is set.
            this.stopAnimThread();
            if (this.backDisplayable != null) {
                Display.getDisplay(this.midlet).setCurrent(this.backDisplayable);
                this.releaseImages();
                this.loaderThread.start();
                System.out.println("backCanvas");
            }

        }

    }

    /**
     * The first image that fails to load stops the rest from loading; only a message is printed.
     */
    private void loadImages() {
        try {
            this.logoImage = Image.createImage("/gameLogo.png");
            this.soundPromptImage = Image.createImage("/soundAsk.png");
            this.backgroundImage = Image.createImage("/bg.png");
            this.ballImages = new Image[6];

            for (int index = 0; index < 6; ++index) {
                this.ballImages[index] = Image.createImage("/xlogo" + index + ".png");
            }

            this.ballImageA = Image.createImage("/xlogo51.png");
            this.ballImageB = Image.createImage("/xlogo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }

    }

    /**
     * The MIDI player is closed only when sound was enabled, which is the only case in which run
     * creates it.
     */
    private void releaseImages() {
        this.logoImage = null;
        this.soundPromptImage = null;
        this.backgroundImage = null;
        this.ballImages = null;
        this.ballImageA = null;
        this.ballImageB = null;
        if (soundEnabled && this.midiPlayer != null) {
            this.midiPlayer.close();
            this.midiPlayer = null;
        }

    }

    public LogoCanvas(MIDlet midlet, Displayable backDisplayable, Thread loaderThread) {
        this(midlet, backDisplayable, loaderThread, -21, -22);
        // Replaces the measured size after the animation thread has already started; isInButton
        // and paint then use 240 by 320.
        this.screenWidth = 240;
        this.screenHeight = 320;
    }

    /**
     * Read by GameCanvas when it leaves the logo sub-state.
     */
    public static boolean isSoundEnabled() {
        return soundEnabled;
    }
}
