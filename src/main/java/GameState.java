/**
 * The match: table set-up, rules and turn flow, plus the career and challenge progress that the
 * menus show.
 */
final class GameState {
    /**
     * Per career level: 0 locked, 1 open, 2-6 finished with rank 0-4 (2 best), 7 shown finished.
     */
    public static int[] levelStates = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Per career level: the frames played on it (kept in the settings record). */
    public static int[] levelPlays = new int[18];
    /**
     * Per challenge: 0 locked, 1 open, 2-7 done.
     */
    public static int[] challengeStates = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per career level: opponent (face, theme), kind (0 match, 1 challenge), difficulty, side,
     * challenge, dialogue base (the opponent's: 13 sets of texts), AI level.
     */
    public static final int[][] levelConfigs = {
            {0, 0, 0, 0, 0, 0, 0},
            {1, 0, 0, 1, 0, 1, 1},
            {2, 1, 0, 3, 4, 2, 0},
            {3, 0, 1, 0, 0, 3, 2},
            {4, 0, 1, 2, 0, 4, 3},
            {5, 1, 1, 3, 8, 5, 0},
            {6, 0, 1, 4, 0, 6, 4},
            {7, 0, 1, 1, 0, 7, 5},
            {8, 0, 1, 0, 0, 8, 6},
            {2, 1, 2, 3, 12, 2, 0},
            {9, 0, 2, 2, 0, 9, 7},
            {10, 0, 2, 4, 0, 10, 8},
            {11, 0, 2, 1, 0, 11, 9},
            {5, 1, 2, 3, 16, 5, 0},
            {12, 0, 2, 0, 0, 12, 10},
            {11, 0, 2, 4, 0, 11, 11},
            {12, 0, 2, 2, 0, 12, 12},
            {12, 0, 2, 4, 0, 12, 12}
    };
    public static int[] challenges;
    public static boolean allUnlocked;

    public static int currentLevel;
    public static int replayLevel;
    public static int delayFrames;
    public static int partyTypeCode;
    public static int subMode;
    public static int difficulty;
    public static int option;
    public static int challengeSet;
    public static int side;
    public static int colorIndex;
    public static int[] aiProfile = new int[9];
    public static int boardWidth;
    public static int boardHeight;
    public static boolean resetPending;
    public static boolean ready;
    /** The player to move, 0 or 1 (online 0 is this device's); after the frame the winner. */
    public static int activePlayer;
    /**
     * Frame statistics, stats[2 * k + player]: k 0 frames won, 1 shots, 2 balls potted, 3 fouls,
     * 4 best run of pots in a visit, 5 safeties (shots that neither pot nor foul).
     */
    public static int[] stats = new int[12];
    public static int[] playerStats = stats;
    public static int resultCode;
    public static boolean perfectRun;
    public static int resultValue;
    public static int endReason;
    public static int trackId;
    public static boolean touchHeld;
    public static int pressedSlot = -1;
    public static boolean[] debugFlags = new boolean[1];

    /**
     * The shot (see strike): power 0-100, side and top spin -10..10, swerve and jump 0-3, the cue
     * angle in tenths of a degree. colours: each player's group, 0 open, 1 balls 1-7, 2 balls
     * 9-15. ballPositions: see unitsPerPixel.
     */
    public static int power;
    public static int sideSpin;
    public static int topSpin;
    public static int swerve;
    public static int jump;
    public static int cueAngle;
    public static int[] colours = new int[2];
    public static int[][] ballPositions = new int[16][22];
    /**
     * Rule state: freeShot 1 when the shot may hit any ball first, freeShotCount the visits left
     * (two after a foul in side 1); the balls potted this frame in order; breakPending 1 until the
     * break is played, breakShot the breaker until then and -1 after; pushout 0 none, 1 allowed
     * (the shot after a 9- or 10-ball break), 2 declared.
     */
    public static int freeShot;
    public static int freeShotCount;
    public static int pottedCount;
    public static int[] pottedOrder = new int[16];
    public static int breakPending;
    public static int breakShot;
    /**
     * The game's style as the server codes it (0 8-ball, 1 red and yellow, 2 9-ball), sent with
     * each online shot as game_break; a player who joins reads it back as the style.
     */
    public static int gameBreak;
    public static int pushout;
    /**
     * The match phase: 1 aim, 2 cue ball in hand, 3 balls rolling, 4 the push-out answer, 5 the
     * frame is over (delayFrames count down to the end scenes). shotType, the judged shot: 0 no
     * pot (turn over), 1 pot (play on), 2 foul, 3 push-out, 4 the frame decided. turnOwner: the
     * player to move next. shotResult: 2 player 1 won the frame, 1 lost.
     */
    public static int matchPhase;
    public static int shotType;
    public static int turnOwner;
    public static int shotResult;
    public static int onlineUntil;
    public static int classType;
    public static int startScene;
    public static int nextScene;

    /**
     * Fixed point: 4096 units a pixel. The cloth is tableWidth x tableLength (128 x 256 px, long
     * side down the screen), and a ball is ballRadius (4 px) in radius. ballPositions[i] is ball i
     * (0 the cue ball): [0] x, [1] y, [2] [3] velocity in 1/16 units a physics step, [4] side
     * spin, [5] top spin (-10..10), [6] swerve, [7] physics steps left in the air, [21] 0 on the
     * table, 1-6 in pocket 0-5, 9 not in play.
     */
    static final int unitsPerPixel = 4096;
    static final int tableWidth = 128 * unitsPerPixel;
    static final int tableLength = 256 * unitsPerPixel;
    static final int ballRadius = 4 * unitsPerPixel;
    /** Physics steps a tick, the rolling friction a step and the top speed a step. */
    private static final int stepsPerTick = 8;
    private static final int rollingFriction = 112;
    private static final int topSpeed = 124800;
    /** Pockets 0-5: x, y, capture radius. The cushions have gaps at the pocket mouths. */
    static final int[] pockets = {0, 0, 10 * unitsPerPixel, tableWidth, 0, 10 * unitsPerPixel, -2 * unitsPerPixel, tableLength / 2, 8 * unitsPerPixel, tableWidth + 2 * unitsPerPixel, tableLength / 2, 8 * unitsPerPixel, 0, tableLength, 10 * unitsPerPixel, tableWidth, tableLength, 10 * unitsPerPixel};
    private static final int cornerGap = 9 * unitsPerPixel;
    private static final int sideGap = 7 * unitsPerPixel;
    /** Racks: ball numbers row by row from the foot spot, then the row lengths. */
    private static final int[][] racks = {
            {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 14, 7, 15}, {1, 2, 3, 4, 5},
            {1, 2, 3, 4, 9, 5, 6, 7, 8}, {1, 2, 3, 2, 1},
            {1, 2, 3, 4, 10, 5, 6, 7, 8, 9}, {1, 2, 3, 4}
    };

    /**
     * What the shot in play did: the cue ball's first ball (-1 none), a cushion after that, the
     * cue ball potted, balls potted (in the group games, of the shooter's group); the balls on
     * the table at the strike (a bit each) and where the shot's pots start in pottedOrder.
     */
    static int firstHit;
    static boolean railAfterHit;
    static boolean cuePotted;
    static int shotPots;
    private static int startMask;
    private static int shotPotStart;
    /**
     * Who breaks the frame; the balls before the last shot, after it, and its parameters; whether
     * it is being shown again and the phase to go back to; each player's pots in this visit.
     */
    static int breaker;
    private static int[][] shotStart = new int[16][22];
    private static int[][] shotEnd = new int[16][22];
    private static int[] lastShot;
    private static boolean replaying;
    private static int replayPhase;
    private static int[] run = new int[2];
    /** Controls: spin edit mode for the arrows, the power meter's direction, aim key hold time. */
    static boolean spinMode;
    static int meter;
    private static int held;
    private static int inputLock;
    static boolean hints = true;
    static boolean assist = true;

    public static void init() {
        matchPhase = 0;
        activePlayer = 0;
        replayLevel = 0;
    }

    /**
     * Loading tick 0: drops the last match's table so loading starts clean.
     */
    public static void prepare() {
        matchPhase = 0;
        ready = false;
        lastShot = null;
        replaying = false;
        pressedSlot = -1;
        for (int i = 0; i < 16; i++) {
            ballPositions[i][21] = 9;
        }
    }

    /**
     * Loading phase 1: step 0 clears the match and its statistics, step 1 racks the balls.
     */
    public static boolean loadMatch(int step) {
        if (step == 0) {
            // Online the player who made the game breaks.
            breaker = partyTypeCode == 5 && !GameController.isFirstPlayer ? 1 : 0;
            activePlayer = 0;
            classType = difficulty;
            // The style code the server keeps for the game is its side, which the joiner reads
            // back (GameView.startInvitedGame).
            gameBreak = side;
            for (int i = 0; i < 12; i++) {
                stats[i] = 0;
            }
            return false;
        }
        setupTable();
        return true;
    }

    /**
     * The end of loading: play starts with the breaker's cue ball in hand.
     */
    public static void finish() {
        currentLevel = 0;
        inputLock = 4;
        ready = true;
        if (partyTypeCode == 5) {
            startScene = nextScene = onlinePlayState;
            GameController.resetFlow();
            if (!GameController.noShotYet) {
                replayShot();
            }
        }
        beginLevel();
    }

    /**
     * State id that lets online play go on where it is, after a turn is passed or badges claimed.
     */
    private static final int onlinePlayState = 41;

    /**
     * Online: the opponent's turn, or a request of this player's turn still on its way; only the
     * left soft key (the in-game menu) acts.
     */
    private static boolean watching() {
        return partyTypeCode == 5 && (activePlayer != 0 || GameController.mode != 0);
    }

    /**
     * Online: plays out the shot GameController read (the table and rules before it, then the
     * stroke) from this player's side; judgeShot then tells who plays on, as on the shooter's.
     */
    private static void replayShot() {
        int[] values = GameController.gameValues;
        for (int i = 0; i < 16; i++) {
            int[] ballState = ballPositions[i];
            for (int k = 2; k < 21; k++) {
                ballState[k] = 0;
            }
            ballState[0] = GameController.ballPositions[i * 3];
            ballState[1] = GameController.ballPositions[i * 3 + 1];
            ballState[21] = GameController.ballPositions[i * 3 + 2];
        }
        colours[0] = values[7];
        colours[1] = values[8];
        freeShot = values[9];
        freeShotCount = values[10];
        pottedCount = values[15];
        System.arraycopy(GameController.ballCodes, 0, pottedOrder, 0, 16);
        activePlayer = turnOwner = values[0] == GameController.userId ? 0 : 1;
        breakPending = values[12] < 0 ? 0 : 1;
        breakShot = values[12] < 0 ? -1 : activePlayer;
        pushout = values[13];
        strike(values[2], values[1], values[3], values[4], values[5], values[6]);
    }

    /**
     * Racks the balls of the variant (side 0 and 1: fifteen balls in groups, 2: nine, 4: ten, 3:
     * the challenge layout) and resets the frame; the breaker has the cue ball in hand behind
     * the head string.
     */
    static void setupTable() {
        for (int i = 0; i < 16; i++) {
            int[] ballState = ballPositions[i];
            for (int k = 0; k < 22; k++) {
                ballState[k] = 0;
            }
            ballState[21] = 9;
        }
        int rack = 0;
        if (side == 2 || side == 4) {
            rack = side;
        }
        if (side == 3 && challenges != null) {
            int at = challenges[challengeSet];
            for (int n = 0; n < challenges[at]; n++) {
                int[] ballState = ballPositions[challenges[at + 3 * n + 3] & 15];
                ballState[0] = ballRadius + challenges[at + 3 * n + 1] * (tableWidth - 2 * ballRadius) / 200;
                ballState[1] = ballRadius + challenges[at + 3 * n + 2] * (tableLength - 2 * ballRadius) / 400;
                ballState[21] = 0;
            }
        } else {
            int[] order = racks[rack];
            int[] rows = racks[rack + 1];
            int racked = 0;
            for (int r = 0; r < rows.length; r++) {
                for (int k = 0; k < rows[r]; k++) {
                    int[] ballState = ballPositions[order[racked++]];
                    ballState[0] = tableWidth / 2 + (2 * k - rows[r] + 1) * (ballRadius + 32);
                    ballState[1] = tableLength / 4 - r * (2 * ballRadius + 64) * 866 / 1000;
                    ballState[21] = 0;
                }
            }
        }
        if (ballPositions[0][21] != 0) {
            ballPositions[0][0] = tableWidth / 2;
            ballPositions[0][1] = tableLength * 13 / 16;
            ballPositions[0][21] = 0;
        }
        activePlayer = turnOwner = breaker;
        colours[0] = colours[1] = 0;
        freeShot = freeShotCount = pottedCount = pushout = 0;
        run[0] = run[1] = 0;
        breakPending = 1;
        breakShot = breaker;
        shotType = 0;
        shotResult = 0;
        power = 60;
        sideSpin = topSpin = swerve = jump = 0;
        cueAngle = 2700;
        meter = 0;
        matchPhase = side == 3 ? 1 : 2;
        pendingScene = 0;
    }

    /**
     * Strikes the cue ball: angle in tenths of a degree (0 along +x, clockwise on screen), power
     * 0-100, side and top spin -10..10, swerve and jump 0-3. Keeps the table as it was for a
     * replay and sets the balls rolling.
     */
    static void strike(int angle, int power, int side, int top, int swerve, int jump) {
        cueAngle = angle;
        GameState.power = power;
        sideSpin = side;
        topSpin = top;
        GameState.swerve = swerve;
        GameState.jump = jump;
        lastShot = new int[]{angle, power, side, top, swerve, jump};
        for (int i = 0; i < 16; i++) {
            System.arraycopy(ballPositions[i], 0, shotStart[i], 0, 22);
        }
        launch(lastShot);
        EffectController.sound(breakPending != 0 ? 4 : 5);
    }

    private static void launch(int[] shot) {
        int speed = (shot[1] + 15) * topSpeed / 115 * (10 - shot[5]) / 10;
        int[] cueBall = ballPositions[0];
        cueBall[2] = (int) ((long) speed * BallController.cos(shot[0]) >> 14);
        cueBall[3] = (int) ((long) speed * BallController.sin(shot[0]) >> 14);
        cueBall[4] = shot[2];
        cueBall[5] = shot[3];
        cueBall[6] = shot[4];
        cueBall[7] = shot[5] * 8;
        firstHit = -1;
        railAfterHit = cuePotted = false;
        shotPots = 0;
        shotPotStart = pottedCount;
        startMask = 0;
        for (int i = 0; i < 16; i++) {
            if (ballPositions[i][21] == 0) {
                startMask |= 1 << i;
            }
        }
        meter = 0;
        matchPhase = 3;
    }

    /**
     * One tick of motion (stepsPerTick physics steps): friction, swerve, cushions, pockets and
     * collisions. Returns false once every ball rests.
     */
    static boolean step() {
        boolean moving = false;
        for (int n = 0; n < stepsPerTick; n++) {
            moving = false;
            for (int i = 0; i < 16; i++) {
                int[] ballState = ballPositions[i];
                if (ballState[21] != 0 || (ballState[2] | ballState[3]) == 0) {
                    continue;
                }
                moving = true;
                if (ballState[6] != 0 && ballState[4] != 0 && firstHit < 0) {
                    int curve = ballState[4] * ballState[6];
                    int vx = ballState[2];
                    ballState[2] -= ballState[3] * curve / 8000;
                    ballState[3] += vx * curve / 8000;
                }
                int speed = (int) Math.sqrt((double) ballState[2] * ballState[2] + (double) ballState[3] * ballState[3]);
                if (speed <= rollingFriction) {
                    ballState[2] = ballState[3] = 0;
                } else {
                    ballState[2] -= ballState[2] * rollingFriction / speed;
                    ballState[3] -= ballState[3] * rollingFriction / speed;
                }
                ballState[0] += ballState[2] + 8 >> 4;
                ballState[1] += ballState[3] + 8 >> 4;
                if (ballState[7] > 0) {
                    ballState[7]--;
                } else {
                    cushion(i, ballState);
                }
            }
            collide();
        }
        return moving;
    }

    /**
     * Rebounds off the cushions (side spin turns the rebound), with gaps at the pocket mouths; a
     * ball past a cushion line or inside a pocket's radius drops into the nearest pocket.
     */
    private static void cushion(int ball, int[] ballState) {
        int ballX = ballState[0];
        int ballY = ballState[1];
        if (ballY > cornerGap && ballY < tableLength - cornerGap && (ballY < tableLength / 2 - sideGap || ballY > tableLength / 2 + sideGap)) {
            if (ballX < ballRadius) {
                bounce(ballState, 0, 2, 2 * ballRadius, 1);
            } else if (ballX > tableWidth - ballRadius) {
                bounce(ballState, 0, 2, 2 * (tableWidth - ballRadius), -1);
            }
        }
        if (ballX > cornerGap && ballX < tableWidth - cornerGap) {
            if (ballY < ballRadius) {
                bounce(ballState, 1, 3, 2 * ballRadius, -1);
            } else if (ballY > tableLength - ballRadius) {
                bounce(ballState, 1, 3, 2 * (tableLength - ballRadius), 1);
            }
        }
        int best = 0;
        long nearest = Long.MAX_VALUE;
        for (int p = 0; p < 18; p += 3) {
            long dx = ballState[0] - pockets[p];
            long dy = ballState[1] - pockets[p + 1];
            long distanceSquared = dx * dx + dy * dy;
            if (distanceSquared < nearest) {
                nearest = distanceSquared;
                best = p;
            }
        }
        if (nearest < (long) pockets[best + 2] * pockets[best + 2] || ballState[0] < 0 || ballState[0] > tableWidth || ballState[1] < 0 || ballState[1] > tableLength) {
            pot(ball, best / 3);
        }
    }

    /**
     * Mirrors axis (velocity index velocityIndex) at twice the cushion line, keeps three quarters
     * of the speed into the cushion and adds the side spin along it (sign: which way right-hand
     * spin throws the ball off that cushion).
     */
    private static void bounce(int[] ballState, int axis, int velocityIndex, int twice, int sign) {
        ballState[axis] = twice - ballState[axis];
        int in = ballState[velocityIndex] < 0 ? -ballState[velocityIndex] : ballState[velocityIndex];
        ballState[velocityIndex] = -ballState[velocityIndex] * 3 / 4;
        ballState[5 - velocityIndex] += sign * ballState[4] * in / 12;
        ballState[4] /= 2;
        if (firstHit >= 0) {
            railAfterHit = true;
        }
        if (in > 6400) {
            EffectController.sound(2);
        }
    }

    private static void pot(int ball, int pocket) {
        int[] ballState = ballPositions[ball];
        ballState[21] = pocket + 1;
        ballState[2] = ballState[3] = 0;
        if (!replaying) {
            if (ball == 0) {
                cuePotted = true;
            } else {
                pottedOrder[pottedCount++] = ball;
                shotPots++;
            }
        }
        EffectController.pot(pocket);
    }

    /**
     * Ball-ball collisions of equal masses: the line of centres is taken at the moment of contact
     * within the step, the velocities along it are exchanged (restitution 0.94) and the rest of
     * the step goes the new ways; balls still overlapping are pushed apart. The cue ball's first
     * contact records firstHit and adds its top or back spin along its path.
     */
    private static void collide() {
        for (int i = 0; i < 15; i++) {
            int[] first = ballPositions[i];
            if (first[21] != 0 || first[7] > 0) {
                continue;
            }
            for (int j = i + 1; j < 16; j++) {
                int[] second = ballPositions[j];
                if (second[21] != 0 || second[7] > 0) {
                    continue;
                }
                double dx = second[0] - first[0];
                double dy = second[1] - first[1];
                double distanceSquared = dx * dx + dy * dy;
                if (distanceSquared >= 4.0 * ballRadius * ballRadius) {
                    continue;
                }
                // Back to the moment of contact (sinceContact steps ago) for the line of centres.
                double wx = (second[2] - first[2]) / 16.0;
                double wy = (second[3] - first[3]) / 16.0;
                double speedSquared = wx * wx + wy * wy;
                double back = dx * wx + dy * wy;
                double sinceContact = speedSquared > 0 && back < 0 ? Math.min(1, (back + Math.sqrt(back * back - speedSquared * (distanceSquared - 4.0 * ballRadius * ballRadius))) / speedSquared) : 0;
                dx -= sinceContact * wx;
                dy -= sinceContact * wy;
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (distance < 1) {
                    dx = distance = 1;
                }
                double nx = dx / distance;
                double ny = dy / distance;
                double closingSpeed = (first[2] - second[2]) * nx + (first[3] - second[3]) * ny;
                if (closingSpeed > 0) {
                    int ax = first[2];
                    int ay = first[3];
                    double impulse = closingSpeed * 0.97;
                    first[2] -= (int) (impulse * nx);
                    first[3] -= (int) (impulse * ny);
                    second[2] += (int) (impulse * nx);
                    second[3] += (int) (impulse * ny);
                    if (i == 0 && firstHit < 0) {
                        firstHit = j;
                        first[2] += ax * first[5] / 12;
                        first[3] += ay * first[5] / 12;
                        first[5] = 0;
                    }
                    // The steps since contact go the new ways.
                    first[0] += (int) (sinceContact * (first[2] - ax) / 16);
                    first[1] += (int) (sinceContact * (first[3] - ay) / 16);
                    second[0] += (int) (sinceContact * impulse * nx / 16);
                    second[1] += (int) (sinceContact * impulse * ny / 16);
                    EffectController.sound(closingSpeed > 32000 ? 1 : 3);
                }
                dx = second[0] - first[0];
                dy = second[1] - first[1];
                distance = Math.sqrt(dx * dx + dy * dy);
                if (distance < 2 * ballRadius && distance > 0) {
                    double push = (2 * ballRadius - distance) / 2 + 1;
                    first[0] -= (int) (push * dx / distance);
                    first[1] -= (int) (push * dy / distance);
                    second[0] += (int) (push * dx / distance);
                    second[1] += (int) (push * dy / distance);
                }
            }
        }
    }

    /**
     * Group of a ball in the group variants (side 0, 1): 1 for 1-7, 2 for 9-15, 3 the black.
     */
    static int group(int ball) {
        if (ball == 8) {
            return 3;
        } else if (ball < 8) {
            return 1;
        }
        return 2;
    }

    /**
     * The ball that wins the frame: the black (sides 0, 1), the 9 (side 2) or the 10 (side 4).
     */
    static int moneyBall() {
        if (side < 2) {
            return 8;
        } else if (side == 2) {
            return 9;
        } else if (side == 4) {
            return 10;
        }
        return -1;
    }

    private static boolean wasOn(int ball) {
        return (startMask >> ball & 1) != 0;
    }

    private static boolean groupLeft(int ballGroup) {
        for (int i = 1; i < 16; i++) {
            if (wasOn(i) && group(i) == ballGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Judges the shot just played by the variant's rules (fouls, groups, the lowest ball first,
     * the push-out, the money ball) and sets who plays next, with the cue ball in hand or a free
     * shot after a foul, or ends the frame. A challenge stays with its player: cleared it is won,
     * a foul or a sixth shot without a ball potted fails it. Tutorial shots are not judged.
     */
    static void judgeShot() {
        if (GameView.tutorialMode) {
            practiceShot();
            return;
        }
        int shooter = activePlayer;
        int defaultNext = partyTypeCode == 3 || side == 3 ? shooter : 1 - shooter;
        boolean isBreak = breakPending != 0;
        boolean push = pushout == 2;
        boolean foul = cuePotted || !push && (firstHit < 0 || !isBreak && !railAfterHit && shotPots == 0);
        int money = moneyBall();
        boolean moneyDown = money > 0 && wasOn(money) && ballPositions[money][21] != 0;
        int end = 0;
        if (side < 2) {
            int playerGroup = colours[shooter];
            boolean cleared = playerGroup != 0 && !groupLeft(playerGroup);
            int need = cleared ? 3 : playerGroup;
            if (!isBreak && freeShot == 0 && firstHit > 0 && (need == 0 ? firstHit == 8 : group(firstHit) != need)) {
                foul = true;
            }
            if (moneyDown && !isBreak) {
                end = !foul && cleared ? 1 : -1;
            }
            for (int k = shotPotStart; k < pottedCount && !foul && !isBreak; k++) {
                if (colours[shooter] == 0 && group(pottedOrder[k]) < 3) {
                    colours[shooter] = group(pottedOrder[k]);
                    colours[1 - shooter] = 3 - colours[shooter];
                }
            }
            shotPots = 0;
            for (int k = shotPotStart; k < pottedCount; k++) {
                if (isBreak || colours[shooter] == 0 || group(pottedOrder[k]) == colours[shooter]) {
                    shotPots++;
                }
            }
        } else if (side == 3) {
            // The table cleared wins; a foul or a sixth shot without a pot fails the challenge.
            end = foul || shotPots == 0 && stats[10 + shooter] > 4 ? -1 : 1;
            for (int i = 1; i < 16; i++) {
                if (ballPositions[i][21] == 0 && end > 0) {
                    end = 0;
                }
            }
        } else {
            int lowest = 1;
            while (!wasOn(lowest)) {
                lowest++;
            }
            if (!push && firstHit != lowest) {
                foul = true;
            }
            if (moneyDown && !foul && !push) {
                end = 1;
            }
        }
        if (moneyDown && end == 0) {
            respot(money);
        }
        stats[2 + shooter]++;
        stats[4 + shooter] += shotPots;
        breakPending = 0;
        breakShot = -1;
        if (foul) {
            stats[6 + shooter]++;
            EffectController.foul();
        }
        if (!foul && !push && shotPots > 0) {
            run[shooter] += shotPots;
            if (run[shooter] > stats[8 + shooter]) {
                stats[8 + shooter] = run[shooter];
            }
        }
        if (end != 0) {
            for (int i = 0; i < 16; i++) {
                System.arraycopy(ballPositions[i], 0, shotEnd[i], 0, 22);
            }
            endFrame(end > 0 ? shooter : 1 - shooter, end > 0 ? 0 : 1);
            return;
        }
        int next = defaultNext;
        if (foul) {
            shotType = 2;
        } else if (push) {
            shotType = 3;
        } else if (shotPots > 0) {
            shotType = 1;
        } else {
            shotType = 0;
        }
        if (shotType == 1) {
            next = shooter;
        } else if (shotType == 0) {
            stats[10 + shooter]++;
            if (freeShotCount > 1) {
                next = shooter;
            }
        }
        boolean visits = shotType == 2 && side == 1 && defaultNext != shooter;
        if (visits) {
            freeShotCount = 2;
        } else if (shotType == 0 && freeShotCount > 1) {
            freeShotCount = 1;
        } else if (shotType != 1) {
            freeShotCount = 0;
        }
        freeShot = visits ? 1 : 0;
        pushout = isBreak && (side == 2 || side == 4) ? 1 : 0;
        if (next != shooter) {
            run[next] = 0;
        }
        activePlayer = turnOwner = next;
        if (partyTypeCode == 5 && shooter == 0) {
            // A run of 2-8 balls earns achievement 0-6 once.
            int won = run[0] - 2;
            boolean queued = won < 0 || won > 6 || GameView.badgesUnlocked[GameView.slotIndexMap[won]];
            for (int k = 0; k < GameView.newBadgeCount; k++) {
                queued |= GameView.newBadges[k] == won;
            }
            if (!queued) {
                GameView.newBadges[GameView.newBadgeCount++] = won;
            }
            if (next != 0) {
                GameController.setMode(13);
            }
        }
        if (shotType == 3 && partyTypeCode != 5 && next != shooter) {
            matchPhase = 4;
        } else if (foul && (side != 1 || cuePotted)) {
            matchPhase = 2;
        } else {
            matchPhase = 1;
        }
        if (next != shooter) {
            if (matchPhase == 4) {
                pendingScene = computerTurn() ? 12 : 18;
            } else if (partyTypeCode == 5) {
                pendingScene = 17;
            } else if (foul) {
                pendingScene = 16;
            } else {
                pendingScene = 12;
            }
        }
        if (cuePotted) {
            ballPositions[0][21] = 0;
            respot(0);
        }
        for (int i = 0; i < 16; i++) {
            System.arraycopy(ballPositions[i], 0, shotEnd[i], 0, 22);
        }
    }

    /**
     * Puts a ball back on its spot (the cue ball on the head spot, others on the foot spot), or
     * the nearest free place along the long axis.
     */
    private static void respot(int ball) {
        int[] ballState = ballPositions[ball];
        ballState[21] = 0;
        ballState[0] = tableWidth / 2;
        for (int spotY = ball == 0 ? tableLength * 13 / 16 : tableLength / 4; ; spotY += 2 * ballRadius + 64) {
            ballState[1] = spotY;
            if (free(ball, tableWidth / 2, spotY)) {
                break;
            }
        }
        for (int k = 0; k < pottedCount; k++) {
            if (pottedOrder[k] == ball) {
                System.arraycopy(pottedOrder, k + 1, pottedOrder, k, --pottedCount - k);
            }
        }
    }

    /**
     * Whether ball may stand at ballX, ballY: on the cloth and clear of every other ball on the
     * table.
     */
    static boolean free(int ball, int ballX, int ballY) {
        if (ballX < ballRadius || ballX > tableWidth - ballRadius || ballY < ballRadius || ballY > tableLength - ballRadius) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            int[] ballState = ballPositions[i];
            if (i != ball && ballState[21] == 0) {
                long dx = ballState[0] - ballX;
                long dy = ballState[1] - ballY;
                if (dx * dx + dy * dy < 4L * ballRadius * ballRadius) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the cue ball in hand to cueX, cueY if it is free there (behind the head string on
     * the break).
     */
    static boolean placeCue(int cueX, int cueY) {
        if (!free(0, cueX, cueY) || breakPending != 0 && cueY < tableLength * 3 / 4) {
            return false;
        }
        ballPositions[0][0] = cueX;
        ballPositions[0][1] = cueY;
        return true;
    }

    /**
     * Ends the frame: winner 0 or 1 (in the variant game 1 means the player lost), reason 0 a
     * legal finish, 1 a foul on the money ball or a concession. The end scenes follow after
     * delayFrames.
     */
    static void endFrame(int winner, int reason) {
        matchPhase = 5;
        shotType = 4;
        ready = false;
        pendingScene = 0;
        if (partyTypeCode != 3) {
            activePlayer = winner;
        }
        resultCode = shotResult = winner == 0 ? 2 : 1;
        stats[winner]++;
        perfectRun = stats[6 + winner] == 0;
        // The variant game scores the player's balls potted, whether the frame is won or lost.
        resultValue = partyTypeCode == 3 ? stats[4] : stats[4 + winner];
        endReason = reason;
        delayFrames = 45;
        EffectController.sound(reason == 0 ? 8 : 3);
        if (partyTypeCode == 5) {
            GameController.setMode(14);
        }
        record(winner);
    }

    /**
     * Touch areas (x1, y1, x2, y2) of pressedSlot 0-9: the table, the power bar, the spin disc,
     * shoot, fine aim left and right, swerve, jump, push-out, the in-game menu. The cloth's top
     * left corner is at tableLeft, tableTop on screen.
     */
    static final int[] touchAreas = {6, 22, 150, 294, 172, 120, 218, 242, 172, 46, 218, 94, 154, 266, 236, 288,
            154, 244, 194, 262, 196, 244, 236, 262, 154, 100, 194, 118, 196, 100, 236, 118, 154, 22, 236, 42, 200, 0, 240, 20};
    static final int tableLeft = 14;
    static final int tableTop = 30;

    /**
     * A tick of play: an interruption opens the in-game menu, the soft keys tapped under the
     * screen act once, the held arrows aim or move the cue ball in hand (keys pressed come through
     * onKey), the balls roll, and the held fine-aim buttons turn the cue. Online, the opponent's
     * shots are polled while it is their turn, presence is sent, and GameController runs.
     */
    public static void update(boolean stopFlag) {
        int keys = SoundManager.keyState;
        SoundManager.keyState = keys & 15;
        if (stopFlag) {
            openMenu();
            return;
        }
        if (inputLock > 0) {
            inputLock--;
            keys = 0;
        }
        if (partyTypeCode == 5) {
            if (GameController.mode == 11 && GameController.subStep == 3) {
                GameController.setMode(0);
                if (!GameController.noShotYet) {
                    replayShot();
                }
                GameController.deadline = GameCanvas.elapsedMillis() + 4000;
            }
            // Mode 11 waits 4 s between polls; it rests in mode 0 instead, so presence is sent.
            if (GameController.mode == 11 && GameController.deadline > GameCanvas.elapsedMillis()) {
                GameController.setMode(0);
            }
            if (activePlayer == 1 && GameController.mode == 0 && matchPhase != 3 && matchPhase != 5 && GameController.deadline < GameCanvas.elapsedMillis()) {
                GameController.setMode(11);
            }
            GameController.sendOnlinePing(GameController.userId, GameController.gameId);
            // The poll found the game gone from the server: the opponent abandoned it.
            if (GameView.scene == 40 && matchPhase != 5) {
                endFrame(0, 1);
            }
            if (watching()) {
                keys &= 0x40;
            }
        }
        GameController.update();
        if (showPending()) {
            return;
        }
        if (computerTurn()) {
            keys &= 0x40;
            playComputer();
        } else {
            aiTimer = 0;
        }
        if ((keys & 0x60) != 0) {
            press((keys & 0x40) != 0 ? -21 : -22);
            if (GameCanvas.subState != 6) {
                return;
            }
        }
        EffectController.tick();
        if ((keys & 15) == 0) {
            held = 0;
        }
        switch (matchPhase) {
            case 1:
                aim(keys);
                break;
            case 2:
                if ((keys & 15) != 0) {
                    int move = ++held < 8 ? unitsPerPixel : 4 * unitsPerPixel;
                    int[] cueBall = ballPositions[0];
                    placeCue(cueBall[0] + move * direction(keys, 2, 1), cueBall[1] + move * direction(keys, 8, 4));
                }
                break;
            case 3:
                // Online the balls wait until the shot has reached the server.
                if (GameController.mode != 12 && !step()) {
                    if (replaying) {
                        replaying = false;
                        for (int i = 0; i < 16; i++) {
                            System.arraycopy(shotEnd[i], 0, ballPositions[i], 0, 22);
                        }
                        matchPhase = replayPhase;
                    } else {
                        judgeShot();
                    }
                }
                break;
            case 5:
                if (--delayFrames <= 0) {
                    loadLevel(39);
                }
                break;
            default:
                break;
        }
        if (GameView.tutorialMode && matchPhase != 3) {
            checkStep(false);
        }
        if (touchHeld && (pressedSlot == 4 || pressedSlot == 5) && matchPhase == 1) {
            cueAngle = (cueAngle + (pressedSlot == 5 ? 1 : 3599)) % 3600;
        }
    }

    /**
     * Aiming with the held arrows: left/right turn the cue (faster while held), up/down turn it a
     * tenth of a degree; in spin mode they move the tip on the cue ball instead. The running
     * power meter rises and falls.
     */
    private static void aim(int keys) {
        if ((keys & 15) == 0) {
            // Nothing is held.
        } else if (spinMode) {
            if ((++held & 1) != 0) {
                sideSpin = clamp(sideSpin + direction(keys, 2, 1), 10);
                topSpin = clamp(topSpin + direction(keys, 4, 8), 10);
            }
        } else {
            int turn = 30;
            if (++held < 6) {
                turn = 3;
            } else if (held < 20) {
                turn = 10;
            }
            if ((keys & 1) != 0) {
                turn = -turn;
            } else if ((keys & 2) == 0) {
                turn = (keys & 4) != 0 ? -1 : 1;
            }
            cueAngle = (cueAngle + turn + 3600) % 3600;
        }
        if (meter != 0) {
            power += meter * 3;
            if (power >= 100 || power <= 1) {
                power = power >= 100 ? 100 : 1;
                meter = -meter;
            }
        }
    }

    /**
     * A key pressed once in play: the left soft key opens the in-game menu; fire sets the cue ball
     * in hand down, starts the power meter and shoots with the second press; the right soft key
     * (or 3) switches the arrows to spin; 7 and 9 step swerve and jump, 1 centres the spin, 0
     * declares (or takes back) a push-out.
     */
    private static void press(int code) {
        switch (code) {
            case -21:
                if (matchPhase != 5) {
                    openMenu();
                }
                break;
            case -22:
            case '3':
                spinMode = !spinMode;
                break;
            case -5:
            case '5':
                if (matchPhase == 2) {
                    placed();
                } else if (matchPhase == 1 && meter == 0) {
                    meter = 1;
                    power = 1;
                } else if (matchPhase == 1) {
                    shoot();
                }
                break;
            case '7':
                swerve = (swerve + 1) % 4;
                break;
            case '9':
                jump = (jump + 1) % 4;
                break;
            case '1':
                sideSpin = topSpin = 0;
                break;
            case '0':
                if (pushout != 0 && matchPhase == 1) {
                    pushout = 3 - pushout;
                }
                break;
            default:
                break;
        }
    }

    private static int clamp(int value, int max) {
        if (value > max) {
            return max;
        } else if (value < -max) {
            return -max;
        }
        return value;
    }

    /**
     * 1 while key bit plus is held, else -1 while bit minus is, else 0.
     */
    private static int direction(int keys, int plus, int minus) {
        if ((keys & plus) != 0) {
            return 1;
        } else if ((keys & minus) != 0) {
            return -1;
        }
        return 0;
    }

    private static void shoot() {
        if (pushout == 1) {
            pushout = 0;
        }
        // Online the shot is sent as it stands; set first, so no physics step comes between.
        if (partyTypeCode == 5) {
            GameController.setMode(12);
        }
        strike(cueAngle, power, sideSpin, topSpin, swerve, jump);
    }

    /**
     * The cue ball in hand is set down: aiming starts.
     */
    private static void placed() {
        matchPhase = 1;
        EffectController.sound(6);
    }

    /**
     * Each key press once, in play only (see press; in the computer's turn the menu key alone);
     * the press is taken from the key state so update does not see it again.
     */
    public static void onKey(int keyCode) {
        if (GameCanvas.subState == 6 && inputLock == 0 && (keyCode == -21 || !watching() && !computerTurn())) {
            SoundManager.keyState &= 15;
            press(keyCode);
        }
    }

    /**
     * A touch in play, pressed (pressedSlot -1) or dragged: the table aims at the point or moves
     * the cue ball in hand there, the power bar and spin disc set their value, the buttons act
     * once a press (the menu button as the left soft key).
     */
    public static void onTouch(int touchX, int touchY) {
        if (GameCanvas.subState != 6 || inputLock > 0 || watching() || computerTurn()) {
            return;
        }
        int slot = pressedSlot;
        if (slot < 0) {
            for (int s = 9; s >= 0; s--) {
                if (touchX >= touchAreas[4 * s] && touchX < touchAreas[4 * s + 2] && touchY >= touchAreas[4 * s + 1] && touchY < touchAreas[4 * s + 3]) {
                    slot = s;
                }
            }
            if (slot < 0) {
                return;
            }
            pressedSlot = slot;
        } else if (slot > 2) {
            return;
        }
        int tx = (touchX - tableLeft) * unitsPerPixel;
        int ty = (touchY - tableTop) * unitsPerPixel;
        switch (slot) {
            case 0:
                if (matchPhase == 2) {
                    placeCue(tx, ty);
                } else if (matchPhase == 1) {
                    cueAngle = angleTo(tx - ballPositions[0][0], ty - ballPositions[0][1]);
                }
                break;
            case 1:
                power = clamp((touchAreas[7] - 2 - touchY) * 100 / (touchAreas[7] - touchAreas[5] - 4), 100);
                power = power < 1 ? 1 : power;
                meter = 0;
                break;
            case 2:
                sideSpin = clamp((touchX - 195) * 10 / 20, 10);
                topSpin = clamp((70 - touchY) * 10 / 20, 10);
                break;
            case 3:
                if (matchPhase == 2) {
                    placed();
                } else if (matchPhase == 1) {
                    shoot();
                }
                break;
            case 6:
                swerve = (swerve + 1) % 4;
                break;
            case 7:
                jump = (jump + 1) % 4;
                break;
            case 8:
                if (pushout != 0 && matchPhase == 1) {
                    pushout = 3 - pushout;
                }
                break;
            case 9:
                press(-21);
                break;
            default:
                break;
        }
    }

    /**
     * The cue angle (tenths of a degree) that points along dx, dy: the least sideways error.
     */
    static int angleTo(int dx, int dy) {
        int best = 0;
        long least = Long.MAX_VALUE;
        for (int a = 0; a < 3600; a++) {
            long across = Math.abs((long) dx * BallController.sin(a) - (long) dy * BallController.cos(a));
            if (across < least && (long) dx * BallController.cos(a) + (long) dy * BallController.sin(a) >= 0) {
                least = across;
                best = a;
            }
        }
        return best;
    }

    /**
     * A menu tap that fired select: the same touch must not act on the table when play resumes.
     */
    public static void onClick() {
        inputLock = 3;
    }

    private static void openMenu() {
        ready = matchPhase == 1 || matchPhase == 2;
        meter = 0;
        GameCanvas.setSubState(7);
    }

    /**
     * Enters state id: 0 a new frame with the statistics cleared, 26 the frame racked again, 11
     * the player to move concedes (the end after delayFrames; in single player the player), 32
     * the last shot shown again, 39 the end scenes (win or loss, then statistics), 43 the new
     * badges (online); the tutorial's states 45-61 (see tutorial).
     */
    public static void loadLevel(int id) {
        currentLevel = id;
        switch (id) {
            case 0:
                for (int i = 0; i < 12; i++) {
                    stats[i] = 0;
                }
                // Then as 26.
            case 26:
                setupTable();
                lastShot = null;
                ready = true;
                inputLock = 4;
                pendingScene = breakScene();
                break;
            case 11: {
                int delay = delayFrames;
                endFrame(partyTypeCode == 3 || partyTypeCode == 0 ? 1 : 1 - activePlayer, 1);
                delayFrames = delay;
                GameCanvas.setSubState(6);
                break;
            }
            case 32:
                if (lastShot != null && matchPhase != 3) {
                    replayPhase = matchPhase;
                    for (int i = 0; i < 16; i++) {
                        System.arraycopy(shotStart[i], 0, ballPositions[i], 0, 22);
                    }
                    replaying = true;
                    launch(lastShot);
                }
                GameCanvas.setSubState(6);
                break;
            case 39:
                GameCanvas.setSubState(7);
                switch (partyTypeCode) {
                    case 5:
                        GameView.changeScene(38, true, true);
                        break;
                    case 3:
                        GameView.changeScene(36, true, true);
                        break;
                    case 1:
                        GameView.changeScene(37, true, true);
                        break;
                    default:
                        GameView.changeScene(resultCode == 2 ? 26 : 27, true, true);
                        break;
                }
                break;
            case 23:
                // Online: a request of the match got no answer.
                if (GameView.mode == 3) {
                    GameCanvas.setSubState(7);
                    GameView.changeScene(23, true, true);
                }
                break;
            case 43:
                // Online: the badges earned, one by one on scene 34, then claimed.
                GameCanvas.setSubState(7);
                GameView.changeScene(34, true, true);
                break;
            default:
                tutorial(id);
                break;
        }
    }

    public static void enterScene(int id) {
        loadLevel(id);
    }

    /**
     * Mode-1 retry: the next loading starts the frame over.
     */
    public static void restartLevel() {
        currentLevel = 0;
    }

    /**
     * Career and challenge progress back to the defaults.
     */
    public static void resetProgress() {
        for (int i = 0; i < 18; i++) {
            levelStates[i] = i < 3 ? 1 : 0;
            levelPlays[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            challengeStates[i] = i < 4 ? 1 : 0;
        }
    }

    /**
     * Who plays on, then back to play: 0 the player to move, 1 the other one. After a push-out
     * the player to move is the one who answers it; before the break it picks the breaker. Online
     * the player to move always plays on: the server carries shots only.
     */
    public static void chooseTurn(int turn) {
        if (turn == 1 && partyTypeCode != 3 && partyTypeCode != 5) {
            activePlayer = turnOwner = 1 - activePlayer;
            if (breakPending != 0) {
                breaker = breakShot = activePlayer;
            }
        }
        if (matchPhase == 4) {
            matchPhase = 1;
        }
        resumeGame();
    }

    /**
     * The aiming line's reach: 0 to the first ball or cushion, 1 short, 2 on past one rebound.
     */
    public static void chooseOption(int value) {
        option = value;
        resumeGame();
    }

    /**
     * The aiming line, with the balls that may be hit first ringed.
     */
    public static void setHints(boolean on) {
        hints = on;
        resumeGame();
    }

    /**
     * The ghost ball and the paths of the cue and object ball after contact.
     */
    public static void setAssist(boolean on) {
        assist = on;
        resumeGame();
    }

    /**
     * Back to play where it was; keys and touches still down are not taken for a few ticks.
     */
    public static void resumeGame() {
        inputLock = 4;
        pressedSlot = -1;
        SoundManager.keyState = 0;
        GameCanvas.setSubState(6);
    }

    /**
     * Online: while waiting for the opponent's shot the player is not ready to shoot.
     */
    public static void setWaiting(boolean waiting) {
        ready = !waiting;
    }

    /**
     * The mode-3 scene to open on the next tick of play (28 a level's intro, 29 the tutorial's
     * first page, 11 and 33 the break, 12, 16 and 17 the turn passed, 18 the push-out answer), the
     * ticks of the computer's turn, its planned shot (angle, power, top spin) and the cue angle a
     * tutorial step started with.
     */
    private static int pendingScene;
    private static int aiTimer;
    static int aiAngle;
    static int aiPower;
    private static int aiTop;
    private static int stepAngle;

    /**
     * Play starts: the tutorial at its first step (state 45); a career level or challenge with
     * its intro, unless it is retried.
     */
    private static void beginLevel() {
        aiTimer = 0;
        if (GameView.tutorialMode) {
            loadLevel(45);
            pendingScene = 29;
        } else if ((partyTypeCode == 0 || partyTypeCode == 4) && !GameView.retrying) {
            pendingScene = 28;
        } else {
            pendingScene = breakScene();
        }
    }

    /**
     * The scene that opens a frame: online, who breaks (before the first shot); else the
     * breaker's turn; none for a challenge.
     */
    private static int breakScene() {
        if (side == 3) {
            return 0;
        } else if (partyTypeCode != 5) {
            return 11;
        }
        return GameController.noShotYet ? 33 : 0;
    }

    /**
     * Opens the pending scene over the table; true when it did.
     */
    private static boolean showPending() {
        if (pendingScene == 0 || GameCanvas.subState != 6) {
            return false;
        }
        GameCanvas.setSubState(7);
        GameView.changeScene(pendingScene, true, true);
        pendingScene = 0;
        return true;
    }

    /**
     * Whether the computer is to play: player 2 of a career match (not the tutorial) while the
     * frame goes on.
     */
    static boolean computerTurn() {
        return partyTypeCode == 0 && subMode == 0 && activePlayer == 1 && !GameView.tutorialMode && matchPhase != 5;
    }

    /**
     * A tick of the computer's turn: it plays on after a push-out, sets the cue ball in hand down
     * (where its best shot wants it when aiProfile[6] is set), turns the cue to its planned shot
     * and strikes after aiProfile[8] more ticks.
     */
    static void playComputer() {
        if (matchPhase == 4) {
            chooseTurn(0);
        } else if (matchPhase == 2) {
            if (aiProfile[6] != 0 && breakPending == 0) {
                placeForShot();
            }
            placed();
            aiTimer = 0;
        } else if (matchPhase == 1) {
            if (aiTimer++ == 0) {
                plan();
            }
            int turn = (aiAngle - cueAngle + 5400) % 3600 - 1800;
            if (turn != 0) {
                cueAngle = (cueAngle + clamp(turn, 40) + 3600) % 3600;
            } else if (aiTimer > 20 + aiProfile[8]) {
                aiTimer = 0;
                strike(aiAngle, aiPower, 0, aiTop, 0, 0);
            }
        }
    }

    private static int random(int range) {
        return (SettingsStore.nextRandom() >>> 1) % range;
    }

    /**
     * Whether the computer may aim at ball target first: any ball on the break; the lowest ball in
     * the nine- and ten-ball games; else its group, the black once the group is cleared, any but
     * the black while the table is open.
     */
    static boolean legal(int target) {
        if (ballPositions[target][21] != 0) {
            return false;
        }
        boolean left = false;
        for (int i = 1; i < 16; i++) {
            if (ballPositions[i][21] == 0 && (side < 2 ? group(i) == colours[activePlayer] : i < target)) {
                left = true;
            }
        }
        if (breakPending != 0 || side == 3) {
            return true;
        } else if (side >= 2) {
            return !left;
        } else if (colours[activePlayer] == 0) {
            return target != 8;
        }
        return group(target) == (left ? colours[activePlayer] : 3);
    }

    /**
     * Whether a ball other than the cue ball and ball target lies within clear of the path from
     * fromX, fromY to toX, toY.
     */
    private static boolean blocked(int target, double fromX, double fromY, double toX, double toY, double clear) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double lengthSquared = dx * dx + dy * dy;
        for (int i = 1; i < 16; i++) {
            int[] ballState = ballPositions[i];
            if (i != target && ballState[21] == 0) {
                double fraction = ((ballState[0] - fromX) * dx + (ballState[1] - fromY) * dy) / lengthSquared;
                if (fraction < 0) {
                    fraction = 0;
                } else if (fraction > 1) {
                    fraction = 1;
                }
                double ex = fromX + fraction * dx - ballState[0];
                double ey = fromY + fraction * dy - ballState[1];
                if (ex * ex + ey * ey < clear * clear) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rates ball target into pocket from where the cue ball stands: 0 when the cut is thinner than
     * about 70 degrees, a side pocket is met too flat or a path is blocked within aiProfile[1]
     * thirds of a ball's width; else cos(cut)^2 over the distance, with the ghost ball's offset
     * from the cue ball in aimX, aimY and the power (without the errors) in aiPower.
     */
    static double rate(int target, int pocket) {
        int[] cueBall = ballPositions[0];
        int[] targetBall = ballPositions[target];
        double ux = pockets[3 * pocket] - targetBall[0];
        double uy = pockets[3 * pocket + 1] - targetBall[1];
        double pocketDistance = Math.sqrt(ux * ux + uy * uy);
        ux /= pocketDistance;
        uy /= pocketDistance;
        double gx = targetBall[0] - 2 * ballRadius * ux;
        double gy = targetBall[1] - 2 * ballRadius * uy;
        double vx = gx - cueBall[0];
        double vy = gy - cueBall[1];
        double cueDistance = Math.sqrt(vx * vx + vy * vy);
        double cos = (vx * ux + vy * uy) / cueDistance;
        double clear = aiProfile[1] * 2.0 * ballRadius / 3;
        if (cos < 0.35 || (pocket == 2 || pocket == 3) && Math.abs(ux) < 0.6 || blocked(target, cueBall[0], cueBall[1], gx, gy, clear) || blocked(target, targetBall[0], targetBall[1], pockets[3 * pocket], pockets[3 * pocket + 1], clear)) {
            return 0;
        }
        aimX = (int) vx;
        aimY = (int) vy;
        // Speeds (sixteenths a step) fall by rollingFriction a step, so a ball at v runs
        // v * v / (32 * rollingFriction). The object ball should reach the pocket with speed to
        // spare (twice its way), the cue ball passes on 0.97 cos of its own.
        double cueSpeed = Math.sqrt(64 * rollingFriction * pocketDistance) / (0.97 * cos);
        aiPower = (int) (Math.sqrt(cueSpeed * cueSpeed + 32 * rollingFriction * cueDistance) * 115 / topSpeed) - 15;
        aiTop = aiProfile[5] != 0 && cos > 0.9 ? -3 : 0;
        return cos * cos / (cueDistance + pocketDistance);
    }

    private static int aimX;
    private static int aimY;

    /**
     * Sets the cue ball in hand 40 px straight behind the ball and pocket of the best shot it
     * finds from there, where the place is free.
     */
    private static void placeForShot() {
        int[] cueBall = ballPositions[0];
        int bestX = cueBall[0];
        int bestY = cueBall[1];
        double top = 0;
        for (int t = 1; t < 16; t++) {
            for (int k = 0; k < 6 && legal(t); k++) {
                int[] targetBall = ballPositions[t];
                double ux = pockets[3 * k] - targetBall[0];
                double uy = pockets[3 * k + 1] - targetBall[1];
                double scale = Math.sqrt(ux * ux + uy * uy) / (40 * unitsPerPixel);
                if (placeCue((int) (targetBall[0] - ux / scale), (int) (targetBall[1] - uy / scale)) && rate(t, k) > top) {
                    top = rate(t, k);
                    bestX = cueBall[0];
                    bestY = cueBall[1];
                }
            }
        }
        cueBall[0] = bestX;
        cueBall[1] = bestY;
    }

    /**
     * Chooses the computer's shot. aiProfile: [0] open shots it weighs (drawn at random from all
     * it sees), [1] care in seeing a path blocked (thirds of a ball's width), [2] judgement of
     * power (%), [3] chance (%) it takes the best it weighed rather than the first, [4] its power
     * bias (3 points a unit), [5] back spin on near-straight shots, [6] placing the cue ball in
     * hand for its shot, [8] its pause; [7] the aim error, up to [7] / 100 tenths of a degree
     * either way. The break goes full at the apex; with no open shot it rolls at the centre of a
     * ball it may hit.
     */
    static void plan() {
        int[] cueBall = ballPositions[0];
        int[] shots = new int[96];
        int shotCount = 0;
        for (int t = 1; t < 16; t++) {
            for (int k = 0; k < 6 && breakPending == 0 && legal(t); k++) {
                if (rate(t, k) > 0) {
                    shots[shotCount++] = t << 3 | k;
                }
            }
        }
        int first = -1;
        int best = -1;
        double top = 0;
        for (int i = 0; i < aiProfile[0] && shotCount > 0; i++) {
            int shot = shots[random(shotCount)];
            double rating = rate(shot >> 3, shot & 7);
            if (first < 0) {
                first = shot;
            }
            if (rating > top) {
                top = rating;
                best = shot;
            }
        }
        if (first >= 0) {
            int shot = random(100) < aiProfile[3] ? best : first;
            rate(shot >> 3, shot & 7);
        } else {
            aiTop = 0;
            aiPower = breakPending != 0 ? 100 : 40;
            for (int t = 15; t > 0; t--) {
                if (legal(t)) {
                    aimX = ballPositions[t][0] - cueBall[0];
                    aimY = ballPositions[t][1] - cueBall[1];
                }
            }
        }
        aiAngle = angleTo(aimX, aimY);
        int aimError = aiProfile[7] / 100;
        aiAngle = (aiAngle + random(2 * aimError + 1) - aimError + 3600) % 3600;
        aiPower += random(101 - aiProfile[2]) - (100 - aiProfile[2]) / 2 + 3 * aiProfile[4];
        if (aiPower < 5) {
            aiPower = 5;
        } else if (aiPower > 100) {
            aiPower = 100;
        }
    }

    /**
     * Enters tutorial state id. State 45 frees the table of the break. Leaving a practice step
     * (47, 49, 51, 54, 56, 58, 60: scene 30, whose button asks for the next state) before its
     * control was shown starts the practice instead: the step stays, play goes on (with the cue
     * ball in hand for 54).
     */
    private static void tutorial(int id) {
        if (id == 45) {
            breakPending = 0;
            matchPhase = 1;
        }
        int state = id - 1;
        if (!stepDone && (state == 47 || state == 49 || state == 51 || state == 54 || state == 56 || state == 58 || state == 60)) {
            currentLevel = state;
            stepAngle = cueAngle;
            if (state == 54) {
                matchPhase = 2;
            }
            resumeGame();
        }
        stepDone = false;
    }

    private static boolean stepDone;

    /**
     * A tutorial shot comes to rest: no rules, the cue ball back on the table, the player aims
     * again and the step is checked.
     */
    private static void practiceShot() {
        matchPhase = 1;
        if (cuePotted) {
            respot(0);
        }
        checkStep(true);
    }

    /**
     * Checks the control the practice step teaches: 47 the cue turned and a shot, 49 a shot with
     * spin, 51 a ball potted, 54 the cue ball in hand set down, 56 a swerve shot, 58 a jump shot,
     * 60 a ball off a cushion; once shown, the next page opens (scene 29, the last one 31).
     */
    private static void checkStep(boolean shot) {
        int state = currentLevel;
        int turned = (cueAngle - stepAngle + 3600) % 3600;
        if (shot ? state == 47 && turned > 50 && turned < 3550 || state == 49 && (sideSpin | topSpin) != 0 || state == 51 && shotPots > 0 || state == 56 && swerve > 0
                || state == 58 && jump > 0 || state == 60 && railAfterHit : state == 54 && matchPhase == 1) {
            stepDone = true;
            loadLevel(++state);
            GameCanvas.setSubState(7);
            GameView.changeScene(state == 61 ? 31 : 29, true, true);
        }
    }

    /**
     * Keeps a single-player result (not in quick play or the tutorial) and writes the settings
     * record. Misses are the player's shots that neither pot nor foul. A career level counts one
     * more play and keeps its best rank: 0-4, a challenge level's misses, a match's fouls and a
     * quarter of its misses. A challenge won keeps its best state, 2 + misses, and opens the next
     * challenge.
     */
    private static void record(int winner) {
        if (GameView.tutorialMode || GameView.quickPlay || partyTypeCode != 0 && partyTypeCode != 4) {
            return;
        }
        int challenge = GameView.challengeIndex;
        if (side == 3 && winner == 0) {
            if (challengeStates[challenge] < 2 || stats[10] + 2 < challengeStates[challenge]) {
                challengeStates[challenge] = stats[10] + 2;
            }
            if (challenge < 19 && challengeStates[challenge + 1] == 0) {
                challengeStates[challenge + 1] = 1;
            }
        }
        if (partyTypeCode == 0) {
            int level = GameView.selectedSlot;
            levelPlays[level]++;
            int rank = 2 + Math.min(4, side == 3 ? stats[10] : stats[6] + stats[10] / 4);
            if (winner == 0 && (levelStates[level] < 2 || rank < levelStates[level])) {
                levelStates[level] = rank;
            }
        }
        GameView.saveSettings();
    }
}
