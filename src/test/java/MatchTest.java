import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match as GameCanvas runs it: loaded through substate 5 with the settings the menus hand
 * over, played by taps and keys on the canvas.
 */
public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.start();
    }

    /** Loads a match of the play mode and side as the menus' start action does, then leaves the given balls (id, x, y in px). */
    static void match(final int party, final int side, int... balls) throws Exception {
        Menus.between(new Runnable() {
            public void run() {
                GameView.applyGameSettings();
                GameState.partyTypeCode = party;
                GameState.side = side;
                GameCanvas.setSubState(5);
            }
        });
        Menus.at(3, 11);
        Menus.key(-5);
        waitFor(6, 2);
        table(side, balls);
    }

    /** Racks the variant and leaves the given balls (id, x, y in px), between two ticks. */
    static void table(final int side, final int... balls) throws Exception {
        Menus.between(new Runnable() {
            public void run() {
                RulesTest.table(side, balls);
            }
        });
    }

    /** Gives the player the first group and the opponent the second, between two ticks. */
    static void ownGroup() throws Exception {
        Menus.between(new Runnable() {
            public void run() {
                GameState.colours[0] = 1;
                GameState.colours[1] = 2;
            }
        });
    }

    /** Waits until the substate and the match phase are as given, and play takes input again. */
    static void waitFor(final int subState, final int phase) throws Exception {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == subState && GameState.matchPhase == phase
                        && (subState != 6 || (Integer) Emulator.field(GameState.class, "inputLock") == 0);
            }
        }, 15000));
    }

    @Test
    public void aTappedShotPotsABallAndThePlayerGoesOn() throws Exception {
        match(1, 0, 0, 60, 100, 3, 30, 50, 12, 100, 200);
        Menus.tap(GameState.tableLeft, GameState.tableTop);
        Menus.tap(195, 193);
        assertEquals(40, GameState.power, 2);
        Menus.tap(195, 277);
        waitFor(6, 1);
        assertEquals(1, GameState.ballPositions[3][21]);
        assertEquals(0, GameState.activePlayer);
        assertEquals(1, GameState.colours[0]);
        assertEquals(1, GameState.stats[4]);
    }

    @Test
    public void aMissByKeysGivesTheOtherPlayerBallInHand() throws Exception {
        match(1, 0, 0, 64, 200, 3, 20, 40);
        set(900, 60, 0);
        Menus.key(-5);
        // The power meter runs while the key is up.
        Menus.ticks(8);
        Menus.key(-5);
        Menus.at(3, 16);
        Menus.key(-5);
        waitFor(6, 2);
        assertEquals(1, GameState.activePlayer);
        assertEquals(1, GameState.stats[6]);
        Menus.key(-3);
        Menus.key(-5);
        waitFor(6, 1);
        assertEquals(1, GameState.activePlayer);
    }

    @Test
    public void theNineEndsTheFrameOnTheScoreScene() throws Exception {
        match(3, 2, 0, 60, 100, 9, 30, 50);
        Menus.tap(GameState.tableLeft, GameState.tableTop);
        Menus.tap(195, 277);
        waitFor(7, 5);
        assertEquals(2, GameState.resultCode);
        assertEquals(39, GameState.currentLevel);
        assertEquals(36, GameView.scene);
        assertEquals(1, GameView.vars[0]);
        assertEquals(1, GameState.stats[0]);
        // The best run takes the pot that ends the frame.
        assertEquals(1, GameState.stats[8]);
    }

    /** The free game scores the player's balls potted, also when the black lost the frame. */
    @Test
    public void theFreeGameScoresTheBallsPottedWhenTheFrameIsLost() throws Exception {
        match(3, 0, 0, 60, 100, 3, 30, 50);
        Menus.tap(GameState.tableLeft, GameState.tableTop);
        Menus.tap(195, 277);
        waitFor(6, 1);
        table(0, 0, 60, 100, 8, 30, 50, 2, 100, 200);
        ownGroup();
        Menus.tap(GameState.tableLeft, GameState.tableTop);
        Menus.tap(195, 277);
        waitFor(7, 5);
        assertEquals(36, GameView.scene);
        assertEquals(1, GameState.stats[1]);
        assertEquals(1, GameView.vars[0]);
    }

    /** The cue angle, the power and the push-out offer, set between two ticks. */
    static void set(final int angle, final int power, final int pushout) throws Exception {
        Menus.between(new Runnable() {
            public void run() {
                GameState.cueAngle = angle;
                GameState.power = power;
                GameState.pushout = pushout;
            }
        });
    }

    /**
     * After a push-out the other player answers on scene 18: its first choice hands the shot
     * back, the other plays on.
     */
    @Test
    public void aPushOutIsAnsweredOnItsScene() throws Exception {
        match(1, 2, 0, 64, 200, 1, 30, 40, 9, 100, 60);
        for (int answer = 0; answer < 2; answer++) {
            set(900, 30, 1);
            Menus.key('0');
            Menus.tap(195, 277);
            Menus.at(3, 18);
            assertEquals(1, GameState.activePlayer);
            if (answer == 1) {
                Menus.key(-1);
            }
            Menus.key(-5);
            waitFor(6, 1);
            assertEquals(answer, GameState.activePlayer);
            Menus.between(new Runnable() {
                public void run() {
                    GameState.activePlayer = 0;
                }
            });
        }
    }

    /** The free game has one player, who plays on after a push-out. */
    @Test
    public void theFreeGamePlaysOnAfterAPushOut() throws Exception {
        match(3, 2, 0, 64, 200, 1, 30, 40, 9, 100, 60);
        set(900, 30, 1);
        Menus.key('0');
        Menus.tap(195, 277);
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                return GameState.stats[2] == 1;
            }
        });
        waitFor(6, 1);
        assertEquals(3, GameState.shotType);
    }

    @Test
    public void aPauseOrTheMenuButtonOpensTheMenuWhichResumesAndQuits() throws Exception {
        match(1, 0, 0, 64, 200, 3, 20, 40);
        // A tap that aims on the table does not act on the menu opened after it.
        Menus.tap(100, 133);
        int angle = GameState.cueAngle;
        Menus.between(new Runnable() {
            public void run() {
                Menus.canvas.hideNotify();
                Menus.canvas.showNotify();
            }
        });
        Menus.at(3, 1);
        Menus.key(-5);
        waitFor(6, 1);
        assertEquals(angle, GameState.cueAngle);
        Menus.tap(220, 10);
        waitFor(7, 1);
        for (int i = 0; i < 7; i++) {
            Menus.key(-2);
        }
        Menus.key(-5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 4 && GameView.mode == 1;
            }
        }, 10000));
    }
}
