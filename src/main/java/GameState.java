/**
 * The match: table set-up, rules and turn flow, plus the career and challenge progress that the
 * menus show.
 */
final class GameState {
    /**
     * Per career level: 0 locked, 1 open, 2-6 finished with rank 0-4 (2 best), 7 shown finished.
     */
    public static int[] levelStates = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] levelStars = new int[18];
    /**
     * Per challenge: 0 locked, 1 open, 2-7 done.
     */
    public static int[] challengeStates = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per career level: opponent (face, theme), kind (0 match, 1 challenge), difficulty, side,
     * challenge, dialogue base, AI level.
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
            {2, 1, 2, 3, 12, 9, 0},
            {9, 0, 2, 2, 0, 10, 7},
            {10, 0, 2, 4, 0, 11, 8},
            {11, 0, 2, 1, 0, 12, 9},
            {5, 1, 2, 3, 16, 13, 0},
            {12, 0, 2, 0, 0, 14, 10},
            {11, 0, 2, 4, 0, 15, 11},
            {12, 0, 2, 2, 0, 16, 12},
            {12, 0, 2, 4, 0, 17, 12}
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
    public static int onlineMode;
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

    public static int power;
    public static int sideSpin;
    public static int topSpin;
    public static int swerve;
    public static int jump;
    public static int cueAngle;
    public static int[] colours = new int[2];
    public static int[][] ballPositions = new int[16][22];
    public static int freeShot;
    public static int freeShotCount;
    public static int pottedCount;
    public static int[] pottedOrder = new int[16];
    public static int gameBreak;
    public static int breakShot;
    public static int pushout;
    public static int menuState;
    public static int shotType;
    public static int turnOwner;
    public static int shotResult;
    public static int onlineUntil;
    public static int classType;
    public static int startScene;
    public static int nextScene;

    public static void init() {
    }

    public static void prepare() {
    }

    public static boolean pressSlot(int step) {
        return true;
    }

    public static void finish() {
    }

    public static void update(boolean stopFlag) {
    }

    public static void onKey(int keyCode) {
    }

    public static void onTouch(int x, int y) {
    }

    public static void onClick() {
    }

    public static void loadLevel(int id) {
        currentLevel = id;
    }

    public static void enterScene(int id) {
        loadLevel(id);
    }

    public static void restartLevel() {
    }

    public static void resetProgress() {
    }

    public static void chooseTurn(int turn) {
    }

    public static void chooseOption(int value) {
    }

    public static void setHints(boolean on) {
    }

    public static void setAssist(boolean on) {
    }

    public static void resumeGame() {
    }

    public static void setWaiting(boolean waiting) {
    }
}
