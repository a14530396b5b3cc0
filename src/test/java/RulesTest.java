/*
 * Tests GameState's physics and rules directly. load calls BallController's and EffectController's
 * loaders and resets party type and stats. table racks a variant and keeps only the chosen balls,
 * shoot strikes the cue ball and steps until everything stops, and judgeShot applies the rules.
 * All state lives in GameState's statics, so each test rebuilds the table first; positions are
 * given in pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The physics and rules core of GameState: a table is set up, shots struck with given parameters,
 * simulated to rest and judged.
 */
public class RulesTest {
    static final int pixel = GameState.unitsPerPixel;

    @Before
    public void load() {
        for (int i = 0; i < 80; i++) {
            BallController.loadSines(i);
        }
        EffectController.loadRings(0);
        GameState.partyTypeCode = 1;
        for (int i = 0; i < 12; i++) {
            GameState.stats[i] = 0;
        }
    }

    /** Racks the variant, takes the break as played and leaves only the balls given (id, x, y in px). */
    static void table(int side, int... balls) {
        GameState.side = side;
        GameState.setupTable();
        // Clearing the break fields lets the next shot be judged as a shot after the break.
        GameState.breakPending = 0;
        GameState.breakShot = -1;
        GameState.matchPhase = 1;
        for (int i = 0; i < 16; i++) {
            // State 9 takes every ball off the table; only the listed ones return, with state 0.
            GameState.ballPositions[i][21] = 9;
        }
        for (int k = 0; k < balls.length; k += 3) {
            int[] b = GameState.ballPositions[balls[k]];
            b[0] = balls[k + 1] * pixel;
            b[1] = balls[k + 2] * pixel;
            b[21] = 0;
        }
    }

    /** Strikes at the point x, y (px) and plays the shot to rest; returns the ticks it took. */
    static int shoot(int x, int y, int power, int side, int top) {
        int[] c = GameState.ballPositions[0];
        // The last two arguments stay 0 here; aJumpFliesOverABallAndSwerveCurves sets them.
        GameState.strike(GameState.angleTo(x * pixel - c[0], y * pixel - c[1]), power, side, top, 0, 0);
        int ticks = 0;
        while (GameState.step()) {
            ticks++;
        }
        return ticks;
    }

    static void shootAndJudge(int x, int y, int power) {
        shoot(x, y, power, 0, 0);
        GameState.judgeShot();
    }

    /** After a foul in the red and yellow game the other player has a free shot and two visits. */
    @Test
    public void theRedAndYellowGameGivesTwoVisitsAfterAFoul() {
        // The cue ball at (64, 200) px is aimed at (64, 250), away from ball 3, so it hits
        // nothing: a foul.
        table(1, 0, 64, 200, 3, 20, 40);
        shootAndJudge(64, 250, 30);
        assertEquals(1, GameState.matchPhase);
        assertEquals(1, GameState.freeShot);
        assertEquals(2, GameState.freeShotCount);
        // The free shot may hit the other group first; its miss leaves the second visit.
        table(1, 0, 64, 200, 12, 64, 30, 3, 100, 40);
        GameState.colours[1] = 1;
        GameState.activePlayer = 1;
        GameState.freeShot = 1;
        GameState.freeShotCount = 2;
        shootAndJudge(64, 30, 40);
        // Hitting ball 12 first is allowed on the free shot: shotType 0, the same player, and one
        // visit left.
        assertEquals(0, GameState.shotType);
        assertEquals(1, GameState.activePlayer);
        assertEquals(1, GameState.freeShotCount);
        assertEquals(0, GameState.freeShot);
        // The second visit misses: a foul (shotType 2), and the turn goes to player 0.
        shootAndJudge(64, 250, 20);
        assertEquals(2, GameState.shotType);
        assertEquals(0, GameState.activePlayer);
    }

    @Test
    public void wrongGroupFirstIsAFoulAndTheOpenTableForbidsTheBlackFirst() {
        table(0, 0, 64, 200, 12, 64, 120, 3, 100, 40);
        GameState.colours[0] = 1;
        GameState.colours[1] = 2;
        shootAndJudge(64, 120, 30);
        assertEquals(12, GameState.firstHit);
        assertEquals(2, GameState.shotType);
        table(0, 0, 64, 200, 8, 64, 120, 3, 100, 40);
        shootAndJudge(64, 120, 30);
        assertEquals(2, GameState.shotType);
    }

