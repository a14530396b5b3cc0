/*
 * Checks single-player rules directly on GameState's static state, without the menus. Before each
 * test, load resets that state through RulesTest.load and zeroes the first twelve stats counters.
 * win writes foul and miss counts and ends the frame, so rank, play count and unlocking can be
 * read back from levelStates and levelPlays; unlocking itself runs through GameView's private
 * updateLevelInfo, called by reflection. plan sets a table and lets the computer choose a shot for
 * a given profile, and play then takes that shot, so aim, power and first contact can be compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules single player rests on: how results are kept (rank, plays, challenge states), when a
 * challenge fails, and how the computer's profile shapes its shot.
 */
public class SinglePlayerRulesTest {
    /**
     * Nine-value profiles that plan copies whole into GameState.aiProfile; the last tests expect
     * the first to stray in aim and hit softer, and the second to repeat its shot.
     */
    static final int[] aiLevel0 = {2, 1, 20, 10, -5, 0, 0, 10000, 25};
    static final int[] aiLevel12 = {10, 3, 100, 100, 0, 1, 1, 100, 12};

    @Before
    public void load() {
        new RulesTest().load();
        // Quick play is cleared after RulesTest.load, so it is off unless a test sets it; the loop
        // zeroes the counters that win writes into, fouls at 6 and misses at 10.
        GameView.quickPlay = false;
        for (int i = 0; i < 12; i++) {
            GameState.stats[i] = 0;
        }
    }

    /**
     * Ends the frame with endFrame(0, 0), which these tests treat as the player's win, after
     * setting the foul and miss counts the rank is taken from.
     */
    static void win(int fouls, int misses) {
        GameState.stats[6] = fouls;
        GameState.stats[10] = misses;
        GameState.endFrame(0, 0);
    }

    @Test
    public void aCareerLevelKeepsItsBestRankAndCountsEveryPlay() {
        GameState.partyTypeCode = 0;
        GameState.side = 0;
        GameView.selectedSlot = 4;
        GameState.levelStates[4] = 1;
        GameState.levelPlays[4] = 0;
        // From state 1, a win with 1 foul and 5 misses stores rank 4; the loss by endFrame(1, 1)
        // keeps it but still counts a play; a win with 0 fouls and 3 misses improves it to 2, and
        // a worse win with 9 fouls leaves it at 2.
        win(1, 5);
        assertEquals(4, GameState.levelStates[4]);
        GameState.endFrame(1, 1);
        assertEquals(4, GameState.levelStates[4]);
        assertEquals(2, GameState.levelPlays[4]);
        win(0, 3);
        assertEquals(2, GameState.levelStates[4]);
        win(9, 0);
        assertEquals(2, GameState.levelStates[4]);
        // In quick play the won frame leaves levelPlays at 4, the count after the four frames
        // before.
        GameView.quickPlay = true;
        win(0, 0);
        assertEquals(4, GameState.levelPlays[4]);
    }

    /** GameView's level card set-up, where the next levels open (private there). */
    static void updateLevelInfo() throws Exception {
        Method method = GameView.class.getDeclaredMethod("updateLevelInfo");
        method.setAccessible(true);
        method.invoke(null);
    }

    @Test
    public void aWonLevelOpensTheNextGroupOnlyOnceEveryEarlierLevelIsWon() throws Exception {
        GameState.partyTypeCode = 0;
        GameState.side = 0;
        int[] states = GameState.levelStates;
        states[0] = states[2] = 2;
        states[1] = 1;
        // Level 1 is not yet won, so level 3 stays locked at 0 although levels 0 and 2 are won.
        updateLevelInfo();
        assertEquals(0, states[3]);
        GameView.selectedSlot = 1;
        // A win with 4 fouls and 4 misses ranks level 1 at 6; with levels 0 to 2 all won, the
        // update opens level 3 but leaves level 6 locked.
        win(4, 4);
        updateLevelInfo();
        assertEquals(6, states[1]);
        assertEquals(1, states[3]);
        assertEquals(0, states[6]);
    }

