import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An online match as GameCanvas runs it against the stand-in server; the opponent is played by
 * the test through the server.
 */
public class OnlineMatchTest {
    /**
     * The stand-in's answer to a request of the opponent's side.
     */
    static String ask(String query) throws Exception {
        InputStream in = new URL("http://localhost:8765/?" + query).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int nextByte; (nextByte = in.read()) >= 0; ) {
            out.write(nextByte);
        }
        return out.toString("UTF-8");
    }

    static com.sun.net.httpserver.HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(8765);
        Menus.start();
    }

    /**
     * Ann (11) starts a game of 8-ball with Ben (12) and is told she breaks; returns its id.
     */
    static int begin() throws Exception {
        final int game = Integer.parseInt(ask("action=create_match&user_id=11&other_id=12&style=0"));
        Menus.between(new Runnable() {
            public void run() {
                GameController.userId = 11;
                GameController.opponentId = 12;
                GameController.gameId = game;
                GameController.isFirstPlayer = true;
                GameController.noShotYet = true;
                GameController.clearLastShot();
                GameView.difficulty = 1;
                GameView.applyGameSettings();
                GameState.partyTypeCode = 5;
                GameState.side = 0;
                GameCanvas.setSubState(5);
            }
        });
        Menus.at(3, 33);
        assertEquals(6, GameView.vars[0]);
        Menus.key(-5);
        MatchTest.waitFor(6, 2);
        return game;
    }

    /**
     * The player sets the cue ball down and breaks straight down the table, a foul: the turn
     * passes to the opponent (scene 17).
     */
    static void breakAndFoul() throws Exception {
        Menus.tap(195, 277);
        Menus.between(new Runnable() {
            public void run() {
                GameState.cueAngle = 900;
                GameState.power = 40;
            }
        });
        Menus.tap(195, 277);
        Menus.at(3, 17);
        assertEquals(1, GameState.activePlayer);
        Menus.key(-5);
    }

    /**
     * Ben plays a shot of power 30 at the angle from the balls given (x, y, state per ball).
     */
    static void opponentShoots(int game, String balls, int angle) throws Exception {
        ask("action=send_shot&game_id=" + game + "&user_id=12&balls=" + balls + "&p1_colour=0&p2_colour=0&power=30"
                + "&cue_angle=" + angle + "&side_spin=0&top_spin=0&swerve=0&jump=0&free_shot=0&free_shot_count=0"
                + "&order_potted=&game_break=0&break_shot=-1&pushout=0&nomination=0&physics=2");
    }

    /**
     * The player breaks (the shot reaches the server before the balls roll) and fouls, so the
     * turn is passed; the opponent's shot is polled, played out and fouls, so the cue ball comes
     * back in hand; the opponent's next shot loses the frame, which ends on scene 38 and sends
     * the result; its rematch starts a new game with the same friend.
     */
    @Test
    public void playsTurnsWithTheOpponentThenARematch() throws Exception {
        int game = begin();
        String cue = GameState.ballPositions[0][0] + "," + GameState.ballPositions[0][1] + ",";
        breakAndFoul();
        String[] shot = ask("action=get_game_state&game_id=" + game).split("\n");
        assertTrue(shot[10].startsWith(cue));
        assertEquals("11", shot[1]);
        assertEquals("40", shot[2]);
        assertEquals("900", shot[3]);
        assertEquals("0", shot[15]);
        assertEquals(2, GameState.matchPhase);
        assertTrue(ask("action=get_current_games&user_id=12").startsWith(game + ",1,1,Ann,0,"));

        StringBuffer balls = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            int[] b = GameState.ballPositions[i];
            balls.append(i == 0 ? "" : ",").append(b[0]).append(',').append(b[1]).append(',').append(b[21]);
        }
        opponentShoots(game, balls.toString(), 900);
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                return GameState.activePlayer == 0 && GameState.matchPhase == 2;
            }
        });
        assertEquals(1, GameState.stats[3]);
        assertEquals(1, GameState.stats[7]);
        Menus.at(3, 17);
        Menus.key(-5);
        MatchTest.waitFor(6, 2);

        // Ann fouls again; Ben pots the 8 on an open table and loses the frame.
        breakAndFoul();
        StringBuffer eight = new StringBuffer(30 * RulesTest.pixel + "," + 30 * RulesTest.pixel + ",0");
        for (int i = 1; i < 16; i++) {
            eight.append(i == 8 ? "," + 10 * RulesTest.pixel + "," + 10 * RulesTest.pixel + ",0" : ",0,0,9");
        }
        opponentShoots(game, eight.toString(), 2250);
        Menus.at(3, 38);
        assertEquals(2, GameState.shotResult);
        assertEquals(51, GameView.vars[0]);
        assertFalse(ask("action=get_current_games&user_id=11").startsWith(game + ","));
        assertTrue(ask("action=get_current_games&user_id=12").startsWith(game + ","));
        Menus.key(-5);
        Menus.at(3, 33);
        assertTrue(GameController.gameId != game);
        assertTrue(ask("action=get_current_games&user_id=12").contains("\n" + GameController.gameId + ",0,0,Ann,0,"));
    }

    /**
     * A game the opponent abandons ends on scene 38 at the next poll; a poll that gets no answer
     * ends the game on scene 23.
     */
    @Test
    public void anAbandonedGameOrAPollWithoutAnswerEndsTheGame() throws Exception {
        int game = begin();
        breakAndFoul();
        ask("action=abandon_game&user_id=12&game_id=" + game + "&key=0");
        Menus.at(3, 38);
        assertEquals(1, GameState.endReason);
        assertEquals(2, GameState.shotResult);

        begin();
        breakAndFoul();
        server.stop(0);
        try {
            Menus.at(3, 23);
            assertEquals(20, GameView.vars[0]);
        } finally {
            server = StandInServer.start(8765);
        }
    }
}