    @Test
    public void nineBallWantsTheLowestBallAndRespotsTheNineOnAFoul() {
        // In variant 2 the 9 is hit before the lower 2, a foul. The 9 goes back in play at a
        // quarter of the table length and is not counted as potted.
        table(2, 0, 60, 100, 9, 30, 50, 2, 100, 200);
        shootAndJudge(0, 0, 40);
        assertEquals(2, GameState.shotType);
        assertEquals(0, GameState.ballPositions[9][21]);
        assertEquals(GameState.tableLength / 4, GameState.ballPositions[9][1]);
        assertEquals(0, GameState.pottedCount);
        table(2, 0, 60, 100, 2, 30, 50, 9, 100, 200);
        shootAndJudge(0, 0, 40);
        assertEquals(1, GameState.shotType);
        table(4, 0, 60, 100, 10, 30, 50, 9, 100, 200);
        shootAndJudge(0, 0, 40);
        assertEquals(2, GameState.shotType);
        table(4, 0, 60, 100, 10, 30, 50);
        shootAndJudge(0, 0, 40);
        assertEquals(5, GameState.matchPhase);
        assertEquals(2, GameState.resultCode);
    }

    @Test
    public void aPushOutAfterTheBreakIsAnsweredByTheOpponent() {
        GameState.side = 2;
        GameState.setupTable();
        assertEquals(2, GameState.matchPhase);
        // Placement with the ball in hand (phase 2) is refused at y 100 px and at a quarter of the
        // table length, and accepted at 210 px.
        assertFalse(GameState.placeCue(64 * pixel, 100 * pixel));
        assertFalse(GameState.placeCue(64 * pixel, GameState.tableLength / 4));
        assertTrue(GameState.placeCue(64 * pixel, 210 * pixel));
        shoot(64, 0, 100, 0, 0);
        GameState.judgeShot();
        assertEquals(-1, GameState.breakShot);
        assertEquals(1, GameState.pushout);
        int next = GameState.activePlayer;
        GameState.matchPhase = 1;
        GameState.ballPositions[0][21] = 0;
        GameState.pushout = 2;
        shootAndJudge(GameState.ballPositions[0][0] / pixel, 250, 10);
        assertEquals(3, GameState.shotType);
        assertEquals(4, GameState.matchPhase);
        assertEquals(0, GameState.pushout);
        assertEquals(1 - next, GameState.activePlayer);
        // chooseTurn(1) gives the shot back to next, the player who was to shoot after the break,
        // in phase 1.
        GameState.chooseTurn(1);
        assertEquals(next, GameState.activePlayer);
        assertEquals(1, GameState.matchPhase);
    }

    @Test
    public void cushionsReboundAndSpinBendsTheRebound() {
        table(0, 0, 64, 100);
        // Aimed straight at the left cushion from (64, 100) px, the ball must come back past x 10
        // px and stay within a pixel of y 100.
        int ticks = shoot(0, 100, 30, 0, 0);
        int[] c = GameState.ballPositions[0];
        assertTrue(ticks > 0);
        assertTrue(c[0] > 10 * pixel);
        assertEquals(100 * pixel, c[1], pixel);
        table(0, 0, 64, 100);
        shoot(0, 100, 30, 10, 0);
        assertTrue(c[1] > 112 * pixel);
        table(0, 0, 64, 100);
        shoot(0, 100, 30, -10, 0);
        assertTrue(c[1] < 88 * pixel);
    }

    @Test
    public void topSpinFollowsAndBackSpinDraws() {
        table(0, 0, 64, 200, 1, 64, 150);
        // Full-ball hit on ball 1, 50 px ahead: top spin must follow to under y 140, back spin
        // draw back beyond y 170, and no spin stop within 4 px of y 158.
        shoot(64, 150, 30, 0, 10);
        assertTrue(GameState.ballPositions[0][1] < 140 * pixel);
        table(0, 0, 64, 200, 1, 64, 150);
        shoot(64, 150, 30, 0, -10);
        assertTrue(GameState.ballPositions[0][1] > 170 * pixel);
        table(0, 0, 64, 200, 1, 64, 150);
        shoot(64, 150, 30, 0, 0);
        assertEquals(158, GameState.ballPositions[0][1] / pixel, 4);
    }

