import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single player as a player plays it: started from the menus by taps and keys, played against the
 * computer by taps on the table, ended on the result scenes and kept in the record. Each test
 * starts and ends on the main menu; the progress a test needs is set before it opens the menus.
 */
public class SinglePlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.start();
        Menus.toMainMenu();
    }

    /** Career level states from level 0 on; the levels after them are locked. */
    static void progress(int... states) {
        for (int i = 0; i < 18; i++) {
            GameState.levelStates[i] = i < states.length ? states[i] : 0;
        }
    }

    /**
     * From the main menu: play, career, the game option, then the level at the given column and
     * row of the grid (30 px columns from x 15, 24 px rows from y 126), its card and play.
     */
    static void level(int column, int row) throws Exception {
        Menus.tap(120, 75);
        Menus.at(1, 9);
        Menus.tap(120, 137);
        Menus.at(1, 17);
        Menus.key(-5);
        Menus.at(1, 18);
        Menus.tap(30 + 30 * column, 138 + 24 * row);
        Menus.key(-5);
        Menus.at(1, 19);
        Menus.key(-5);
    }

    /** Closes the level's intro over the table and waits until play takes input in the phase. */
    static void pastIntro(int phase) throws Exception {
        Menus.at(3, 28);
        Menus.key(-5);
        MatchTest.waitFor(6, phase);
    }

    /** Aims at the table point x, y (px) by a tap, taps about that power on the bar and taps GO. */
    static void shoot(int x, int y, int power) throws Exception {
        Menus.tap(GameState.tableLeft + x, GameState.tableTop + y);
        Menus.tap(195, 240 - power * 118 / 100);
        Menus.tap(195, 277);
    }

    /**
     * Taps an item of the result scene and waits for the menu scene: the first, Continue, shows
     * the frame's statistics, whose Menu key goes to the main menu; the second goes back to the
     * grid.
     */
    static void leave(int item, int scene) throws Exception {
        Menus.tap(120, 201 + 26 * item);
        if (item == 0) {
            Menus.at(3, 25);
            Menus.key(-21);
        }
        Menus.at(1, scene);
    }

    /** The right soft key on each scene, waiting for the next. */
    static void back(int... scenes) throws Exception {
        for (int scene : scenes) {
            Menus.key(-22);
            Menus.at(1, scene);
        }
    }

    @Test
    public void aCareerWinIsRankedOpensTheNextLevelsAndIsKept() throws Exception {
        progress(1, 2, 2);
        int plays = GameState.levelPlays[0];
        level(3, 0);
        assertEquals(0, GameView.selectedSlot);
        pastIntro(2);
        assertEquals(10000, GameState.aiProfile[7]);
        MatchTest.table(0, 0, 60, 100, 8, 30, 50);
        MatchTest.ownGroup();
        shoot(0, 0, 40);
        Menus.at(3, 26);
        int[] states = GameState.levelStates;
        assertEquals(2, states[0]);
        assertEquals(plays + 1, GameState.levelPlays[0]);
        assertEquals(2, GameView.readInt(ImageCache.readRecord("rms"), 52));
        leave(1, 18);
        assertEquals(1, states[3]);
        assertEquals(1, states[5]);
        assertEquals(0, states[6]);
        back(17, 9, 1);
    }

    @Test
    public void theComputerPotsWhatIsOpenAndALostLevelIsRetried() throws Exception {
        progress(2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2);
        level(0, 5);
        assertEquals(16, GameView.selectedSlot);
        pastIntro(2);
        MatchTest.table(2, 0, 60, 100, 3, 30, 50, 9, 100, 250);
        // A miss gives the computer the cue ball in hand; it pots the 3, then the 9 and wins.
        shoot(0, 250, 30);
        Menus.at(3, 16);
        Menus.key(-5);
        Menus.at(3, 27);
        // A loss text of the level's opponent ("The Boss wins..."; a win text reads "You beat...").
        assertTrue(Menus.text(GameView.vars[0] + GameView.vars[1]).startsWith("The Boss "));
        assertEquals(1, GameState.ballPositions[3][21]);
        assertEquals(1, GameState.stats[6]);
        assertEquals(1, GameState.levelStates[16]);
        leave(1, 18);
        Menus.key(-5);
        Menus.at(1, 19);
        Menus.key(-2);
        Menus.key(-5);
        // A retried level starts without its intro, on the break's scene.
        Menus.at(3, 11);
        Menus.key(-5);
        MatchTest.waitFor(6, 2);
        Menus.ticks(2);
        assertEquals(6, GameCanvas.subState);
        Menus.key(-21);
        Menus.at(3, 1);
        Menus.tap(120, 263);
        Menus.at(1, 1);
    }

    @Test
    public void quickPlayStartsAnOpenLevelAndKeepsNoResult() throws Exception {
        progress(1, 1, 1);
        int[] plays = GameState.levelPlays.clone();
        Menus.tap(120, 75);
        Menus.at(1, 9);
        Menus.tap(120, 111);
        Menus.at(3, 28);
        int slot = GameView.selectedSlot;
        assertTrue(slot < 3 && GameView.quickPlay);
        assertEquals(0, GameState.partyTypeCode);
        assertEquals(GameState.levelConfigs[slot][3], GameState.side);
        pastIntro(GameState.side == 3 ? 1 : 2);
        MatchTest.table(GameState.side, 0, 60, 100, GameState.side == 3 ? 6 : 8, 30, 50);
        MatchTest.ownGroup();
        shoot(0, 0, 40);
        Menus.at(3, 26);
        leave(0, 1);
        assertEquals(plays[slot], GameState.levelPlays[slot]);
        assertEquals(1, GameState.levelStates[slot]);
    }

    /** Challenge 4 from the challenge list, its layout played as given after the intro. */
    static void challenge() throws Exception {
        Menus.tap(48, 180);
        Menus.key(-5);
        Menus.at(1, 21);
        Menus.key(-5);
        pastIntro(1);
        assertEquals(3, GameState.side);
        assertEquals(0, GameState.ballPositions[9][21]);
        MatchTest.table(3, 0, 60, 100, 6, 30, 50);
    }

    @Test
    public void aChallengeClearedOpensTheNextAndAFoulFailsIt() throws Exception {
        GameState.challengeStates[4] = 1;
        GameState.challengeStates[5] = 0;
        Menus.tap(120, 101);
        Menus.at(1, 11);
        Menus.tap(120, 147);
        Menus.at(1, 17);
        Menus.key(-5);
        Menus.at(1, 20);
        // The grid's right and bottom edges lie outside it.
        int shown = GameView.challengeIndex;
        Menus.tap(216, 180);
        Menus.tap(120, 292);
        assertEquals(shown, GameView.challengeIndex);
        challenge();
        shoot(0, 0, 40);
        Menus.at(3, 26);
        assertEquals(2, GameState.challengeStates[4]);
        assertEquals(1, GameState.challengeStates[5]);
        leave(1, 20);
        challenge();
        shoot(120, 250, 30);
        Menus.at(3, 27);
        assertEquals(1, GameState.resultCode);
        assertEquals(2, GameState.challengeStates[4]);
        leave(0, 1);
    }

    @Test
    public void theTutorialRunsItsStepsOnlyWhenEachControlIsShown() throws Exception {
        Menus.tap(120, 101);
        Menus.at(1, 11);
        Menus.tap(120, 173);
        Menus.at(3, 29);
        assertEquals(45, GameState.currentLevel);
        for (int step : new int[]{47, 49, 51, 54, 56, 58, 60}) {
            // The pages up to the step's own, whose OK starts the practice.
            while (GameState.currentLevel < step || GameCanvas.subState == 7) {
                Menus.at(3, GameState.currentLevel == step ? 30 : 29);
                Menus.key(-21);
            }
            assertEquals(step, GameState.currentLevel);
            if (step == 54) {
                MatchTest.waitFor(6, 2);
                Menus.key(-5);
            } else {
                MatchTest.waitFor(6, 1);
                if (step == 51) {
                    MatchTest.table(0, 0, 60, 100, 3, 30, 50);
                    shoot(0, 0, 40);
                } else {
                    // Racked again, the cue points at ball 3 with power 60 and no spin, swerve or jump.
                    MatchTest.table(0, 0, 64, 200, 3, 64, 150);
                    if (step == 47) {
                        Menus.tap(62, 81);
                    } else if (step == 49) {
                        Menus.tap(195, 60);
                    } else if (step == 56) {
                        Menus.tap(174, 109);
                    } else if (step == 58) {
                        Menus.tap(216, 109);
                    }
                    Menus.tap(195, 277);
                }
            }
            Menus.at(3, step == 60 ? 31 : 29);
            assertEquals(step + 1, GameState.currentLevel);
        }
        Menus.key(-21);
        Menus.at(1, 1);
        assertFalse(GameView.tutorialMode);
    }
}
