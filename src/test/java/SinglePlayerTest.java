import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single player as the program runs it: started by the menus' own commands and exit actions,
 * played against the computer, ended on the result scenes and kept in the record.
 */
public class SinglePlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof LogoCanvas;
            }
        }, 20000));
        Thread.sleep(2300);
        ((LogoCanvas) Emulator.current()).pointerPressed(10, 300);
        menus();
    }

    /** Calls a GameView method by name (the menus' commands and exit actions are private). */
    static Object gv(String name, Object... args) throws Exception {
        for (Method m : GameView.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(String name, int value) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    static void scene(final int subState, final int scene) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == subState && GameView.scene == scene;
            }
        }, 30000));
        Thread.sleep(300);
    }

    /** Back in the menus (mode 1), as the in-game menu's quit leaves, on the last choice scene before play (17). */
    static void menus() throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.subState == 1 && GameView.mode != 1 || GameCanvas.subState > 4) {
                    GameCanvas.setSubState(3);
                }
                return (GameCanvas.subState == 4 || GameCanvas.subState == 1) && GameView.mode == 1;
            }
        }, 40000));
        Thread.sleep(300);
        GameView.changeScene(17, false, true);
    }

    /** From the menus, runs a mode-1 exit action as a menu item does. */
    static void menuExit(int action) throws Exception {
        menus();
        gv("exitWith", 1, action);
    }

    /** Starts career level slot from the level grid, its settings copied as scene 18 does. */
    static void level(int slot) throws Exception {
        menus();
        GameView.selectedSlot = slot;
        set("playMode", 0);
        gv("updateLevelInfo");
        gv("exitWith", 1, 0);
    }

    static void key(int code) throws Exception {
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed(code);
        Thread.sleep(200);
        canvas.keyReleased(code);
        Thread.sleep(60);
    }

    static void pastIntro() throws Exception {
        scene(7, 28);
        key(-5);
    }

    static void shoot(int x, int y, int power) {
        int[] c = GameState.ballPositions[0];
        GameState.strike(GameState.angleTo(x * GameState.unitsPerPixel - c[0], y * GameState.unitsPerPixel - c[1]), power, 0, 0, 0, 0);
    }

    @Test
    public void aCareerWinIsRankedOpensTheNextLevelsAndIsKept() throws Exception {
        int[] s = GameState.levelStates;
        s[1] = s[2] = 2;
        int plays = GameState.levelStars[0];
        level(0);
        pastIntro();
        MatchTest.waitFor(6, 2);
        assertEquals(10000, GameState.aiProfile[7]);
        RulesTest.table(0, 0, 60, 100, 8, 30, 50);
        GameState.colours[0] = 1;
        GameState.colours[1] = 2;
        shoot(0, 0, 40);
        scene(7, 26);
        assertEquals(2, s[0]);
        assertEquals(plays + 1, GameState.levelStars[0]);
        gv("exitWith", 3, 21);
        scene(4, 18);
        assertEquals(1, s[3]);
        assertEquals(1, s[5]);
        assertEquals(0, s[6]);
        s[0] = s[3] = 0;
        gv("loadSettings");
        assertEquals(2, s[0]);
        GameView.changeScene(18, false, true);
        assertEquals(1, s[3]);
    }

    @Test
    public void theComputerPotsWhatIsOpenAndALostLevelIsRetried() throws Exception {
        level(16);
        pastIntro();
        MatchTest.waitFor(6, 2);
        RulesTest.table(2, 0, 60, 100, 3, 30, 50, 9, 100, 250);
        GameState.onlineMode = 1;
        MatchTest.waitFor(6, 3);
        MatchTest.waitFor(6, 1);
        assertEquals(1, GameState.ballPositions[3][21]);
        assertEquals(1, GameState.onlineMode);
        key(-21);
        scene(7, 1);
        gv("exitWith", 3, 8);
        scene(7, 27);
        assertEquals(0, GameState.levelStates[16]);
        menuExit(3);
        MatchTest.waitFor(6, 2);
        Thread.sleep(500);
        assertEquals(6, GameCanvas.subState);
    }

    @Test
    public void quickPlayStartsAnOpenLevelAndKeepsNoResult() throws Exception {
        menus();
        set("playMode", 2);
        gv("exitWith", 1, 5);
        pastIntro();
        int slot = GameView.selectedSlot;
        int open = 0;
        for (int i = 0; i < 18; i++) {
            open += GameState.levelStates[i] != 0 ? 1 : 0;
        }
        assertTrue(slot < open && GameView.quickPlay);
        assertEquals(0, GameState.partyTypeCode);
        assertEquals(GameState.levelConfigs[slot][3], GameState.side);
        int plays = GameState.levelStars[slot];
        GameState.loadLevel(11);
        scene(7, 27);
        assertEquals(plays, GameState.levelStars[slot]);
    }

    /** Challenge 4 from the challenge list, its layout played as given after the intro. */
    static void challenge() throws Exception {
        menus();
        GameView.challengeIndex = 4;
        set("challengeSet", 4);
        set("playMode", 4);
        set("subMode", 1);
        gv("exitWith", 1, 0);
        pastIntro();
        MatchTest.waitFor(6, 1);
        assertEquals(3, GameState.side);
        assertEquals(0, GameState.ballPositions[9][21]);
    }

    @Test
    public void aChallengeClearedOpensTheNextAndAFoulFailsIt() throws Exception {
        GameState.challengeStates[4] = 1;
        GameState.challengeStates[5] = 0;
        challenge();
        RulesTest.table(3, 0, 60, 100, 6, 30, 50);
        shoot(0, 0, 40);
        scene(7, 26);
        assertEquals(2, GameState.challengeStates[4]);
        assertEquals(1, GameState.challengeStates[5]);
        challenge();
        RulesTest.table(3, 0, 60, 100, 6, 30, 50);
        shoot(120, 250, 30);
        scene(7, 27);
        assertEquals(1, GameState.resultCode);
        assertEquals(2, GameState.challengeStates[4]);
    }

    @Test
    public void theTutorialRunsItsStepsOnlyWhenEachControlIsShown() throws Exception {
        menus();
        gv("onCommand", 1, 11, 0x40, 15);
        scene(7, 29);
        assertEquals(45, GameState.currentLevel);
        while (GameState.currentLevel != 61) {
            int step = GameState.currentLevel;
            if (GameCanvas.subState == 7) {
                key(-21);
                Thread.sleep(300);
                continue;
            }
            assertTrue(step == 47 || step == 49 || step == 51 || step == 54 || step == 56 || step == 58 || step == 60);
            if (step == 54) {
                MatchTest.waitFor(6, 2);
                Thread.sleep(300);
                key(-5);
            } else {
                MatchTest.waitFor(6, 1);
                RulesTest.table(0, 0, 64, 200, 3, 64, 150);
                if (step == 51) {
                    RulesTest.table(0, 0, 60, 100, 3, 30, 50);
                    shoot(0, 0, 40);
                } else {
                    GameState.strike(step == 47 ? 2640 : 2700, 60, 0, step == 49 ? 5 : 0, step == 56 ? 2 : 0, step == 58 ? 1 : 0);
                }
                MatchTest.waitFor(6, 3);
            }
            scene(7, 29 + (step == 60 ? 2 : 0));
            assertEquals(step + 1, GameState.currentLevel);
        }
        key(-5);
        menus();
        assertFalse(GameView.tutorialMode);
    }

    @Test
    public void resetProgressLocksTheLevelsAndChallengesAgain() throws Exception {
        GameState.levelStates[5] = 3;
        GameState.challengeStates[9] = 2;
        GameState.levelStars[0] = 4;
        menus();
        gv("onCommand", 1, 13, 0x40, 13);
        gv("loadSettings");
        assertEquals(1, GameState.levelStates[2]);
        assertEquals(0, GameState.levelStates[5]);
        assertEquals(1, GameState.challengeStates[3]);
        assertEquals(0, GameState.challengeStates[9]);
        assertEquals(0, GameState.levelStars[0]);
    }
}