    @Test
    public void aJumpFliesOverABallAndSwerveCurves() {
        table(0, 0, 64, 200, 1, 64, 186);
        // Angle 2700 aims up the table; jump 3 must carry the cue ball over ball 1 at y 186 px to
        // under y 170.
        GameState.strike(2700, 60, 0, 0, 0, 3);
        while (GameState.step()) {
        }
        assertTrue(GameState.ballPositions[0][1] < 170 * pixel);
        table(0, 0, 64, 250);
        GameState.strike(2700, 50, 10, 0, 3, 0);
        for (int i = 0; i < 20; i++) {
            GameState.step();
        }
        assertTrue(GameState.ballPositions[0][0] > 70 * pixel);
    }

    @Test
    public void aBallAlongTheCushionDropsInTheCornerAndTheCueBallComesBack() {
        // The cue ball, at x 4 px, runs along the cushion into the corner at (4, 0) and then
        // returns at 13/16 of the table length.
        table(0, 0, 4, 120, 5, 100, 200);
        shootAndJudge(4, 0, 50);
        assertTrue(GameState.cuePotted);
        assertEquals(2, GameState.matchPhase);
        assertEquals(0, GameState.ballPositions[0][21]);
        assertEquals(GameState.tableLength * 13 / 16, GameState.ballPositions[0][1]);
    }

    @Test
    public void aCutAtTheGhostBallSendsTheObjectBallAlongTheLineOfCentres() {
        table(2, 0, 64, 208, 1, 64, 64);
        // Two radii on a 45-degree diagonal are 2r/√2 per axis, so aiming at (64 px − ghost, 64 px
        // + ghost) strikes ball 1 from its lower left and drives it up and to the right.
        int ghost = (int) (2 * GameState.ballRadius / Math.sqrt(2));
        GameState.strike(GameState.angleTo(64 * pixel - ghost - 64 * pixel, 64 * pixel + ghost - 208 * pixel), 50, 0, 0, 0, 0);
        while (GameState.step()) {
        }
        assertEquals(2, GameState.ballPositions[1][21]);
    }

    @Test
    public void aChallengeIsPlacedFromItsLayoutAndWonByClearingTheTable() {
        GameState.partyTypeCode = 3;
        GameState.challenges = new int[]{1, 2, 120, 0, 0, 173, 287, 5};
        GameState.challengeSet = 0;
        GameState.side = 3;
        GameState.setupTable();
        assertEquals(1, GameState.matchPhase);
        // The layout's cue value 120 is scaled as r + 120 * (tableWidth − 2r) / 200; balls not in
        // the layout, like ball 1, get state 9.
        assertEquals(GameState.ballRadius + 120 * (GameState.tableWidth - 2 * GameState.ballRadius) / 200, GameState.ballPositions[0][0]);
        assertEquals(9, GameState.ballPositions[1][21]);
        int[] five = GameState.ballPositions[5];
        // Aims a twentieth of the way beyond ball 5 on the line from the corner (tableWidth,
        // tableLength).
        shootAndJudge((five[0] + (five[0] - GameState.tableWidth) / 20) / pixel, (five[1] + (five[1] - GameState.tableLength) / 20) / pixel, 60);
        assertEquals(6, five[21]);
        assertEquals(5, GameState.matchPhase);
        assertEquals(2, GameState.resultCode);
    }

    @Test
    public void theMenuStatesConcedeAndReplayTheLastShot() {
        table(0, 0, 40, 60, 3, 20, 30, 12, 100, 200);
        shootAndJudge(20, 30, 50);
        assertEquals(1, GameState.shotType);
        int[] after = GameState.ballPositions[3].clone();
        int potted = GameState.pottedCount;
        // loadLevel(32) restores the table as it was before the shot, in phase 3; updating until
        // that phase ends replays the shot to the same result.
        GameState.loadLevel(32);
        assertEquals(3, GameState.matchPhase);
        assertEquals(30 * pixel, GameState.ballPositions[3][1]);
        while (GameState.matchPhase == 3) {
            GameState.update(false);
        }
        assertEquals(after[1], GameState.ballPositions[3][1]);
        assertEquals(potted, GameState.pottedCount);
        int mover = GameState.activePlayer;
        GameState.delayFrames = 25;
        // loadLevel(11) concedes: phase 5, the pending delay kept, the other player to move and
        // endReason 1.
        GameState.loadLevel(11);
        assertEquals(5, GameState.matchPhase);
        assertEquals(25, GameState.delayFrames);
        assertEquals(1 - mover, GameState.activePlayer);
        assertEquals(1, GameState.endReason);
    }
}