    @Test
    public void aChallengeFailsOnAFoulOrTheSixthMissAndKeepsItsBestResult() {
        GameState.partyTypeCode = 4;
        GameView.challengeIndex = 7;
        GameState.challengeStates[7] = 1;
        GameState.challengeStates[8] = 0;
        // Four misses are already counted, so the first miss below is the fifth and play goes on
        // with player 0 in phase 1; the second miss is the sixth and ends the challenge in phase 5
        // with result 1.
        GameState.stats[10] = 4;
        RulesTest.table(3, 0, 64, 200, 3, 64, 150, 5, 20, 40);
        RulesTest.shootAndJudge(64, 0, 50);
        assertEquals(0, GameState.activePlayer);
        assertEquals(1, GameState.matchPhase);
        RulesTest.table(3, 0, 64, 200, 3, 64, 150, 5, 20, 40);
        RulesTest.shootAndJudge(64, 0, 50);
        assertEquals(5, GameState.matchPhase);
        assertEquals(1, GameState.resultCode);
        GameState.stats[10] = 0;
        RulesTest.table(3, 0, 64, 200, 3, 64, 150);
        // With misses reset, this shot fails by its foul alone, and the failure changes neither
        // this challenge's state nor the next one's.
        RulesTest.shootAndJudge(0, 250, 30);
        assertEquals(1, GameState.resultCode);
        assertEquals(1, GameState.challengeStates[7]);
        assertEquals(0, GameState.challengeStates[8]);
        // A pot after four misses clears the table; the better result kept before stays.
        GameState.challengeStates[7] = 5;
        GameState.stats[10] = 4;
        RulesTest.table(3, 0, 60, 100, 6, 30, 50);
        RulesTest.shootAndJudge(0, 0, 40);
        assertEquals(2, GameState.resultCode);
        assertEquals(5, GameState.challengeStates[7]);
        // Clearing challenge 7 opens challenge 8, moving it from 0 to 1.
        assertEquals(1, GameState.challengeStates[8]);
    }

    /** The computer (player 2) plans its shot on the balls given (id, x, y in px) with a profile. */
    static void plan(int[] profile, int side, int... balls) {
        // The table is set first, then party 0 and player index 1, so plan sees the computer's
        // turn in an ordinary frame.
        RulesTest.table(side, balls);
        GameState.partyTypeCode = 0;
        GameState.activePlayer = 1;
        System.arraycopy(profile, 0, GameState.aiProfile, 0, 9);
        GameState.plan();
    }

    static void play() {
        // Shoots the planned angle and power with the other four strike values at 0, then steps
        // until step returns false.
        GameState.strike(GameState.aiAngle, GameState.aiPower, 0, 0, 0, 0);
        while (GameState.step()) {
            continue;
        }
    }

    @Test
    public void theTopLevelPotsTheSameShotEveryTimeWhereTheBottomLevelStraysAndPlaysSoft() {
        plan(aiLevel12, 0, 0, 60, 100, 3, 30, 50, 12, 110, 250);
        int aim = GameState.aiAngle;
        int power = GameState.aiPower;
        for (int i = 0; i < 10; i++) {
            // Planning again on the unchanged table must give the aim within 2 and exactly the
            // same power.
            GameState.plan();
            assertEquals(aim, GameState.aiAngle, 2);
            assertEquals(power, GameState.aiPower);
        }
        play();
        assertEquals(1, GameState.ballPositions[3][21]);
        int stray = 0;
        int sum = 0;
        for (int i = 0; i < 30; i++) {
            // The bottom profile gets the same layout without the 12: over 30 plans, the largest
            // aim gap from the top level's aim must exceed 50, and the mean power must be more
            // than 5 below the top level's power.
            plan(aiLevel0, 0, 0, 60, 100, 3, 30, 50);
            stray = Math.max(stray, Math.abs(GameState.aiAngle - aim));
            sum += GameState.aiPower;
        }
        assertTrue(stray > 50);
        assertTrue(sum / 30 < power - 5);
    }

    @Test
    public void theComputerAimsAtTheBallTheRulesLetItHitFirst() {
        // Side 2 with balls 9 and 2 on the table: the planned shot's first contact must be the 2.
        plan(aiLevel12, 2, 0, 60, 100, 9, 30, 50, 2, 100, 250);
        play();
        assertEquals(2, GameState.firstHit);
        plan(aiLevel12, 0, 0, 60, 100, 3, 30, 50, 12, 100, 250);
        // Changing the computer's colours entry before planning again turns its first contact from
        // the 3 to the 12.
        GameState.colours[1] = 2;
        GameState.plan();
        play();
        assertEquals(12, GameState.firstHit);
    }
}
