/*
 * Pots three balls in a row on a party type 5 table: the first pot queues no badge, the second and
 * third queue badges 0 and 1. A following miss queues none, passes the turn to player 1 and leaves
 * GameController in mode 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What the online match asks of the rules: each run length earns its badge once, a lost turn is passed.
 */
public class OnlineRulesTest {
    /**
     * Clears the ball's first 21 values and puts it back in play, with state 0, at x, y px.
     */
    static void place(int ball, int x, int y) {
        int[] b = GameState.ballPositions[ball];
        for (int k = 0; k < 21; k++) {
            b[k] = 0;
        }
        b[0] = x * RulesTest.pixel;
        b[1] = y * RulesTest.pixel;
        b[21] = 0;
    }

    @Test
    public void runsAreQueuedOnceAndAMissPassesTheTurn() {
        // RulesTest's @Before does not run here, so load is called directly.
        new RulesTest().load();
        GameState.partyTypeCode = 5;
        RulesTest.table(0, 0, 60, 100, 3, 30, 50, 12, 100, 200);
        RulesTest.shootAndJudge(0, 0, 40);
        assertEquals(0, GameView.newBadgeCount);
        place(0, 60, 100);
        place(5, 30, 50);
        RulesTest.shootAndJudge(0, 0, 40);
        assertEquals(1, GameState.ballPositions[5][21]);
        assertEquals(1, GameView.newBadgeCount);
        assertEquals(0, GameView.newBadges[0]);
        assertEquals(0, GameController.mode);
        place(0, 60, 100);
        place(6, 30, 50);
        RulesTest.shootAndJudge(0, 0, 40);
        assertEquals(2, GameView.newBadgeCount);
        assertEquals(1, GameView.newBadges[1]);
        place(0, 60, 100);
        RulesTest.shootAndJudge(120, 250, 20);
        assertEquals(2, GameView.newBadgeCount);
        assertEquals(1, GameState.turnOwner);
        assertEquals(13, GameController.mode);
    }
}
